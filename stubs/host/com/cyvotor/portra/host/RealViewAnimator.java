package com.cyvotor.portra.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's ViewAnimator as on a device. Robolectric's own ViewAnimator shadow keeps its own
 * shown child, while ViewSwitcher.getNextView reads the real one (always 0): ImageSwitcher
 * .setImageDrawable then fills the shown view from the second switch on. Without a shadow method
 * ViewAnimator's own code runs. It is registered for every test in robolectric.properties, so the
 * mapping never changes between tests of one sandbox.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
