// Stand-in for Firebase Cloud Messaging's receiving service: takes a message delivered as an Intent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * A message arrives as an Intent with action "com.google.firebase.MESSAGING_EVENT" whose extras
 * are the message, in the format described in RemoteMessage. The service builds the
 * RemoteMessage, calls onMessageReceived on a background thread (so it may block), and then stops
 * itself for that start id from the main thread. Intents with any other action are ignored.
 */
public class FirebaseMessagingService extends Service {
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        final RemoteMessage message = new RemoteMessage(extras != null ? extras : new Bundle());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(message);
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    /**
     * Called on a background thread for each message. Does nothing here.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
