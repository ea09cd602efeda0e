/*
 * Drives FirebaseManager.prepare against a JSON database file named by the
 * portra.firebase.database system property, then checks what lands in PreferenceManager's caches
 * and in the app's contents/filters folder. serve and write build that file. prepare calls
 * FirebaseManager.prepare and collects each boolean its listener is told, and prepareAndWait also
 * runs the main looper until at least one has arrived. assertCached reads back the cached contents
 * and country JSON with their update stamps. The steps within a test build on each other: each
 * later prepare sees the caches and files the earlier ones left.
 */
package com.cyvotor.portra.provider;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.portra.AppTestBase;
import com.cyvotor.portra.SplashActivity;
import com.cyvotor.portra.core.FileHelper;
import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.host.AppStart;
import com.cyvotor.portra.listener.PrepareLoaderListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseManagerTest extends AppTestBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private File mFilters;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The filters folder sits under the app's private "contents" directory, and each unpacked
        // filter is looked for at mFilters/<id>/config.json.
        mFilters = new File(mApp.getDir("contents", Context.MODE_PRIVATE), "filters");
    }

    @Test
    public void startUnzipsCachesMarksLoadedAndDropsUnlistedFilters() throws Exception {
        // The country stamp, 300, differs from the contents stamp, 200, so the asserts below can
        // tell the two cached stamps apart.
        serve(200, 300, "A");
        // The served data does not list this filter folder, so it must be gone once startup ends,
        // while f001 and f002 remain.
        File stray = new File(mFilters, "f009");
        assertTrue(stray.mkdirs());
        assertTrue(new File(stray, "config.json").createNewFile());

        // Launching the splash screen runs the preparation itself. waitForNextActivity is non-null
        // only if the splash starts another screen within its wait, so startup got past
        // preparation.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(AppStart.waitForNextActivity());

        assertFalse(shadowOf(splash).isTaskMovedToBack());
        assertTrue(PreferenceManager.isDefaultCacheLoaded(mApp));
        assertEquals("us", PreferenceManager.getDefaultLoadCountryCode(mApp));
        assertCached("A", 200, "A", 300, "us");
        assertTrue(new File(mFilters, "f001/config.json").exists());
        assertTrue(new File(mFilters, "f002/config.json").exists());
        assertFalse(stray.exists());
    }

    @Test
    public void builtInIsUnzippedOncePerVersionName() throws Exception {
        serve(200, 200, "A");
        File config = new File(mFilters, "f001/config.json");
        prepareAndWait("us");
        assertTrue(config.exists());

        // With the same versionName, preparing again after the folder is deleted leaves it
        // missing, so unpacking is skipped once it has run for that version.
        FileHelper.deleteDir(config.getParentFile());
        prepareAndWait("us");
        assertFalse(config.exists());

        // A new versionName, 1.0.1, makes the next prepare unpack the built-in filters again.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.0.1";
        prepareAndWait("us");
        assertTrue(config.exists());
    }

    @Test
    public void deviceCountryIsLoadedOnlyWhenPublished() throws Exception {
        serve(200, 200, "A");
        // No entry for "xx": the "us" country JSON is the one fetched.
        prepareAndWait("xx");
        assertEquals("us", PreferenceManager.getDefaultLoadCountryCode(mApp));
        assertCached("A", 200, "A", 200, "us");
        assertNull(PreferenceManager.getCacheCountryJSON(mApp, "xx"));

        prepareAndWait("kr");
        assertEquals("kr", PreferenceManager.getDefaultLoadCountryCode(mApp));
        assertCached("A", 200, "A", 200, "kr");

        // "jp" is a draft.
        prepareAndWait("jp");
        assertEquals("us", PreferenceManager.getDefaultLoadCountryCode(mApp));
        assertNull(PreferenceManager.getCacheCountryJSON(mApp, "jp"));
    }

    @Test
    public void cachesAreFetchedOnlyWhenServerStampIsNewer() throws Exception {
        serve(200, 200, "A");
        // The listener is told true exactly once, since this prepare fetched fresh data.
        assertEquals(Arrays.asList(true), prepareAndWait("us"));
        assertCached("A", 200, "A", 200, "us");

        // The stamps are the same and only the names change, so nothing is refetched and the cache
        // still holds A.
        serve(200, 200, "B");
        prepareAndWait("us");
        assertCached("A", 200, "A", 200, "us");

        // Only the contents stamp grows, from 200 to 300, so the contents become C while the
        // country JSON stays A at 200.
        serve(300, 200, "C");
        prepareAndWait("us");
        assertCached("C", 300, "A", 200, "us");

        // Now only the country stamp grows, from 200 to 400, so the country JSON alone becomes D.
        serve(300, 400, "D");
        prepareAndWait("us");
        assertCached("C", 300, "D", 400, "us");
    }

    @Test
    public void offlineOrMissingMetaDataTellsWhetherCacheWasLoadedBefore() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // This database has no prepareMetaData. write also points the property at it, so it is
        // what the first prepares below read.
        File missing = write("{'contents': {'filters': {'f001': {'name': 'A'}}}}");

        shadowOf(cm).setActiveNetworkInfo(null);
        // No looper is run here, so offline the listener must be told false before prepare
        // returns, because no cache has been loaded yet.
        assertEquals(Arrays.asList(false), prepare("us"));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Online but with no metadata, the answer is still false.
        assertEquals(Arrays.asList(false), prepareAndWait("us"));

        serve(200, 200, "A");
        assertEquals(Arrays.asList(true), prepareAndWait("us"));

        // After one successful load, both offline and missing metadata answer true, and the
        // offline case again answers before prepare returns.
        System.setProperty("portra.firebase.database", missing.getPath());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(true), prepare("us"));
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(Arrays.asList(true), prepareAndWait("us"));
    }

    /**
     * Matches the exact text "name":"X" in each cached JSON, so a stored form with spaces around
     * the colon would fail. The stored stamps are compared as longs.
     */
    private void assertCached(String contentsName, long contentsStamp, String countryName, long countryStamp, String country) {
        assertTrue(PreferenceManager.getCacheContentJSON(mApp).contains("\"name\":\"" + contentsName + "\""));
        assertEquals(contentsStamp, PreferenceManager.getCacheContentsUpdateTimeStamp(mApp));
        assertTrue(PreferenceManager.getCacheCountryJSON(mApp, country).contains("\"name\":\"" + countryName + "\""));
        assertEquals(countryStamp, PreferenceManager.getCacheCountryUpdateTimeStamp(mApp, country));
    }

    /**
     * Serves "us" and "kr" published and "jp" as a draft, all at countryStamp, and filters f001
     * and f002 (the built-in ones) named name.
     */
    private void serve(long contentsStamp, long countryStamp, String name) throws IOException {
        String filters = "{'filters': {'f001': {'name': '" + name + "'}, 'f002': {'name': '" + name + "'}}}";
        String stamp = "{'updateTimeStamp': " + countryStamp + ", 'status': ";
        // Single quotes keep the literals short, and write turns each one into a double quote
        // before saving.
        write("{'prepareMetaData': {'contents': {'updateTimeStamp': " + contentsStamp + "}, 'countries': {"
                + "'us': " + stamp + "'publish'}, 'kr': " + stamp + "'publish'}, 'jp': " + stamp + "'draft'}}},"
                + "'contents': " + filters + ", 'v1': {'us': " + filters + ", 'kr': " + filters + "}}");
    }

    private File write(String json) throws IOException {
        File file = mFolder.newFile();
        FileWriter writer = new FileWriter(file);
        writer.write(json.replace('\'', '"'));
        writer.close();
        // Each call repoints the property at its own new temporary file, so the latest serve or
        // write is what the next prepare sees.
        System.setProperty("portra.firebase.database", file.getPath());
        return file;
    }

    /**
     * Returns what the listener has been told so far.
     */
    private List<Boolean> prepare(String country) {
        final List<Boolean> told = new ArrayList<Boolean>();
        FirebaseManager.prepare(mApp, country, new PrepareLoaderListener() {
            @Override
            public void onCompletion(boolean isCompleted) {
                told.add(isCompleted);
            }
        });
        // The list is returned at once. Entries appear only when the listener runs, which may be
        // later, on the main looper.
        return told;
    }

    private List<Boolean> prepareAndWait(String country) throws Exception {
        final List<Boolean> told = prepare(country);
        // Fails the test if the looper wait gives up before the listener has been told anything.
        assertTrue(runLooperUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !told.isEmpty();
            }
        }));
        return told;
    }
}
