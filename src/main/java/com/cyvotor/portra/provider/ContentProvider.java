/*
 * Singleton that owns on-disk content storage: a private "contents/filters" directory with one
 * subfolder per filter uid, and an external PORTRA folder for photos. cacheLoad pulls parsed
 * metadata from PreferenceManager, and getContentMergeList and getFilterContent read that state,
 * so cacheLoad must run first. The merge joins per-country entries with global filter entries,
 * keeps only published entries that match this platform and app version, and orders them by their
 * order value. Bitmaps are written to PNG on a background AsyncTask.
 */
package com.cyvotor.portra.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.cyvotor.portra.core.FileHelper;
import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.listener.SimpleFileSaveListener;
import com.cyvotor.portra.model.ContentBase;
import com.cyvotor.portra.model.ContentMetaData;
import com.cyvotor.portra.model.CountryContentMetaData;
import com.cyvotor.portra.utils.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContentProvider {
    public static final String CONTENTS_DIR_NAME = "contents";
    public static final String FILTERS_DIR_NAME = "filters";

    /**
     * Created by the static block when the class loads; createPhotoImageFile puts photos here.
     */
    private static final File PORTRA_PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "PORTRA");
    private static ContentProvider mInstance;

    public static final String BUILT_IN_CONTENT_ZIP = "built-in.zip";

    private File mContentDir;
    private CountryContentMetaData mCountryContentMetaData;
    private ContentMetaData mContentMetaData;

    private boolean isCacheLoaded = false;

    /**
     * Kept from the first getInstance call; contexts passed to later calls are ignored.
     */
    private Context mContext;

    static {
        if (!PORTRA_PHOTO_DIR.exists()) {
            PORTRA_PHOTO_DIR.mkdirs();
        }
    }

    private ContentProvider(Context ctx) {
        mContext = ctx;
        initialize(ctx);
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public static synchronized ContentProvider getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new ContentProvider(ctx);
        }
        return mInstance;
    }

    /**
     * getDir already returns a created directory; the filters subfolder is then made, so
     * getFilterDir always points at an existing path after construction.
     */
    private void initialize(Context ctx) {
        mContentDir = ctx.getDir(CONTENTS_DIR_NAME, Context.MODE_PRIVATE);

        if (!mContentDir.exists()) {
            mContentDir.mkdirs();
        }

        File filterDir = new File(mContentDir, FILTERS_DIR_NAME);
        if (!filterDir.exists()) filterDir.mkdirs();
    }

    /**
     * If the country's cache is missing or malformed, the "us" cache is used instead.
     * getContentMergeList needs a non-null result here.
     */
    public void cacheLoad(String countryCode) {
        mContentMetaData = PreferenceManager.getContentMetaData(mContext);
        mCountryContentMetaData = PreferenceManager.getCountryContentMetaData(mContext, countryCode);

        if(mCountryContentMetaData == null) {
            mCountryContentMetaData = PreferenceManager.getCountryContentMetaData(mContext, "us");
        }
    }

    public List<ContentBase> getContentMergeList() {
        Map<String, CountryContentMetaData.CountryContent> filterMap = mCountryContentMetaData.getFilters();

        // The uid is only the map key, so it is copied into each entry before the entries are
        // moved into a list for sorting.
        for(Map.Entry<String, CountryContentMetaData.CountryContent> entry : filterMap.entrySet()) {
            String key = entry.getKey();

            CountryContentMetaData.CountryContent c = entry.getValue();
            c.setUid(key);
        }

        List<CountryContentMetaData.CountryContent> list  = new ArrayList<CountryContentMetaData.CountryContent>(filterMap.values());
        // Sorts ascending by order; Collections.sort is stable, so entries with equal order keep
        // the map's iteration order.
        Collections.sort(list, new SortComparator());

        List<ContentBase> contentList = new ArrayList<ContentBase>();

        for(CountryContentMetaData.CountryContent ccc : list) {
                        String key = ccc.getUid();
                        // Country entries with no matching global filter entry are skipped.
                        ContentBase cb = getFilterContent(key);

            if (cb != null) {
                // Kept only when the global and country statuses are both "publish" and the
                // platform is "android" or "all".
                if (cb.getStatus().equals("publish") &&
                        ccc.getStatus().equals("publish") &&
                        Arrays.asList("android", "all").contains(ccc.getPlatform())) {

                    try {
                        // If the app's own package lookup fails, the entry is silently dropped.
                        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        String versionName = pInfo.versionName;

                        // 환경 버전과 필터의 minimum 버전을 비교한다.
                        // -1 이면 환경이 최소 버전보다 낮다는 뜻. 즉 사용할 수 없다는 뜻이다.
                        // 0 또는 1 이면 환경이 최소 버전과 같거나 높다는 뜻. 즉 사용할 수 있다는 뜻이다.
                        String minimumVersion = cb.getMinimumVersion();
                        String maximumVersion = cb.getMaximumVersion();
                        int num = 0;
                        // A null minimum or maximum version leaves that side unbounded.
                        if (minimumVersion != null) {
                            num = VersionUtils.compareTo(versionName, minimumVersion);
                            if (num == -1) {
                                continue;
                            }
                        }

                        // 환경 버전과 필터의 maximum 버전을 비교한다.
                        // -1 이면 환경이 필터의 최대버전보다 낮은 버전이다. 즉 사용할 수 있다는 뜻이다.
                        // 1 이면 환경이 필터의 최대버전보다 높은 버전이다. 즉 사용할 수 없다는 뜻이다.
                        // 0 이면 같은버전이라는 뜻이다.
                        if (maximumVersion != null) {
                            num = VersionUtils.compareTo(versionName, maximumVersion);
                            if (num == 1) {
                                continue;
                            }
                        }

                        // Builds a fresh object instead of reusing the cached one: file paths come
                        // from the global entry, and uid, timestamp, name and status come from the
                        // country entry.
                        ContentBase content = new ContentBase();

                        content.setFilePath(cb.getFilePath());
                        content.setThumbnailPath(cb.getThumbnailPath());

                        content.setUid(key);
                        content.setUpdateTimeStamp(ccc.getUpdateTimeStamp());

                        content.setName(ccc.getName());
                        content.setStatus(ccc.getStatus());
                        contentList.add(content);
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }
        }
        return contentList;
    }

    public CountryContentMetaData getCountryContentMetaData() {
        return mCountryContentMetaData;
    }

    public ContentMetaData getContentMetaData() {
        return mContentMetaData;
    }

    /**
     * Requires cacheLoad first; returns null for a uid that has no global entry.
     */
    public ContentBase getFilterContent(String uid) {
        return mContentMetaData.getFilters().get(uid);
    }

    /**
     * Created in the default temp directory with a unique generated name.
     */
    public static File createTempImageFile() throws IOException {
        return File.createTempFile("take_picture", ".png");
    }

    /**
     * Named by the current millisecond, so two calls within the same millisecond return the same
     * path.
     */
    public static File createPhotoImageFile() {
        return new File(PORTRA_PHOTO_DIR, System.currentTimeMillis() + ".png");
    }
    
    /**
     * The PNG is written off the main thread; onPostExecute then reports the result on the main
     * thread, and a null listener is simply skipped. PNG is lossless, so the quality argument 100
     * has no effect.
     */
    public static void saveBitmap(final String filePath, final Bitmap bitmap, final SimpleFileSaveListener listener) {
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... strings) {
                boolean r = true;
                // try-with-resources closes the stream even when compress throws; any exception
                // marks the save as failed.
                try (FileOutputStream out = new FileOutputStream(strings[0])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    r = false;
                }
                return r;
            }

            @Override
            protected void onPostExecute(Boolean isResult) {
                if (listener != null && isResult) {
                    listener.onFileSaved(true, new File(filePath));
                } else if (listener != null && !isResult) {
                    listener.onFileSaveError();
                }
            }
        }.execute(filePath);
    }

    public File getFilterDir() {
        return new File(mContentDir, FILTERS_DIR_NAME);
    }

    /**
     * With isMkdir false only the path is built, which isDownloaded relies on; with true, missing
     * parent folders are created too.
     */
    public File getFilterDir(String uid, boolean isMkdir) {
        File filterDir = new File(mContentDir, FILTERS_DIR_NAME);
        File dir = new File(filterDir, uid);
        if (isMkdir && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Extracts the bundled asset zip into the filters directory and returns FileHelper's success
     * flag.
     */
    public boolean unzipBuiltIn(AssetManager am) {
        return FileHelper.assetDirUnzip(am, BUILT_IN_CONTENT_ZIP, getFilterDir().getAbsolutePath());
    }

    /**
     * Returns null, not an empty array, when the filters directory is missing.
     */
    public File[] getLocalFilterDirectories() {
        if (getFilterDir().isDirectory() && getFilterDir().exists()) {
            return getFilterDir().listFiles();
        } else {
            return null;
        }
    }

    /**
     * Orders by getOrder ascending. Comparing with > and < instead of subtracting cannot overflow,
     * so large or negative orders still sort correctly.
     */
    private class SortComparator implements Comparator<CountryContentMetaData.CountryContent> {
        @Override
        public int compare(CountryContentMetaData.CountryContent lhs, CountryContentMetaData.CountryContent rhs) {
            int i = 0;

            int l = lhs.getOrder();
            int r = rhs.getOrder();
            if(l > r) {
                i = 1;
            } else if(l < r) {
                i = -1;
            }

            return i;
        }
    }
}
