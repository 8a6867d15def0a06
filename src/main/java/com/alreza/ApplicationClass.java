/*
 * Initializes the Branch SDK once when the app process starts, before any activity is created.
 */
package com.alreza;

import android.app.Application;

import io.branch.referral.Branch;

public class ApplicationClass extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Branch object initialization
        Branch.getAutoInstance(this);

    }
}
