/*
 * Tests of the content provider's cached data and unzipping. The first test fills the preference
 * cache with a contents JSON and a "us" country JSON and checks the merged list. Only entries that
 * are published, for android or all, within the app's version range, and present in both caches
 * survive, sorted by the country's order. The second test checks that FileHelper.unzip creates
 * parent folders when the archive has no folder entries.
 */
package com.cyvotor.portra.provider;

import android.content.Context;

import com.cyvotor.portra.AppTestBase;
import com.cyvotor.portra.core.FileHelper;
import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.model.ContentBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContentProviderTest extends AppTestBase {
    /**
     * The app is version 1.0.0. The cached data is what FirebaseManager stores: the contents and
     * one country's list, here only "us".
     */
    @Test
    public void mergeListKeepsPublishedAndroidFiltersInVersionRangeByCountryOrder() {
        Context context = RuntimeEnvironment.getApplication();
        // Seconds, not milliseconds; "a" gets this timestamp and must count as new, while "b" has
        // no timestamp and must not.
        long now = System.currentTimeMillis() / 1000;
        // Traced against app version 1.0.0: a (min 1.0.0) and b (max 1.0.0) pass, since the bounds
        // are inclusive; h passes because "1.10" must compare as 1.10 > 1.0.0; tooNew, tooOld and
        // draft drop out.
        PreferenceManager.setCacheContentJSON(context, "{'filters':{"
                + "'a':{'name':'A','status':'publish','filePath':'filters/a.zip','minimumVersion':'1.0.0','updateTimeStamp':1},"
                + "'b':{'name':'B','status':'publish','filePath':'filters/b.zip','maximumVersion':'1.0.0'},"
                + "'h':{'name':'H','status':'publish','filePath':'filters/h.zip','minimumVersion':'0.9','maximumVersion':'1.10'},"
                + "'tooNew':{'status':'publish','minimumVersion':'1.0.1'},"
                + "'tooOld':{'status':'publish','maximumVersion':'0.9.9'},"
                + "'draft':{'status':'draft'},"
                + "'ios':{'status':'publish'},"
                + "'countryDraft':{'status':'publish'}}}");
        // From the country side, ios drops out for its platform, countryDraft for its country
        // status, and unknown because it has no contents entry; b, h and a remain, sorted by order
        // 1, 2, 3.
        PreferenceManager.setCacheCountryJSON(context, "us", "{'filters':{"
                + "'a':{'order':3,'status':'publish','platform':'all','name':'01_A','updateTimeStamp':" + now + "},"
                + "'b':{'order':1,'status':'publish','platform':'android','name':'02_B'},"
                + "'h':{'order':2,'status':'publish','platform':'all','name':'03_H'},"
                + "'tooNew':{'order':4,'status':'publish','platform':'all'},"
                + "'tooOld':{'order':5,'status':'publish','platform':'all'},"
                + "'draft':{'order':6,'status':'publish','platform':'all'},"
                + "'ios':{'order':7,'status':'publish','platform':'ios'},"
                + "'countryDraft':{'order':8,'status':'draft','platform':'all'},"
                + "'unknown':{'order':9,'status':'publish','platform':'all'}}}");

        ContentProvider provider = ContentProvider.getInstance(context);
        provider.cacheLoad("kr");
        List<ContentBase> list = provider.getContentMergeList();

        assertEquals(3, list.size());
        assertEquals("b", list.get(0).getUid());
        assertEquals("h", list.get(1).getUid());
        ContentBase a = list.get(2);
        assertEquals("a", a.getUid());
        // The name comes from the country entry ("01_A" over "A"), and the file path from the
        // contents entry.
        assertEquals("01_A", a.getName());
        assertEquals("filters/a.zip", a.getFilePath());
        assertTrue(a.isNew(context));
        assertFalse(list.get(0).isNew(context));
    }

    @Test
    public void archiveWithoutFolderEntriesUnzipsIntoFolders() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // Only a file entry, with no entry for the f009/ folder, so unzip must create that folder
        // itself.
        out.putNextEntry(new ZipEntry("f009/config.json"));
        out.write("{}".getBytes("UTF-8"));
        out.close();
        File filters = ContentProvider.getInstance(RuntimeEnvironment.getApplication()).getFilterDir();

        assertTrue(FileHelper.unzip(new ByteArrayInputStream(zip.toByteArray()), filters.getAbsolutePath()));
        // Two bytes, the "{}" written into the archive.
        assertEquals(2, new File(filters, "f009/config.json").length());
    }
}
