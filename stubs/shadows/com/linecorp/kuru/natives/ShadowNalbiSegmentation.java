// Stand-in for the native renderer library as loaded by NalbiSegmentation: no natives; registering
// this shadow makes Robolectric instrument the class, so its System.loadLibrary is a no-op.
package com.linecorp.kuru.natives;

import com.linecorp.kuru.service.segmentation.NalbiSegmentation;

import org.robolectric.annotation.Implements;

@Implements(NalbiSegmentation.class)
public class ShadowNalbiSegmentation {
}
