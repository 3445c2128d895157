// Stand-in for Firebase Messaging, which can't be had here: it hands out a push token that it
// makes once per process, as the real service issues one per install.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        // Returns a new object on each call, unlike Firebase, which returns one shared instance.
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
