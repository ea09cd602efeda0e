// Stand-in for Firebase Instance ID's service: told of a new registration token by an Intent.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An Intent with action "com.google.firebase.INSTANCE_ID_EVENT" calls onTokenRefresh on the main
 * thread; the service then stops itself for that start id. Other intents are ignored.
 */
public class FirebaseInstanceIdService extends Service {
    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the app's registration token changed. Does nothing here.
     */
    public void onTokenRefresh() {
    }
}
