package com.alreza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the device's part of a launch (content providers, launcher intent) and opens the portal's WebView. */
final class Device {
    private Device() {}

    static MainActivity launch(String page) {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.alreza.FacebookInitProvider");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (page != null) intent.putExtra("page", page);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the libraries' own threads do their part. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the libraries' threads time for work that is expected not to show, then runs what they posted. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each URL that the app connects to, where the connection asks for its proxy; the servers themselves
     * can't be reached. Returns the selector to put back.
     */
    static ProxySelector recordRequests(List<URI> requests) {
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { requests.add(uri); return List.of(Proxy.NO_PROXY); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        return system;
    }

    static ShadowPostWebView web(MainActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.webView1));
    }
}
