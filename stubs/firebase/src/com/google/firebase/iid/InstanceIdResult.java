// Stand-in for com.google.firebase.iid.InstanceIdResult of Firebase Instance ID (firebase-iid).
package com.google.firebase.iid;

public interface InstanceIdResult {
    /** This install's push token. */
    String getToken();
}
