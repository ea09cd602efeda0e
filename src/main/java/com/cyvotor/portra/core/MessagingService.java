/*
 * Turns incoming Firebase Cloud Messaging messages that have a notification part into system
 * notifications that open SplashActivity. If the data payload carries an "imageUrl", the image is
 * fetched synchronously with Glide and shown in a big-picture style. If there is no URL, or the
 * fetch fails, a plain notification is shown instead. Every notification is posted under the same
 * id, so each one replaces the last. Messages without a notification part produce nothing.
 */
package com.cyvotor.portra.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvotor.portra.R;
import com.cyvotor.portra.SplashActivity;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if(remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                // A notification without a title uses the app name.
                if(title == null) title = getString(R.string.app_name);
                String message = remoteMessage.getNotification().getBody();

                Map<String, String> data = remoteMessage.getData();
                String imageUrl = data.get("imageUrl");
                if(data.size() > 0 && imageUrl != null) {
                    showBigPictureNotification(imageUrl, title, message);
                } else {
                    showNotification(title, message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String title, String message) {
        showNotification(title, message, null);
    }

    private void showNotification(String title, String message, NotificationCompat.Style style) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_alarm)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        if(style != null) {
            notificationBuilder.setStyle(style);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showBigPictureNotification(String imageUrl, String title, String message) {
        try {
            // get() blocks until the image loads. This works because the messaging callback runs
            // off the main thread. SIZE_ORIGINAL keeps the image at its full resolution.
            Bitmap bitmap = Glide.with(this).load(imageUrl).asBitmap().into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            if(bitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = buildBigPictureStyle(bitmap, title, message);
                showNotification(title, message, bigPictureStyle);
            } else {
                showNotification(title, message);
            }
        } catch (InterruptedException | ExecutionException e) {
            // The image could not be loaded: the message is shown without it.
            e.printStackTrace();
            showNotification(title, message);
        }
    }

    private NotificationCompat.BigPictureStyle buildBigPictureStyle(Bitmap bitmap, String title, String message) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(bitmap);
        // The summary text and big title are what the notification shows when it is expanded.
        bigPictureStyle.setSummaryText(message);
        bigPictureStyle.setBigContentTitle(title);
        return bigPictureStyle;
    }
}
