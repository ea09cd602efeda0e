/*
 * Static helpers over one private SharedPreferences file. They store UI flags, cache timestamps,
 * cached metadata JSON, a default country code and the set of active content uids. Some keys get a
 * suffix so each country code, or each installed version name, has its own entry. Every write goes
 * through commit(), so it is on disk before the call returns. The cached JSON is read back as
 * strings, or parsed with Gson into ContentMetaData and CountryContentMetaData for
 * ContentProvider.cacheLoad.
 */
package com.cyvotor.portra.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyvotor.portra.model.ContentMetaData;
import com.cyvotor.portra.model.CountryContentMetaData;

import java.util.HashSet;
import java.util.Set;

public class PreferenceManager {
    /**
     * Name of the single preferences file that holds every key below; MODE_PRIVATE limits it to
     * this app.
     */
    private static final String PREFER_NAME = "com.cyvotor.portra.preference";

    private static final String DEFAULT_LOAD_COUNTRY_CODE = "DEFAULT_LOAD_COUNTRY_CODE";
    private static final String CACHE_CONTENTS_UPDATE_TIMESTAMP = "CACHE_CONTENTS_UPDATE_TIMESTAMP";
    private static final String CACHE_COUNTRY_UPDATE_TIMESTAMP = "CACHE_COUNTRY_UPDATE_TIMESTAMP";
    private static final String CACHE_CONTENTS = "CACHE_CONTENTS";
    private static final String CACHE_COUNTRY = "CACHE_COUNTRY";
    private static final String BUILT_IN_CONTENTS = "BUILT_IN_CONTENTS";
    private static final String CACHE_DEFAULT_LOADED = "CACHE_DEFAULT_LOADED";
    private static final String COACH_MAIN = "COACH_MAIN";

    /**
     * Holds a string set of content uids; it is read and rewritten by setActiveContent and checked
     * by isActiveContent.
     */
    private static final String ACTIVE_CONTENTS = "ACTIVE_CONTENTS";

    private static SharedPreferences getPreference(Context c) {
        return c.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so the coach image counts as visible until it is explicitly set to false.
     */
    public static boolean getVisibleOfEditorCoachAPNG(Context ctx) {
        return getPreference(ctx).getBoolean(COACH_MAIN, true);
    }

    public static void setVisibleOfEditorCoachAPNG(Context ctx, boolean isShow) {
        getPreference(ctx).edit().putBoolean(COACH_MAIN, isShow).commit();
    }

    /**
     * Returns 0 when no timestamp has been stored yet.
     */
    public static long getCacheContentsUpdateTimeStamp(Context ctx) {
        return getPreference(ctx).getLong(CACHE_CONTENTS_UPDATE_TIMESTAMP, 0);
    }

    public static void setCacheContentsUpdateTimeStamp(Context ctx, long timestamp) {
        getPreference(ctx).edit().putLong(CACHE_CONTENTS_UPDATE_TIMESTAMP, timestamp).commit();
    }

    /**
     * The key is the contents timestamp key plus the code, so for "us" it is
     * CACHE_CONTENTS_UPDATE_TIMESTAMP_us; 0 when absent.
     */
    public static long getCacheCountryUpdateTimeStamp(Context ctx, String countryCode) {
        String key = String.format("%s_%s", CACHE_CONTENTS_UPDATE_TIMESTAMP, countryCode);
        return getPreference(ctx).getLong(key, 0);
    }

    /**
     * Uses the same key format as the getter, so a value written for one code is read back only
     * with that code.
     */
    public static void setCacheCountryUpdateTimeStamp(Context ctx, String countryCode, long timestamp) {
        String key = String.format("%s_%s", CACHE_CONTENTS_UPDATE_TIMESTAMP, countryCode);
        getPreference(ctx).edit().putLong(key, timestamp).commit();
    }

    /**
     * Null when nothing is cached yet; getContentMetaData parses this string.
     */
    public static String getCacheContentJSON(Context ctx) {
        return getPreference(ctx).getString(CACHE_CONTENTS, null);
    }

    public static void setCacheContentJSON(Context ctx, String data) {
        getPreference(ctx).edit().putString(CACHE_CONTENTS, data).commit();
    }

    /**
     * Key is CACHE_COUNTRY plus the code, for example CACHE_COUNTRY_us; null when absent.
     */
    public static String getCacheCountryJSON(Context ctx, String countryCode) {
        String key = String.format("%s_%s", CACHE_COUNTRY, countryCode);
        return getPreference(ctx).getString(key, null);
    }

    public static void setCacheCountryJSON(Context ctx, String countryCode, String data) {
        String key = String.format("%s_%s", CACHE_COUNTRY, countryCode);
        getPreference(ctx).edit().putString(key, data).commit();
    }

    /**
     * The key carries the installed versionName, so after the version changes isBuiltInContents
     * reads a new key and returns false until this is set again. If the package lookup fails,
     * nothing is written.
     */
    public static void setBuiltInContents(Context ctx, boolean isUnzip) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String versionName = pInfo.versionName;
            String key = String.format("%s_%s", BUILT_IN_CONTENTS, versionName);
            getPreference(ctx).edit().putBoolean(key, isUnzip).commit();
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    public static void setDefaultLoadCountryCode(Context ctx, String countryCode) {
        getPreference(ctx).edit().putString(DEFAULT_LOAD_COUNTRY_CODE, countryCode).commit();
    }

    /**
     * Falls back to "us" when no code has been saved.
     */
    public static String getDefaultLoadCountryCode(Context ctx) {
        return getPreference(ctx).getString(DEFAULT_LOAD_COUNTRY_CODE, "us");
    }

    /**
     * Returns false when the flag for the current version name is missing or the package lookup
     * throws.
     */
    public static boolean isBuiltInContents(Context ctx) {
        boolean value = false;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String versionName = pInfo.versionName;

            String key = String.format("%s_%s", BUILT_IN_CONTENTS, versionName);
            value = getPreference(ctx).getBoolean(key, false);

        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }

    /**
     * Reads the stored set, adds or removes the uid, then clears the key in one commit and writes
     * the updated set in a second. Adding a uid that is already present, or removing one that is
     * absent, leaves the set unchanged.
     */
    public static void setActiveContent(Context ctx, String uid, boolean isActive) {
        Set<String> activeContents = getActiveContents(ctx);

        if(isActive) {
            activeContents.add(uid);
        } else {
            activeContents.remove(uid);
        }
        getPreference(ctx).edit().remove(ACTIVE_CONTENTS).commit();
        getPreference(ctx).edit().putStringSet(ACTIVE_CONTENTS, activeContents).commit();
    }

    /**
     * The empty default makes a never-written key answer false for every uid.
     */
    public static boolean isActiveContent(Context ctx, String uid) {
        Set<String> activeContents = getPreference(ctx).getStringSet(ACTIVE_CONTENTS, new HashSet<String>());
        return activeContents.contains(uid);
    }

    private static Set<String> getActiveContents(Context ctx) {
        return getPreference(ctx).getStringSet(ACTIVE_CONTENTS, new HashSet<String>());
    }
    
    public static void setDefaultCacheLoaded(Context ctx, boolean isLoaded) {
        getPreference(ctx).edit().putBoolean(CACHE_DEFAULT_LOADED, isLoaded).commit();
    }

    public static boolean isDefaultCacheLoaded(Context ctx) {
        return getPreference(ctx).getBoolean(CACHE_DEFAULT_LOADED, false);
    }

    /**
     * Returns null when nothing is cached (Gson yields null for null input) and when the JSON is
     * malformed, because the syntax error is caught.
     */
    public static ContentMetaData getContentMetaData(Context ctx) {
        ContentMetaData metaData = null;
        try {
            metaData = new Gson().fromJson(getCacheContentJSON(ctx), ContentMetaData.class);
        } catch(JsonSyntaxException e) {

        }
        return metaData;
    }

    /**
     * Same parsing as getContentMetaData, but for the given country's cache; null when it is
     * missing or malformed.
     */
    public static CountryContentMetaData getCountryContentMetaData(Context ctx, String countryCode) {
        CountryContentMetaData metaData = null;
        try {
            metaData = new Gson().fromJson(getCacheCountryJSON(ctx, countryCode), CountryContentMetaData.class);
        } catch(JsonSyntaxException e) {

        }
        return metaData;
    }
}
