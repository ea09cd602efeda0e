// Stand-in for the app's native renderer library behind NodeRenderer: stores the tag node scale
// and opacity in the renderer's NativeState record.
package com.linecorp.kuru.natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvotor.portra.render.NodeRenderer")
public class ShadowNodeRenderer {

    @Implementation
    protected static void setTagNodeScale(long renderer, float value) {
        synchronized (NativeState.class) {
            NativeState.Renderer state = NativeState.sRenderers.get(renderer);
            if (state != null) {
                state.scale = value;
            }
        }
    }

    @Implementation
    protected static void setTagNodeOpacity(long renderer, float value) {
        synchronized (NativeState.class) {
            NativeState.Renderer state = NativeState.sRenderers.get(renderer);
            if (state != null) {
                state.opacity = value;
            }
        }
    }
}
