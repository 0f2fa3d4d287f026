/*
 * Starts VideoService when a boot-completed broadcast arrives, unless the stored autostart
 * preference is turned off.
 */
package com.zensavik.vds_phone.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class VideoReceiver extends BroadcastReceiver {

    private static final String ACTION = "android.intent.action.BOOT_COMPLETED";
    private static final String TAG = "VideoReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so nothing starts.
        if (intent.getAction().equals(ACTION)) {
            SharedPreferences prefs = context.getSharedPreferences("sip_preferences", Context.MODE_PRIVATE);
            // A missing key defaults to true, so autostart stays on until the preference is saved
            // as false.
            boolean autoStart = prefs.getBoolean("pref_autostart", true);

            if (autoStart) {
                Log.i(TAG, "VideoService Started");
                Intent serviceIntent = new Intent(context, VideoService.class);
                context.startService(serviceIntent);
            }
        }
    }
}
