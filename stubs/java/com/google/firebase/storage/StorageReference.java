// Stand-in for the Firebase Storage client's reference to one object (see FirebaseStorage).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * One object in the bucket, named by its path.
 */
public class StorageReference {
    private final String mPath;

    StorageReference(String path) {
        // "a/b" and "/a/b" name the same object.
        mPath = path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * The object's path from the bucket's root, starting with "/", e.g. "/thumbnails/f001.png".
     */
    public String getPath() {
        return "/" + mPath;
    }

    /**
     * Starts copying the object to destinationFile on a background thread; see FileDownloadTask.
     */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    /**
     * The stand-in's own member (the real client streams through its own task types): opens the
     * object's bytes for reading, for FirebaseImageLoader. Throws StorageException when the
     * object does not exist.
     */
    public InputStream openStream() throws StorageException {
        try {
            return new FileInputStream(getObjectFile());
        } catch (FileNotFoundException e) {
            throw new StorageException("Object does not exist at location " + getPath(), e);
        }
    }

    File getObjectFile() {
        return new File(FirebaseStorage.getBucketDir(), mPath);
    }
}
