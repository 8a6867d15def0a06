/*
 * Opens the Store activity against the BillingService that setUp registers with Robolectric. It
 * checks the product list, a paid purchase, a cancelled purchase and a purchase left over from
 * earlier. Every URL the app connects to is recorded through Device.recordRequests, and tearDown
 * puts the system ProxySelector back. The static User fields decide which products are asked for
 * and which user is credited.
 */
package com.alreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.ProxyBillingActivity;

import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import playstore.BillingService;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private BillingService play;
    /**
     * Synchronized because connections are recorded on library threads while the test reads the
     * list.
     */
    private final List<URI> requests = Collections.synchronizedList(new ArrayList<>());
    private ProxySelector system;

    @Before
    public void setUp() throws Exception {
        play = BillingService.register(RuntimeEnvironment.getApplication());
        // platos_10 is the special offer and is listed only when User.specialOffer is 1. Otherwise
        // the rows are platos_2 and then platos_3.
        play.addProduct("platos_10", "1000 Platos (Alreza)", "0,99 €", "Special Offer");
        play.addProduct("platos_2", "200 Platos (Alreza)", "1,99 €", "200 Platos");
        play.addProduct("platos_3", "500 Platos (Alreza)", "4,99 €", "500 Platos");
        User.userid = 5;
        User.specialOffer = 0;
        system = Device.recordRequests(requests);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(system);
    }

    private Store open() throws InterruptedException {
        Store store = Robolectric.buildActivity(Store.class).setup().get();
        ListView list = store.findViewById(R.id.itemview);
        // The adapter is set only after the product details come back from the billing service, so
        // opening waits for it.
        Device.waitUntil(() -> list.getAdapter() != null);
        return store;
    }

    private TextView cell(Store store, int row, int id) {
        ListView list = store.findViewById(R.id.itemview);
        // A null convertView makes the adapter build a fresh row on every call.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void listsProductsWithSpecialOfferInRedAndCloses() throws Exception {
        User.specialOffer = 1;
        Store store = open();
        ListView list = store.findViewById(R.id.itemview);
        assertEquals(3, list.getAdapter().getCount());
        // The title "1000 Platos (Alreza)" is shown as "1000 Platos ", with a trailing space. The
        // special offer row is red and the others are not.
        assertEquals("1000 Platos ", cell(store, 0, R.id.firstLine).getText().toString());
        assertEquals(Color.RED, cell(store, 0, R.id.firstLine).getCurrentTextColor());
        assertEquals("200 Platos ", cell(store, 1, R.id.firstLine).getText().toString());
        assertEquals("1,99 €", cell(store, 1, R.id.secondLine).getText().toString());
        assertTrue(Color.RED != cell(store, 1, R.id.firstLine).getCurrentTextColor());

        store.findViewById(R.id.btnClose).performClick();
        assertTrue(store.isFinishing());
    }

    @Test
    public void specialOfferIsAskedForOnlyWhenEligible() throws Exception {
        Store store = open();
        ListView list = store.findViewById(R.id.itemview);
        // With specialOffer at 0 only two rows are listed, and platos_2 comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("200 Platos ", cell(store, 0, R.id.firstLine).getText().toString());
    }

    private ProxyBillingActivity tap(Store store, int row) throws InterruptedException {
        ListView list = store.findViewById(R.id.itemview);
        // The row click starts the billing flow. The test waits for ProxyBillingActivity to be
        // started and builds it, so finishPurchaseScreen can answer its pending request.
        list.performItemClick(list.getChildAt(row), row, row);
        Device.waitUntil(() -> shadowOf(store).peekNextStartedActivity() != null);
        Intent flow = shadowOf(store).getNextStartedActivity();
        assertEquals(ProxyBillingActivity.class.getName(), flow.getComponent().getClassName());
        return Robolectric.buildActivity(ProxyBillingActivity.class, flow).setup().get();
    }

    @Test
    public void paidPurchaseIsConsumedAndCredited() throws Exception {
        play.markPaid("platos_3");
        Store store = open();
        // Row 1 is platos_3. Because it is marked paid, the screen returns a purchase, which must
        // then be consumed and credited.
        play.finishPurchaseScreen(tap(store, 1));
        Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertFalse(play.isOwned("platos_3"));
        assertEquals("Purchase failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first recorded request is the credit call. orderId is GPA.0000-1 because this is the
        // service's first order. payload is Util.md5 of "5_" plus the number parameter, with 5
        // being the userid from setUp.
        Uri credit = Uri.parse(requests.get(0).toString());
        assertEquals("https://www.game-server.example/Android/creditPlatos.php", credit.buildUpon().clearQuery().toString());
        assertEquals("5", credit.getQueryParameter("userid"));
        assertEquals("platos_3", credit.getQueryParameter("purchase"));
        assertEquals("GPA.0000-1", credit.getQueryParameter("orderId"));
        assertEquals(Util.md5("5_" + credit.getQueryParameter("number")), credit.getQueryParameter("payload"));
    }

    @Test
    public void unpaidFlowIsCancelledAndCreditsNothing() throws Exception {
        Store store = open();
        // platos_2 is not marked paid, so the purchase screen ends as cancelled. settle waits for
        // anything that might appear, and the test then expects no dialog and no request.
        play.finishPurchaseScreen(tap(store, 0));
        Device.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void leftOverPurchaseIsConsumedOnOpening() throws Exception {
        play.markPaid("platos_2");
        // Buying before opening leaves an owned purchase. Opening the Store must consume it and
        // send its credit request.
        play.buy("platos_2");
        open();
        Device.waitUntil(() -> !requests.isEmpty());
        assertFalse(play.isOwned("platos_2"));
        assertEquals("platos_2", Uri.parse(requests.get(0).toString()).getQueryParameter("purchase"));
    }
}
