/*
 * Drives EditorActivity end to end under Robolectric. Each test calls open, which prepares content
 * through FirebaseManager, launches the editor through MainActivity on a generated photo, and
 * waits for the first filter. The test then acts through clicks, synthetic touch events and manual
 * onDrawFrame calls. Helpers poll the main looper with runLooperUntil and read the renderer state
 * recorded by NativeState, so assertions check what the renderer actually received. setUpStorage
 * runs after the base class's startFresh, because JUnit runs superclass @Before methods first.
 */
package com.cyvotor.portra;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.cyvotor.portra.adapter.ContentAdapter;
import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.host.AppStart;
import com.cyvotor.portra.listener.PrepareLoaderListener;
import com.cyvotor.portra.provider.ContentProvider;
import com.cyvotor.portra.provider.FirebaseManager;
import com.cyvotor.portra.view.ContentView;
import com.github.sahasbhop.apngview.ApngDrawable;
import com.linecorp.kuru.natives.NativeState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor as MainActivity opens it on a photo, after the splash's content preparation against
 * the stand-ins' data (built-in f001/f002, downloadable f003/f004). The tests play the GL thread.
 */
public class EditorActivityTest extends AppTestBase {
    /**
     * A fresh folder per test holds the photo and any database or storage override, and JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    private EditorActivity mEditor;
    private ContentView mContentView;
    private RecyclerView mFilters;
    /**
     * The directory saved photos land in; tests count its files to find the one just saved.
     */
    private File mPhotoDir;

    @Before
    public void setUpStorage() {
        mApp = RuntimeEnvironment.getApplication();
        // ContentProvider fixed its photo dir once per JVM from the external storage of the test
        // that loaded it, while each test gets a new one: point this test's storage at it, and
        // empty it of earlier tests' photos.
        mPhotoDir = ContentProvider.createPhotoImageFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(mPhotoDir.getParentFile().toPath());
        // The directory must exist before listFiles, which returns null for a missing directory
        // and would make the loop throw.
        mPhotoDir.mkdirs();
        for (File old : mPhotoDir.listFiles()) {
            old.delete();
        }
    }

    @Test
    public void openWithoutPhotoShowsErrorAndFinishes() {
        // An intent carrying no photo path makes the editor show its error toast and finish during
        // setup.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(mApp, EditorActivity.class)).setup().get();

        assertEquals("Image Error.", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void openDecodesPhotoListsFiltersAndLoadsFirst() throws Exception {
        // Debug logging for GAv4 must be on before open, or the editor's screen view hit would not
        // reach ShadowLog.
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        open();
        // Google Analytics logs each hit it is handed.
        assertTrue(gaHitLogged("cd=Editor,", "t=screenview,"));
        ContentAdapter adapter = (ContentAdapter) mFilters.getAdapter();
        // Four rows: two built-in filters and two downloadable ones.
        assertEquals(4, adapter.getItemCount());
        assertEquals(0, adapter.getSelectionPosition());
        assertTrue(runLooperUntil(frameShown()));

        NativeState.Renderer renderer = renderer();
        // Row 0 is f001, so the renderer was configured from that filter's config.json under
        // filters/.
        assertTrue(renderer.configPath.endsWith("filters/f001/config.json"));
        NativeState.Texture photo = NativeState.getTextureById(renderer.sourceTextureId);
        // The source texture is the 30x40 PNG that open wrote, and its first byte reads full
        // intensity.
        assertEquals(30, photo.width);
        assertEquals(40, photo.height);
        assertEquals((byte) 255, photo.data[0]);
        // Only onPreRenderLoaded has handed the bars' values (35 of 100) over yet.
        assertEquals(0.35f, renderer.scale, 1e-4);
        // Opacity is progress scaled by 0.7: 0.35 x 0.7 = 0.245, the same factor the drag test
        // checks.
        assertEquals(0.245f, renderer.opacity, 1e-4);
    }

    @Test
    public void selectFilterDownloadsLoadsAndRetapTogglesPanel() throws Exception {
        open();
        // Once open has run, the coach preference reads false, matching the tooltip drawn into the
        // switcher's other view.
        assertFalse(PreferenceManager.getVisibleOfEditorCoachAPNG(mApp));
        // The tooltip was drawn into the frame view; its play has ended and frame 0 is back.
        assertTrue(((ImageView) switcher().getNextView()).getDrawable() instanceof ApngDrawable);
        assertTrue(currentFrame().getDrawable() instanceof GlideBitmapDrawable);
        final ImageView thumbnail = (ImageView) row(2).findViewById(R.id.thumbnail);
        // Row 2's thumbnail loads asynchronously, so the test waits for its drawable before
        // clicking.
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnail.getDrawable() != null;
            }
        }));

        // Row 2 is f003, which is not yet on disk, so clicking it starts the download and shows
        // the progress bar.
        row(2).performClick();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.downloadProgressBar).getVisibility());
        // The download counts as finished once config.json exists in f003's directory under the
        // app's contents dir.
        assertTrue(runLooperUntil(fileExists(new File(mApp.getDir("contents", 0), "filters/f003/config.json"))));
        // The filter loads on the renderer side only when a frame is drawn.
        drawFrameAndWaitLoaded("03_Cool");
        assertTrue(renderer().configPath.endsWith("filters/f003/config.json"));
        // Both download indicators are hidden once the filter is on disk.
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.downloadImageView).getVisibility());
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.downloadProgressBar).getVisibility());
        assertTrue(currentFrame().getDrawable() instanceof GlideBitmapDrawable);

        // Clicking the already selected row toggles the panel instead of loading the filter again.
        row(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // After this extra frame, contentLoads stays at 2 (f001, then f003), which shows the retap
        // queued no reload.
        mContentView.onDrawFrame(null);
        assertEquals(View.VISIBLE, mEditor.findViewById(R.id.seek_bar_layout).getVisibility());
        assertEquals(2, renderer().contentLoads);
        // The loading dialog has closed rather than being left up by the retap.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newFilterLosesMarkForGood() throws Exception {
        // Each occurrence of one fixed value in the stub database is replaced with the current
        // time in seconds. The patched copy is then selected through the system property, which
        // startFresh clears before the next test.
        String data = new String(Files.readAllBytes(new File("stubs/firebase/database.json").toPath()), "UTF-8");
        File database = mTemp.newFile("database.json");
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        Files.write(database.toPath(), data.replace("1700000000", now).getBytes("UTF-8"));
        System.setProperty("portra.firebase.database", database.getPath());
        open();
        // With the patched timestamps, row 1 shows its new mark.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.newIconView).getVisibility());

        row(1).performClick();
        assertEquals(View.GONE, row(1).findViewById(R.id.newIconView).getVisibility());
        // Rebinding all rows shows the cleared mark is remembered. Row 2 was never clicked and
        // keeps its mark.
        mFilters.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(1).findViewById(R.id.newIconView).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.newIconView).getVisibility());
    }

    @Test
    public void failedDownloadShowsDownloadIconAgain() throws Exception {
        // Pointing storage at an empty folder makes the fetch of f003's archive fail.
        System.setProperty("portra.firebase.storage", mTemp.newFolder("empty").getPath());
        open();

        row(2).performClick();
        // The loading dialog closing signals that the failure has been handled.
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        }));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.downloadImageView).getVisibility());
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.downloadProgressBar).getVisibility());
        // No filter directory is left behind for f003.
        assertFalse(new File(mApp.getDir("contents", 0), "filters/f003").exists());
    }

    @Test
    public void swipesWrapFiltersAndFrames() throws Exception {
        open();
        ContentAdapter adapter = (ContentAdapter) mFilters.getAdapter();
        // A fling of +150 px from row 0 wraps backwards to row 3 (f004). That filter has to
        // download before it can load.
        swipe(150, 0);
        assertEquals(3, adapter.getSelectionPosition());
        assertTrue(runLooperUntil(fileExists(new File(mApp.getDir("contents", 0), "filters/f004/config.json"))));
        drawFrameAndWaitLoaded("04_Vivid");
        // A fling of -150 px from row 3 wraps forward to row 0.
        swipe(-150, 0);
        assertEquals(0, adapter.getSelectionPosition());
        drawFrameAndWaitLoaded("01_Mono");

        // The shown drawable is kept to prove that the vertical swipe swaps in a different frame
        // image.
        Object shown = currentFrame().getDrawable();
        // Vertical flings change the frame rather than the filter, and each one puts the frame's
        // name in the notification label.
        swipe(0, -150);
        assertEquals("Gold", label());
        assertTrue(runLooperUntil(frameShown()));
        assertNotSame(shown, currentFrame().getDrawable());
        swipe(0, 150);
        assertEquals("Classic", label());
        swipe(0, 150);
        assertEquals("Film", label());
    }

    @Test
    public void tapTogglesPanelAndDragSendsBothValues() throws Exception {
        open();
        View panel = mEditor.findViewById(R.id.seek_bar_layout);
        // A tap at (160, 200), the point swipes also start from, toggles the seek bar panel.
        tap(mContentView, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, panel.getVisibility());
        View save = mEditor.findViewById(R.id.btnSave);
        // Saving disables the save button until something is edited again.
        save.performClick();
        waitSaved();
        assertFalse(save.isEnabled());

        SeekBar scale = (SeekBar) mEditor.findViewById(R.id.scale_seek_bar);
        SeekBar opacity = (SeekBar) mEditor.findViewById(R.id.opacity_seek_bar);
        // Taps at 80% and 20% of the bars' widths move both bars away from their starting 35.
        tap(scale, scale.getWidth() * 0.8f, scale.getHeight() / 2f);
        tap(opacity, opacity.getWidth() * 0.2f, opacity.getHeight() / 2f);
        assertNotEquals(35, scale.getProgress());
        assertNotEquals(35, opacity.getProgress());
        // Scale reaches the renderer as progress/100 and opacity as progress x 0.7/100; for
        // example, a scale of 80 gives 0.8 and an opacity of 20 gives 0.14.
        assertEquals(scale.getProgress() / 100f, renderer().scale, 1e-4);
        assertEquals(opacity.getProgress() * 0.7f / 100f, renderer().opacity, 1e-4);
        // Any edit after a save enables saving again.
        assertTrue(save.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A second tap on the content view hides the panel, and it becomes GONE rather than
        // INVISIBLE.
        tap(mContentView, 160, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void saveWritesPngScansAndShareReusesIt() throws Exception {
        open();
        mEditor.findViewById(R.id.btnSave).performClick();
        File saved = waitSaved();

        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // The saved PNG is 720x1280, not the source photo's 30x40.
        assertEquals(720, png.getWidth());
        assertEquals(1280, png.getHeight());
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the saved file by its file URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertFalse(mEditor.findViewById(R.id.btnSave).isEnabled());

        // Sharing reuses the saved file rather than writing another; the final count of one file
        // in mPhotoDir confirms this.
        mEditor.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(mEditor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, mPhotoDir.listFiles().length);
    }

    /**
     * ShareDialog.canShow needs the Facebook app, signed with Facebook's key, answering its
     * platform provider; that can't be had here, so Facebook takes a device's path without it.
     */
    @Test
    public void facebookAndInstagramShareTheSavedPhotoOrShowTheirErrorsAndBackFinishes() throws Exception {
        open();
        mEditor.findViewById(R.id.btnFacebook).performClick();
        // btnFacebook saves first, and waitSaved returns that file before the Facebook error toast
        // is checked.
        File saved = waitSaved();
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.ALERT_ERROR_LINK_FACEBOOK)));
        mEditor.findViewById(R.id.btnInstagram).performClick();
        // With Instagram not installed, the button only shows its error toast and starts no
        // activity.
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.ALERT_ERROR_LINK_INSTAGRAM)));
        assertNull(shadowOf(mEditor).getNextStartedActivity());

        // Registering a package named com.instagram.android with the shadow package manager lets
        // the Instagram path go ahead.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(mApp.getPackageManager()).installPackage(instagram);
        mEditor.findViewById(R.id.btnInstagram).performClick();
        Intent send = shadowOf(mEditor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        // The stream is a content URI under the app's provider authority, unlike the file URI that
        // plain sharing used.
        assertEquals(Uri.parse("content://com.cyvotor.portra.provider/portra/" + saved.getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        mEditor.findViewById(R.id.btnBack).performClick();
        assertTrue(mEditor.isFinishing());
    }

    /**
     * Prepares the content as the splash does, opens the editor from MainActivity on a 30x40 red
     * PNG, waits for frame 0, plays the GL thread's first round and waits until filter 0, selected
     * 30 ms after onCreate, has loaded.
     */
    private void open() throws Exception {
        // A one-element array lets the anonymous listener set the flag that the poll reads.
        final boolean[] prepared = new boolean[1];
        // A completion with false leaves the flag unset, so the wait times out and the assertion
        // fails.
        FirebaseManager.prepare(mApp, "us", new PrepareLoaderListener() {
            @Override
            public void onCompletion(boolean isCompleted) {
                prepared[0] = isCompleted;
            }
        });
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prepared[0];
            }
        }));

        File photo = mTemp.newFile("photo.png");
        // The bitmap is filled red and compressed at quality 100; PNG is lossless and ignores the
        // quality value.
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startEditorActivity only queues the intent. The test takes it from the shadow and builds
        // the editor from it, together with the photo path it carries.
        main.startEditorActivity(photo.getPath());
        Intent intent = shadowOf(main).getNextStartedActivity();
        mEditor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // Advancing 30 ms lets the delayed selection of filter 0 run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        mContentView = (ContentView) mEditor.findViewById(R.id.surfaceView);
        mFilters = (RecyclerView) mEditor.findViewById(R.id.recyclerViewContent);
        // Frame 0 is shown before the filter loads, so the tooltip always covers it.
        assertTrue(runLooperUntil(frameShown()));
        // Runs the GL thread's first round from the decor view, because no real GL thread runs
        // here.
        AppStart.playGlThread(mEditor.getWindow().getDecorView());
        waitLoaded("01_Mono");
    }

    private void drawFrameAndWaitLoaded(String name) throws Exception {
        // A selected filter loads on the renderer side only when a frame is drawn.
        mContentView.onDrawFrame(null);
        waitLoaded(name);
    }

    /** Waits until the editor shows the renderer's newly loaded filter. */
    private void waitLoaded(final String name) throws Exception {
        final View cover = mEditor.findViewById(R.id.loadWrapperView);
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loaded means three things at once: the label shows the name, the load cover is
                // GONE, and the latest dialog is closed.
                return name.equals(label()) && cover.getVisibility() == View.GONE
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        }));
        // The renderer's own content name must match as well, so the UI and the renderer agree.
        assertEquals(name, renderer().contentName);
    }

    private NativeState.Renderer renderer() {
        // The content view's handle looks up the renderer state recorded by NativeState.
        return NativeState.getRenderer(mContentView.getContentRendererHandle());
    }

    /** Draws the frame a capture waits for, then waits for the saved toast; returns the file. */
    private File waitSaved() throws Exception {
        mContentView.onDrawFrame(null);
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(mApp.getString(R.string.PORTRA_SHARE_IMAGE_SAVED));
            }
        }));
        // Exactly one file is expected, because setUpStorage empties the directory before each
        // test.
        File[] files = mPhotoDir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private View row(int position) {
        // Only rows with a bound holder are found, so a row that is not laid out fails the
        // assertion.
        RecyclerView.ViewHolder holder = mFilters.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private ImageSwitcher switcher() {
        return (ImageSwitcher) mEditor.findViewById(R.id.frameImageSwitcher);
    }

    private ImageView currentFrame() {
        return (ImageView) switcher().getCurrentView();
    }

    /** The frame switcher's shown view has a frame image from Glide. */
    private Callable<Boolean> frameShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A Glide drawable, rather than the APNG tooltip, means a real frame image is
                // shown.
                return currentFrame().getDrawable() instanceof GlideBitmapDrawable;
            }
        };
    }

    private Callable<Boolean> fileExists(final File file) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.exists();
            }
        };
    }

    private String label() {
        // The notification label names the loaded filter or the current frame.
        return ((TextView) mEditor.findViewById(R.id.notificationLabelView)).getText().toString();
    }

    /** A fling: down, move and up 20 ms apart, dx/dy pixels in all. */
    private void swipe(float dx, float dy) {
        // All three events share the down time t, so they form one gesture; 150 px in 20 ms is
        // 7500 px/s.
        long t = SystemClock.uptimeMillis();
        mContentView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        mContentView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200 + dy / 2, 0));
        mContentView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160 + dx, 200 + dy, 0));
    }

    /** Down and up 50 ms apart at one point. */
    private void tap(View view, float x, float y) {
        // With no move and only 50 ms between down and up, the gesture reads as a tap rather than
        // a fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
