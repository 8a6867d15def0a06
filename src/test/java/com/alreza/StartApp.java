/*
 * Launches MainActivity the way the launcher does and prints what the portal was sent. If the
 * userid system property is present it is stored first, and the page property becomes the page
 * extra. The output is either the POST URL and body or the last GET URL.
 */
package com.alreza;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The README's start command: launches MainActivity from the launcher intent and prints what the portal got. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class StartApp {
    @Test
    public void start() {
        // Integer.getInteger gives null when the property is missing or not a number. In that case
        // nothing is stored and the launch runs as a new user.
        Integer userid = Integer.getInteger("userid");
        if (userid != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("userid", userid).commit();
        }
        ShadowPostWebView web = Device.web(Device.launch(System.getProperty("page")));
        // A posted URL means the stored user was signed in by POST.
        if (web.postedUrl != null) System.out.println("POST " + web.postedUrl + " " + web.postedData);
        else System.out.println("GET " + web.getLastLoadedUrl());
    }
}
