package com.cyvotor.portra;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Log;

import com.cyvotor.portra.host.AppStart;
import com.cyvotor.portra.provider.AnalyticsTracker;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start initialises Facebook and Google Analytics. Facebook's calls are seen by the
 * work they hand to the executor the SDK lets apps set; Google Analytics logs each hit its tracker
 * hands on (tag GAv4).
 */
public class AnalyticsTest extends AppTestBase {
    private static final List<Runnable> sFacebookTasks = new CopyOnWriteArrayList<Runnable>();
    private static Executor sFacebookExecutor;

    // Runs before the test's application is made, so its onCreate hands its work to this executor.
    // Only work handed on from the main thread is kept: the SDK also activates the app by itself,
    // from its own threads.
    @BeforeClass
    public static void watchFacebookExecutor() {
        sFacebookExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    sFacebookTasks.add(task);
                }
                sFacebookExecutor.execute(task);
            }
        });
    }

    @AfterClass
    public static void restoreFacebookExecutor() {
        FacebookSdk.setExecutor(sFacebookExecutor);
    }

    @Test
    public void startInitialisesFacebookAndScreensAndEventsReachTrackerFromXml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.setLoggable("GAv4", Log.DEBUG);

        assertTrue(app instanceof MyApplication);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(app.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId());
        // activateApp pings the install; the deferred app link is fetched.
        assertTrue(handedToFacebookExecutor(FacebookSdk.class, "publishInstallAsync"));
        assertTrue(handedToFacebookExecutor(AppLinkData.class, "fetchDeferredAppLinkData"));

        // The splash opens the camera screen, which sends its screen view on resume.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class, AppStart.waitForNextActivity()).setup();
        AnalyticsTracker.getInstance().sendEvent("Editor", "Action", "SavePhoto", "Original", 1L);

        String tid = "tid=" + trackingIdOf(R.xml.global_tracker) + ",";
        assertTrue(gaHitLogged("cd=Camera,", "t=screenview,", tid));
        assertTrue(gaHitLogged("cd=Editor,", "ea=SavePhoto, ec=Action, el=Original, ev=1,", "t=event,", tid));
    }

    private static boolean handedToFacebookExecutor(Class<?> owner, String method) {
        for (Runnable task : sFacebookTasks) {
            Method enclosing = task.getClass().getEnclosingMethod();
            if (enclosing != null && enclosing.getDeclaringClass() == owner && enclosing.getName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    private static String trackingIdOf(int xml) throws Exception {
        XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(xml);
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if ("ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                return parser.nextText();
            }
        }
        return null;
    }
}
