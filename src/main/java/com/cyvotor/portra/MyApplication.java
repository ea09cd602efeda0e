/*
 * Initializes the analytics tracker once, when the process starts and before any activity is
 * created.
 */
package com.cyvotor.portra;

import android.app.Application;

import com.cyvotor.portra.provider.AnalyticsTracker;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticsTracker.getInstance().initialize(this);
    }
}
