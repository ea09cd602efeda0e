/*
 * Wraps the native "kuru" library, which is loaded when the class is first used, in static calls.
 * initialize hands the native side the app's asset manager and a content directory, then renders
 * one frame with handle 0 inside a saved render state; only the first call with a non-null context
 * does this. Engines come from createEngine as long handles, which callers pass to active, frame
 * and release; the overloads without a handle use 0. release reaches the native side only after
 * initialize has run.
 */
package com.linecorp.kuru;

import android.content.Context;
import android.content.res.AssetManager;

public class KuruEngine {
    private static boolean isInitialized = false;

    static {
        System.loadLibrary("kuru");
    }

    public static void initialize(final Context context, final String externalDirectory) {
        // A null context returns without setting the flag, so a later call with a real context
        // still initializes.
        if( context != null ) {
            if (!isInitialized) {
                isInitialized = true;
                runWithSafeState(new Runnable() {
                    @Override
                    public void run() {
                        AssetManager assetManager = context.getAssets();
                        internalSetAssetmanager(assetManager, externalDirectory);
                        frame(0);
                    }
                });
            }
        }
    }

    public static void initialize(Context context) {
        // The directory is a private app directory named "contents", with a trailing separator
        // appended to its absolute path.
        String externalDirectory = context.getDir("contents", Context.MODE_PRIVATE).getAbsolutePath() + "/";
        initialize(context, externalDirectory);
    }

    public static void setAssetManager(Context context, String externalDirectory) {
        internalSetAssetmanager(context.getAssets(), externalDirectory);
    }

    public static void setAssetManager(Context context) {
        String externalDirectory = context.getDir("contents", Context.MODE_PRIVATE).getAbsolutePath() + "/";
        internalSetAssetmanager(context.getAssets(), externalDirectory);
    }

    public static float frame() {
        return frame(0);
    }

    public static float frame(long engineHandle) {
        return internalFrame(engineHandle);
    }

    public static void runWithSafeState(Runnable runnable) {
        long handle = saveRenderState();
        runnable.run();
        restoreRenderState(handle);
    }

    public static void release(long engineHandle) {
        if( isInitialized ) {
            internalRelease(engineHandle);
        }
    }

    public static void release() {
        release(0);
    }

    //native method
    private static native void internalSetAssetmanager(AssetManager assetManager, String externalDirectory);

    public static native long createEngine();

    public static native void active(long engineHandle);

    private static native long saveRenderState();

    private static native void restoreRenderState(long handle);

    private static native float internalFrame(long engineHandle);

    public static native void internalRelease(long engineHandle);
}
