/*
 * Launches MainActivity through Device and checks what its WebView was asked to load: with no
 * stored user the portal opens by a plain GET, and with a stored user the sign-up page is POSTed
 * with that id and the requested page.
 */
package com.alreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostWebView.class)
public class LaunchTest {

    @Test
    public void newUserGetsThePortalPage() {
        ShadowPostWebView web = Device.web(Device.launch(null));
        // No page extra and empty preferences give a GET to the affiliate URL; postedUrl stays
        // null because postUrl never ran.
        assertEquals("https://www.game-portal.example/?affiliate=43", web.getLastLoadedUrl());
        assertNull(web.postedUrl);
    }

    @Test
    public void storedUserIsSignedInWithTheRequestedPage() {
        // The stored userid is what turns the launch into a POST, so it must be committed before
        // launching.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
                .edit().putInt("userid", 77).commit();
        ShadowPostWebView web = Device.web(Device.launch("shop/item 1"));
        assertEquals("https://www.game-portal.example/Android/signup.php", web.postedUrl);
        // The page extra is form-encoded: "/" becomes %2F and the space becomes +.
        assertEquals("userid=77&googleAccount=&secure=25e59c6877f3d68815866f8da311d70c&page=shop%2Fitem+1", web.postedData);
    }
}
