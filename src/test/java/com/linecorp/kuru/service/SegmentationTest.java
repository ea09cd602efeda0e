/*
 * Checks how NalbiSegmentation, added as a frame handler to a KuruContentView, passes image and
 * camera frames to its net and uploads the results. Every native call is recorded by NativeState.
 * Before each test, setUp registers a rotation-vector sensor and builds a fresh view and a
 * realtime net. GL calls are played by hand, and the camera test feeds preview bytes through
 * Robolectric's camera shadow.
 */
package com.linecorp.kuru.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.cyvotor.portra.AppTestBase;
import com.cyvotor.portra.host.AppStart;
import com.linecorp.kuru.natives.NativeState;
import com.linecorp.kuru.service.provider.CameraFrameProvider;
import com.linecorp.kuru.service.provider.ImageFrameProvider;
import com.linecorp.kuru.service.segmentation.NalbiSegmentNet;
import com.linecorp.kuru.service.segmentation.NalbiSegmentation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SegmentationTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KuruContentView view;
    private NalbiSegmentation segmentation;
    /**
     * Kept as a field so the camera test can send rotation events from the same sensor it
     * registered.
     */
    private final Sensor rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);

    @Before
    public void makeView() {
        sensors().addSensor(rotationSensor);
        view = new KuruContentView(Robolectric.buildActivity(Activity.class).setup().get());
        segmentation = new NalbiSegmentation(NalbiSegmentNet.NET_TYPE_REALTIME_5);
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void imageFramesReachTheNetAsRgbaAndResultsAreUploaded() throws Exception {
        File png = folder.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(png);
        // A 4x8 ARGB_8888 image: as RGBA each row is 4 pixels of 4 bytes, hence stride 16.
        Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageFrameProvider provider = new ImageFrameProvider(png.getAbsolutePath());
        view.setFrameProvider(provider);
        view.addFrameHandler(segmentation);

        // Playing the GL thread pushes the first image frame, segments it once and uploads that
        // result once.
        AppStart.playGlThread(view);
        NativeState.SegmentCall call = NativeState.getLastSegmentCall();
        assertEquals(1, NativeState.getSegmentCount());
        assertEquals(NalbiSegmentNet.NET_TYPE_REALTIME_5, NativeState.getNet(call.netHandle).netType);
        assertEquals(4, call.width);
        assertEquals(8, call.height);
        assertEquals(16, call.stride);
        assertEquals(NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_180, call.rotationIn);
        assertEquals(NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_0, call.rotationOut);
        assertTrue(call.isMirrored);
        assertTrue(call.isPortrait);
        assertEquals(NalbiSegmentNet.SOURCE_DATA_TYPE_RGBA, call.sourceDataType);
        assertEquals(1, NativeState.getUploadCount());

        view.onDrawFrame(null); // the image is unchanged: no frame pushed
        assertEquals(1, NativeState.getSegmentCount());
        // invalidate marks the image as changed, so the next draw pushes it again and its new
        // result is uploaded too.
        provider.invalidate();
        view.onDrawFrame(null);
        assertEquals(2, NativeState.getSegmentCount());
        assertEquals(2, NativeState.getUploadCount());
    }

    @Test
    public void cameraFramesAreYuvAndDroppedWhileAResultWaits() throws Exception {
        CameraFrameProvider provider = new CameraFrameProvider();
        provider.start(Camera.CameraInfo.CAMERA_FACING_BACK);
        view.setFrameProvider(provider);
        view.addFrameHandler(segmentation);
        AppStart.playGlThread(view);
        view.onDrawFrame(null);
        // The device turned a quarter (rotation vector: -90 degrees about y).
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationSensor)
                .setValues(new float[] {0, -0.70710677f, 0, 0.70710677f}).setTimestamp(1).build());
        Camera camera = ReflectionHelpers.getField(provider, "mCamera");
        // 1280*720*3/2 gives 1,382,400 bytes, the size of one 4:2:0 YUV frame at 1280x720.
        byte[] preview = new byte[1280 * 720 * 3 / 2];

        // Running the preview callback hands the frame to the segmentation once, as YUV and
        // unmirrored for the back camera.
        shadowOf(camera).invokePreviewCallback(preview);
        NativeState.SegmentCall call = NativeState.getLastSegmentCall();
        assertEquals(1, NativeState.getSegmentCount());
        assertEquals(1280, call.width);
        assertEquals(720, call.height);
        assertEquals(NalbiSegmentNet.SOURCE_DATA_TYPE_YUV, call.sourceDataType);
        // Back camera mounted at 90 (data 90), device at 90 (object 270).
        assertEquals(NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_0, call.rotationIn);
        assertEquals(NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_90, call.rotationOut);
        assertFalse(call.isMirrored);
        assertFalse(call.isPortrait);

        // A frame pushed while the result waits is dropped; the next draw hands the result over.
        view.onFrameDataReceived(preview, 1280, 720, 1280);
        assertEquals(1, NativeState.getSegmentCount());
        // The draw uploads the waiting result. Calling updateTexture again uploads nothing, since
        // that result is already used, and the next frame is segmented again.
        view.onDrawFrame(null);
        assertEquals(1, NativeState.getUploadCount());
        segmentation.updateTexture(provider);
        assertEquals(1, NativeState.getUploadCount());
        view.onFrameDataReceived(preview, 1280, 720, 1280);
        assertEquals(2, NativeState.getSegmentCount());
    }

    @Test
    public void discardedSegmentationReleasesItsNet() throws Exception {
        // This instance is kept nowhere, so only the net of the field created in setUp stays
        // reachable. Two nets exist until this one is collected.
        new NalbiSegmentation(NalbiSegmentNet.NET_TYPE_IMAGE);
        assertEquals(2, NativeState.getNetCount());
        // One gc call is no promise of collection or finalization, so the loop retries up to 50
        // times and stops as soon as the count falls to one.
        for (int i = 0; i < 50 && NativeState.getNetCount() > 1; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(1, NativeState.getNetCount());
    }
}
