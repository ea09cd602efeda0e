/*
 * Callback pair through which a file save reports its outcome.
 */
package com.cyvotor.portra.listener;

import java.io.File;

public interface FileSaveListener {
    void onFileSaved(boolean isSaved, File saveFile);

    void onFileSaveError();
}
