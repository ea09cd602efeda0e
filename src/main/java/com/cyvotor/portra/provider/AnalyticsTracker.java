/*
 * Lazily created singleton that starts the Facebook SDK and a Google Analytics tracker, then sends
 * screen views and events through that one tracker. initialize must run before sendEvent or
 * sendScreen, because those dereference the tracker that initialize creates.
 */
package com.cyvotor.portra.provider;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyvotor.portra.R;

public class AnalyticsTracker {
    private static AnalyticsTracker mAnalytics;
    private Tracker mGoogleAnalyticsTracker;

    private AnalyticsTracker() {

    }

    public static AnalyticsTracker getInstance() {
        if (mAnalytics == null) {
            mAnalytics = new AnalyticsTracker();
        }
        return mAnalytics;
    }

    /**
     * Initializes Facebook first, then Google Analytics, and throws NullPointerException for a
     * null application.
     */
    public void initialize(Application application) throws NullPointerException {
        if (application != null) {
            // Analytics SDK 초기화
            initializeFacebook(application);
            initializeGoogleAnalytics(application);
        } else {
            throw new NullPointerException("AnalyticsTracker Initialize Application NULL Error!");
        }
    }

    /**
     * Builds the tracker from the R.xml.global_tracker config only once, so a repeated initialize
     * keeps the existing tracker.
     */
    private void initializeGoogleAnalytics(Context ctx) {
        if (mGoogleAnalyticsTracker == null) {
            mGoogleAnalyticsTracker = GoogleAnalytics.getInstance(ctx).newTracker(R.xml.global_tracker);
        }
    }

    /**
     * Initializes the SDK, activates app event logging, then requests deferred app link data.
     */
    protected void initializeFacebook(Application application) {
        FacebookSdk.sdkInitialize(application);
        AppEventsLogger.activateApp(application);
        fetchDeferredAppLink(application);
    }

    /**
     * The completion handler takes no action on the fetched data.
     */
    private void fetchDeferredAppLink(Context ctx) {
        AppLinkData.fetchDeferredAppLinkData(ctx, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            }
        });
    }

    /**
     * The screen name stays set on the tracker after this call, so later hits carry it until it is
     * changed.
     */
    public void sendEvent(String screenName, String eventCategory, String action, String label, long value) {
        mGoogleAnalyticsTracker.setScreenName(screenName);
        mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(action).setLabel(label).setValue(value).build());
    }

    /**
     * The screen view hit reports the screen name set on the line before.
     */
    public void sendScreen(String screenName) {
        mGoogleAnalyticsTracker.setScreenName(screenName);
        mGoogleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
