/*
 * Robolectric tests that a boot broadcast starts VideoService only while pref_autostart is true.
 * They also check that the push messaging service saves a new token and starts VideoService only
 * for a call push.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zensavik.vds_phone.services.FirebaseNotificationService;
import com.zensavik.vds_phone.services.VideoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/** Jobs 15 and 14: VideoService starts at boot when autostart is on; a push stores its token and wakes it for a call. */
@RunWith(RobolectricTestRunner.class)
public class BootAndPushTest {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void bootStartsServiceOnlyWithAutostart() {
        Host host = new Host().withAccount("0100101201");
        // commit writes synchronously, so the boot receiver reads the new value.
        host.app.getSharedPreferences("sip_preferences", 0).edit().putBoolean("pref_autostart", false).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        // With autostart off, the boot broadcast leaves VideoService unstarted.
        assertNull(host.service(VideoService.class));

        host.app.getSharedPreferences("sip_preferences", 0).edit().putBoolean("pref_autostart", true).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        assertNotNull(host.service(VideoService.class));
    }

    @Test
    public void pushStoresTokenAndWakesServiceForCall() {
        Host host = new Host().withAccount("0100101201");
        // Firebase's own host delivers the messaging service.
        FirebaseNotificationService push = Robolectric.buildService(FirebaseNotificationService.class).create().get();
        push.onNewToken("token-42");
        // The token must be stored in video_preferences under push_token.
        assertEquals("token-42", host.app.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS)
                .getString("push_token", null));

        push.onMessageReceived(new RemoteMessage(data("cause", "message")));
        // A push whose cause is message starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        push.onMessageReceived(new RemoteMessage(data("cause", "call")));
        // A call push starts VideoService with the AWAKE_FROM_PUSH_MESSAGE action; pump then lets
        // the service be created.
        Intent wake = shadowOf(host.app).peekNextStartedService();
        assertEquals(VideoService.AWAKE_FROM_PUSH_MESSAGE, wake.getAction());
        host.pump();
        assertNotNull(host.service(VideoService.class));
    }

    /**
     * Builds the push data from the given key and value plus a fixed caller entry.
     */
    private static Bundle data(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        b.putString("caller", "B49800A1B2C3");
        return b;
    }
}
