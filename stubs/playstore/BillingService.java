/*
 * Stand-in for the Play Store's in-app billing service (package com.android.vending), which can't be had here.
 * A run registers it with Robolectric as the service that com.android.billingclient binds to; it speaks the
 * binder protocol that billing 5.1.0 calls and answers only the calls the store makes, from its own state:
 * a catalogue the caller sets, purchases it issues itself, and consumption of those. It answers unpaid: the
 * purchase screen ends as cancelled by the user unless the caller has marked the product paid.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingService extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    private final Application application;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    /** Purchases issued and not consumed yet, by token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders;
    private String screenProduct;

    private BillingService(Application application) {
        this.application = application;
    }

    /** Makes this the billing service that binding to com.android.vending reaches. */
    public static BillingService register(Application application) {
        BillingService service = new BillingService(application);
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(application.getPackageManager()).addIntentFilterForService(name,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(application).setComponentNameAndServiceForBindService(name, service);
        return service;
    }

    public synchronized void addProduct(String productId, String title, String price, String description) throws JSONException {
        catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", title).put("price", price).put("description", description));
    }

    public synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    /** A purchase of a paid product, owned until consumed; null when the product isn't paid. */
    public synchronized JSONObject buy(String productId) throws JSONException {
        if (!paid.contains(productId)) return null;
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (++orders))
                .put("packageName", application.getPackageName()).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false);
        owned.put(token, purchase);
        return purchase;
    }

    public synchronized boolean isOwned(String productId) throws JSONException {
        for (JSONObject purchase : owned.values()) {
            if (purchase.getString("productId").equals(productId)) return true;
        }
        return false;
    }

    /** The Play purchase screen that billing's ProxyBillingActivity opened returns to it with the user's outcome. */
    public void finishPurchaseScreen(Activity proxyBillingActivity) throws JSONException {
        ShadowActivity proxy = shadowOf(proxyBillingActivity);
        JSONObject purchase = buy(screenProduct);
        Intent result = new Intent().putExtra("RESPONSE_CODE", purchase == null ? USER_CANCELED : OK);
        if (purchase != null) {
            result.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        proxy.callOnActivityResult(proxy.getLastIntentSenderRequest().requestCode,
                purchase == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) return false;
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // api version
        data.readString(); // package name
        Bundle answer = new Bundle();
        try {
            switch (code) {
                case 1: // isBillingSupported(type)
                    reply.writeNoException();
                    reply.writeInt(OK);
                    return true;
                case 901: // getSkuDetails(type, Bundle ITEM_ID_LIST, Bundle)
                    data.readString();
                    ArrayList<String> details = new ArrayList<>();
                    for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
                        if (catalogue.containsKey(id)) details.add(catalogue.get(id).toString());
                    }
                    answer.putInt("RESPONSE_CODE", OK);
                    answer.putStringArrayList("DETAILS_LIST", details);
                    break;
                case 11: // getPurchases(type, continuationToken, Bundle)
                    ArrayList<String> items = new ArrayList<>(), list = new ArrayList<>(), signatures = new ArrayList<>();
                    for (JSONObject purchase : owned.values()) {
                        items.add(purchase.getString("productId"));
                        list.add(purchase.toString());
                        signatures.add("");
                    }
                    answer.putInt("RESPONSE_CODE", OK);
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list);
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    break;
                case 8: // getBuyIntent(sku, type, developerPayload, Bundle)
                    screenProduct = data.readString();
                    Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
                    answer.putInt("RESPONSE_CODE", OK);
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, screen, PendingIntent.FLAG_IMMUTABLE));
                    break;
                case 12: // consumePurchase(token, Bundle)
                    String token = data.readString();
                    answer.putInt("RESPONSE_CODE", owned.remove(token) != null ? OK : ITEM_NOT_OWNED);
                    break;
                default:
                    return false;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }
}
