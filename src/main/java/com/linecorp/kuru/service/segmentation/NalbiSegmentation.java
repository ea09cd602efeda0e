/*
 * Receives frames as a FrameHandler and forwards each one to a NalbiSegmentNet created in the
 * constructor. It turns the degree orientations into rotation constants, marks frames from a
 * CameraFrameProvider as YUV and all others as RGBA, and passes texture updates straight through.
 * The net is closed when this object is finalized.
 */
package com.linecorp.kuru.service.segmentation;

import android.graphics.Bitmap;

import com.linecorp.kuru.service.FrameHandler;
import com.linecorp.kuru.service.FrameProvider;
import com.linecorp.kuru.service.provider.CameraFrameProvider;

import java.nio.ByteBuffer;

public class NalbiSegmentation implements FrameHandler {

    static {
        System.loadLibrary("kuru-service");
    }

    private NalbiSegmentNet mNalbi;

    public NalbiSegmentation(@NalbiSegmentNet.NetType int type) {
        mNalbi = new NalbiSegmentNet(type);
    }

    @Override public void frameReceived(FrameProvider provider,
                                        byte[] rgba,
                                        int width,
                                        int height,
                                        int strideBytes,
                                        boolean isMirrored,
                                        int dataOrientation,
                                        int objectOrientation) {

        // Index 0 is the x scale and index 1 is the y scale.
        float[] viewScale = provider.getViewScale();

        // Camera frames are sent as YUV even though the parameter is named rgba.
        int dataType = (provider instanceof CameraFrameProvider) ? NalbiSegmentNet.SOURCE_DATA_TYPE_YUV : NalbiSegmentNet.SOURCE_DATA_TYPE_RGBA;

        // For example, data at 90 and object at 270 give rotateIn (90+270)%360 = 0 and rotateOut
        // (360-270)%360 = 90. An object orientation of 0 gives rotateOut 360%360 = 0.
        int rotateIn = ((dataOrientation + objectOrientation) % 360);
        int rotateOut = (360 - objectOrientation) % 360;
        mNalbi.segment(rgba, width, height, strideBytes, viewScale[0], viewScale[1], orientationToType(rotateIn), orientationToType(rotateOut), isMirrored, NalbiSegmentNet.POST_PROCESS_TYPE_NONE, dataType);
    }

    /**
     * rgba must hold at least width*height*4 bytes, or copyPixelsFromBuffer throws.
     */
    public static void createBitmap(byte[] rgba, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ByteBuffer buffer = ByteBuffer.wrap(rgba);
        bitmap.copyPixelsFromBuffer(buffer);

        bitmap.recycle();
    }
    /**
     * Only exact 0, 90, 180 and 270 map to their constants. Any other value, such as 45, falls
     * through the default to 0.
     */
    private static @NalbiSegmentNet.RotationType int orientationToType(int degree) {
        switch (degree) {
            default:
            case 0 : return NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_0;
            case 90 : return NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_90;
            case 180 : return NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_180;
            case 270 : return NalbiSegmentNet.ROTATION_TYPE_CLOCKWISE_270;
        }
    }

    /**
     * Delegates to the net, which applies only a result that segment has finished.
     */
    @Override public void updateTexture(FrameProvider provider) {
        mNalbi.updateTexture();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the native handles when this object is finalized.
        mNalbi.close();
    }
}
