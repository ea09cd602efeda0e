/*
 * Forwards tag-node scale and opacity values to native code, each time using the renderer handle
 * currently held by the content view; synchronized methods keep these native calls from running
 * concurrently on one instance.
 */
package com.cyvotor.portra.render;

import com.cyvotor.portra.view.ContentView;

public class NodeRenderer
{
    static
    {
        System.loadLibrary("portra-native-lib");
    }

    private ContentView mContentView;

    public NodeRenderer(ContentView contentView)
    {
        mContentView = contentView;
    }

    public synchronized void setTagNodeScale(final float value)
    {
        // Fetched per call so a renderer recreated by the view is picked up.
        long renderer = mContentView.getContentRendererHandle();
        setTagNodeScale(renderer, value);
    }

    private static native void setTagNodeScale(long renderer, float value);

    public synchronized void setTagNodeOpacity(final float value)
    {
        long renderer = mContentView.getContentRendererHandle();
        setTagNodeOpacity(renderer, value);
    }

    private static native void setTagNodeOpacity(long renderer, float value);
}
