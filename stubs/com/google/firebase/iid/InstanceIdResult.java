// Stand-in for Firebase Cloud Messaging's client (needs Google Play services and FCM's servers).
package com.google.firebase.iid;

/**
 * Lacks the real interface's getId; only getToken is here.
 */
public interface InstanceIdResult {
    String getToken();
}
