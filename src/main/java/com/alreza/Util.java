/*
 * Static helpers for URL parsing, hashing and encoding, plus two friend-invite flows.
 * inviteFriendsFacebook logs in through the Facebook SDK, stores the profile id in User and
 * reports it to the backend. It then calls postAppLink, which builds a Branch short link and shows
 * it in an app invite dialog; openInviteDialog shows Branch's share sheet instead. Both paths
 * store their activity in inviteActivity, which later callbacks and getShareSheetStyle read, so a
 * newer call changes where a pending dialog appears.
 */
package com.alreza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;

public class Util {

    public static CallbackManager callbackManager;
    /**
     * The last activity passed to an invite method; read asynchronously by postAppLink's link
     * callback and by getShareSheetStyle.
     */
    public static Activity inviteActivity;

    public static boolean isNullOrEmpty(String value){
        return value == null || value.isEmpty();
    }

    public static String ExtractPageFromUrl(String url){
        String page;
        try{
            int s = Util.ordinalIndexOf(url, "/", 2);
            int e = url.indexOf("?");
            // e > 0 treats a question mark at index 0 as no query.
            if(e > 0){
                page = url.substring(s+1, e);
            }else{
                page = url.substring(s+1);
            }
        }catch(Exception e){
            //do nothing, url is already page
            page = url;
        }
        return page;
    }

    /**
     * Finds occurrence n+1, because n counts the extra steps after the first match: for a/b/c with
     * n 1 the result is 3. Returns -1 once the occurrences run out.
     */
    public static int ordinalIndexOf(String str, String substr, int n) {
        int pos = str.indexOf(substr, 0);
        while (n-- > 0 && pos != -1) {
            pos = str.indexOf(substr, pos+1);
        }
        return pos;
    }

    /**
     * Unlike Store's md5, this takes bytes from the platform default charset. Null input returns
     * null, and an exception returns the input unchanged.
     */
    public static String md5(String string){
        String digest = string;
        if(string != null){
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(string.getBytes());

                BigInteger number = new BigInteger(1, md.digest());
                digest = number.toString(16);

                // Pads back the leading zeros that BigInteger.toString drops, giving 32 hex
                // characters.
                while (digest.length() < 32)
                    digest = "0" + digest;

            } catch (Exception e) {
            }
        }
        return  digest;

    }

    /**
     * Form-encodes as UTF-8, so a space becomes + and & becomes %26; if the encoding is
     * unsupported, the raw value is returned.
     */
    public static String urlEncode(String value){
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Must be assigned, together with callbackManager, before inviteFriendsFacebook runs. Because
     * it shares the class's name, LoginManager.registerCallback there is called on this field.
     */
    public static LoginManager LoginManager;

    public static void inviteFriendsFacebook(final Activity activity,Context parent){
        // Without the Facebook app installed, only an explanatory dialog is shown and no login
        // starts.
        if(!User.hasFacebook(parent)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Facebook Invite");
            builder.setMessage("You have to install Facebook to use invite button");
            builder.setPositiveButton("OK", null);
            builder.show();
            return;
        }


        LoginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if(loginResult.getAccessToken() != null) {
                            Profile profile = Profile.getCurrentProfile();
                            if(profile != null ){
                                User.facebookId = profile.getId();
                                Util.postAppLink(activity);
                            } else{
                                // Wait until the profile has been loaded
                                ProfileTracker profileTracker = new ProfileTracker() {
                                    @Override
                                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                        stopTracking();
                                        Profile.setCurrentProfile(currentProfile);
                                        User.facebookId = currentProfile.getId();
                                        Util.postAppLink(activity);
                                        try {
                                            Util.callUrl("http://www.game-server.example/Android/updateUserData.php?userid="+User.userid+"&fbId="+User.facebookId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                profileTracker.startTracking();
                            }

                            // Runs only when the profile was already loaded, because the tracker
                            // path sends its own update, so the id is reported once either way.
                            if(profile != null && User.facebookId != null && User.facebookId != ""){
                                try {
                                    Util.callUrl("http://www.game-server.example/Android/updateUserData.php?userid="+User.userid+"&fbId="+User.facebookId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    @Override
                    public void onCancel() {
                    }
                    @Override
                    public void onError(FacebookException exception) {
                    }
                });

        // The outcome of this login arrives in the callback registered above.
        LoginManager.logInWithReadPermissions(activity, Arrays.asList(
                "public_profile", "email"));

    }

    /**
     * Runs the request on a MyAsyncTask with no listener, so the reply is ignored.
     */
    public static void callUrl(String url) throws Exception {
        MyAsyncTask callPhpTask = new MyAsyncTask();
        callPhpTask.execute(url);
    }

    public static void postAppLink(final Activity activity) {

        // Stored statically because the link callback runs later and shows the dialog on
        // inviteActivity rather than on the argument.
        inviteActivity = activity;
        BranchUniversalObject buo = createBranchUniversalObject();

        LinkProperties lp = new LinkProperties()
                .setChannel("Facebook")
                .setFeature("App Invite");

        buo.generateShortUrl(activity.getApplicationContext(), lp,
            new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    // No dialog appears if link creation fails or the SDK reports the invite
                    // dialog cannot be shown, and nothing is reported in either case.
                    if (error == null && AppInviteDialog.canShow()) {
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(url)
                                .setPreviewImageUrl("http://www.game-server.example/Bilder/cover.jpg")
                                .build();
                        AppInviteDialog.show(inviteActivity, content);
                    }
                }
            });
    }

    /**
     * Tags the shared content with the player's id, both as canonical identifier and as userId
     * metadata. The title and description come from Translations, which must already be loaded.
     */
    private static BranchUniversalObject createBranchUniversalObject() {
        return new BranchUniversalObject()
                .setCanonicalIdentifier("user/" + User.userid)
                .setTitle(Translations.GetTranslation("short_title"))
                .setContentDescription(Translations.GetTranslation("invite_message"))
                .setContentImageUrl("http://www.game-server.example/Bilder/cover.jpg")
                .addContentMetadata("userId", "" + User.userid);
    }

    public static void openInviteDialog(Activity parent, Context parentContext) {

        // Must be set before getShareSheetStyle, which reads inviteActivity as its context.
        inviteActivity = parent;
        BranchUniversalObject buo = createBranchUniversalObject();
        ShareSheetStyle ss = getShareSheetStyle();

        // Desktop and iOS visitors are sent to the website, with the player's id as the ref
        // parameter.
        LinkProperties lp = new LinkProperties()
                .setFeature("App Invite")
                .addControlParameter("$desktop_url", "http://www.game-server.example/?ref=" + User.userid)
                .addControlParameter("$ios_url", "http://www.game-server.example/?ref=" + User.userid);

        // Every share callback is empty, so the outcome of the share is not tracked.
        buo.showShareSheet(inviteActivity, lp, ss, new Branch.BranchLinkShareListener() {
            @Override
            public void onShareLinkDialogLaunched() {

            }
            @Override
            public void onShareLinkDialogDismissed() {

            }
            @Override
            public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {

            }

            @Override
            public void onChannelSelected(String channelName) {

            }
        });
    }

    private static ShareSheetStyle getShareSheetStyle() {
        return new ShareSheetStyle(inviteActivity, Translations.GetTranslation("short_title"), Translations.GetTranslation("invite_message"))
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.GMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK_MESSENGER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.WHATS_APP)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.WECHAT)
                .setAsFullWidthStyle(true)
                .setSharingTitle(Translations.GetTranslation("invite_friends"));
    }
}
