/*
 * Stand-in for Firebase Cloud Messaging's service (Google's service, not reachable here). The host
 * (the start, the tests) creates the app's subclass as Android would and hands it the pushes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
