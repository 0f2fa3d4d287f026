/*
 * Handles Firebase Cloud Messaging events: a refreshed registration token is saved as push_token
 * in "video_preferences", and a data message whose cause is "call" wakes VideoService with an
 * AWAKE_FROM_PUSH_MESSAGE action. Messages with any other cause or none are only logged.
 */
package com.zensavik.vds_phone.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseNotificationService extends FirebaseMessagingService {
    private static final String TAG = FirebaseNotificationService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        SharedPreferences prefs = getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
        prefs.edit().putString("push_token",token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String,String> messageData = message.getData();
        Context context = getApplicationContext();
        String cause = messageData.get("cause");

        Log.d(TAG, "New Message Received: " + cause + " - " + messageData.get("caller"));

        // The null check comes first because a data payload without a "cause" key yields null;
        // matching is exact and case-sensitive.
        if (cause != null && cause.contentEquals("call")) {
            Intent callIntent = new Intent("com.infiniteplay.android.action.AWAKE_FROM_PUSH_MESSAGE");
            // setClass makes the intent explicit, targeting VideoService in this app.
            callIntent.setClass(context,VideoService.class);
            try {
                context.startService(callIntent);
            } catch (IllegalStateException e) {
                // Android 8 and later refuse to start a stopped service from the background (a
                // normal-priority push gives no exemption); the message must not crash the handler.
                Log.w(TAG, "Unable to wake VideoService: " + e.getMessage());
            }
        }
    }
}
