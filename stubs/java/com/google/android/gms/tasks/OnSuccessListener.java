// Stand-in for the Google Play services Tasks API's success callback (used by the Firebase Storage stand-in).
package com.google.android.gms.tasks;

/**
 * Called with the result of a task that succeeded.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
