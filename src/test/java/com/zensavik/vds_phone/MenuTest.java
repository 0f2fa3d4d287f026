package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vdsstub.VdsServer;

/** Job 10: the main menu; and the SIP service's notifications' taps. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @org.junit.Before
    public void log() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void menuItemsReachEngineAudioSettingsAndExit() throws Exception {
        Host host = new Host().withAccount("0100101201");
        MainActivity main = host.launch();
        // Before the server gives the SIP secret the service shows the missing-profile
        // notification; its tap clears it.
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        Notification missing = shadowOf(nm).getNotification(64);
        assertNotNull(missing);
        missing.contentIntent.send();
        host.pump();
        assertNull(shadowOf(nm).getNotification(64));
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));

        shadowOf(main).clickMenuItem(R.id.menu_echo);
        host.pump();
        assertTrue(FarEnd.echoLimiter());

        AudioManager audio = host.app.getSystemService(AudioManager.class);
        shadowOf(main).clickMenuItem(R.id.audio_settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.spk_seekbar)).setProgress(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        boolean speaker = audio.isSpeakerphoneOn();
        shadowOf(main).clickMenuItem(R.id.menu_speaker);
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        shadowOf(main).clickMenuItem(R.id.menu_robot);
        assertTrue(host.app.getSharedPreferences("sip_preferences", Context.MODE_PRIVATE).getBoolean("robot_mode", false));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        host.pump();
        SipSettings settings = host.current(SipSettings.class);
        assertNotNull(settings);
        settings.finish();
        host.pump();

        // The registration-error notification's tap brings MainActivity to the front.
        host.app.startService(new Intent(host.app, SipService.class).setAction(SipService.VDS_REGISTRATION_ERROR_CHECKED));
        host.pump();
        assertEquals(Intent.ACTION_MAIN, main.getIntent().getAction());
        assertTrue((main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(main).clickMenuItem(R.id.menu_exit);
        host.pump();
        assertTrue(main.isDestroyed());
        assertNull(host.service(SipService.class));
        assertTrue(host.runUntil(() -> VdsServer.clientId() == null, 10000));
    }
}
