// Stand-in for the native renderer library's touch functions behind KuruTouchExtension: records
// registrations and the current touch.
package com.linecorp.kuru.natives;

import com.linecorp.kuru.service.extension.KuruTouchExtension;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KuruTouchExtension.class)
public class ShadowKuruTouchExtension {

    @Implementation
    protected static void register() {
        synchronized (NativeState.class) {
            NativeState.sTouchRegisterCount++;
        }
    }

    @Implementation
    protected static void onTouchDown(float x, float y) {
        synchronized (NativeState.class) {
            NativeState.sTouchDown = true;
            NativeState.sTouchX = x;
            NativeState.sTouchY = y;
        }
    }

    @Implementation
    protected static void onTouchMove(float x, float y) {
        synchronized (NativeState.class) {
            NativeState.sTouchX = x;
            NativeState.sTouchY = y;
        }
    }

    @Implementation
    protected static void onTouchUp() {
        synchronized (NativeState.class) {
            NativeState.sTouchDown = false;
        }
    }
}
