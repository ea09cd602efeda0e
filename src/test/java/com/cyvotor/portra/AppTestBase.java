package com.cyvotor.portra;

import com.cyvotor.portra.host.AppStart;
import com.cyvotor.portra.provider.ContentProvider;
import com.linecorp.kuru.natives.NativeState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Each test starts the app anew on the host's device: Robolectric keeps static state across tests,
 * so the singletons that hold the previous test's context and the native stand-ins' state are
 * cleared, and the stand-ins read their default data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void startFresh() throws Exception {
        ReflectionHelpers.setStaticField(ContentProvider.class, "mInstance", null);
        NativeState.reset();
        System.clearProperty("portra.firebase.database");
        System.clearProperty("portra.firebase.storage");
        AppStart.prepareDevice();
    }

    protected static boolean runLooperUntil(Callable<Boolean> done) throws Exception {
        return AppStart.runLooperUntil(done, 10000);
    }
}
