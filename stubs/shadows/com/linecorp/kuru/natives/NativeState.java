// Stand-in state for the missing native libraries (engine, renderer, segmentation net): what the
// shadows in this package record, readable by tests.
package com.linecorp.kuru.natives;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static state shared by the shadows. It lives as long as the Robolectric sandbox, which is reused
 * across tests in one JVM, so tests call reset() first. Handles come from one counter, start at 1
 * and are never reused.
 */
public class NativeState {

    /** Per-engine record: created by createEngine, or on first frame() for a handle (e.g. 0). */
    public static class Engine {
        public final long createdNanos = System.nanoTime();
        public int frames;
    }

    /** A texture made by ImageFrameProvider: upright RGBA pixels, first row first. */
    public static class Texture {
        public int width;
        public int height;
        public byte[] data;
    }

    /** Per content-renderer record. */
    public static class Renderer {
        /** Index from KuruContentView.nativeLoadContent, -1 until loaded. */
        public int contentIndex = -1;
        /** Name and config path from ContentView.nativeLoadContent. */
        public String contentName;
        public String configPath;
        public int contentLoads;
        /** Set by ContentView.nativeLoadContent, cleared by the next ContentView.nativeRender. */
        public boolean pendingFirstFrame;
        public int preRenderCallbacks;
        /** NaN until NodeRenderer sets them. */
        public float scale = Float.NaN;
        public float opacity = Float.NaN;
        public int frameWidth;
        public int frameHeight;
        public int sourceTextureId;
        public int frames;
    }

    /** A segmentation net made by nativeCreate. */
    public static class Net {
        public int netType;
        public String modelPath;
        public String landscapePath;
    }

    /** Arguments of the last nativeSegment call. */
    public static class SegmentCall {
        public long netHandle;
        public int type;
        public int width;
        public int height;
        public int stride;
        public int rotationIn;
        public int rotationOut;
        public boolean isMirrored;
        public int sourceDataType;
        public boolean isPortrait;
    }

    private static long sNextHandle;

    // Engine (KuruEngine)
    static AssetManager sAssetManager;
    static String sExternalDirectory;
    static int sSetAssetManagerCount;
    static long sActiveEngine;
    static final Map<Long, Engine> sEngines = new HashMap<Long, Engine>();
    static final List<Long> sStateStack = new ArrayList<Long>();
    static int sSaveCount;
    static int sRestoreCount;

    // Touch (KuruTouchExtension)
    static int sTouchRegisterCount;
    static boolean sTouchDown;
    static float sTouchX;
    static float sTouchY;

    // Textures (ImageFrameProvider)
    static final Map<Long, Texture> sTextures = new HashMap<Long, Texture>();

    // Content renderers (KuruContentView, ContentView, NodeRenderer)
    static final List<String> sContentDirs = new ArrayList<String>();
    static final Map<Long, Renderer> sRenderers = new HashMap<Long, Renderer>();

    // Segmentation (NalbiSegmentNet)
    static final Map<Long, Net> sNets = new HashMap<Long, Net>();
    static final List<Long> sImages = new ArrayList<Long>();
    static SegmentCall sLastSegment;
    static int sSegmentCount;
    static int sUploadCount;

    static synchronized long nextHandle() {
        return ++sNextHandle;
    }

    public static synchronized void reset() {
        sAssetManager = null;
        sExternalDirectory = null;
        sSetAssetManagerCount = 0;
        sActiveEngine = 0;
        sEngines.clear();
        sStateStack.clear();
        sSaveCount = 0;
        sRestoreCount = 0;
        sTouchRegisterCount = 0;
        sTouchDown = false;
        sTouchX = 0;
        sTouchY = 0;
        sTextures.clear();
        sContentDirs.clear();
        sRenderers.clear();
        sNets.clear();
        sImages.clear();
        sLastSegment = null;
        sSegmentCount = 0;
        sUploadCount = 0;
    }

    // Engine
    public static synchronized AssetManager getAssetManager() { return sAssetManager; }
    public static synchronized String getExternalDirectory() { return sExternalDirectory; }
    public static synchronized int getSetAssetManagerCount() { return sSetAssetManagerCount; }
    public static synchronized long getActiveEngine() { return sActiveEngine; }
    /** Null once released (or never used). */
    public static synchronized Engine getEngine(long handle) { return sEngines.get(handle); }
    public static synchronized int getSaveCount() { return sSaveCount; }
    public static synchronized int getRestoreCount() { return sRestoreCount; }
    /** Saved render states not yet restored. */
    public static synchronized int getSavedStateDepth() { return sStateStack.size(); }

    // Touch
    public static synchronized int getTouchRegisterCount() { return sTouchRegisterCount; }
    public static synchronized boolean isTouchDown() { return sTouchDown; }
    public static synchronized float getTouchX() { return sTouchX; }
    public static synchronized float getTouchY() { return sTouchY; }

    // Textures
    public static synchronized int getTextureCount() { return sTextures.size(); }
    /** Texture id as nativeGetTextureId reports it, or 0 for an unknown handle. */
    public static synchronized int textureIdOf(long handle) {
        return sTextures.containsKey(handle) ? (int) (1000 + handle) : 0;
    }
    /** Null unless the id belongs to a live ImageFrameProvider texture. */
    public static synchronized Texture getTextureById(int textureId) {
        return textureId > 1000 ? sTextures.get((long) textureId - 1000) : null;
    }

    // Content renderers
    public static synchronized List<String> getContentDirs() { return new ArrayList<String>(sContentDirs); }
    /** Null once released (or never created). */
    public static synchronized Renderer getRenderer(long handle) { return sRenderers.get(handle); }
    public static synchronized int getRendererCount() { return sRenderers.size(); }

    // Segmentation
    public static synchronized Net getNet(long handle) { return sNets.get(handle); }
    public static synchronized int getNetCount() { return sNets.size(); }
    public static synchronized int getImageCount() { return sImages.size(); }
    public static synchronized SegmentCall getLastSegmentCall() { return sLastSegment; }
    public static synchronized int getSegmentCount() { return sSegmentCount; }
    public static synchronized int getUploadCount() { return sUploadCount; }
}
