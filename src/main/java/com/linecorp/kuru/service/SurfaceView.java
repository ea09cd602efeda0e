/*
 * A GLSurfaceView that is its own GLES 2.0 renderer and the base of the view chain; it draws only
 * on request until start switches to continuous rendering. The surface size is kept in
 * mSurfaceWidth and mSurfaceHeight for subclasses. Each frame clears the screen and resets the
 * default framebuffer and full viewport before subclasses draw. GLUtils holds helpers for buffers,
 * textures, shaders, offscreen framebuffers and a textured quad draw; Size carries a viewport
 * size, and SurfaceListener is the callback set that frame providers implement.
 */
package com.linecorp.kuru.service;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class SurfaceView extends android.opengl.GLSurfaceView implements GLSurfaceView.Renderer{

    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    public static class GLUtils {

        /**
         * Builds a direct buffer in native byte order with 4 bytes per float, as
         * glVertexAttribPointer needs; 8 floats take 32 bytes. The position is reset to 0 so GL
         * reads from the first value.
         */
        public static FloatBuffer getVertex( float [] values) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 4);
            buffer.order(ByteOrder.nativeOrder());
            FloatBuffer fb = buffer.asFloatBuffer();
            fb.put(values);
            fb.position(0);
            return fb;
        }

        /**
         * Leaves the new texture bound to the given target, which createFrameBuffer relies on for
         * glTexImage2D. Clamp and nearest filtering avoid edge wrapping and interpolation.
         */
        public static int createTexture(int type) {
            int[] textures = new int[1];

            glGenTextures(1, textures, 0);
            glBindTexture(type, textures[0]);
            glTexParameteri(type, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(type, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexParameteri(type, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(type, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            return textures[0];
        }

        /**
         * Returns 0 when compilation fails, after deleting the shader, so callers test for 0.
         */
        public static int compileShader(final String code, final int type) {
            int shaderHandle = glCreateShader(type);

            // Pass in the shader source.
            glShaderSource(shaderHandle, code);

            // Compile the shader.
            glCompileShader(shaderHandle);
            // Get the compilation status.
            final int[] compileStatus = new int[1];
            glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0)
            {
                glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
            return shaderHandle;
        }

        /**
         * Creates a width x height RGBA texture with no initial data, attaches it as color
         * attachment 0 of a new framebuffer, and returns the framebuffer id. The texture id goes
         * out through frameBufferTexture[0], which needs at least one slot. The previously bound
         * framebuffer is bound again at the end, while the new texture stays bound.
         */
        public static int createFrameBuffer(int width, int height, int [] frameBufferTexture) {
            int[] oldFrameBuffer = new int[1];
            glGetIntegerv(GL_FRAMEBUFFER_BINDING, oldFrameBuffer, 0);

            int textures[] = new int[1];
            int frameBuffers[] = new int[1];

            // Create a framebuffer
            GLES20.glGenFramebuffers(1, frameBuffers, 0);

            // Create a texture
            textures[0] = createTexture(GL_TEXTURE_2D);

            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            frameBufferTexture[0] = textures[0];

            // Attach the texture to the framebuffer
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameBufferTexture[0], 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

            if( status == GLES20.GL_FRAMEBUFFER_COMPLETE ) {

            }

            glBindFramebuffer(GL_FRAMEBUFFER, oldFrameBuffer[0]);

            return frameBuffers[0];
        }

        public static void deleteTexture( int textureId) {
            final int[] textures = new int[1];
            textures[0] = textureId;
            GLES20.glDeleteTextures(1, textures, 0);
        }

        public static void deleteFrameBuffer( int frameBufferId ) {
            final int[] framebuffers = new int[1];
            framebuffers[0] = frameBufferId;
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
        }

        /**
         * Draws textureId onto frameBuffer as a 4-vertex triangle strip over a width x height
         * viewport, then restores the framebuffer and viewport that were active before. The shader
         * must declare vPosition, vTexCoord and sTexture. Both buffers hold 2 floats per vertex,
         * so each needs at least 8 floats.
         */
        public static void render(int frameBuffer, int width, int height, int shader, int textureId, int textureType, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
            final int [] previousStatus = new int[4];
            glGetIntegerv(GL_FRAMEBUFFER_BINDING, previousStatus, 0);
            int previousFrameBuffer = previousStatus[0];
            // The 4-int array is reused for the viewport's x, y, width and height; the framebuffer
            // id was copied out first, so the overwrite loses nothing.
            glGetIntegerv(GL_VIEWPORT, previousStatus, 0);
            int [] previousViewPort = previousStatus;

            glViewport( 0,0, width, height);

            // Bind the target framebuffer to draw into
            glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);

            glUseProgram(shader);

            int positionHandle = glGetAttribLocation(shader, "vPosition");
            int texCoordinateHandle = glGetAttribLocation(shader, "vTexCoord");
            int textureHandle = glGetUniformLocation(shader, "sTexture");
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(textureType, textureId);
            glUniform1i(textureHandle, 0);

            // Unbinding the buffer objects makes glVertexAttribPointer read from the client-side
            // FloatBuffers instead of from a bound buffer.
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
            glBindBuffer(GL_ARRAY_BUFFER, 0);

            glEnableVertexAttribArray(positionHandle);
            glEnableVertexAttribArray(texCoordinateHandle);

            int strideBytes = 2 * 4;
            glVertexAttribPointer(
                    positionHandle, 2,
                    GL_FLOAT, false,
                    strideBytes, vertexBuffer);

            // Prepare the texturecoordinates
            int texturestrideBytes = 2 * 4;
            glVertexAttribPointer(texCoordinateHandle, 2,
                    GL_FLOAT, false,
                    texturestrideBytes, textureBuffer);

            // Draw a square
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            glDisableVertexAttribArray(positionHandle);
            glDisableVertexAttribArray(texCoordinateHandle);

            glBindTexture(textureType, 0);
            glBindFramebuffer(GL_FRAMEBUFFER, previousFrameBuffer);
            glViewport( previousViewPort[0], previousViewPort[1], previousViewPort[2], previousViewPort[3]);
        }
    }

    public static class Size {
        private int mWidth;
        private int mHeight;
        public Size(int mWidth, int mHeight) {
            this.mWidth = mWidth;
            this.mHeight = mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /**
         * A height of 0 gives 1.0 instead of dividing by zero; 1280x720 gives 1.778.
         */
        public float getRatio() {
            return mHeight == 0 ? 1.0f : (float)mWidth / mHeight;
        }
    }

    public interface SurfaceListener {
        void onSurfaceCreated(int displayOrientation, int deviceOrientation);

        void onSurfaceChanged(int displayOrientation, int deviceOrientation);

        void onSurfaceDestroyed();
    }

    public SurfaceView(Context context) {
        this(context, null);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeGLES();
    }

    /**
     * setEGLContextClientVersion must come before setRenderer, and GLSurfaceView allows
     * setRenderer only once, so this runs only from the constructor.
     */
    private void initializeGLES() {
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void start() {
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }


    public void stop() {
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public boolean isStarted() {
        return getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Enables and configure culling so that polygons facing away from the viewer are culled.
        glEnable(GL_CULL_FACE);
        glCullFace(GL_BACK);
        // With clockwise front faces and back-face culling, triangles whose vertices appear
        // counterclockwise are not drawn, so the vertex order in the buffers passed to render
        // decides visibility.
        glFrontFace(GL_CW);
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // These fields are kept for getViewportSize and subclasses, and they stay 0 until the
        // first surface change.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // Set the OpenGL viewport to the same size as the surface.
        glViewport( 0,0,mSurfaceWidth, mSurfaceHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.surfaceDestroyed(surfaceHolder);
    }

    /**
     * Subclasses call this first; rebinding framebuffer 0 and the full viewport gives what they
     * draw next a known target, whatever earlier offscreen work left bound.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Clear the rendering surface.
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // Return Back into surface
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Set the OpenGL viewport to the same size as the surface.
        glViewport( 0,0,mSurfaceWidth, mSurfaceHeight);
    }
}
