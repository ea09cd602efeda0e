/*
 * Callbacks tracing a content download: its start, its unzip result, or failure.
 */
package com.cyvotor.portra.listener;

import com.cyvotor.portra.model.ContentBase;

public interface StroageDownloadListener {
    void onDownloadStart();

    void onSuccess(boolean isSuccess, ContentBase content);

    void onFailure(Exception exception);
}
