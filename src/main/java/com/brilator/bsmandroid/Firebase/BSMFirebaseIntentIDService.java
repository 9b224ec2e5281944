package com.brilator.bsmandroid.Firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * This is class which will be notified in order to create a unique token for a caller
 *
 */
public class BSMFirebaseIntentIDService  {

    private static final String TAG = "BSMIntentIDService";

    /**
     * Called if InstanceID token is updated. Logs the refreshed token.
     */
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is only written to the debug log. It may be null if none has been issued yet,
        // and then the log shows "null".
        Log.d(TAG, "Refreshed token:" + refreshedToken);
    }

    /*
     * Not implemented; the token is not sent anywhere from here.
     */
    private void sendRegistrationToServer(String token) {
    }
}
