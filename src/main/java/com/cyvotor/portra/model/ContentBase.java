/*
 * Models one filter's descriptive fields and ties them to state on disk. The new and downloaded
 * checks pass uid and updateTimeStamp to the inherited ContentUtils helpers. The metadata path and
 * the download target both come from ContentProvider's per-uid filter directory. downloadContent
 * runs start, temp archive, storage fetch, then unzip, and reports to the single listener it is
 * given.
 */
package com.cyvotor.portra.model;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.cyvotor.portra.core.FileHelper;
import com.cyvotor.portra.listener.StroageDownloadListener;
import com.cyvotor.portra.provider.ContentProvider;
import com.cyvotor.portra.provider.FirebaseManager;

import java.io.File;
import java.io.IOException;

/**
 * One filter. Downloaded filters live unzipped in their own directory under the filters
 * directory, named by uid, with the renderer's config file at its root.
 */
public class ContentBase extends ContentUtils {
    /**
     * A filePath starting with the android_asset URL prefix points into the app's assets; isAsset
     * tests for this.
     */
    private static final String ASSETS_PREFIX = "file:///android_asset/";
    private static final String METADATA_FILE_NAME = "config.json";

    private String uid;
    private String name;
    private String status;
    private String filePath;
    private String thumbnailPath;
    private String minimumVersion;
    private String maximumVersion;
    /**
     * Read only by isNew; no getter exists, and a value that is never set reaches isNew as 0.
     */
    private long updateTimeStamp;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public String getMaximumVersion() {
        return maximumVersion;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    /**
     * Delegates to the three-argument isNew with this filter's uid and timestamp.
     */
    public boolean isNew(Context ctx) {
        return isNew(ctx, uid, updateTimeStamp);
    }

    public boolean isDownloaded(Context ctx) {
        return isDownloaded(ctx, uid);
    }

    public boolean isAsset() {
        // A null filePath counts as not an asset rather than throwing.
        return filePath != null && filePath.startsWith(ASSETS_PREFIX);
    }

    public File getMetaDataFile(Context ctx) {
        // Passes false as getFilterDir's flag, whereas downloadContent passes true before
        // unzipping.
        return new File(ContentProvider.getInstance(ctx).getFilterDir(uid, false), METADATA_FILE_NAME);
    }

    /**
     * Fetches the archive at filePath from storage and unzips it into this filter's directory.
     * unzip deletes the archive, and on failure the half-filled directory too.
     */
    public void downloadContent(final Context ctx, final StroageDownloadListener listener) {
        // onDownloadStart fires before anything can fail, so a listener sees it even when the temp
        // file cannot be made.
        listener.onDownloadStart();

        final File archive;
        try {
            // createTempFile gives each call a unique name in the cache dir, so overlapping
            // downloads never share an archive.
            archive = File.createTempFile("content", ".zip", ctx.getCacheDir());
        } catch (IOException e) {
            listener.onFailure(e);
            // Returning here skips the storage request, and no archive exists yet to clean up.
            return;
        }

        FirebaseManager.getStorageReference(filePath).getFile(archive).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                // The target directory is resolved only after the fetch has succeeded, with true
                // as getFilterDir's flag.
                String filterDir = ContentProvider.getInstance(ctx).getFilterDir(uid, true).getAbsolutePath();
                // onSuccess carries unzip's boolean, so a fetch whose unzip fails still arrives as
                // onSuccess with false rather than as onFailure.
                listener.onSuccess(FileHelper.unzip(archive.getAbsolutePath(), filterDir), ContentBase.this);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On a failed fetch unzip never runs, so the temp archive has to be deleted here.
                archive.delete();
                listener.onFailure(e);
            }
        });
    }
}
