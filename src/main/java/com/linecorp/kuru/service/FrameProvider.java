/*
 * Abstract frame source that pushes raw frame bytes to one listener and also serves the same
 * frames as a GL texture. KuruView registers itself as the listener, keeps the view aspect ratio
 * current, calls updateTexture on each draw and forwards the SurfaceListener callbacks. Subclasses
 * supply the size, format, orientations, mirroring, matrix and texture id.
 */
package com.linecorp.kuru.service;

public abstract class FrameProvider implements SurfaceView.SurfaceListener {
    public interface FrameDataChangedListener {
        void onFrameDataReceived(byte [] data, int dataWidth, int dataHeight, int dataPitch);
    }

    protected FrameDataChangedListener mFrameDataChangedListener;
    protected float mViewAspectRatio = 1.0f;

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    public float getFrameAspectRatio() {
        if( getFrameHeight() == 0 ) {
            return 1.0f;
        } else {
            return (float)getFrameWidth() / getFrameHeight();
        }
    }

    public void setViewAspectRatio(float viewAspectRatio) {
        mViewAspectRatio = viewAspectRatio;
    }

    protected float getAspectRatioScale() {
        return mViewAspectRatio / getFrameAspectRatio();
    }

    /**
     * Returns {x, y} with 1 on one axis and the ratio between frame and view, at least 1, on the
     * other. A 4:3 frame (1.333) in a square view gives {1.333, 1}, and a 3:4 frame (0.75) gives
     * {1, 1.333}. A view ratio of 0 falls back to the frame's own ratio, which gives {1, 1}.
     */
    public float [] getViewScale() {
        float resultScale = 1.0f;
        float frameAspectRatio = getFrameAspectRatio();
        float viewAspectRatio = mViewAspectRatio == 0 ? frameAspectRatio : mViewAspectRatio;
        float x,y;
        if (viewAspectRatio < frameAspectRatio) {
            resultScale = frameAspectRatio / viewAspectRatio;
            x = resultScale;
            y = 1.0f;
        } else {
            resultScale = 1.0f / (frameAspectRatio / viewAspectRatio);
            x = 1.0f;
            y = resultScale;
        }
        return new float [] { x, y};
    }

    public void setFrameDataChangedListener(FrameDataChangedListener frameDataChangedListener) {
        mFrameDataChangedListener = frameDataChangedListener;
    }

    public abstract int getDataFormat();

    /**
     *
     * @param displayOrientation is display orientation from portrait up
     */
    public abstract int getDataOrientation(int displayOrientation);

    public abstract int getObjectOrientation(int deviceOrientation);

    public abstract float [] getMatrix();

    public abstract int getTextureId();

    public abstract boolean isMirrored();

    public abstract boolean updateTexture(int displayOrientation);
}
