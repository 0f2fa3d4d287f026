/*
 * Works through the main activity's options menu, with server data that has an empty SIP password.
 * A temporary copy of the stub data is written, and vds.stub.data points to it before the app
 * starts. The test waits for notification 64 and contact rows, then taps the notification and
 * checks that it is gone. Each menu item follows in turn: echo limiting at the far end, the audio
 * dialog's voice-call volume (including the clamp at its lowest level), speaker toggling, robot
 * mode in the preferences, and the settings screen. A registration-error action must keep the same
 * MainActivity; exit must destroy it, stop SipService and let the server drop the client.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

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
    @After
    public void stopServer() {
        VdsServer.stop();
        // Clears the property so later tests read the default stub data.
        System.clearProperty("vds.stub.data");
    }

    @Test
    public void menuItemsReachEngineAudioSettingsAndExit() throws Exception {
        // A server that gives no SIP secret: the SIP service shows the missing-profile notification.
        Path data = Files.createTempFile("vds", ".properties");
        // Copies the stub data line by line; any line starting with sip.password= becomes the bare
        // key, so the key stays with an empty value.
        Files.write(data, Files.readAllLines(Paths.get("stubs/vds-server.properties")).stream()
                .map(l -> l.startsWith("sip.password=") ? "sip.password=" : l).collect(Collectors.toList()));
        // Set before the host is built and launched, so the app starts against this data.
        System.setProperty("vds.stub.data", data.toString());
        Host host = new Host().withAccount("0100101201");
        host.withSounds();
        MainActivity main = host.launch();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // Waits up to 60 s for both conditions: notification 64 posted and at least one contact
        // row.
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(64) != null && AppStart.contactRows(main) > 0, 60000));
        // send() fires the notification's content intent, as a tap would.
        shadowOf(nm).getNotification(64).contentIntent.send();
        host.pump();
        assertNull(shadowOf(nm).getNotification(64));

        shadowOf(main).clickMenuItem(R.id.menu_echo);
        host.pump();
        assertTrue(FarEnd.echoLimiter());

        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // Starts at 5 so a volume of 3 afterwards can only come from the dialog.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0); // the phone's volume before
        shadowOf(main).clickMenuItem(R.id.audio_settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.spk_seekbar)).setProgress(3);
        // The positive button applies the slider's value to the voice-call stream.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // Zero is below the voice call stream's lowest level (1): the volume stops there.
        shadowOf(main).clickMenuItem(R.id.audio_settings);
        // Each menu tap opens a new dialog, so the latest one is fetched again.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.spk_seekbar)).setProgress(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Reads the current state first, so the check holds whatever the speaker's state was
        // before.
        boolean speaker = audio.isSpeakerphoneOn();
        shadowOf(main).clickMenuItem(R.id.menu_speaker);
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        shadowOf(main).clickMenuItem(R.id.menu_robot);
        // The default is false, so true shows the menu item wrote the preference.
        assertTrue(host.app.getSharedPreferences("sip_preferences", Context.MODE_PRIVATE).getBoolean("robot_mode", false));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        host.pump();
        SipSettings settings = host.current(SipSettings.class);
        assertNotNull(settings);
        // Closing the settings screen makes MainActivity current again before the service step.
        settings.finish();
        host.pump();

        // The registration-error notification's tap brings MainActivity to the front (no crash from a
        // service start without NEW_TASK or from an intent without action).
        host.app.startService(new Intent(host.app, SipService.class).setAction(SipService.VDS_REGISTRATION_ERROR_CHECKED));
        host.pump();
        // assertSame requires the very instance launched earlier, not a new MainActivity.
        assertSame(main, host.current(MainActivity.class));

        shadowOf(main).clickMenuItem(R.id.menu_exit);
        host.pump();
        assertTrue(main.isDestroyed());
        assertNull(host.service(SipService.class));
        // The server may see the client go a little later, so it is polled for up to 10 s.
        assertTrue(host.runUntil(() -> VdsServer.clientId() == null, 10000));
    }
}
