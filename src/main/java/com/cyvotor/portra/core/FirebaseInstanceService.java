/*
 * Adds nothing to the inherited Firebase instance ID service behavior.
 */
package com.cyvotor.portra.core;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceService extends FirebaseInstanceIdService {
}
