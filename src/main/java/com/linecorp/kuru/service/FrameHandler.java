package com.linecorp.kuru.service;

/**
 * Receives each raw frame a KuruView's provider pushes, and a call on the GL thread whenever the
 * provider's texture is updated.
 */
public interface FrameHandler {
    void frameReceived(FrameProvider provider, byte[] data, int width, int height, int strideBytes, boolean isMirrored, int dataOrientation, int objectOrientation);

    void updateTexture(FrameProvider provider);
}
