/*
 * Syncs locally cached content and country metadata with a Firebase Realtime Database at startup.
 * prepare() unpacks built-in assets once, reads the prepareMetaData node and picks a country whose
 * status is "publish", falling back to "us". It then runs loadContents and loadCountry side by
 * side. Each loader refetches only when the remote update timestamp is newer than the cached one,
 * and stores the result as JSON in preferences. Both loaders turn a failed fetch into a null
 * resolve, so the joined promise is not rejected by them, and the completion listener and the
 * stale filter-directory cleanup still run. The private read helpers wrap single-shot database
 * reads in jdeferred promises.
 */
package com.cyvotor.portra.provider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvotor.portra.core.FileHelper;
import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.listener.PrepareLoaderListener;
import com.cyvotor.portra.model.ContentMetaData;
import com.cyvotor.portra.model.CountryContentMetaData;
import com.cyvotor.portra.model.PrepareMetaData;

import java.io.File;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class FirebaseManager
{
    /**
     * Root node of the per-country data path; loadDataBaseCountry reads "v1/<countryCode>".
     */
    public static final String API_VERSION = "v1";

    /**
     * Fallback country used whenever the requested country is absent or not published.
     */
    public static final String DEFAULT_COUNTRY = "us";

    /**
     * A null active network, meaning none, yields false; a connection still being set up counts as
     * connected.
     */
    public static boolean isNetworkConnection(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();

        return nwInfo != null && nwInfo.isConnectedOrConnecting();
    }

    /**
     * Callers should expect onCompletion possibly more than once: once immediately when offline,
     * and again when the fetch finishes or fails.
     */
    public static void prepare(final Context context, final String countryCode, final PrepareLoaderListener prepareLoaderListener)
    {
        boolean isBuiltInContent = PreferenceManager.isBuiltInContents(context);
        // The flag is stored as the unzip result, so a failed unzip is retried on the next call.
        if (!isBuiltInContent)
        {
            boolean succeeded = ContentProvider.getInstance(context).unzipBuiltIn(context.getAssets());
            PreferenceManager.setBuiltInContents(context, succeeded);
        }

        // Read before any fetch, so the offline and failure paths report the cache state from
        // earlier runs.
        final boolean isDefaultCacheLoaded = PreferenceManager.isDefaultCacheLoaded(context);
        // Offline callers are answered right away with the cached flag, but the metadata request
        // below is still issued.
        if (!isNetworkConnection(context) && (prepareLoaderListener != null))
        {
            prepareLoaderListener.onCompletion(isDefaultCacheLoaded);
        }

        Promise<PrepareMetaData, DatabaseError, Void> prepareMetaDataPromise = FirebaseManager.prepareMetaData();
        prepareMetaDataPromise.done(new DoneCallback<PrepareMetaData>()
        {
            @Override
            public void onDone(final PrepareMetaData prepareMetaData)
            {
                String supportCountry = DEFAULT_COUNTRY;

                // Example: countryCode "jp" with status "draft", no status, or no entry at all
                // leaves supportCountry as "us"; only the exact status "publish" selects "jp".
                PrepareMetaData.CountryPrepareMetaData countryPrepareMetaData = prepareMetaData.getCountries().get(countryCode);
                if (countryPrepareMetaData != null)
                {
                    String status = countryPrepareMetaData.getStatus();
                    if (status != null)
                    {
                        if (status.equals("publish"))
                        {
                            supportCountry = countryCode;
                        }
                    }
                }

                // Persisted before loading so later reads of cached country data use the same code
                // chosen here.
                PreferenceManager.setDefaultLoadCountryCode(context, supportCountry);

                final long contentsUpdateTimeStamp = prepareMetaData.getContents().getUpdateTimeStamp();
                Promise cPromise = loadContents(context, contentsUpdateTimeStamp);

                // Looked up again by supportCountry, not countryCode, because the fallback may
                // have replaced it.
                PrepareMetaData.CountryPrepareMetaData supportCountryPrepareMetaData = prepareMetaData.getCountries().get(supportCountry);
                final long countryUpdateTimeStamp = supportCountryPrepareMetaData.getUpdateTimeStamp();
                Promise fPromise = loadCountry(context, countryUpdateTimeStamp, supportCountry);

                DeferredManager dm = new DefaultDeferredManager();
                // Joins both loads; neither rejects, so callbacks run once both have settled,
                // whether they fetched, skipped or failed.
                Promise promise = dm.when(cPromise, fPromise);
                promise.always(new AlwaysCallback<MultipleResults, OneReject>()
                {
                    @Override
                    public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejects)
                    {
                        // Marked loaded even when both loaders resolved null, since a skipped or
                        // failed fetch leaves the earlier cache in place.
                        PreferenceManager.setDefaultCacheLoaded(context, true);

                        if (prepareLoaderListener != null)
                        {
                            prepareLoaderListener.onCompletion(true);
                        }
                    }
                }).always(new AlwaysCallback<MultipleResults, OneReject>()
                {
                    @Override
                    public void onAlways(Promise.State state, MultipleResults resolved, OneReject rejects)
                    {
                        // Prunes local filter directories not listed in the cached content
                        // metadata: keys {a, b} with directories a, b, c deletes only c.
                        Set<String> keys = PreferenceManager.getContentMetaData(context).getFilters().keySet();
                        File[] targetDirs = ContentProvider.getInstance(context).getLocalFilterDirectories();
                        for (File file : targetDirs)
                        {
                            if (!keys.contains(file.getName()))
                            {
                                FileHelper.deleteDir(file);
                            }
                        }
                    }
                });
            }
        }).fail(new FailCallback<DatabaseError>()
        {
            // Only a failed or missing prepareMetaData read lands here; the listener then gets the
            // pre-fetch cache flag.
            @Override
            public void onFail(DatabaseError result)
            {
                if (prepareLoaderListener != null)
                {
                    prepareLoaderListener.onCompletion(isDefaultCacheLoaded);
                }
            }
        });
    }

    /**
     * Resolves a path against the default Firebase Storage bucket.
     */
    public static StorageReference getStorageReference(String path)
    {
        return FirebaseStorage.getInstance().getReference(path);
    }

    /**
     * Resolves with the fetched ContentMetaData, or with null when the cache is current or the
     * read fails, so callers never see a rejection from it.
     */
    private static Promise loadContents(final Context context, final long contentsUpdateTimeStamp)
    {
        final Deferred deferred = new DeferredObject();

        final long cacheContentsUpdateTimeStamp = PreferenceManager.getCacheContentsUpdateTimeStamp(context);
        // Example: remote 200 against cached 150 fetches and stores 200; remote 150 against cached
        // 150 skips the network and resolves null.
        if (contentsUpdateTimeStamp > cacheContentsUpdateTimeStamp)
        {
            FirebaseManager.loadDataBaseContents().then(new DoneCallback<ContentMetaData>()
            {
                @Override
                public void onDone(ContentMetaData result)
                {
                    String contentMetaDataJSON = new Gson().toJson(result);
                    if (contentMetaDataJSON != null)
                    {
                        // JSON and timestamp are saved together so the cached timestamp only
                        // advances when matching data was written.
                        PreferenceManager.setCacheContentJSON(context, contentMetaDataJSON);

                        PreferenceManager.setCacheContentsUpdateTimeStamp(context, contentsUpdateTimeStamp);
                    }

                    deferred.resolve(result);
                }
            }).fail(new FailCallback<DatabaseError>()
            {
                @Override
                public void onFail(DatabaseError result)
                {
                    // A read error is swallowed here so the joined promise in prepare is not
                    // rejected.
                    deferred.resolve(null);
                }
            });
        } else {
            deferred.resolve(null);
        }

        return deferred.promise();
    }

    /**
     * Same caching scheme as loadContents, but the timestamp and JSON are keyed by country, so
     * each country is tracked separately.
     */
    private static Promise loadCountry(final Context context, final long contentsUpdateTimeStamp, final String country)
    {
        final Deferred deferred = new DeferredObject();

        final long cacheCountryUpdateTimeStamp = PreferenceManager.getCacheCountryUpdateTimeStamp(context, country);
        if (contentsUpdateTimeStamp > cacheCountryUpdateTimeStamp)
        {
            FirebaseManager.loadDataBaseCountry(country).then(new DoneCallback<CountryContentMetaData>()
            {
                @Override
                public void onDone(CountryContentMetaData result)
                {
                    String countryMetaDataJSON = new Gson().toJson(result);
                    if (countryMetaDataJSON != null)
                    {
                        PreferenceManager.setCacheCountryJSON(context, country, countryMetaDataJSON);

                        PreferenceManager.setCacheCountryUpdateTimeStamp(context, country, contentsUpdateTimeStamp);
                    }

                    deferred.resolve(result);
                }
            }).fail(new FailCallback<DatabaseError>()
            {
                @Override
                public void onFail(DatabaseError result)
                {
                    deferred.resolve(null);
                }
            });
        } else {
            deferred.resolve(null);
        }

        return deferred.promise();
    }

    /**
     * Unlike the other reads, a missing node rejects, with a null error, which sends prepare to
     * its fail path.
     */
    private static Promise<PrepareMetaData, DatabaseError, Void> prepareMetaData()
    {
        final Deferred deferred = new DeferredObject();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = firebaseDatabase.getReference("prepareMetaData");

        databaseReference.addListenerForSingleValueEvent(
                new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        if (!dataSnapshot.exists())
                        {
                            deferred.reject(null);
                            return;
                        }

                        Object value = dataSnapshot.getValue();
                        // The snapshot value is a tree of maps and lists; round-tripping it
                        // through JSON lets Gson bind it to the model class.
                        String jsonString = new GsonBuilder().serializeNulls().create().toJson(value);
                        PrepareMetaData metaData = new Gson().fromJson(jsonString, PrepareMetaData.class);
                        deferred.resolve(metaData);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        deferred.reject(databaseError);
                    }
                }
        );

        return deferred.promise();
    }

    /**
     * A missing "contents" node resolves null rather than rejecting, so loadContents stores no
     * data for it.
     */
    private static Promise<ContentMetaData, DatabaseError, Void> loadDataBaseContents()
    {
        final Deferred<ContentMetaData, DatabaseError, Void> deferred = new DeferredObject<>();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference = firebaseDatabase.getReference("contents");

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (!dataSnapshot.exists())
                {
                    deferred.resolve(null);
                    return;
                }

                Object value = dataSnapshot.getValue();
                String jsonString = new GsonBuilder().serializeNulls().create().toJson(value);
                ContentMetaData contentMetaData = (new Gson()).fromJson(jsonString, ContentMetaData.class);
                deferred.resolve(contentMetaData);
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                deferred.reject(databaseError);
            }
        });

        return deferred.promise();
    }

    private static Promise<CountryContentMetaData, DatabaseError, Void> loadDataBaseCountry(String countryCode)
    {
        final Deferred<CountryContentMetaData, DatabaseError, Void> deferred = new DeferredObject<>();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // Reads "v1/<countryCode>"; a missing node resolves null in the same way as
        // loadDataBaseContents.
        DatabaseReference databaseReference = firebaseDatabase.getReference(API_VERSION).child(countryCode);

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (!dataSnapshot.exists())
                {
                    deferred.resolve(null);
                    return;
                }

                Object value = dataSnapshot.getValue();
                String jsonString = new GsonBuilder().serializeNulls().create().toJson(value);
                CountryContentMetaData countryMetaData = (new Gson()).fromJson(jsonString, CountryContentMetaData.class);
                deferred.resolve(countryMetaData);
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                deferred.reject(databaseError);
            }
        });

        return deferred.promise();
    }
}
