// Stand-in for the Firebase Storage client's file download task (see FirebaseStorage).
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies one bucket object to a local file on a background thread. Listeners are called on the
 * main thread: the success listeners with a TaskSnapshot, or the failure listeners with a
 * StorageException when the object is missing or the copy fails. A listener added after the task
 * finished is still called, also on the main thread.
 */
public class FileDownloadTask {
    /**
     * The state of a finished download.
     */
    public static class TaskSnapshot {
        /**
         * The snapshot carries nothing here, where the library's TaskSnapshot reports the
         * transferred and total byte counts.
         */
        private TaskSnapshot() {
        }
    }

    private final StorageReference mReference;
    private final File mDestinationFile;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Guarded by this. Once mComplete is set, exactly one of mSnapshot and mException is set.
    private boolean mComplete;
    private TaskSnapshot mSnapshot;
    private Exception mException;
    private final List<OnSuccessListener<? super TaskSnapshot>> mSuccessListeners = new ArrayList<>();
    private final List<OnFailureListener> mFailureListeners = new ArrayList<>();

    FileDownloadTask(StorageReference reference, File destinationFile) {
        mReference = reference;
        mDestinationFile = destinationFile;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TaskSnapshot snapshot = null;
                Exception exception = null;
                File source = mReference.getObjectFile();
                if (!source.isFile()) {
                    // This exception has no error code, unlike the library's StorageException,
                    // whose getErrorCode names the object-not-found case.
                    exception = new StorageException("Object does not exist at location " + mReference.getPath(), null);
                } else {
                    try {
                        Files.copy(source.toPath(), mDestinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        snapshot = new TaskSnapshot();
                    } catch (IOException e) {
                        exception = new StorageException("Download of " + mReference.getPath() + " failed", e);
                    }
                }
                finish(snapshot, exception);
            }
        }, "FileDownloadTask").start();
    }

    private void finish(final TaskSnapshot snapshot, final Exception exception) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnSuccessListener<? super TaskSnapshot>> successListeners;
                List<OnFailureListener> failureListeners;
                synchronized (FileDownloadTask.this) {
                    mComplete = true;
                    mSnapshot = snapshot;
                    mException = exception;
                    successListeners = new ArrayList<>(mSuccessListeners);
                    failureListeners = new ArrayList<>(mFailureListeners);
                    mSuccessListeners.clear();
                    mFailureListeners.clear();
                }
                if (snapshot != null) {
                    for (OnSuccessListener<? super TaskSnapshot> listener : successListeners) {
                        listener.onSuccess(snapshot);
                    }
                } else {
                    for (OnFailureListener listener : failureListeners) {
                        listener.onFailure(exception);
                    }
                }
            }
        });
    }

    /**
     * Only success and failure listeners exist here; the library's task also offers cancel, pause
     * and progress listeners.
     */
    public FileDownloadTask addOnSuccessListener(final OnSuccessListener<? super TaskSnapshot> listener) {
        final TaskSnapshot snapshot;
        synchronized (this) {
            if (!mComplete) {
                mSuccessListeners.add(listener);
                return this;
            }
            snapshot = mSnapshot;
        }
        if (snapshot != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(snapshot);
                }
            });
        }
        return this;
    }

    public FileDownloadTask addOnFailureListener(final OnFailureListener listener) {
        final Exception exception;
        synchronized (this) {
            if (!mComplete) {
                mFailureListeners.add(listener);
                return this;
            }
            exception = mException;
        }
        if (exception != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }
}
