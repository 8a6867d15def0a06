/*
 * Drives MainActivity through the object the portal page reaches as "jsinterface", calling its
 * methods directly, then checks the effects: preferences, static User fields, alert dialogs, the
 * Branch share sheet and the intents Robolectric records. setUp clears the static User and
 * Translations fields and fetches the same "UserData" preferences the app writes. Dialogs and
 * button handlers post work to the main looper, so the helpers idle it before anything is read or
 * asserted.
 */
package com.alreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.lang.reflect.Method;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class PortalTest {
    /**
     * The %d is the androidVersion. With 253 getUserData raises the update prompt; with 252 it
     * goes on to the invite logic. The translations supply the invite dialog's title and message,
     * which is why other tests send this data before inviting.
     */
    private static final String USER_DATA = "{\"userid\":12,\"specialOffer\":1,\"showAds\":0,\"subscriptionRenewal\":0,"
            + "\"marketId\":\"com.alreza\",\"androidVersion\":%d,\"payUser\":1,\"invitesAvailable\":2,\"stepFriends\":0,\"VIP\":0,"
            + "\"translations\":{\"invite_friends\":\"Invite friends\",\"invite_and_earn\":\"Earn platos\","
            + "\"short_title\":\"Alreza\",\"invite_message\":\"Join me\"}}";

    private SharedPreferences prefs;
    private MainActivity activity;
    private ShadowPostWebView web;
    /**
     * Calls on this object play the part of the page's JavaScript calls; it is looked up again on
     * every launch.
     */
    private MainActivity.JavaScriptInterface portal;

    @Before
    public void setUp() {
        User.oldVersion = false;
        User.userid = 0;
        Translations.Translations = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /**
     * All three fields are reassigned, so a test may launch twice and then work on the newest
     * activity.
     */
    private void launch() {
        activity = Device.launch(null);
        web = Device.web(activity);
        portal = (MainActivity.JavaScriptInterface) web.getJavascriptInterface("jsinterface");
    }

    /**
     * Returns null when no alert dialog has been shown.
     */
    private AlertDialog alert() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets what the handler posts, such as starting an activity or
     * finishing, happen before the asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The share sheet's class is matched by name, and it must also be showing.
     */
    private static void assertBranchShareSheet(Dialog dialog) {
        assertEquals("io.branch.referral.AnimatedDialog", dialog.getClass().getName());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void newerAppVersionAsksForTheUpdate() {
        launch();
        // getUserData keeps the userid both in the static User field and in the preferences.
        portal.getUserData(String.format(USER_DATA, 253));
        assertEquals(12, User.userid);
        assertEquals(12, prefs.getInt("userid", 0));
        assertEquals("com.alreza", User.marketId);
        AlertDialog update = alert();
        assertEquals("New App version available", shadowOf(update).getTitle().toString());
        // The positive button opens the store listing for marketId through a market: VIEW intent
        // and finishes the activity.
        click(update, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.alreza", market.getDataString());
        assertTrue(activity.isFinishing());

        // A second launch checks the negative button: the activity still finishes, but no activity
        // is started.
        launch();
        portal.getUserData(String.format(USER_DATA, 253));
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inviteDialogAfterThreeActionsOncePerDayOpensTheShareSheet() {
        // With actions already at 2, this single getUserData call is the third action, so the
        // invite dialog shows.
        prefs.edit().putInt("userid", 12).putInt("actions", 2).commit();
        launch();
        portal.getUserData(String.format(USER_DATA, 252));
        AlertDialog invite = alert();
        assertEquals("Invite friends", shadowOf(invite).getTitle().toString());
        assertEquals("Earn platos", shadowOf(invite).getMessage().toString());
        click(invite, AlertDialog.BUTTON_POSITIVE);
        Dialog shareSheet = ShadowDialog.getLatestDialog();
        assertBranchShareSheet(shareSheet);

        // A second call on the same day must open nothing new, so the latest dialog is still the
        // share sheet.
        portal.getUserData(String.format(USER_DATA, 252));
        assertEquals(shareSheet, ShadowDialog.getLatestDialog());
    }

    @Test
    public void malformedUserDataIsCaught() {
        launch();
        // Malformed JSON must not escape getUserData. Afterwards a userid key is present and no
        // dialog appears.
        portal.getUserData("{not json");
        assertTrue(prefs.contains("userid"));
        assertNull(alert());
    }

    @Test
    public void installTimeActiveUserInviteRatingAndStore() throws Exception {
        launch();
        // firstLogin is stored in Unix seconds, so it must lie between the seconds read before and
        // after trackInstall.
        long before = System.currentTimeMillis() / 1000;
        portal.trackInstall();
        int firstLogin = prefs.getInt("firstLogin", 0);
        assertTrue(firstLogin >= before && firstLogin <= System.currentTimeMillis() / 1000);
        assertEquals(firstLogin, User.firstLogin);
        // trackActiveUser and, later, showRatingDialog have no assertion; the test only needs them
        // to complete without throwing.
        portal.trackActiveUser();

        portal.getUserData(String.format(USER_DATA, 252)); // the portal's translations come first
        portal.inviteFriends();
        assertBranchShareSheet(ShadowDialog.getLatestDialog());

        portal.showRatingDialog();
        // settle runs whatever the libraries' threads post, so any error they cause surfaces
        // inside this test.
        Device.settle();

        // loadStoreUI(1) must start the Store activity.
        portal.loadStoreUI(1);
        assertEquals(Store.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksProgressSslAndBack() {
        launch();
        WebView view = activity.findViewById(R.id.webView1);
        WebViewClient client = web.getWebViewClient();
        // The portal host and its m. subdomain stay in the WebView (false). Any other host returns
        // true and is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://game-portal.example/page"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://m.game-portal.example/page"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());

        View progress = activity.findViewById(R.id.progressBar1);
        client.onPageStarted(view, "https://game-portal.example/page", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(view, "https://game-portal.example/page");
        assertEquals(View.GONE, progress.getVisibility());

        StringBuilder answers = new StringBuilder();
        // The handler records each answer. Both dialog buttons must end in cancel and never in
        // proceed, so two errors leave "cancelcancel".
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.append("proceed "); }
            @Override public void cancel() { answers.append("cancel"); }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://x.example");
        client.onReceivedSslError(view, handler, error);
        assertEquals("The certificate authority is not trusted. The page will not be loaded.",
                shadowOf(alert()).getMessage().toString());
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        client.onReceivedSslError(view, handler, error);
        click(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancelcancel", answers.toString());

        // With history, back calls goBack once and keeps the activity. Once User.oldVersion is
        // true, back finishes the activity even though canGoBack is still true.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        User.oldVersion = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpFormFieldsAreUrlEncoded() {
        // nextStep "signUp" makes the launch POST a register form. The fields are UTF-8
        // form-encoded: ë becomes %C3%AB, & becomes %26, = becomes %3D and spaces become +. secure
        // is computed with Util.md5 on "0-" rather than written out.
        User.nextStep = "signUp";
        User.firstname = "Zoë & Co";
        User.lastname = "a=b";
        launch();
        assertEquals("register=1&firstname=Zo%C3%AB+%26+Co&lastname=a%3Db&fbId=&email=&secure=" + Util.md5("0-"), web.postedData);
        // The names are static and would carry into later tests, so they are blanked.
        User.firstname = User.lastname = "";
    }

    @Test
    public void facebookInviteNeedsTheFacebookApp() throws Exception {
        launch();
        // Without the com.facebook.katana package this shows a "Facebook Invite" alert. Once that
        // package is installed in the shadow package manager, the same call starts the Facebook
        // login for a result.
        Util.inviteFriendsFacebook(activity, activity);
        assertEquals("Facebook Invite", shadowOf(alert()).getTitle().toString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        Util.inviteFriendsFacebook(activity, activity);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The login succeeds before the profile is loaded: the server gets the id when it arrives, and no earlier one.
        List<URI> requests = Collections.synchronizedList(new ArrayList<>());
        // The synchronized list is copied before streaming because connections are recorded from
        // library threads while the test reads.
        Supplier<List<String>> updates = () -> List.copyOf(requests).stream()
                .filter(uri -> uri.getPath().endsWith("updateUserData.php")).map(URI::getQuery).collect(Collectors.toList());
        ProxySelector system = Device.recordRequests(requests);
        try {
            portal.getUserData(String.format(USER_DATA, 252)); // the portal's translations come first
            // "1111" is the earlier id. The single expected update, carrying 4242, proves that
            // this id is never sent.
            User.facebookId = "1111";
            // A successful login result is built by hand: the request is taken from the login
            // intent, a token is made for user 4242, and LoginClient.Result.createTokenResult is
            // reached by reflection with setAccessible. The result is then delivered as the
            // activity result.
            Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken token = new AccessToken("token", FacebookSdk.getApplicationId(), "4242",
                    List.of("public_profile", "email"), null, null, null, null, null, null);
            Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            tokenResult.setAccessible(true);
            shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
            // The profile only arrives after the login has succeeded, so the update must wait for
            // it. waitUntil returns on the first update, and the list must then hold exactly one
            // query.
            Profile.setCurrentProfile(new Profile("4242", "Ann", null, "Lee", "Ann Lee", null));
            Device.waitUntil(() -> !updates.get().isEmpty());
            assertEquals(List.of("userid=12&fbId=4242"), updates.get());
        } finally {
            // Restores the proxy selector and facebookId so later tests see neither.
            ProxySelector.setDefault(system);
            User.facebookId = "";
        }
    }
}
