// Stand-in for the native renderer library's content functions behind KuruContentView: content
// list and per-handle renderer state.
package com.linecorp.kuru.natives;

import com.linecorp.kuru.service.KuruContentView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Extends the shadow of KuruView (and so Robolectric's GLSurfaceView shadow), as a shadow of a view
 * subclass must. Calls with an unknown renderer handle (0, or released) do nothing.
 */
@Implements(KuruContentView.class)
public class ShadowKuruContentView extends ShadowKuruView {

    @Implementation
    protected static int nativeAddContents(String[] contentDirs) {
        synchronized (NativeState.class) {
            if (contentDirs == null) {
                return 0;
            }
            for (String dir : contentDirs) {
                NativeState.sContentDirs.add(dir);
            }
            return contentDirs.length;
        }
    }

    @Implementation
    protected static String nativeGetContentThumbnailPath(int contentIndex) {
        synchronized (NativeState.class) {
            if (contentIndex < 0 || contentIndex >= NativeState.sContentDirs.size()) {
                return null;
            }
            return NativeState.sContentDirs.get(contentIndex) + "/thumbnail.png";
        }
    }

    @Implementation
    protected static void nativeLoadContent(long handle, int contentIndex) {
        synchronized (NativeState.class) {
            NativeState.Renderer renderer = NativeState.sRenderers.get(handle);
            if (renderer != null) {
                renderer.contentIndex = contentIndex;
                renderer.contentLoads++;
            }
        }
    }

    @Implementation
    protected static void nativeRender(long handle, int textureId, float width, float height, float[] transform) {
        recordFrame(handle, textureId, width, height);
    }

    @Implementation
    protected static long nativeCreateContentRenderer() {
        synchronized (NativeState.class) {
            long handle = NativeState.nextHandle();
            NativeState.sRenderers.put(handle, new NativeState.Renderer());
            return handle;
        }
    }

    @Implementation
    protected static void nativeReleaseContentRenderer(long handle) {
        synchronized (NativeState.class) {
            NativeState.sRenderers.remove(handle);
        }
    }

    /** Renders nothing: records the frame size, the source texture id and the frame count. */
    static void recordFrame(long handle, int textureId, float width, float height) {
        synchronized (NativeState.class) {
            NativeState.Renderer renderer = NativeState.sRenderers.get(handle);
            if (renderer != null) {
                renderer.frameWidth = (int) width;
                renderer.frameHeight = (int) height;
                renderer.sourceTextureId = textureId;
                renderer.frames++;
            }
        }
    }
}
