/*
 * Starts components the way the system would and checks what each one leaves behind: a push
 * message becomes a notification, the install referrer broadcast is filtered into preferences, and
 * the StoreInfo and TranslationWebContainer screens show, load and close. All four tests use the
 * one Robolectric application.
 */
package com.alreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** What the system starts: push messages, the install referrer broadcast and the two side screens. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessagePostsNotificationThatOpensThePage() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Your turn").putExtra("body", "Come back").putExtra("page", "arena");
        // handleIntent is given the message directly. The notification it posts must use
        // "channel_1", and its tap must open MainActivity with the page extra.
        Robolectric.buildService(FCMMessageReceiverService.class).create().get().handleIntent(message);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("channel_1", notification.getChannelId());
        assertEquals("Your turn", shadowOf(notification).getContentTitle().toString());
        assertEquals("Come back", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("arena", tap.getStringExtra("page"));
    }

    @Test
    public void installReferrerKeepsOnlyNumbers() {
        SharedPreferences prefs = app.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // The numeric referrer is stored first. A non-numeric referrer and a missing extra must
        // both leave "4711" in place. Idling delivers each broadcast before the check.
        for (String referrer : new String[] {"4711", "utm_source=ad", null}) {
            Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
            app.sendBroadcast(referrer == null ? broadcast : broadcast.putExtra("referrer", referrer));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("4711", prefs.getString("referrer", null));
        }
    }

    @Test
    public void storeInfoShowsTheChosenTierAndCloses() {
        // First as the system starts it, with no tier chosen yet.
        String[][] tiers = {{null, "" + R.drawable.premium_bronze}, {"Premium Platinum", "" + R.drawable.premium_platinum},
                {"Gold", "" + R.drawable.premium_gold}, {"Silver", "" + R.drawable.premium_silver}};
        for (String[] tier : tiers) {
            if (tier[0] != null) User.chosePremium = tier[0];
            StoreInfo info = Robolectric.buildActivity(StoreInfo.class).setup().get();
            ImageView graphic = info.findViewById(R.id.imageInfoGraphic);
            // getCreatedFromResId shows which resource the image was loaded from.
            assertEquals(Integer.parseInt(tier[1]), shadowOf(graphic.getDrawable()).getCreatedFromResId());
            info.findViewById(R.id.buttonClose).performClick();
            assertTrue(info.isFinishing());
        }
    }

    @Test
    public void translationsScreenLoadsGoesBackAndCloses() {
        // The screen must load the translations page on creation, show the progress bar only
        // between page start and finish, go back once when it has history, and finish when closed.
        TranslationWebContainer screen = Robolectric.buildActivity(TranslationWebContainer.class).setup().get();
        WebView view = screen.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(view);
        assertEquals("http://www.game-server.example/Admin/translations.php", web.getLastLoadedUrl());
        View progress = screen.findViewById(R.id.progressBar1);
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        assertEquals(View.GONE, progress.getVisibility());

        web.setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());
    }
}
