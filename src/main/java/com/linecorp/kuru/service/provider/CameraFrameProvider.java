/*
 * Opens an Android camera at 1280x720 and streams its preview into an external OES texture through
 * a SurfaceTexture. Each rendering updateTexture redraws that texture into an offscreen
 * framebuffer, and the framebuffer's texture is what getTextureId returns. onSurfaceChanged
 * creates the GL objects and opens the camera, and onSurfaceDestroyed tears them down; start, stop
 * and setFace control the preview in between. Each NV21 preview buffer may be handed to the
 * frame-data listener, and two volatile flags pair that handoff with the GL-side texture latch so
 * that a render follows a received frame. The orientation getters and a shared transform matrix
 * adapt the landscape sensor image to display orientation, facing and view aspect ratio.
 */
package com.linecorp.kuru.service.provider;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.linecorp.kuru.service.FrameProvider;
import com.linecorp.kuru.service.SurfaceView;
import com.linecorp.kuru.service.listener.SimpleCameraListener;

import java.nio.FloatBuffer;

public class CameraFrameProvider extends FrameProvider implements Camera.PreviewCallback {

    /**
     * Requested preview size and also the size of the offscreen framebuffer; getFrameWidth and
     * getFrameHeight swap them in portrait.
     */
    private static final int CAMERA_WIDTH = 1280;
    private static final int CAMERA_HEIGHT = 720;

    /**
     * GLES
     */
    private int mCameraFrameBuffer;
    /**
     * Texture created with mCameraFrameBuffer; it holds the rendered camera frame, so consumers of
     * getTextureId never see the external OES texture.
     */
    private int mCameraFrameBufferTextureId;

    /**
     * Facing of the current or next camera; start(int) changes it without reopening, so a new
     * value takes effect at the next startCamera.
     */
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private Camera mCamera;
    private int mCameraTextureId;

    /**
     * Receives camera images into mCameraTextureId; it must exist before startCamera, which passes
     * it to setPreviewTexture.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * Set once updateTexImage has latched an image and cleared after that image is rendered;
     * onPreviewFrame forwards bytes only while it is set. Volatile because the preview callback
     * and updateTexture both read and write it.
     */
    private volatile boolean mSurfaceTextureUpdated = false;
    private int mVertexShaderHandle;
    private int mFragmentShaderHandle;
    private int mShaderProgramHandle;
    private int mDisplayOrientation = 0;

    private int mCameraOrientation = 0;

    private boolean mIsRunning = false;

    /**
     * Set when a preview buffer has been forwarded and cleared after the render. Starting true
     * makes the first updateTexture render at once, which begins the cycle of latch, receive
     * bytes, render.
     */
    private volatile boolean mFrameDataUpdated = true;
    private SimpleCameraListener mCameraListener;

    private static final String GLES_VERTEX_SHADER =
            "attribute vec2 vPosition;\n" +
                    "attribute vec2 vTexCoord;\n" +
                    "varying vec2 texCoord;\n" +
                    "\n" +
                    "void main(void)\n" +
                    "{\n" +
                    "    texCoord = vTexCoord;\n" +
                    "    gl_Position = vec4(vPosition.x, vPosition.y, 0.0, 1.0);\n" +
                    "}";

    private static final String GLES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "varying vec2 texCoord;\n" +
                    "\n" +
                    "void main(void) {\n" +
                    "    gl_FragColor = texture2D(sTexture, vec2(texCoord.x, texCoord.y));\n" +
                    "}";

    private static final FloatBuffer GLES_VERTEX_COORDS = SurfaceView.GLUtils.getVertex(new float[] {
            -1, -1,
            -1, 1,
            1, -1,
            1, 1
    });

    /**
     * Texture coordinates pair (-1,-1) with t=1 and (-1,1) with t=0, so the image is turned upside
     * down compared with a direct mapping.
     */
    private static final FloatBuffer GLES_TEXTURE_COORDS = SurfaceView.GLUtils.getVertex(new float[] {
            0, 1,
            0, 0,
            1, 1,
            1, 0
    });

    /**
     * Static, so all instances share it. updateVertexTranslateMatrix replaces the array rather
     * than editing it, so an array returned earlier by getMatrix keeps its old values.
     */
    private static float[] VertexTranslateMatrix = new float[16];
    static {
        Matrix.setIdentityM(VertexTranslateMatrix, 0);
    }

    @Override
    public int getTextureId() {
        return mCameraFrameBufferTextureId;
    }

    @Override
    public float[] getMatrix() {
        return VertexTranslateMatrix;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public void start() {
        start(mFacing);
    }

    /**
     * Marks the provider running and records the facing. The preview starts here only when a
     * camera and surface texture already exist; otherwise startCamera starts it after opening.
     */
    public void start(int cameraFacing) {
        mIsRunning = true;
        mFacing = cameraFacing;

        if (mCamera != null && mSurfaceTexture != null) {
            mCamera.startPreview();
        }
    }

    /**
     * Stops the preview but keeps the camera open; with mIsRunning false, a later reopen will not
     * start the preview.
     */
    public void stop() {
        mIsRunning = false;

        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Reopens the camera at once with the new facing and returns false when any opening step
     * throws.
     */
    public boolean setFace(int cameraFacing) {
        return startCamera(cameraFacing);
    }

    private boolean startCamera() {
        return startCamera(mFacing);
    }

    /**
     * Releases any open camera first. An exception from open, parameters or preview texture calls
     * onCameraOpenError and returns false; onCameraOpen is called only when every step succeeds.
     */
    private boolean startCamera(int cameraFacing) {
        if (mCamera != null) {
            stopCamera();
        }

        try {
            mFacing = cameraFacing;
            mCamera = Camera.open(mFacing);
            Camera.Parameters params = mCamera.getParameters();

            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            params.setPreviewSize(CAMERA_WIDTH, CAMERA_HEIGHT);

            mCamera.setParameters(params);
            mCamera.setPreviewTexture(mSurfaceTexture);
            if (mIsRunning) {
                mCamera.startPreview();
            }
            // Y and UV planes, each row aligned to 16 bytes
            final int stride = (int) (Math.ceil(CAMERA_WIDTH / (double)16)) * 16;
            // For 1280x720, stride = 1280 and strideUV = 640, so the buffer holds 1280*720 +
            // 2*640*360 = 1,382,400 bytes, which is 1.5 bytes per pixel.
            final int strideUV = (int) (Math.ceil((stride / 2) / (double)16)) * 16;
            final byte[] previewCallbackBuffer =
                    new byte[
                            (stride * CAMERA_HEIGHT) +
                                    (strideUV * CAMERA_HEIGHT / 2) +
                                    (strideUV * CAMERA_HEIGHT / 2)];
            // Only one buffer is queued. onPreviewFrame returns it after each frame; while no
            // buffer is queued, the camera drops frames.
            mCamera.addCallbackBuffer(previewCallbackBuffer);
            mCamera.setPreviewCallbackWithBuffer(this);
            // Read before rebuilding the matrix, since updateVertexTranslateMatrix rotates by the
            // sensor orientation.
            mCameraOrientation = getCameraOrientation(cameraFacing);
            updateVertexTranslateMatrix();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCameraListener != null) {
                mCameraListener.onCameraOpenError(e);
            }
            return false;
        }

        if (mCameraListener != null) {
            mCameraListener.onCameraOpen();
        }

        return true;
    }

    private void stopCamera() {
        if (mCamera != null) {
            // Cleared before stopping and releasing, so no more preview buffers are delivered to
            // this provider.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Forwards bytes only between the latch and the render in updateTexture; frames at other
        // times are skipped, but their buffer is still requeued. The stride passed is
        // CAMERA_WIDTH, matching the 1280-byte row stride computed in startCamera.
        if (mSurfaceTextureUpdated && !mFrameDataUpdated) {
            if (mFrameDataChangedListener != null) {
                mFrameDataChangedListener.onFrameDataReceived(data, CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_WIDTH);
            }

            mFrameDataUpdated = true;
        }

        if (camera != null) {
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    public boolean updateTexture(int displayOrientation) {
        mDisplayOrientation = displayOrientation;

        boolean changed;

        if (!mSurfaceTextureUpdated) {
            if (mSurfaceTexture != null) {
                mSurfaceTexture.updateTexImage();
            }
            mSurfaceTextureUpdated = true;
        }

        if (mFrameDataUpdated) {
            SurfaceView.GLUtils.render(
                    mCameraFrameBuffer,
                    CAMERA_WIDTH, CAMERA_HEIGHT,
                    mShaderProgramHandle,
                    mCameraTextureId, GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES_VERTEX_COORDS, GLES_TEXTURE_COORDS);

            mSurfaceTextureUpdated = false;
            mFrameDataUpdated = false;
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    @Override
    public int getFrameWidth() {
        // Portrait reports the 1280x720 frame as 720 wide by 1280 high.
        return isPortrait() ? CAMERA_HEIGHT : CAMERA_WIDTH;
    }

    @Override
    public int getFrameHeight() {
        return isPortrait() ? CAMERA_WIDTH : CAMERA_HEIGHT;
    }

    @Override
    public int getDataOrientation(int displayOrientation) {
        // The front camera counts display rotation the other way. Example: a front sensor at 270
        // with display 0 gives orientation 360 and (270 - 360 + 360) % 360 = 270; a back sensor at
        // 90 with display 90 gives 0.
        int orientation = mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - displayOrientation : displayOrientation;
        return (mCameraOrientation - orientation + 360) % 360;
    }

    @Override
    public int getObjectOrientation(int deviceOrientation) {
        // Yields deviceOrientation for the front camera and its negation mod 360 for the back.
        // With device 90, front gives (360 - 270 + 360) % 360 = 90, and back gives (360 - 90 +
        // 360) % 360 = 270.
        int orientation = mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 360 - deviceOrientation : deviceOrientation;
        return (360 - orientation + 360) % 360;
    }

    @Override
    public boolean isMirrored() {
        return mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public int getDataFormat() {
        return ImageFormat.NV21;
    }

    /**
     * Any value but 90 or 270 counts as portrait, including 0 and 180.
     */
    private boolean isPortrait() {
        return mDisplayOrientation != 90 && mDisplayOrientation != 270;
    }

    @Override
    public void onSurfaceCreated(int displayOrientation, int deviceOrientation) {
        mDisplayOrientation = displayOrientation;
        updateVertexTranslateMatrix();
    }

    @Override
    public void onSurfaceChanged(int displayOrientation, int deviceOrientation) {
        mDisplayOrientation = displayOrientation;

        // Creates GL objects, so this must run on the GL thread. Those of an earlier change of the
        // same surface are released first.
        if (mSurfaceTexture != null) {
            onSurfaceDestroyed();
        }
        // SurfaceTexture delivers camera images into an external OES texture, which the fragment
        // shader samples through samplerExternalOES.
        mCameraTextureId = SurfaceView.GLUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mCameraTextureId);

        mVertexShaderHandle = SurfaceView.GLUtils.compileShader(
                GLES_VERTEX_SHADER, GLES20.GL_VERTEX_SHADER);
        mFragmentShaderHandle = SurfaceView.GLUtils.compileShader(
                GLES_FRAGMENT_SHADER, GLES20.GL_FRAGMENT_SHADER);

        mShaderProgramHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(mShaderProgramHandle, mVertexShaderHandle);
        GLES20.glAttachShader(mShaderProgramHandle, mFragmentShaderHandle);
        GLES20.glLinkProgram(mShaderProgramHandle);

        // createFrameBuffer writes the texture id of the new framebuffer into textures[0].
        final int[] textures = new int[1];
        mCameraFrameBuffer = SurfaceView.GLUtils.createFrameBuffer(CAMERA_WIDTH, CAMERA_HEIGHT, textures);
        mCameraFrameBufferTextureId = textures[0];

        // Opened last because startCamera hands mSurfaceTexture to setPreviewTexture.
        startCamera();
    }

    @Override
    public void onSurfaceDestroyed() {
        // The camera is stopped first, so it no longer feeds the SurfaceTexture released next.
        stopCamera();

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        SurfaceView.GLUtils.deleteTexture(mCameraTextureId);

        SurfaceView.GLUtils.deleteFrameBuffer(mCameraFrameBuffer);
        SurfaceView.GLUtils.deleteTexture(mCameraFrameBufferTextureId);
        mCameraFrameBuffer = 0;
        mCameraFrameBufferTextureId = 0;

        GLES20.glDetachShader(mShaderProgramHandle, mVertexShaderHandle);
        GLES20.glDetachShader(mShaderProgramHandle, mFragmentShaderHandle);
        GLES20.glDeleteShader(mVertexShaderHandle);
        GLES20.glDeleteShader(mFragmentShaderHandle);
        GLES20.glDeleteProgram(mShaderProgramHandle);
    }

    private void updateVertexTranslateMatrix() {
        VertexTranslateMatrix = new float[16];
        Matrix.setIdentityM(VertexTranslateMatrix, 0);
        // Below 1 the x axis is stretched, otherwise the y axis: a ratio of 0.5 scales x by 2, and
        // 1.5 scales y by 1.5.
        float ratio = getAspectRatioScale();
        if (ratio < 1.0f) {
            Matrix.scaleM(VertexTranslateMatrix, 0, 1f / ratio, 1f, 1f);
        } else {
            Matrix.scaleM(VertexTranslateMatrix, 0, 1f, ratio, 1f);
        }
        // scaleM and rotateM multiply on the right, so a vertex is first flipped (front camera
        // only), then rotated, then aspect-scaled.
        int rotate = getVertexDegree(mDisplayOrientation, mCameraOrientation, mFacing);
        Matrix.rotateM(VertexTranslateMatrix, 0, rotate, 0, 0, 1f);
        if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix.scaleM(VertexTranslateMatrix, 0, 1f, -1f, 1f);
        }
    }

    /**
     * Both facings return displayOrientation - cameraOrientation; display 0 with sensor 270 gives
     * -270, the same turn as 90. Any other facing value throws.
     */
    private static int getVertexDegree(int displayOrientation, int cameraOrientation, int facing) {
        switch (facing) {
            case Camera.CameraInfo.CAMERA_FACING_BACK: {
                return displayOrientation - cameraOrientation;
            }
            case Camera.CameraInfo.CAMERA_FACING_FRONT: {
                return displayOrientation - cameraOrientation;
            }
        }
        throw new UnsupportedOperationException("Unsupported Facing");
    }

    /**
     * Returns the orientation of the first camera whose facing matches, or 0 when none does.
     */
    private int getCameraOrientation(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        final int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return info.orientation;
            }
        }
        return 0;
    }

    @Override
    public void setViewAspectRatio(float ratio) {
        super.setViewAspectRatio(ratio);
        updateVertexTranslateMatrix();
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setCameraListener(SimpleCameraListener listener) {
        mCameraListener = listener;
    }
}
