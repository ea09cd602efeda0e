/*
 * Base GL view that joins a FrameProvider, the native Kuru engine and extra consumers. On each
 * draw it asks the provider to update its texture, tells every FrameHandler when it did, and
 * passes the texture id, the matrix and a capped viewport to the subclass's renderFrame. Raw frame
 * bytes pushed by the provider go to every FrameHandler with orientation and mirroring attached.
 * One engine handle lives from the first surface change until the surface is destroyed, and touch
 * events fan out to all registered listeners.
 */
package com.linecorp.kuru.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.linecorp.kuru.KuruEngine;
import com.linecorp.kuru.service.extension.KuruTouchExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class KuruView extends RichSurfaceView implements FrameProvider.FrameDataChangedListener {
    private long mEngineHandle = 0;
    private FrameProvider mFrameProvider;
    /**
     * Copy-on-write lists let handlers and listeners be added or removed from other threads while
     * the GL or UI thread iterates them, without a ConcurrentModificationException.
     */
    public List<FrameHandler> mFrameHandlers = new CopyOnWriteArrayList<>();
    public List<OnTouchListener> mTouchListeners = new CopyOnWriteArrayList<>();

    static {
        System.loadLibrary("kuru-service");
    }

    /**
     * Called on the GL thread from onDrawFrame after the frame's texture is updated; transform is
     * the provider's texture matrix.
     */
    protected abstract void renderFrame(int textureId, int viewportWidth, int viewportHeight, float [] transform);

    public KuruView(Context context) {
        super(context);
        KuruEngine.setAssetManager(context);
    }

    public KuruView(Context context, AttributeSet attrs) {
        super(context, attrs);
        KuruEngine.setAssetManager(context);
    }

    public FrameProvider getFrameProvider() {
        return mFrameProvider;
    }

    public void setFrameProvider(FrameProvider frameProvider) {
        if( mFrameProvider != null ) {
            mFrameProvider.setFrameDataChangedListener(null);
        }
        mFrameProvider = frameProvider;
        mFrameProvider.setFrameDataChangedListener(this);
        // Before the first surface change the size is 0, so the ratio falls back to 1.0;
        // onSurfaceChanged later sets the real ratio.
        mFrameProvider.setViewAspectRatio( mSurfaceHeight == 0 ? 1.0f : (float)mSurfaceWidth / mSurfaceHeight);
    }

    public void addFrameHandler(FrameHandler frameHandler) {
        mFrameHandlers.add(frameHandler);
    }

    public void removeFrameHandler(FrameHandler frameHandler) {
        mFrameHandlers.remove(frameHandler);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        if( mFrameProvider != null ) {
            mFrameProvider.onSurfaceCreated(mDisplayOrientation, mDeviceOrientation);
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        super.onSurfaceChanged(gl, width, height);

        // The engine is created here rather than in onSurfaceCreated, on the first surface change;
        // later changes keep and activate it again. surfaceDestroyed releases it.
        if( mEngineHandle == 0 ) {
            mEngineHandle = KuruEngine.createEngine();
        }
        KuruEngine.active(mEngineHandle);

        //default touch extension
        addTouchListener(new KuruTouchExtension());

        if( mFrameProvider != null ) {
            mFrameProvider.setViewAspectRatio((float) width / height);
            mFrameProvider.onSurfaceChanged(mDisplayOrientation, mDeviceOrientation);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if( mFrameProvider != null ) {
            mFrameProvider.onSurfaceDestroyed();
        }
        super.surfaceDestroyed(surfaceHolder);

        //default touch extension
        removeTouchListener(new KuruTouchExtension());

        // The engine is released last, after the provider and sensor teardown; the zeroed handle
        // makes the next surface change create a new engine.
        KuruEngine.release(mEngineHandle);
        mEngineHandle = 0;
    }

    @Override
    public void onFrameDataReceived(byte[] data, int dataWidth, int dataHeight, int dataPitch) {
        // The orientations are worked out once and shared by all handlers for this frame.
        int dataOrientation = mFrameProvider.getDataOrientation(mDisplayOrientation);
        int objectOrientation = mFrameProvider.getObjectOrientation(mDeviceOrientation);

        for( FrameHandler frameHandler : mFrameHandlers ) {
            frameHandler.frameReceived(mFrameProvider, data, dataWidth, dataHeight, dataPitch, mFrameProvider.isMirrored(), dataOrientation, objectOrientation);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);

        int textureId = 0;
        // Without a provider, the subclass gets texture 0 and an all-zero matrix.
        float[] texMatrix = new float[16];

        if( mFrameProvider != null ) {
            boolean isUpdated = mFrameProvider.updateTexture(mDisplayOrientation);
            textureId = mFrameProvider.getTextureId();
            texMatrix = mFrameProvider.getMatrix();

            if (isUpdated) {
                for (FrameHandler frameHandler : mFrameHandlers) {
                    frameHandler.updateTexture(mFrameProvider);
                }
            }
        }
        // The viewport is the surface size, capped by RichSurfaceView to 720 on the width in
        // display rotations of 0 or 180, or on the height in 90 or 270.
        final SurfaceView.Size size = getViewportSize();
        renderFrame(textureId, size.getWidth(), size.getHeight(), texMatrix);
    }

    public void addTouchListener(View.OnTouchListener onTouchListener) {
        mTouchListeners.add(onTouchListener);
    }

    public void removeTouchListener(View.OnTouchListener onTouchListener) {
        mTouchListeners.remove(onTouchListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = super.onTouchEvent(event);

        for( View.OnTouchListener listener : mTouchListeners ) {
            // The compound |= evaluates its right side every time, so every listener sees the
            // event even after one of them has returned true.
            processed |= listener.onTouch(this, event);
        }

        return processed;
    }
}
