/*
 * Robolectric tests of the splash start-up. When every permission is granted, the splash is
 * expected to wait at least 1.5 seconds, give the native layer the asset manager and the contents
 * directory, store the device's country, and open MainActivity in a cleared task. When a
 * permission is missing, it asks for all five, ignores Back, and then follows the delivered
 * result. A denial shows a toast naming the first denied permission and finishes, while a grant
 * goes on to MainActivity. A failed prepare moves the task back, finishes and kills the process.
 * The default locale is changed in one test and restored after each test.
 */
package com.cyvotor.portra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.host.AppStart;
import com.linecorp.kuru.natives.NativeState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTestBase {
    /**
     * Order matters: assertArrayEquals compares it, and the results passed to
     * deliverPermissionResult are matched to these names by position.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.WAKE_LOCK",
            "android.permission.ACCESS_NETWORK_STATE"
    };

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so this holds the locale as it was before the
     * test; restoreLocale puts it back.
     */
    private final Locale mLocale = Locale.getDefault();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void grantedSplashHoldsThenPreparesDeviceCountryAndOpensMainInClearedTask() throws Exception {
        // Locale.KOREA's country is "KR", which the test expects to be stored as "kr".
        Locale.setDefault(Locale.KOREA);
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = AppStart.waitForNextActivity();
        // The splash holds for at least 1500 ms between setup and starting the next activity.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals(mApp.getAssets(), NativeState.getAssetManager());
        // getDir with mode 0 (MODE_PRIVATE) gives the app's private "contents" folder; the native
        // side gets its path with a trailing slash.
        assertEquals(mApp.getDir("contents", 0).getAbsolutePath() + "/", NativeState.getExternalDirectory());
        // The default data publishes "kr", so the device's country is the one loaded.
        assertEquals("kr", PreferenceManager.getDefaultLoadCountryCode(mApp));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        int clear = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks out the two clear flags, so other flags on the intent do not affect the check.
        assertEquals(clear, main.getFlags() & clear);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingPermissionIsRequestedBackIgnoredAndResultDecides() throws Exception {
        // Only the camera is denied, but the request still asks for all five permissions.
        shadowOf(mApp).denyPermissions("android.permission.CAMERA");
        SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Prepare has not run yet, so the native asset manager has not been set.
        assertEquals(0, NativeState.getSetAssetManagerCount());
        // A full Back press, down and up, must not finish the splash while the request is pending.
        denied.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        denied.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(denied.isFinishing());

        // The user denies the read permission and the camera: the first denied one is named.
        int yes = PackageManager.PERMISSION_GRANTED;
        int no = PackageManager.PERMISSION_DENIED;
        // In PERMISSIONS order: write granted, read denied, camera denied, wake lock granted,
        // network granted, so the toast names READ_EXTERNAL_STORAGE as the first denied one.
        deliverPermissionResult(denied, yes, no, no, yes, yes);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("'android.permission.READ_EXTERNAL_STORAGE'"));
        assertTrue(denied.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Built while the camera is still denied, so this splash requests permissions again.
        SplashActivity granted = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The app now has the camera permission, and the delivered result grants all five.
        shadowOf(mApp).grantPermissions("android.permission.CAMERA");
        deliverPermissionResult(granted, yes, yes, yes, yes, yes);
        assertEquals(MainActivity.class.getName(), AppStart.waitForNextActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void failedPrepareMovesTaskBackFinishesAndKillsProcess() throws Exception {
        // No prepareMetaData node and no cache loaded before: prepare reports false.
        File database = mFolder.newFile("database.json");
        FileWriter writer = new FileWriter(database);
        writer.write("{}");
        writer.close();
        // Sets the property to the file's path; it stays set in the JVM until something clears it.
        System.setProperty("portra.firebase.database", database.getPath());

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The task is expected to move to the back of the stack once prepare reports false.
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).isTaskMovedToBack();
            }
        }));
        assertTrue(splash.isFinishing());
        // ShadowProcess records killProcess calls, so this checks that the app killed its own pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Takes the permission dialog the activity started and delivers its answer as the system does.
     */
    private void deliverPermissionResult(Activity activity, int... results) {
        // Takes the permission request out of the app's started activities, so later
        // getNextStartedActivity calls see only what follows.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(mApp).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The names come from the request itself and the results follow them by position, as in
        // the system's reply.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchActivityResult is a hidden Activity method; the "@android:requestPermissions:"
        // who string sends the reply down the permission-result path with the request's code.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "permission result"));
    }

}
