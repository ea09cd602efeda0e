// Stand-in for the Google Play services Tasks API's failure callback (used by the Firebase Storage stand-in).
package com.google.android.gms.tasks;

/**
 * Called with the exception of a task that failed.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
