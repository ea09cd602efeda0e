// Stand-in for the native segmentation net library behind NalbiSegmentNet: records nets, segment
// calls and texture uploads.
package com.linecorp.kuru.natives;

import com.linecorp.kuru.service.segmentation.NalbiSegmentNet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces the net's native calls under Robolectric with bookkeeping in NativeState, all under its
 * class lock: create stores the model paths under a new handle, segment keeps only the latest
 * call's sizes, rotations and flags plus a count, and texture updates just bump a counter.
 */
@Implements(NalbiSegmentNet.class)
public class ShadowNalbiSegmentNet {

    @Implementation
    protected static long nativeCreate(int netType, String modelFilePath, String landscapeModelFilePath) {
        synchronized (NativeState.class) {
            NativeState.Net net = new NativeState.Net();
            net.netType = netType;
            net.modelPath = modelFilePath;
            net.landscapePath = landscapeModelFilePath;
            long handle = NativeState.nextHandle();
            NativeState.sNets.put(handle, net);
            return handle;
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        synchronized (NativeState.class) {
            NativeState.sNets.remove(handle);
        }
    }

    @Implementation
    protected static void nativeReleaseImage(long handle) {
        synchronized (NativeState.class) {
            NativeState.sImages.remove(Long.valueOf(handle));
        }
    }

    /** Records the call; returns imageHandle, or a new image handle when 0 was passed. */
    @Implementation
    protected static long nativeSegment(long handle, long imageHandle, int type, byte[] data,
                                        int width, int height, int stride,
                                        float viewScaleX, float viewScaleY,
                                        int rotationIn, int rotationOut, boolean isMirrored,
                                        int postProcessType, int sourceDataType, boolean isPortrait) {
        synchronized (NativeState.class) {
            NativeState.SegmentCall call = new NativeState.SegmentCall();
            call.netHandle = handle;
            call.type = type;
            call.width = width;
            call.height = height;
            call.stride = stride;
            call.rotationIn = rotationIn;
            call.rotationOut = rotationOut;
            call.isMirrored = isMirrored;
            call.sourceDataType = sourceDataType;
            call.isPortrait = isPortrait;
            NativeState.sLastSegment = call;
            NativeState.sSegmentCount++;
            if (imageHandle == 0) {
                imageHandle = NativeState.nextHandle();
                NativeState.sImages.add(imageHandle);
            }
            return imageHandle;
        }
    }

    @Implementation
    protected static void nativeUpdateTexture(long handle) {
        synchronized (NativeState.class) {
            NativeState.sUploadCount++;
        }
    }
}
