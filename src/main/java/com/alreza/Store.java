/*
 * Sells consumable in-app items through the Play Billing library and credits each purchase on the
 * game backend. onCreate connects the BillingClient; once setup reports OK, it first consumes
 * purchases left unacknowledged from earlier sessions, then queries item details and lists them.
 * Tapping a row launches the billing flow, whose outcome returns through onPurchasesUpdated and
 * handlePurchase. Every completed purchase, new or left over, goes through AcknowledgePurchase.
 * That method consumes it and, only after the consume succeeds, calls the backend with a hashed
 * one-off payload and shows the reply as a dialog.
 */
package com.alreza;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the BillingClient's purchase listener, so results of launchBillingFlow arrive in
 * onPurchasesUpdated.
 */
public class Store extends Activity implements PurchasesUpdatedListener{

    private ListView itemListView;
    /**
     * Built in onCreate and used by every billing call below. It is usable only after
     * onBillingSetupFinished reports OK, which is why both startup queries start from there.
     */
    private BillingClient billingClient;
    private Activity currentActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_free_platos);

        Button closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        currentActivity = this;

        // enablePendingPurchases lets the flow return PENDING purchases, which handlePurchase
        // leaves alone until they become PURCHASED.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // Any other setup result leaves the screen without items, since the list is built
                // only from the inventory query.
                if(responseCode == BillingResponseCode.OK){
                    ConsumeExistingPurchases();
                    QueryInventory();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    // Consume all purchased items that have not been acknowledged yet
    private void ConsumeExistingPurchases(){
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Only PURCHASED items not yet acknowledged are consumed and credited;
                        // PENDING ones are skipped until a later query finds them PURCHASED.
                        for(Purchase purchase : list){
                            if(!purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){ //user has been charged but item has not been acknowledged
                                AcknowledgePurchase(purchase);
                            }
                        }
                    }
                });
    }

    // Fetches items inventory from store
    private void QueryInventory(){
        final List<String> skuList = new ArrayList<>();
        // platos_10 is requested only when User.specialOffer equals 1, so the request holds six or
        // seven ids.
        if(User.specialOffer == 1) {
            skuList.add("platos_10");       // Special offer only added when eligible user
        }
        skuList.add("platos_1000");
        skuList.add("platos_2");
        skuList.add("platos_3");
        skuList.add("platos_4");
        skuList.add("platos_5");
        skuList.add("platos_6");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The list this callback receives is what createItemList renders and what click positions
        // later index into.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Store.this.runOnUiThread(new Runnable() {  // Switch to UI thread before calling createItemList
                            @Override
                            public void run() {
                                createItemList(skuDetailsList);
                            }
                        });
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list is processed; a cancel or any error code returns
        // without changing anything.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            // No purchases
        } else {
            // Error
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only purchases that are PURCHASED and not yet acknowledged are consumed, so one already
        // acknowledged is not credited again from here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchase(purchase);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // User has not yet paid
            return;
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            // Purchase invalid
        }
    }

    /**
     * Consumes the purchase with consumeAsync rather than only acknowledging it, which makes the
     * item buyable again. The backend credit is sent only inside the consume callback, when its
     * result is OK.
     */
    private void AcknowledgePurchase(Purchase purchase) {

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // A failed consume sends nothing to the backend; the purchase stays owned and is
                // retried by ConsumeExistingPurchases on the next start while still
                // unacknowledged.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // Item has been consumed
                    MyAsyncTask callPhpTask = new MyAsyncTask();
                    callPhpTask.setListener(new OnTaskCompletedListener() {
                                @Override
                                public void onTaskCompleted(String result, int task) {
                                    // Only a reply beginning with that exact text counts as
                                    // success; any other reply, including an empty one, shows the
                                    // failure alert.
                                    if (result.startsWith("Purchase completed")) {
                                        alert("Purchase successful");
                                    } else {
                                        alert("Purchase failed");
                                    }
                                }
                            }, 2);

                    // A payload is sent to the backend along with the data needed
                    // for the purchased items to be credited to the user.
                    // Payload = MD5(userId + _ + epochTime).
                    // Number of seconds since 1970 is used to create unique order number
                    int epoch = (int) (new Timestamp(System.currentTimeMillis()).getTime() / 1000L);
                    // Example: userid 42 at 1234567890123 ms gives epoch 1234567890 and token
                    // 42_1234567890; the payload is that token's 32-character MD5 hex.
                    String token = Integer.toString(User.userid) + "_" + Integer.toString(epoch);
                    String payload = md5(token);

                    // Sends only the first product id of the purchase, plus its order id, and the
                    // same epoch used for the payload as number.
                    callPhpTask.execute("https://www.game-server.example/Android/creditPlatos.php?userid="
                            + User.userid + "&payload=" + payload
                            + "&purchase=" + purchase.getProducts().get(0)
                            + "&orderId=" + purchase.getOrderId()
                            + "&number=" + epoch);
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    // List store items on screen
    private void createItemList(final List<SkuDetails> skuDetailsList) {

        itemListView = findViewById(R.id.itemview);

        // The copy keeps the order of skuDetailsList, so a row position in the adapter matches the
        // index used on click.
        ArrayList<SkuDetails> skuData = new ArrayList<SkuDetails>();
        for (SkuDetails skuDetails : skuDetailsList) {
            skuData.add(skuDetails);
        }

        // Utilize customized adapter to display items in list
        CustomAdapter customAdapter = new CustomAdapter(Store.this, R.layout.list_item, skuData, 0L);
        itemListView.setAdapter(customAdapter);
        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the tapped row index; it indexes skuDetailsList correctly only
                // because the adapter holds a same-order copy of it.
                startPurchaseFlow(position, skuDetailsList);
            }
        });
    }

    // Initiate Google payment with mouseclick on selected item
    private void startPurchaseFlow(int position, List<SkuDetails> skuDetailsList) {
        SkuDetails skuDetails = skuDetailsList.get(position);
        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Nothing is returned here; the purchase outcome arrives later in onPurchasesUpdated.
        billingClient.launchBillingFlow(Store.this, purchaseParams);
    }

    // Alert dialog
    void alert(String message) {
        // The activity is the dialog's context; the OK button has no listener, so it only
        // dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("alert", "Showing alert dialog: " + message);
        bld.create().show();
    }

    // Hex-encoded MD5 digest of a string
    private String md5(String s) {
        // Returns null when s is null; otherwise a 32-character lowercase hex string.
        String digest = null;
        if(s != null) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md.update(s.getBytes(StandardCharsets.UTF_8));

            // Signum 1 reads the 16 digest bytes as a positive number, so toString(16) has no
            // minus sign but drops leading zero digits.
            BigInteger number = new BigInteger(1, md.digest());
            digest = number.toString(16);

            // Restores the dropped zeros: a digest whose first byte is 0x0a prints as 31
            // characters starting with a, so one 0 is prepended.
            while (digest.length() < 32) {
                digest = "0" + digest;
            }
        }
        return digest;
    }

}
