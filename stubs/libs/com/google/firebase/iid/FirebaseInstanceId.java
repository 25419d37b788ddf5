// Stand-in for Firebase's FirebaseInstanceId (firebase-iid), which can't run here: the real token
// comes from Google's servers, so this one makes a random token once per process and keeps it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Gives out this process's push token. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final InstanceIdResult result =
            new InstanceIdResult(UUID.randomUUID().toString().replace("-", ""));

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** An already completed task holding the token; the same token on every call. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }
}
