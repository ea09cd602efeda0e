// Stand-in for the app's native renderer library behind ContentView: content loads, frame
// rendering (no filter effect) and frame capture, on NativeState's renderers.
package com.linecorp.kuru.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Named by class name so these stand-ins compile without the app's other classes; the real
 * object is reached by reflection.
 */
@Implements(className = "com.cyvotor.portra.view.ContentView")
public class ShadowContentView extends ShadowKuruContentView {

    private static final byte GREY = (byte) 128;

    @RealObject
    private Object realContentView;

    @Implementation
    protected static void nativeLoadContent(long renderer, String name, String configFilePath) {
        synchronized (NativeState.class) {
            NativeState.Renderer state = NativeState.sRenderers.get(renderer);
            if (state != null) {
                state.contentName = name;
                state.configPath = configFilePath;
                state.contentLoads++;
                state.pendingFirstFrame = true;
            }
        }
    }

    /**
     * The instance nativeRender (its name is taken by KuruContentView's static one in the parent
     * shadow). On the first frame after a content load the renderer calls back
     * preRenderContentLoaded before drawing it.
     */
    @Implementation(methodName = "nativeRender")
    protected void nativeRenderContent(long renderer, int textureID, float width, float height, float[] matrix) {
        boolean firstFrame = false;
        synchronized (NativeState.class) {
            NativeState.Renderer state = NativeState.sRenderers.get(renderer);
            if (state != null && state.pendingFirstFrame) {
                state.pendingFirstFrame = false;
                state.preRenderCallbacks++;
                firstFrame = true;
            }
        }
        if (firstFrame) {
            ReflectionHelpers.callInstanceMethod(realContentView, "preRenderContentLoaded",
                    ClassParameter.from(long.class, renderer));
        }
        recordFrame(renderer, textureID, width, height);
    }

    /**
     * The last frame as glReadPixels gives it: RGBA, bottom row first, alpha 255. It is the
     * source texture scaled (nearest neighbour) to the frame when that texture came from
     * ImageFrameProvider, else plain grey. Null for an unknown renderer.
     */
    @Implementation
    protected static byte[] nativeCaptureImageBuffer(long renderer) {
        synchronized (NativeState.class) {
            NativeState.Renderer state = NativeState.sRenderers.get(renderer);
            if (state == null) {
                return null;
            }
            int width = state.frameWidth;
            int height = state.frameHeight;
            NativeState.Texture texture = NativeState.getTextureById(state.sourceTextureId);
            boolean hasImage = texture != null && texture.data != null && texture.width > 0 && texture.height > 0;
            byte[] pixels = new byte[width * height * 4];
            for (int y = 0; y < height; y++) {
                int srcY = hasImage ? (height - 1 - y) * texture.height / height : 0;
                for (int x = 0; x < width; x++) {
                    int out = (y * width + x) * 4;
                    if (hasImage) {
                        int in = (srcY * texture.width + x * texture.width / width) * 4;
                        pixels[out] = texture.data[in];
                        pixels[out + 1] = texture.data[in + 1];
                        pixels[out + 2] = texture.data[in + 2];
                    } else {
                        pixels[out] = GREY;
                        pixels[out + 1] = GREY;
                        pixels[out + 2] = GREY;
                    }
                    pixels[out + 3] = (byte) 255;
                }
            }
            return pixels;
        }
    }
}
