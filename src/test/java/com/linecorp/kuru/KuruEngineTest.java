/*
 * Exercises KuruEngine's static setup and release, and KuruContentView's content loading, touch
 * forwarding and surface handling. The native side's effects are read back through NativeState's
 * counters and records. GL callbacks are driven by hand, through AppStart.playGlThread and direct
 * onSurfaceChanged, onDrawFrame and surfaceDestroyed calls. Callbacks posted to the main looper
 * are awaited with runLooperUntil.
 */
package com.linecorp.kuru;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cyvotor.portra.AppTestBase;
import com.cyvotor.portra.host.AppStart;
import com.linecorp.kuru.natives.NativeState;
import com.linecorp.kuru.service.KuruContentView;
import com.linecorp.kuru.service.provider.ImageFrameProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class KuruEngineTest extends AppTestBase {

    @Test
    public void initializeSetsUpOnceAndReleaseActsOnlyAfterIt() {
        // The flag lives for the whole JVM; start from a process that never initialised, and
        // leave it as found.
        boolean before = ReflectionHelpers.getStaticField(KuruEngine.class, "isInitialized");
        // Forcing the flag to false lets the first real initialize below take its one-time path.
        // The finally block restores the old value even when an assert fails.
        ReflectionHelpers.setStaticField(KuruEngine.class, "isInitialized", false);
        try {
            checkInitializeAndRelease();
        } finally {
            ReflectionHelpers.setStaticField(KuruEngine.class, "isInitialized", before);
        }
    }

    private void checkInitializeAndRelease() {
        Context context = RuntimeEnvironment.getApplication();
        long engine = KuruEngine.createEngine();

        // A null context does not count as setup: no asset manager is set, and release before a
        // real initialize leaves the engine in place.
        KuruEngine.initialize(null, "/ignored/");
        KuruEngine.release(engine);
        assertEquals(0, NativeState.getSetAssetManagerCount());
        assertNotNull(NativeState.getEngine(engine));

        // The one-argument form uses the private contents directory plus a trailing slash as the
        // external directory. Native state is saved once and restored once, ending at depth 0.
        KuruEngine.initialize(context);
        assertSame(context.getAssets(), NativeState.getAssetManager());
        assertEquals(context.getDir("contents", 0).getAbsolutePath() + "/", NativeState.getExternalDirectory());
        assertEquals(1, NativeState.getSaveCount());
        assertEquals(1, NativeState.getRestoreCount());
        assertEquals(0, NativeState.getSavedStateDepth());
        assertEquals(1, NativeState.getEngine(0).frames);

        // Once initialized, a later call sets no asset manager again, so the count stays at 1.
        KuruEngine.initialize(context, "/again/");
        assertEquals(1, NativeState.getSetAssetManagerCount());

        final int[] depthInside = new int[1];
        // While the runnable runs, one saved level is held, and it is restored afterwards.
        KuruEngine.runWithSafeState(new Runnable() {
            @Override
            public void run() {
                depthInside[0] = NativeState.getSavedStateDepth();
            }
        });
        assertEquals(1, depthInside[0]);
        assertEquals(0, NativeState.getSavedStateDepth());

        KuruEngine.frame(engine);
        assertEquals(1, NativeState.getEngine(engine).frames);
        // After initialization, release does remove the engine.
        KuruEngine.release(engine);
        assertNull(NativeState.getEngine(engine));
    }

    @Test
    public void contentViewLoadsContentAndForwardsTouches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KuruContentView view = new KuruContentView(activity);
        final List<Integer> loaded = new ArrayList<Integer>();
        final List<Boolean> onMainThread = new ArrayList<Boolean>();
        view.setContentLoadListener(new KuruContentView.ContentLoadedListener() {
            @Override
            public void onLoaded(int contentIndex) {
                loaded.add(contentIndex);
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        // addContents returns how many directories it took. A thumbnail path is the directory plus
        // /thumbnail.png.
        assertEquals(2, view.addContents(new String[] {"/contents/a", "/contents/b"}));
        assertEquals(Arrays.asList("/contents/a", "/contents/b"), NativeState.getContentDirs());
        assertEquals("/contents/b/thumbnail.png", view.getContentThumbnail(1));

        // Surface creation sets up an engine and a renderer that starts on content 0.
        AppStart.playGlThread(view);
        assertTrue(NativeState.getActiveEngine() != 0);
        long handle = ReflectionHelpers.getField(view, "mContentRendererHandle");
        NativeState.Renderer renderer = NativeState.getRenderer(handle);
        assertEquals(0, renderer.contentIndex);

        // loadContent only records the index. The renderer switches on the next drawn frame, which
        // makes this its second content load.
        view.loadContent(1);
        assertEquals(0, renderer.contentIndex);
        view.onDrawFrame(null);
        assertEquals(1, renderer.contentIndex);
        assertEquals(2, renderer.contentLoads);
        // The loaded callbacks arrive through the main looper, so the looper must run before both
        // indexes, 0 and 1, are seen.
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.size() == 2;
            }
        }));
        assertEquals(Arrays.asList(0, 1), loaded);
        assertEquals(Arrays.asList(true, true), onMainThread);

        // The 200x400 layout fixes the scale, because touches reach the engine divided by the view
        // size: (50, 100) becomes (0.25, 0.25) and (100, 300) becomes (0.5, 0.75).
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 400);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        assertTrue(NativeState.isTouchDown());
        assertEquals(0.25f, NativeState.getTouchX(), 1e-6);
        assertEquals(0.25f, NativeState.getTouchY(), 1e-6);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertEquals(0.5f, NativeState.getTouchX(), 1e-6);
        assertEquals(0.75f, NativeState.getTouchY(), 1e-6);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertFalse(NativeState.isTouchDown());
    }

    @Test
    public void surfaceChangesKeepEngineAndRendererAndANewSurfaceReloadsContentAndTexture() {
        KuruContentView view = new KuruContentView(Robolectric.buildActivity(Activity.class).setup().get());
        ImageFrameProvider provider = new ImageFrameProvider("file:///android_asset/Frames/01_Classic.png");
        view.setFrameProvider(provider);
        AppStart.playGlThread(view);
        long engine = NativeState.getActiveEngine();
        long handle = ReflectionHelpers.getField(view, "mContentRendererHandle");
        int texture = provider.getTextureId();

        // A size change on the live surface keeps the same engine, the same renderer handle and a
        // single renderer.
        view.onSurfaceChanged(null, 1280, 720);
        view.onDrawFrame(null);
        assertEquals(engine, NativeState.getActiveEngine());
        assertEquals(handle, (long) ReflectionHelpers.getField(view, "mContentRendererHandle"));
        assertEquals(1, NativeState.getRendererCount());

        // Destroying the surface frees the renderer. The next creation builds a new renderer on
        // content 0 and gives the provider a new texture, which the renderer takes as its source,
        // with still only one texture in all.
        view.surfaceDestroyed(view.getHolder());
        assertNull(NativeState.getRenderer(handle));
        AppStart.playGlThread(view);
        long newHandle = ReflectionHelpers.getField(view, "mContentRendererHandle");
        assertEquals(0, NativeState.getRenderer(newHandle).contentIndex);
        assertNotEquals(texture, provider.getTextureId());
        assertEquals(provider.getTextureId(), NativeState.getRenderer(newHandle).sourceTextureId);
        assertEquals(1, NativeState.getTextureCount());
    }
}
