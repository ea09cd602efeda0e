package com.cyvotor.portra.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric, the Android host here; not a test (the README's start command
 * runs it). It does the host's part: starts the manifest's launcher activity, grants the
 * permissions the app asks for as a user would, gives the device a back and a front camera, plays
 * the GL thread's first calls on each screen's surface views (Robolectric never makes them), runs
 * the main looper, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long QUIET_MILLIS = 8000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("Screen: " + screen.getSimpleName());
            playGlThread(activity.getWindow().getDecorView());
            intent = waitForNextActivity();
        }
    }

    /**
     * Grants every permission the manifest asks for and gives the device a back and a front camera.
     */
    public static void prepareDevice() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /**
     * Plays the GL thread: surface created, changed to 720x1280, one frame drawn, on every
     * renderer view under view.
     */
    public static void playGlThread(View view) {
        if (view instanceof GLSurfaceView.Renderer) {
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 720, 1280);
            renderer.onDrawFrame(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                playGlThread(group.getChildAt(i));
            }
        }
    }

    /**
     * The next activity the app starts, waiting for it while the main looper runs; null when none
     * is started within a few seconds.
     */
    public static Intent waitForNextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, QUIET_MILLIS);
        return next[0];
    }

    /**
     * Runs the main looper, letting background threads (AsyncTask, Glide, the stand-ins) post to
     * it, until done answers true or millis pass. Returns done's last answer.
     */
    public static boolean runLooperUntil(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
