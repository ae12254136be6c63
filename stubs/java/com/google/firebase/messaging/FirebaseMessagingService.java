/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, with only the members this
 * app calls. Nothing delivers messages or tokens to it: a test calls onMessageReceived or
 * onNewToken on the service itself.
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

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
