/*
 * Saves the install referrer from a broadcast intent into the private "UserData" preferences under
 * "referrer", but only when it is present and all digits.
 */
package com.alreza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class InstallReceiver extends BroadcastReceiver {
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only store a numeric referrer for later use
        settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        editor = settings.edit();
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null && TextUtils.isDigitsOnly(referrer)) {
            editor.putString("referrer", referrer);
            // commit writes synchronously before onReceive returns. A rejected referrer leaves any
            // earlier stored value untouched.
            editor.commit();
        }
    }
}
