/*
 * Robolectric tests of the camera screen. Each test runs the splash, builds MainActivity from the
 * intent it starts, and then drives the buttons, the GL callbacks and the lifecycle. The checks
 * cover the frame provider, the shadow camera, the fade overlay, the analytics screen name and the
 * activities started. startCameraScreen fills the shared fields controller, activity, view and
 * provider, so camera(), find() and rotateAndWait only work after it. openCameraScreen also plays
 * the GL thread, and only after that is the camera open. Capture is finished by calling
 * view.onDrawFrame(null) by hand, and nested @Implements shadows chosen per test with @Config
 * stand in for a busy back camera, a full disk and GLES20 program deletion.
 */
package com.cyvotor.portra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.cyvotor.portra.host.AppStart;
import com.cyvotor.portra.provider.ContentProvider;
import com.cyvotor.portra.provider.AnalyticsTracker;
import com.cyvotor.portra.view.ContentView;
import com.google.android.gms.analytics.Tracker;
import com.linecorp.kuru.natives.NativeState;
import com.linecorp.kuru.service.provider.CameraFrameProvider;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as the splash opens it, on the host's device (back camera 0, front camera 1).
 */
public class MainActivityTest extends AppTestBase {
    /**
     * Holds the image written by galleryImage; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startCameraScreen for each test and null before it, so every helper below depends on
     * that call having run.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ContentView view;
    /**
     * The view's frame provider is cast to CameraFrameProvider, so the cast fails if the view is
     * given a provider of another type.
     */
    private CameraFrameProvider provider;

    /** Runs the splash and builds the MainActivity it starts, with its intent. */
    private void startCameraScreen() throws Exception {
        // The splash has to run first, because MainActivity is built from the intent that
        // AppStart.waitForNextActivity hands back afterwards, with that intent's extras and flags.
        Robolectric.buildActivity(SplashActivity.class).setup();
        controller = Robolectric.buildActivity(MainActivity.class, AppStart.waitForNextActivity()).setup();
        activity = controller.get();
        view = (ContentView) activity.findViewById(R.id.surfaceView);
        provider = (CameraFrameProvider) view.getFrameProvider();
    }

    private void openCameraScreen() throws Exception {
        startCameraScreen();
        // Before this the provider runs but no camera is open
        // (previewRunsFromResumeToPauseOnFrontCamera asserts camera() is null), so tests that need
        // a live preview start through this helper.
        AppStart.playGlThread(activity.getWindow().getDecorView());
    }

    private Camera camera() {
        // Reads the provider's private mCamera by reflection; it is null until the GL thread has
        // been played, and after pause it still refers to the last camera.
        return ReflectionHelpers.getField(provider, "mCamera");
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    /** Lets the fade animations (500 ms) end. */
    private static void idleAnimations() {
        // Idling 600 ms gives 100 ms of slack past the 500 ms fade, so the fade's end callbacks
        // have run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Checks the file is a PNG and returns its decoded size. */
    private static BitmapFactory.Options decodePng(String path) throws Exception {
        // Reads only the first four bytes, which are the start of the PNG signature: byte 0x89
        // followed by "PNG".
        byte[] signature = new byte[4];
        FileInputStream in = new FileInputStream(path);
        assertEquals(4, in.read(signature));
        in.close();
        assertEquals("\u0089PNG", new String(signature, "ISO-8859-1"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight, and its returned
        // bitmap (null) is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    private void assertControlsEnabled(boolean enabled) {
        // Checks the capture and rotate buttons together: either enabled at alpha 1, or disabled
        // and dimmed to alpha 0.2, with a delta of 0 so the alpha must match exactly.
        for (int id : new int[] {R.id.btnCapture, R.id.btnRotateCamera}) {
            assertEquals(enabled, find(id).isEnabled());
            assertEquals(enabled ? 1f : 0.2f, find(id).getAlpha(), 0f);
        }
    }

    /** Clicks the rotate button and waits for the camera listener to restore the controls. */
    private void rotateAndWait(final int cameraId, final int areaVisibility) throws Exception {
        find(R.id.btnRotateCamera).performClick();
        // Right after the click, before any camera work, the overlay is shown and both buttons are
        // locked.
        assertEquals(View.VISIBLE, find(R.id.fadeView).getVisibility());
        assertControlsEnabled(false);
        // All three conditions must hold at once: rotate enabled again, facing equal to cameraId,
        // and the area view at the expected visibility.
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.btnRotateCamera).isEnabled()
                        && provider.getCameraFacing() == cameraId
                        && find(R.id.areaImageView).getVisibility() == areaVisibility;
            }
        }));
        // The buttons come back before the fade ends, so the looper is idled before the overlay is
        // checked for GONE.
        idleAnimations();
        assertEquals(View.GONE, find(R.id.fadeView).getVisibility());
        assertControlsEnabled(true);
    }

    @Test
    public void previewRunsFromResumeToPauseOnFrontCamera() throws Exception {
        // Clearing the shared tracker's screen name makes the "Camera" value checked below come
        // from this start and not from an earlier test.
        Tracker tracker = ReflectionHelpers.getField(AnalyticsTracker.getInstance(), "mGoogleAnalyticsTracker");
        tracker.setScreenName(null);
        startCameraScreen();
        assertEquals("Camera", tracker.get("&cd"));
        assertTrue(provider.isRunning());
        assertTrue(view.isStarted());
        assertNull(camera());
        assertEquals(View.VISIBLE, find(R.id.fadeView).getVisibility());

        AppStart.playGlThread(activity.getWindow().getDecorView());
        // Id 1 is the front camera on the host device, so the screen opens on the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotEquals(0, provider.getTextureId());
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(1, shadowOf(camera()).getAddedCallbackBuffers().size());
        // One callback buffer of 1280*720*3/2 = 1,382,400 bytes, the size of one 12-bit-per-pixel
        // preview frame at 1280x720.
        assertEquals(1280 * 720 * 3 / 2, shadowOf(camera()).getAddedCallbackBuffers().get(0).length);
        idleAnimations();
        assertEquals(View.GONE, find(R.id.fadeView).getVisibility());
        assertControlsEnabled(true);

        // Pause is expected to stop the provider, the view and the preview; camera() still returns
        // the old camera, so its shadow can be checked.
        controller.pause();
        assertFalse(provider.isRunning());
        assertFalse(view.isStarted());
        assertFalse(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void captureSavesNextFrameAndOpensEditorWithIt() throws Exception {
        openCameraScreen();
        // The click shows the progress dialog and stops the preview at once, before any frame is
        // saved.
        find(R.id.btnCapture).performClick();
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator.isShowing());
        assertFalse(provider.isRunning());
        assertFalse(view.isStarted());
        assertFalse(shadowOf(camera()).isPreviewing());

        // Draws one frame by hand with a null GL10; the test expects this frame to be saved, the
        // dialog closed and the editor started.
        view.onDrawFrame(null);
        Intent editor = AppStart.waitForNextActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertFalse(indicator.isShowing());
        BitmapFactory.Options options = decodePng(editor.getStringExtra(EditorActivity.EXTRA_PHOTO_PATH));
        NativeState.Renderer renderer = NativeState.getRenderer(view.getContentRendererHandle());
        // The saved PNG must have exactly the size of the native renderer's frame.
        assertEquals(renderer.frameWidth, options.outWidth);
        assertEquals(renderer.frameHeight, options.outHeight);
    }

    /** Counts the GL programs deleted, which the host's GLES20 doesn't record. */
    @Implements(GLES20.class)
    public static class ShadowCountedGLES20 {
        /**
         * Static, so it outlives a single test; the test resets it before counting.
         */
        static int deletedPrograms;

        @Implementation
        protected static void glDeleteProgram(int program) {
            // Only counts the calls; no program is actually deleted.
            deletedPrograms++;
        }
    }

    @Test
    @Config(shadows = ShadowCountedGLES20.class)
    public void surfaceResizeReleasesTheEarlierPreviewSetup() throws Exception {
        openCameraScreen();
        // Reset after the screen is open so that deletions during setup are not counted.
        ShadowCountedGLES20.deletedPrograms = 0;
        // A second surface change must delete exactly one program, the one from the earlier setup,
        // while the preview keeps running.
        view.onSurfaceChanged(null, 1280, 720);
        assertEquals(1, ShadowCountedGLES20.deletedPrograms);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void rotateSwitchesCameraAndShowsAreaOnlyWhenMirrored() throws Exception {
        openCameraScreen();
        // Kept so the test can check that the front camera is released after the switch.
        Camera front = camera();
        // Switching to the back camera (0) hides the area image and turns mirroring off.
        rotateAndWait(0, View.GONE);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertFalse(provider.isMirrored());
        assertTrue(shadowOf(camera()).isPreviewing());

        // Switching back to the front camera mirrors the preview and shows the area image again.
        rotateAndWait(1, View.VISIBLE);
        assertTrue(provider.isMirrored());
        rotateAndWait(0, View.GONE);
    }

    @Test
    public void galleryPickIsCroppedTo4by5AndOpensEditor() throws Exception {
        openCameraScreen();
        ShadowActivity main = shadowOf(activity);
        // The gallery button is expected to start a pick from the external media store for a
        // result, with request code 200.
        find(R.id.btnPhoto).performClick();
        ShadowActivity.IntentForResult pick = main.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(200, pick.requestCode);

        // Answers the pick with a 200x100 image, which is then expected to go to the cropper.
        main.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryImage(200, 100)));
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // Creating the cropper with the crop intent is enough for it to finish and set its result,
        // which is then passed back to MainActivity as the system would.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertTrue(cropper.isFinishing());
        main.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent editor = AppStart.waitForNextActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        BitmapFactory.Options options = decodePng(editor.getStringExtra(EditorActivity.EXTRA_PHOTO_PATH));
        // Cropping 200x100 to 4:5 keeps the full height of 100 and gives a width of 100*4/5 = 80.
        assertEquals(80, options.outWidth);
        assertEquals(100, options.outHeight);
    }

    /** A PNG of the given size served by the media provider, as the gallery hands it back. */
    private Uri galleryImage(int width, int height) throws Exception {
        // newFile throws if picked.png already exists, so this helper can run only once per test.
        final File file = tmp.newFile("picked.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        // Each get() opens a new stream on the file, so every reader of the URI starts at the
        // first byte.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // Supplier.get cannot throw checked exceptions, so the missing-file case is
                    // wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
        return uri;
    }

    @Test
    public void cancelledPickOrCropOpensNothing() throws Exception {
        openCameraScreen();
        ShadowActivity main = shadowOf(activity);
        find(R.id.btnPhoto).performClick();
        Intent pick = main.getNextStartedActivity();
        // A cancelled pick with no data must start nothing, not even the cropper.
        main.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(main.getNextStartedActivity());

        find(R.id.btnPhoto).performClick();
        pick = main.getNextStartedActivity();
        main.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage(200, 100)));
        Intent crop = main.getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // A cancelled crop must not open the editor either.
        main.receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertNull(main.getNextStartedActivity());
    }

    /** The back camera is taken by another app: opening it throws, as the platform's does. */
    @Implements(Camera.class)
    public static class ShadowBusyBackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only camera id 0, the back camera, fails to open; any other id goes to the default
            // ShadowCamera.open.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = ShadowBusyBackCamera.class)
    public void cameraOpenErrorRestoresOverlayAndControls() throws Exception {
        openCameraScreen();
        Camera front = camera();
        // Opening the back camera fails, yet rotateAndWait still sees facing 0 with the controls
        // and overlay restored, while the front camera is released and no camera is held.
        rotateAndWait(0, View.GONE);
        assertTrue(shadowOf(front).isReleased());
        assertNull(camera());

        // After the failure, rotating back must open the front camera and start its preview.
        rotateAndWait(1, View.VISIBLE);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void captureSaveErrorDismissesIndicatorAndOpensNothing() throws Exception {
        openCameraScreen();
        // The capture's temporary file is found by comparing the temp directory listing before and
        // after the click; it is the new file whose name starts with take_picture.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        List<String> before = Arrays.asList(tmpDir.list());
        find(R.id.btnCapture).performClick();
        File photo = null;
        for (File file : tmpDir.listFiles()) {
            if (file.getName().startsWith("take_picture") && !before.contains(file.getName())) {
                photo = file;
            }
        }
        // The temp file turns into a folder: the PNG can't be written.
        assertTrue(photo.delete() && photo.mkdir());
        final Dialog indicator = ShadowDialog.getLatestDialog();
        // This frame's PNG cannot be written into the folder, and the test waits until the
        // indicator is dismissed.
        view.onDrawFrame(null);
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !indicator.isShowing();
            }
        }));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Removes the folder so it does not stay behind in the shared temp directory.
        assertTrue(photo.delete());
    }

    /** The disk is full: the temporary image file can't be made. */
    @Implements(ContentProvider.class)
    public static class ShadowFullDisk {
        @Implementation
        protected static File createTempImageFile() throws IOException {
            // The message matches the one the platform gives for a full disk.
            throw new IOException("No space left on device");
        }
    }

    @Test
    @Config(shadows = ShadowFullDisk.class)
    public void captureWithoutTempFileDismissesIndicator() throws Exception {
        openCameraScreen();
        find(R.id.btnCapture).performClick();
        // By the time performClick returns, the indicator must already be dismissed, and the
        // preview must still be running.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(provider.isRunning());
    }

    @Test
    public void returnFromEditorRestartsPreviewWithCurrentCamera() throws Exception {
        openCameraScreen();
        // Switches to the back camera first, so the restart has to reopen camera 0 instead of the
        // default front camera.
        rotateAndWait(0, View.GONE);
        find(R.id.btnCapture).performClick();
        view.onDrawFrame(null);
        AppStart.waitForNextActivity();
        // Pause and stop, as when the editor covers the screen.
        controller.pause().stop();

        // Right after restart and resume, the provider, the view and the preview run again;
        // playing the GL thread then reopens camera 0.
        controller.restart().resume();
        assertTrue(provider.isRunning());
        assertTrue(view.isStarted());
        assertTrue(shadowOf(camera()).isPreviewing());
        AppStart.playGlThread(activity.getWindow().getDecorView());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());

        // Destroying the screen must leave the provider, the view and the preview all stopped.
        controller.pause().stop().destroy();
        assertFalse(provider.isRunning());
        assertFalse(view.isStarted());
        assertFalse(shadowOf(camera()).isPreviewing());
    }
}
