// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is served only as an AAR).
// A plain Service; nothing delivers pushes to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Null, where the library returns its own binder.
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
