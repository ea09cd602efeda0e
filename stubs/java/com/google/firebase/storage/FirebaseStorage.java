// Stand-in for the Firebase Storage client: the "bucket" is a folder on local disk.
package com.google.firebase.storage;

import java.io.File;

/**
 * Entry point of the storage bucket. The bucket is the folder named by the system property
 * "portra.firebase.storage" (default "stubs/firebase/storage", relative to the working
 * directory); an object's path is its file's path inside that folder.
 */
public class FirebaseStorage {
    private static final String BUCKET_DIR_PROPERTY = "portra.firebase.storage";
    private static final String DEFAULT_BUCKET_DIR = "stubs/firebase/storage";

    private static FirebaseStorage sInstance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /**
     * A path such as "thumbnails/f001.png", relative to the bucket's root.
     */
    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }

    static File getBucketDir() {
        return new File(System.getProperty(BUCKET_DIR_PROPERTY, DEFAULT_BUCKET_DIR));
    }
}
