/*
 * Shortest start path: setting up the splash must lead to an intent for MainActivity, returned by
 * AppStart.waitForNextActivity, and leave the splash finishing.
 */
package com.cyvotor.portra;

import android.content.Intent;

import com.cyvotor.portra.host.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void splashWithPermissionsOpensMainActivity() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = AppStart.waitForNextActivity();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
