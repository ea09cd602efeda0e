/*
 * Empty implementation of both FileSaveListener callbacks, so callers can override only what they
 * need.
 */
package com.cyvotor.portra.listener;

import java.io.File;

public class SimpleFileSaveListener implements FileSaveListener {
    @Override
    public void onFileSaved(boolean isSaved, File saveFile) {
    }

    @Override
    public void onFileSaveError() {

    }
}
