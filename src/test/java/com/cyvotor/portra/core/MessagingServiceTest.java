/*
 * Robolectric tests of the app's push-message services. deliver resolves the action against the
 * manifest, requires exactly one matching service, and starts it as the system would.
 * waitForNotification then runs the looper until a notification is posted. Messages with
 * notification keys must post one notification that opens the splash. Its title falls back to the
 * app name, and imageUrl adds a big picture only when the image loads. A data-only message posts
 * nothing, and the token action starts FirebaseInstanceService, which stops itself.
 */
package com.cyvotor.portra.core;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.cyvotor.portra.AppTestBase;
import com.cyvotor.portra.R;
import com.cyvotor.portra.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingServiceTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's notification manager records every notification posted in this test.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Starts the manifest's service for action with these extras, as the system does. */
    private Service deliver(String action, Bundle extras) throws Exception {
        // setPackage limits resolution to this app, and exactly one service must answer the action
        // or the assertion fails.
        Intent intent = new Intent(action).setPackage(app.getPackageName()).putExtras(extras);
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, services.size());
        // Makes the intent explicit, as the system does once the service is resolved.
        intent.setClassName(app, services.get(0).serviceInfo.name);
        // asSubclass throws ClassCastException if the manifest names a class that is not a
        // Service.
        Class<? extends Service> cls = Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class);
        // create() and then one start command with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    private Notification waitForNotification() throws Exception {
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notification may be posted after the start command returns, so the looper
                // runs until one appears.
                return notifications.size() > 0;
            }
        }));
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void notificationMessageShowsNotificationThatOpensSplash() throws Exception {
        Bundle extras = new Bundle();
        // The gcm.notification. prefix marks these as notification fields of the message and not
        // plain data.
        extras.putString("gcm.notification.title", "Sale");
        extras.putString("gcm.notification.body", "New frames");
        deliver("com.google.firebase.MESSAGING_EVENT", extras);

        Notification notification = waitForNotification();
        assertEquals("Sale", shadowOf(notification).getContentTitle());
        assertEquals("New frames", shadowOf(notification).getContentText());
        assertNull(shadowOf(notification).getBigPicture());
        // Tapping the notification must launch the splash.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void imageUrlGivesBigPictureAndMissingTitleGivesAppName() throws Exception {
        File png = folder.newFile("push.png");
        // A 6x4 image; a big picture of width 6 shows it was decoded without scaling.
        Bitmap image = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(png);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Bundle extras = new Bundle();
        extras.putString("gcm.notification.body", "Look");
        // imageUrl here is a local file path, which the service is expected to load.
        extras.putString("imageUrl", png.getAbsolutePath());
        deliver("com.google.firebase.MESSAGING_EVENT", extras);

        Notification notification = waitForNotification();
        // With no title in the message, the app's name is expected as the title.
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Look", shadowOf(notification).getContentText());
        Bitmap picture = shadowOf(notification).getBigPicture();
        assertNotNull(picture);
        assertEquals(6, picture.getWidth());
    }

    @Test
    public void unloadableImageUrlGivesPlainNotification() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("gcm.notification.title", "Sale");
        // An image that cannot be loaded must still give a notification, only without the big
        // picture.
        extras.putString("imageUrl", "/nowhere.png");
        deliver("com.google.firebase.MESSAGING_EVENT", extras);

        Notification notification = waitForNotification();
        assertEquals("Sale", shadowOf(notification).getContentTitle());
        assertNull(shadowOf(notification).getBigPicture());
    }

    @Test
    public void dataOnlyMessageShowsNothing() throws Exception {
        Bundle extras = new Bundle();
        // Only data and no notification keys: the service must stop itself with nothing posted.
        extras.putString("imageUrl", "/nowhere.png");
        final Service service = deliver("com.google.firebase.MESSAGING_EVENT", extras);

        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        }));
        assertEquals(0, notifications.size());
    }

    @Test
    public void tokenServiceIsRegisteredAndStarts() throws Exception {
        Service service = deliver("com.google.firebase.INSTANCE_ID_EVENT", new Bundle());

        assertTrue(service instanceof FirebaseInstanceService);
        // The token service is expected to have stopped itself by the time startCommand returns.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
