// Stand-in for Firebase's InstanceIdResult (firebase-iid), which can't run here: holds the token
// the FirebaseInstanceId stand-in made.
package com.google.firebase.iid;

/** The result of FirebaseInstanceId.getInstanceId(). */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
