/*
 * Stand-in for Firebase Cloud Messaging, whose servers can't be reached here.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Fails: no messaging server is reachable to issue a registration token. */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("No messaging server is available."));
    }
}
