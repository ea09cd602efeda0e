package com.cyvotor.portra;

import com.bumptech.glide.Glide;
import com.cyvotor.portra.host.AppStart;
import com.cyvotor.portra.provider.ContentProvider;
import com.linecorp.kuru.natives.NativeState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Each test starts the app anew on the host's device: Robolectric keeps static state across tests,
 * so the singletons that hold the previous test's context and the native stand-ins' state are
 * cleared, and the stand-ins read their default data. Glide is among them: a load whose result was
 * still queued when a test ended would never finish, and later loads of that image would wait on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void startFresh() throws Exception {
        ReflectionHelpers.setStaticField(ContentProvider.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        NativeState.reset();
        System.clearProperty("portra.firebase.database");
        System.clearProperty("portra.firebase.storage");
        AppStart.prepareDevice();
    }

    protected static boolean runLooperUntil(Callable<Boolean> done) throws Exception {
        return AppStart.runLooperUntil(done, 10000);
    }

    /**
     * Waits for Google Analytics to log a hit holding every part.
     */
    protected static boolean gaHitLogged(final String... parts) throws Exception {
        return runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                    boolean all = item.msg.startsWith("Hit delivery requested");
                    for (String part : parts) {
                        all &= item.msg.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
