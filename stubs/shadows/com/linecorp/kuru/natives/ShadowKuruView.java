// Stand-in for the native renderer library as loaded by KuruView: no natives; registering this
// shadow makes Robolectric instrument KuruView, so its System.loadLibrary is a no-op.
package com.linecorp.kuru.natives;

import com.linecorp.kuru.service.KuruView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(KuruView.class)
public class ShadowKuruView extends ShadowGLSurfaceView {
}
