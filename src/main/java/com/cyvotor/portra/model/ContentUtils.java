/*
 * Answers two questions about one content uid: whether it counts as new, and whether its filter
 * folder exists on disk.
 */
package com.cyvotor.portra.model;

import android.content.Context;

import com.cyvotor.portra.core.PreferenceManager;
import com.cyvotor.portra.provider.ContentProvider;

import java.io.File;

public class ContentUtils {
    /**
     * updateTimeStamp must be in seconds. Content is new if it was updated within the last 604800
     * s (7 days) and is not active yet. For example, with now = 1,000,000 s the cutoff is 395,200,
     * so a timestamp of 400,000 counts as new.
     */
    public boolean isNew(Context ctx, String uid, long updateTimeStamp) {

        // one week ago, in seconds
        long newBaseTime = (System.currentTimeMillis() / 1000) - (60 * 60 * 24 * 7);
        boolean isActiveContent = PreferenceManager.isActiveContent(ctx, uid);

        return (updateTimeStamp > newBaseTime && !isActiveContent);
    }

    /**
     * Passes false so the lookup never creates the folder, which would make every uid look
     * downloaded.
     */
    public boolean isDownloaded(Context ctx, String uid) {
        File d = ContentProvider.getInstance(ctx).getFilterDir(uid, false);
        return (d.isDirectory() && d.exists());
    }
}
