/*
 * Rendering view that drives a native content renderer through the inherited
 * mContentRendererHandle. loadContent only records the requested content; the next renderFrame
 * loads it natively when it differs from what was last loaded, renders the frame and, if capture()
 * was called, reads back the pixels once into a vertically flipped Bitmap for the capture
 * listener. The load listener is told of a newly loaded content through an AsyncTask, whose
 * onPostExecute runs on the main thread. surfaceDestroyed clears the last-loaded marker so content
 * is reloaded on a new surface.
 */
package com.cyvotor.portra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.linecorp.kuru.service.KuruContentView;
import com.cyvotor.portra.model.ContentBase;

import java.nio.ByteBuffer;

public class ContentView extends KuruContentView
{
    static
    {
        System.loadLibrary("portra-native-lib");
    }

    public interface ContentLoadedListener
    {
        void onLoaded(ContentBase content);

        void onPreRenderLoaded(long rendererHandle);
    }

    public interface ContentCaptureListener
    {
        void onCapture(Bitmap bitmap);
    }

    /**
     * Guards the capture flag and capture listener shared by capture() and renderFrame(), which
     * may run on different threads.
     */
    protected final Object mSync = new Object();

    private boolean mIsCapture = false;

    private int mFrameBufferWidth = 0;

    private int mFrameBufferHeight = 0;

    private ContentCaptureListener mContentCaptureListener;

    private Context mContext;

    private ContentLoadedListener mContentLoadedListener;

    private ContentBase mCurrentContent;

    /**
     * Last content handed to the native loader; compared by reference against mCurrentContent to
     * detect a change.
     */
    private ContentBase mPrevContent;

    public ContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public ContentView(Context context)
    {
        super(context);
        mContext = context;
    }

    /**
     * One-shot: the listener receives a single bitmap from the next rendered frame and is then
     * cleared.
     */
    public void capture(ContentCaptureListener listener)
    {
        synchronized (mSync)
        {
            mContentCaptureListener = listener;
            mIsCapture = true;
        }
        requestRender();
    }

    /**
     * A positive size overrides the surface size in renderFrame; passing 0 for either value lets
     * the next frame adopt the surface size.
     */
    public void setFrameBufferSize(int width, int height)
    {
        mFrameBufferWidth = width;
        mFrameBufferHeight = height;
    }

    @Override
    protected void renderFrame(int textureID, int width, int height, float[] matrix)
    {
        boolean isChanged = false;

        // Reference comparison, so passing the same object to loadContent again does not reload
        // it.
        if (mCurrentContent != mPrevContent)
        {
            // Downloaded content is loaded from its metadata file under the context's storage, and
            // asset content from its own file path.
            if (!mCurrentContent.isAsset())
            {
                nativeLoadContent(mContentRendererHandle, mCurrentContent.getName(), mCurrentContent.getMetaDataFile(mContext).getAbsolutePath());
            } else
            {
                nativeLoadContent(mContentRendererHandle, mCurrentContent.getName(), mCurrentContent.getFilePath());
            }
            mPrevContent = mCurrentContent;
            isChanged = true;
        }

        // Example: after setFrameBufferSize(1080, 1920) a 720x1280 surface still renders at
        // 1080x1920. If unset, the first frame stores 720x1280, and later surface sizes are
        // ignored because the fields are now positive.
        if ((mFrameBufferWidth > 0) && (mFrameBufferHeight > 0))
        {
            width = mFrameBufferWidth;
            height = mFrameBufferHeight;
        } else {
            mFrameBufferWidth = width;
            mFrameBufferHeight = height;
        }

        nativeRender(mContentRendererHandle, textureID, width, height, matrix);

        synchronized (mSync)
        {
            if (mIsCapture)
            {
                mIsCapture = false;

                byte[] imageBuffer = ContentView.nativeCaptureImageBuffer(mContentRendererHandle);
                // copyPixelsFromBuffer reads width*height*4 bytes for ARGB_8888, e.g. 4,147,200
                // for 720x1440, so the native buffer must match the size used to render.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                ByteBuffer imageByteBuffer = ByteBuffer.wrap(imageBuffer);
                bitmap.copyPixelsFromBuffer(imageByteBuffer);

                Matrix flipMatrix = new Matrix();
                flipMatrix.setScale(1.0f, -1.0f);
                // Flips the image vertically; the unflipped source is recycled below because only
                // the flipped copy is passed on.
                Bitmap dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flipMatrix, true);
                if (bitmap != null)
                {
                    bitmap.recycle();
                }

                if (mContentCaptureListener != null)
                {
                    mContentCaptureListener.onCapture(dstBitmap);
                    mContentCaptureListener = null;
                }
            }
        }

        if (isChanged && (mContentLoadedListener != null))
        {
            // doInBackground just passes the content through; the task exists so onLoaded runs on
            // the main thread.
            new AsyncTask<ContentBase, Void, ContentBase>()
            {
                @Override
                protected ContentBase doInBackground(ContentBase... params)
                {
                    return params[0];
                }

                @Override
                protected void onPostExecute(ContentBase result)
                {
                    if (mContentLoadedListener != null)
                    {
                        mContentLoadedListener.onLoaded(result);
                    }
                }
            }.execute(mCurrentContent);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        super.surfaceDestroyed(holder);
        // Forces renderFrame to reload the current content into the renderer of the next surface.
        mPrevContent = null;
    }

    public void setContentLoadListener(ContentLoadedListener listener)
    {
        mContentLoadedListener = listener;
    }

    public void loadContent(ContentBase contentItem)
    {
        mCurrentContent = contentItem;
    }

    public long getContentRendererHandle()
    {
        return mContentRendererHandle;
    }

    /**
     * Forwards the renderer handle to the load listener; nothing happens when no listener is set.
     */
    public void preRenderContentLoaded(long handle)
    {
        if (mContentLoadedListener != null)
        {
            mContentLoadedListener.onPreRenderLoaded(handle);
        }
    }

    private native void nativeRender(long renderer, int textureID, float width, float height, float[] matrix);

    private static native void nativeLoadContent(long renderer, String name, String configFilePath);

    private static native byte[] nativeCaptureImageBuffer(long renderer);
}
