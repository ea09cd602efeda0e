// Stand-in for the Firebase Storage client's exception (see FirebaseStorage).
package com.google.firebase.storage;

/**
 * A storage operation failed, e.g. because the object does not exist in the bucket.
 */
public class StorageException extends Exception {
    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
