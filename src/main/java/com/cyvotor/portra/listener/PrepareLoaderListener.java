/*
 * Single callback reporting whether a preparation step has completed.
 */
package com.cyvotor.portra.listener;

public interface PrepareLoaderListener {
    void onCompletion(boolean isCompleted);
}
