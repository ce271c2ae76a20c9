/*
 * Firebase messaging service that logs when it starts and forwards each newly issued registration
 * token to the rest of the app as a broadcast Intent.
 */
package com.elvavia.livechat.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMIntentService extends FirebaseMessagingService {

    private final String msgKey = "msg";
    private final String typeKey = "type";
    private final String vidKey = "vid";

    private final  int defaultCode = 0;

    public FCMIntentService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FCMIntentService", "FireBase Cloud Message Service started.");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public void onNewToken(String s) {
        Log.d("FCMIntentService", "Refreshed token: " + s);
        Intent deviceTokenIntent = new Intent("com.elvavia.livechat.main.fcm_registerId");
        // The token is prefixed before sending, so a receiver of the fcm_registerId action gets
        // "fcm-notification:abc" for token abc, not the bare token.
        deviceTokenIntent.putExtra("fcm_device_token", "fcm-notification:" + s);
        sendBroadcast(deviceTokenIntent);
    }
}
