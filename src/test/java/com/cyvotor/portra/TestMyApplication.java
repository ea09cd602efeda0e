package com.cyvotor.portra;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a device without Google Play services: its advertising-id service can't be bound.
 * Robolectric otherwise accepts the Facebook SDK's bind and never answers it, leaving each test's
 * SDK tasks blocked on the shared AsyncTask pool until later tests' tasks never run.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
