/*
 * Reads a PNG once at construction through native code and keeps its RGBA bytes, width and height.
 * It turns them into a native-owned GL texture on the first updateTexture after invalidation. Each
 * rebuild releases the previous native texture, fetches the new texture id and passes the bytes to
 * the frame-data listener. The matrix only corrects for the view aspect ratio, and the orientation
 * getters return fixed values.
 */
package com.linecorp.kuru.service.provider;

import android.graphics.ImageFormat;
import android.opengl.Matrix;

import com.linecorp.kuru.service.FrameProvider;

/**
 * Serves one PNG, decoded by native code, as a texture. The texture is rebuilt only after
 * invalidate() or the loss of the surface.
 */
public class ImageFrameProvider extends FrameProvider {

    /**
     * Stripped from asset URLs; the remainder is what nativeReadPng receives.
     */
    private static final String ASSETS_PREFIX = "file:///android_asset/";
    
    /**
     * Native texture handle; 0 means none, and loadTexture releases it only when it is above 0.
     */
    private long mHandle;
    private int mTextureId;
    
    private float[] mMatrix = new float[16];
    
    /**
     * True at first, so the first updateTexture builds the texture.
     */
    private boolean mInvalidated = true;

    private byte[] mData;
    private int mWidth;
    private int mHeight;
    /**
     * Four bytes per RGBA pixel: a 100-pixel-wide image gives 400.
     */
    private int mStride;

    public ImageFrameProvider(String filePath) {
        super();
        updateVertexTranslateMatrix();
        loadImageData(filePath);
    }
    
    @Override
    public int getTextureId() {
        return mTextureId;
    }
    
    @Override
    public float[] getMatrix() {
        return mMatrix;
    }
    
    public void invalidate() {
        mInvalidated = true;
    }
    
    @Override
    public boolean updateTexture(int displayOrientation) {
        // True only on calls that rebuilt the texture.
        boolean texUpdated = false;
        if (mInvalidated) {
            texUpdated = true;
            loadTexture();
        }
        return texUpdated;
    }
    
    @Override
    public int getFrameWidth() {
        return mWidth;
    }

    @Override
    public int getFrameHeight() {
        return mHeight;
    }

    @Override
    public int getDataOrientation(int displayOrientation) {
        // Fixed, whatever orientation is passed in.
        return 180;
    }

    @Override
    public int getObjectOrientation(int deviceOrientation) {
        return 0;
    }

    @Override
    public boolean isMirrored() {
        return true;
    }

    @Override
    public void onSurfaceCreated(int displayOrientation, int deviceOrientation) {
        updateVertexTranslateMatrix();
    }

    @Override
    public void onSurfaceDestroyed() {
        // The next surface's first updateTexture builds the texture again.
        mInvalidated = true;
    }

    @Override
    public void onSurfaceChanged(int displayOrientation, int deviceOrientation) {
        updateVertexTranslateMatrix();
    }

    private void loadImageData(String filePath) {
        if (filePath.startsWith(ASSETS_PREFIX)) {
            filePath = filePath.substring(ASSETS_PREFIX.length(), filePath.length());
        }
        final int[] size = new int[2];
        // The native reader writes the width into size[0] and the height into size[1].
        mData = nativeReadPng(filePath, size);
        mWidth = size[0];
        mHeight = size[1];
        mStride = mWidth * 4;
    }

    private void loadTexture() {
        if (mHandle > 0){
            nativeReleaseTexture(mHandle);
            mHandle = 0;
        }

        // Built from the same stored bytes on every rebuild; the constructor never creates the
        // texture.
        mHandle = nativeCreateTexture(mWidth, mHeight, mData);
        mTextureId = nativeGetTextureId(mHandle);
        // Cleared so later updateTexture calls return false until invalidate or
        // onSurfaceDestroyed.
        mInvalidated = false;

        if (mFrameDataChangedListener != null) {
            // The listener receives the same bytes again on each rebuild.
            mFrameDataChangedListener.onFrameDataReceived(mData, mWidth, mHeight, mStride);
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeReleaseTexture(mHandle);
        mHandle = 0;
    }

    @Override
    public void setViewAspectRatio(float ratio) {
        super.setViewAspectRatio(ratio);
        updateVertexTranslateMatrix();
    }

    private void updateVertexTranslateMatrix() {
        // Edits mMatrix in place, so the array from getMatrix shows the change. A ratio of 0.8
        // scales x by 1.25, and 2 scales y by 2.
        Matrix.setIdentityM(mMatrix, 0);
        float ratio = getAspectRatioScale();
        if (ratio < 1.0f) {
            Matrix.scaleM(mMatrix, 0, 1f / ratio, 1f, 1f);
        } else {
            Matrix.scaleM(mMatrix, 0, 1f, ratio, 1f);
        }
    }

    @Override
    public int getDataFormat() {
        // Matches the four-byte-per-pixel stride used for the listener.
        return ImageFormat.FLEX_RGBA_8888;
    }

    private static native long nativeCreateTexture(int width, int height,  byte[] data);
    private static native void nativeReleaseTexture(long handle);
    private static native int nativeGetTextureId(long handle);
    private static native byte[] nativeReadPng(String filePath, int[] size);

}
