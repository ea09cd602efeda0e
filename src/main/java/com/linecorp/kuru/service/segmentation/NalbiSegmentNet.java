/*
 * Wraps a native segmentation network. The constructor chooses the model weight file, or files,
 * for the net type and creates a native handle. segment runs the network on one frame and keeps
 * the returned result handle, and updateTexture pushes that result into a texture. A volatile flag
 * together with mLockObj passes results one at a time: segment drops frames while a result is
 * waiting, and updateTexture consumes it and clears the flag. close releases both native handles.
 */
package com.linecorp.kuru.service.segmentation;

import android.support.annotation.Nullable;
import android.support.annotation.Size;

import java.io.Closeable;
import java.io.IOException;

public class NalbiSegmentNet implements Closeable {

    /**
     * Marks the rotation constants below, each a clockwise turn: 0 is 0°, 1 is 90°, 2 is 180° and
     * 3 is 270°.
     */
    public @interface RotationType{}

    public static final int ROTATION_TYPE_CLOCKWISE_0 = 0;
    public static final int ROTATION_TYPE_CLOCKWISE_90 = 1;
    public static final int ROTATION_TYPE_CLOCKWISE_180 = 2;
    public static final int ROTATION_TYPE_CLOCKWISE_270 = 3;

    public @interface SourceDataType{}

    public static final int SOURCE_DATA_TYPE_RGBA = 0;
    public static final int SOURCE_DATA_TYPE_YUV = 1;

    public @interface NetType{}

    public static final int NET_TYPE_REALTIME = 0;
    public static final int NET_TYPE_IMAGE = 1;
    public static final int NET_TYPE_REALTIME_2 = 2;
    public static final int NET_TYPE_IMAGE_2 = 3;
    public static final int NET_TYPE_REALTIME_3 = 4;
    public static final int NET_TYPE_REALTIME_4 = 5;
    public static final int NET_TYPE_REALTIME_5 = 6;

    /**
     * Post-processing modes, passed unchanged to nativeSegment.
     */
    public @interface PostProcessType{}

    public static final int POST_PROCESS_TYPE_NONE = 0;
    public static final int POST_PROCESS_TYPE_ACCUM_MASK = 1;
    public static final int POST_PROCESS_TYPE_ACCUM_MASK_WITH_SHIFT = 2;
    public static final int POST_PROCESS_TYPE_ACCUM_MASK_IF_NOT_MOVE = 3;
    public static final int POST_PROCESS_TYPE_ACCUM_IOU = 4;


    static {
        // Loads both native libraries when the class is initialized, before any native method
        // below can be called.
        System.loadLibrary("nalbi-segment");
        System.loadLibrary("kuru-service");

    }

    /**
     * Weight files on external storage. The constructor chooses among them by net type.
     */
    private static final String REALTIME_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.0.1_two_people.bin";
    private static final String IMAGE_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_image_ver_0.0.0.bin";

    private static final String REALTIME_2_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.2.0.bin";
    private static final String REALTIME_3_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.3.0.bin";
    private static final String REALTIME_4_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.4.0.bin";

    private static final String REALTIME_5_PORTRAIT_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.5.0_portrait.bin";
    private static final String REALTIME_5_LANDSCAPE_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.5.0_landscape.bin";
    private static final String REALTIME_5_6_LANDSCAPE_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.5.6_landscape.bin";
    private static final String REALTIME_5_7_LANDSCAPE_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_realtime_ver_0.5.7_landscape.bin";

    private static final String IMAGE_2_WEIGHT_PATH = "/mnt/sdcard/nalbi/model_image_ver_0.2.0.bin";

    /**
     * Native network handle returned by nativeCreate and passed to every later native call.
     */
    private long mHandle;
    /**
     * Handle of the latest segmentation result. It starts at 0, is fed back into each
     * nativeSegment call, and is replaced by that call's return value; updateTexture skips a 0
     * handle.
     */
    private long mImageHandle;
    /**
     * Holds the NetType passed to the constructor. It is forwarded on every nativeSegment call.
     */
    @NetType private int mType;
    /**
     * Serializes nativeSegment and nativeUpdateTexture, since both use mImageHandle.
     */
    private Object mLockObj = new Object();
    /**
     * True from a finished segment until the next updateTexture. It is read outside the lock as a
     * cheap check.
     */
    private volatile boolean mNeedToUpdateTexture = false;


    /**
     * Each constant has its own case, and an unlisted value leaves modelFilePath null. Only
     * NET_TYPE_REALTIME_5 also passes a landscape model; every other type passes null for it.
     */
    NalbiSegmentNet(@NetType int type) {
        mType = type;
        String modelFilePath = null;
        String landscapeModelFilePath = null;
        switch (type) {
            case NET_TYPE_REALTIME:
                modelFilePath = REALTIME_WEIGHT_PATH;
                break;
            case NET_TYPE_IMAGE:
                modelFilePath = IMAGE_WEIGHT_PATH;
                break;
            case NET_TYPE_REALTIME_2:
                modelFilePath = REALTIME_2_WEIGHT_PATH;
                break;
            case NET_TYPE_IMAGE_2:
                modelFilePath = IMAGE_2_WEIGHT_PATH;
                break;
            case NET_TYPE_REALTIME_3:
                modelFilePath = REALTIME_3_WEIGHT_PATH;
                break;
            case NET_TYPE_REALTIME_4:
                modelFilePath = REALTIME_4_WEIGHT_PATH;
                break;
            case NET_TYPE_REALTIME_5:
                modelFilePath = REALTIME_5_PORTRAIT_WEIGHT_PATH;
                landscapeModelFilePath = REALTIME_5_7_LANDSCAPE_WEIGHT_PATH;
                break;
        }
        mHandle = nativeCreate(type, modelFilePath, landscapeModelFilePath);
    }

    @Override
    public void close() throws IOException {
        nativeRelease(mHandle);
        nativeReleaseImage(mImageHandle);
    }

    /**
     * Runs only when no result is waiting for updateTexture; otherwise the frame is dropped. data
     * is a byte array whose size is a multiple of 4.
     */
    void segment(@Size(multiple=4) byte[] data,
                 int width,
                 int height,
                 int stride,
                 float viewScaleX,
                 float viewScaleY,
                 @RotationType int rotationIn,
                 @RotationType int rotationOut,
                 boolean isMirrored,
                 @PostProcessType int postProcessType,
                 @SourceDataType int sourceDataType) {

        if (!mNeedToUpdateTexture) {
            // A frame counts as portrait when it is taller than wide at 0° or 180°, or wider than
            // tall at 90° or 270°. For example, 720x1280 at rotation 0 and 1280x720 at rotation 90
            // are both portrait, and a square frame is never portrait.
            boolean isPortrait = width < height && (rotationIn == ROTATION_TYPE_CLOCKWISE_0 || rotationIn == ROTATION_TYPE_CLOCKWISE_180) ||
                    width > height && (rotationIn == ROTATION_TYPE_CLOCKWISE_90 || rotationIn == ROTATION_TYPE_CLOCKWISE_270);
            synchronized (mLockObj) {
                // The previous result handle is passed in and the returned one replaces it. The
                // flag is set inside the lock, so updateTexture sees the new handle.
                mImageHandle = nativeSegment(mHandle, mImageHandle, mType, data, width, height, stride, viewScaleX, viewScaleY, rotationIn, rotationOut, isMirrored, postProcessType, sourceDataType, isPortrait);
                mNeedToUpdateTexture = true;
            }
        }
    }

    /**
     * Clears the flag even when there is no result handle, so segment can run on the next frame.
     */
    void updateTexture() {

        if (mNeedToUpdateTexture) {
            synchronized (mLockObj) {
                if (mImageHandle != 0) {
                    nativeUpdateTexture(mImageHandle);
                }
                mNeedToUpdateTexture = false;
            }
        }
    }

    /**
     * Native entry points. Handles are native pointers carried as longs, and 0 means none.
     */
    private static native long nativeCreate(int netType, String modelFilePath, @Nullable String landscapeModelFilePath);
    private static native void nativeRelease(long handle);
    private static native void nativeReleaseImage(long handle);
    private static native long nativeSegment(long handle,
                                          long imageHandle,
                                          int type,
                                          byte[] data,
                                          int width,
                                          int height,
                                          int stride,
                                          float viewScaleX,
                                          float viewScaleY,
                                          int rotationIn,
                                          int rotationOut,
                                          boolean isMirrored,
                                          @PostProcessType int postProcessType,
                                          @SourceDataType int sourceDataType,
                                          boolean isPortrait);

    private static native void nativeUpdateTexture(long handle);

}
