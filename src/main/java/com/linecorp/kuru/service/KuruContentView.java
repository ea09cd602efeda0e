/*
 * Draws switchable content on top of KuruView's frame pipeline through a native content renderer
 * from the "kuru-service" library. Any thread may pick content with loadContent, which only writes
 * a volatile index. The GL thread loads that content in renderFrame the next time the index
 * differs from the one last loaded, draws, and then reports the change to the listener on the main
 * thread. The renderer is made on the first surface change and released when the surface is
 * destroyed.
 */
package com.linecorp.kuru.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

public class KuruContentView extends KuruView {

    static {
        System.loadLibrary("kuru-service");
    }

    /**
     * Native renderer handle; 0 until the first onSurfaceChanged, and again after surfaceDestroyed.
     */
    protected long mContentRendererHandle = 0;
    private volatile int mContentIndex = 0;
    /**
     * Starts at -1 so that it differs from the default request of 0, which makes content 0 load on
     * the first frame.
     */
    private int mCurrentContentIndex = -1;
    private ContentLoadedListener mContentLoadedListener;

    public interface ContentLoadedListener {
        void onLoaded(int contentIndex);
    }

    public KuruContentView(Context context) {
        super(context);
    }

    public KuruContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentLoadListener( ContentLoadedListener contentLoadedListener ) {
        mContentLoadedListener = contentLoadedListener;
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        super.onSurfaceChanged(gl, width, height);

        // Later surface changes keep the renderer, and the content loaded in it.
        if( mContentRendererHandle == 0 ) {
            mContentRendererHandle = nativeCreateContentRenderer();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
        nativeReleaseContentRenderer(mContentRendererHandle);
        mContentRendererHandle = 0;
        // The next surface's renderer loads the current content again.
        mCurrentContentIndex = -1;
    }

    @Override
    protected void renderFrame(int textureId, int viewportWidth, int viewportHeight, float [] transform) {
        boolean isContentChanged = false;
        if( mContentIndex != mCurrentContentIndex) {
            mCurrentContentIndex = mContentIndex;
            // Runs on the GL thread with the handle from onSurfaceChanged, which GLSurfaceView
            // calls before the first onDrawFrame.
            nativeLoadContent(mContentRendererHandle, mCurrentContentIndex);
            isContentChanged = true;
        }
        nativeRender(mContentRendererHandle, textureId,viewportWidth,viewportHeight,transform);
        if( isContentChanged && mContentLoadedListener != null ) {
            // doInBackground only stores the index, and onPostExecute runs on the main thread, so
            // the listener is called there after the frame with the new content was drawn. The
            // index is fixed at execute time, so a later loadContent does not change what is
            // reported.
            new AsyncTask<Integer, Void, Void>() {
                private int contentIndex = -1;

                @Override
                protected Void doInBackground(Integer... params) {
                    contentIndex = params[0];
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if( mContentLoadedListener != null ) {
                        mContentLoadedListener.onLoaded(contentIndex);
                    }
                }
            }.execute(mCurrentContentIndex);
        }
    }

    public void loadContent(int contentIndex) {
        mContentIndex = contentIndex;
    }

    public int addContents(String [] contentDirs) {
        return nativeAddContents(contentDirs);
    }

    public String getContentThumbnail(int contentIndex) {
        return nativeGetContentThumbnailPath(contentIndex);
    }

    private static native int nativeAddContents(String [] contentDirs);

    private static native String nativeGetContentThumbnailPath(int contentIndex);

    private static native void nativeLoadContent(long handle, int contentIndex);

    private static native void nativeRender(long handle, int textureId, float width, float height, float [] transform);

    private static native long nativeCreateContentRenderer();

    private static native void nativeReleaseContentRenderer(long handle);
}
