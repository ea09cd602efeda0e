// Stand-in for Firebase Cloud Messaging's message, built from the extras of the delivering Intent.
//
// Extras format: "gcm.notification.title" and "gcm.notification.body" are the notification's
// title and body; the message carries a notification payload when at least one of the two is
// present (the other is then null). Every other extra is a data entry: its key, and its value as
// text (String.valueOf); extras whose value is null are left out.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * One received message: an optional notification payload and the data entries.
 */
public class RemoteMessage {
    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";

    /**
     * The notification payload of a message.
     */
    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final Notification mNotification;
    private final Map<String, String> mData = new HashMap<>();

    @SuppressWarnings("deprecation") // Bundle.get(String): data values may be of any type.
    public RemoteMessage(Bundle extras) {
        if (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY)) {
            mNotification = new Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY));
        } else {
            mNotification = null;
        }

        for (String key : extras.keySet()) {
            if (key.equals(KEY_TITLE) || key.equals(KEY_BODY)) continue;
            Object value = extras.get(key);
            if (value != null) {
                mData.put(key, String.valueOf(value));
            }
        }
    }

    /**
     * Null when the message has no notification payload.
     */
    public Notification getNotification() {
        return mNotification;
    }

    /**
     * The data entries; empty when there are none.
     */
    public Map<String, String> getData() {
        return mData;
    }
}
