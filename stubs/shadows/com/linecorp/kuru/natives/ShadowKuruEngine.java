// Stand-in for the native engine library behind KuruEngine: records asset manager setup, engine
// handles, render-state save/restore and frames in NativeState.
package com.linecorp.kuru.natives;

import android.content.res.AssetManager;

import com.linecorp.kuru.KuruEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KuruEngine.class)
public class ShadowKuruEngine {

    @Implementation
    protected static void internalSetAssetmanager(AssetManager assetManager, String externalDirectory) {
        synchronized (NativeState.class) {
            NativeState.sAssetManager = assetManager;
            NativeState.sExternalDirectory = externalDirectory;
            NativeState.sSetAssetManagerCount++;
        }
    }

    @Implementation
    protected static long createEngine() {
        synchronized (NativeState.class) {
            long handle = NativeState.nextHandle();
            NativeState.sEngines.put(handle, new NativeState.Engine());
            return handle;
        }
    }

    @Implementation
    protected static void active(long engineHandle) {
        synchronized (NativeState.class) {
            NativeState.sActiveEngine = engineHandle;
        }
    }

    @Implementation
    protected static long saveRenderState() {
        synchronized (NativeState.class) {
            long token = NativeState.nextHandle();
            NativeState.sStateStack.add(token);
            NativeState.sSaveCount++;
            return token;
        }
    }

    @Implementation
    protected static void restoreRenderState(long handle) {
        synchronized (NativeState.class) {
            NativeState.sStateStack.remove(Long.valueOf(handle));
            NativeState.sRestoreCount++;
        }
    }

    /**
     * Counts a frame for the engine (handle 0, used before any engine exists, gets a record on
     * first use) and returns the seconds since that record was made.
     */
    @Implementation
    protected static float internalFrame(long engineHandle) {
        synchronized (NativeState.class) {
            NativeState.Engine engine = NativeState.sEngines.get(engineHandle);
            if (engine == null) {
                engine = new NativeState.Engine();
                NativeState.sEngines.put(engineHandle, engine);
            }
            engine.frames++;
            return (System.nanoTime() - engine.createdNanos) / 1e9f;
        }
    }

    @Implementation
    protected static void internalRelease(long engineHandle) {
        synchronized (NativeState.class) {
            NativeState.sEngines.remove(engineHandle);
            if (NativeState.sActiveEngine == engineHandle) {
                NativeState.sActiveEngine = 0;
            }
        }
    }
}
