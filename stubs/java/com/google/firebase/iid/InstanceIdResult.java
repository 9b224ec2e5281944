/*
 * Stand-in for Firebase Cloud Messaging's instance id result (Google's service, not reachable here).
 */
package com.google.firebase.iid;

/**
 * Has no getId, unlike Firebase's.
 */
public interface InstanceIdResult {
    String getToken();
}
