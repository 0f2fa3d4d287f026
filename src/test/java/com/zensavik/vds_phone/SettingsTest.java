/*
 * Exercises the settings screen against the VDS stub server and the linphone engine. The app is
 * launched and registered, settings are opened from the main menu, and preferences are tapped
 * through their list rows as a user would. Each change is checked where it lands: the stub's
 * stored values, the sip_preferences file, pictures on storage, the presence widget's icon, the
 * alarm manager, or the engine's proxy and auth records. click() pumps after every tap so each
 * assertion sees the screen's reaction, and the account test holds the engine binder's lock on
 * another thread to delay its events.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavik.vds_phone.remoting.RemotingWizard;
import com.zensavik.vds_phone.services.VideoService;
import com.zensavik.vds_phone.widgets.PresenceWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import vdsstub.VdsServer;

/**
 * Job 11: the settings screen: friendly name (command 18, an HTML name in the message), avatar
 * (command 26), ringtone, presence (command 51 and the widget), auto reconnect, remoting on and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String ME = "0100101201";

    @After
    public void stopServer() {
        VdsServer.stop();
    }

    /** Taps a preference in the settings list, as the user does. */
    static Preference click(Host host, SettingsFragment f, String key) {
        Preference p = f.findPreference(key);
        ListView list = f.getView().findViewById(android.R.id.list);
        // Rows are matched to the preference object by identity, and the position is passed as the
        // item id.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        host.pump();
        return p;
    }

    static AlertDialog dialog() {
        // Robolectric's most recently shown AlertDialog, or null if none was shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void settingsReachServerWidgetAndRemoting() throws Exception {
        Host host = new Host().withAccount(ME);
        host.withSounds();
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        VdsServer.setFriendlyName(ME, "Hall phone");
        AppWidgetManager awm = AppWidgetManager.getInstance(host.app);
        int widget = shadowOf(awm).createWidget(PresenceWidget.class, R.layout.presencewidget);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        host.pump();
        SipSettings settings = host.current(SipSettings.class);
        SettingsFragment f = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settingsFragment");
        // Opened by the same name as the app's store, so the values the screen commits are read
        // back here.
        SharedPreferences prefs = host.app.getSharedPreferences("sip_preferences", Context.MODE_PRIVATE);

        // Friendly name: the screen shows the server's (command 18 get), then sets a new one.
        Preference friendly = f.findPreference("pref_friendly");
        assertTrue(host.runUntil(() -> "Hall phone".equals(String.valueOf(friendly.getSummary())), 10000));
        click(host, f, "pref_friendly");
        // The name carries HTML: the preference, its summary and the server keep it as typed,
        // while the toast shows only its text, ending in ": Kitchen phone".
        String name = "<span><b>Kitchen</b> phone</span>";
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> name.equals(prefs.getString("pref_friendly", "")), 10000));
        assertEquals(name, VdsServer.friendlyName(ME));
        assertEquals(name, friendly.getSummary());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(": Kitchen phone"));

        // Avatar: the camera app fills the file the screen gave it; the scaled picture goes to the server.
        click(host, f, "pref_avatar");
        // Exactly one AVATAR file must exist, the target the screen handed to the camera, which
        // the next lines fill with a 640 by 480 PNG.
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.startsWith("AVATAR"));
        assertEquals(1, shots.length);
        try (FileOutputStream out = new FileOutputStream(shots[0])) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No data intent stands for the camera result, so the screen reads the file it handed out.
        shadowOf(settings).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> "avatar.png".equals(prefs.getString("pref_avatar", "")), 10000));
        File avatar = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InfinitePlay/avatar.png");
        // The server must receive exactly the bytes of the scaled copy saved as avatar.png.
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), VdsServer.avatar(ME));
        // A gallery whose provider gives no file path: the picture is read from its stream.
        byte[] camera = VdsServer.avatar(ME);
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor row = new RoboCursor();
        // The cursor has only a display name column, so no file path can be looked up, and the
        // stream registered below is the only source.
        row.setColumnNames(List.of(MediaStore.Images.Media.DISPLAY_NAME));
        row.setResults(new Object[][] {{"7.png"}});
        shadowOf(host.app.getContentResolver()).setCursor(picked, row);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        click(host, f, "pref_avatar");
        shadowOf(settings).receiveResult(new Intent(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(picked));
        // After the change shows up, the saved file and the server's copy must match again.
        assertTrue(host.runUntil(() -> !Arrays.equals(camera, VdsServer.avatar(ME)), 10000));
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), VdsServer.avatar(ME));

        // Ringtone: the summary shows the picked ringtone's title.
        click(host, f, "pref_incoming_ringtone");
        Uri tone = Uri.parse("content://media/internal/audio/media/2");
        shadowOf(settings).receiveResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        host.pump();
        assertEquals(tone.toString(), prefs.getString("pref_incoming_ringtone", ""));
        // The summary must equal the title the ringtone manager gives for the same URI.
        assertEquals(RingtoneManager.getRingtone(settings, tone).getTitle(settings), f.findPreference("pref_incoming_ringtone").getSummary());

        // Presence: ticked on a fresh install with no period chosen, "until I change it" reaches the server
        // and the widget.
        assertEquals("Until I change it", f.findPreference("pref_unavailable_time").getSummary());
        click(host, f, "pref_unavailable_state");
        assertTrue(host.runUntil(() -> String.valueOf(VdsServer.availability(ME)).startsWith("2|"), 10000));
        // Running one more second and checking again shows that no later update overrides the
        // state 2 sent on the tick.
        host.runUntil(() -> false, 1000);
        assertTrue(String.valueOf(VdsServer.availability(ME)).startsWith("2|"));
        assertTrue(prefs.getBoolean("pref_unavailable_state", false));
        assertEquals("-1", new String(Files.readAllBytes(new File(host.app.getFilesDir(), "availableTime").toPath())));
        assertEquals(R.drawable.ic_home_unavailable, PresenceWidgetTest.drawable(shadowOf(awm).getViewFor(widget).findViewById(R.id.icon)));

        // Remoting: without a server it asks for one; with it, on starts the wizard; reset clears it.
        click(host, f, "pref_remoting_enable");
        assertTrue(host.runUntil(() -> dialog() != null && dialog().isShowing(), 5000));
        assertEquals("Server required", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        click(host, f, "pref_remoting_enable");
        // click returns the tapped preference, here the server field, whose dialog's positive
        // button stores the text.
        EditTextPreference server = (EditTextPreference) click(host, f, "pref_remoting_server");
        server.getEditText().setText(VdsServer.url(""));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        click(host, f, "pref_remoting_enable");
        assertNotNull(host.current(RemotingWizard.class));
        // Turning remoting on also stores the stub server's name as the local server.
        assertEquals(VdsServer.name(), prefs.getString("pref_remoting_lserver", ""));
        host.current(RemotingWizard.class).finish();
        host.pump();
        click(host, f, "pref_remoting_reset");
        // The defaults true and null mean the keys must be stored as false and as an empty string,
        // not just removed.
        assertFalse(prefs.getBoolean("pref_remoting_enable", true));
        assertEquals("", prefs.getString("pref_remoting_lserver", null));

        // Auto reconnect: on, a lost VPN (as OpenVPNService reports it) sets the retry alarm; off cancels it.
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        click(host, f, "pref_retry_connection");
        // Sent the way OpenVPNService reports a lost VPN; with retry ticked, VideoService
        // schedules an alarm.
        host.app.startService(new Intent("com.zensavik.intent.ACTION_SERVICERESTART")
                .setClassName(host.app, VideoService.class.getName()).putExtra("checkReconnection", true));
        host.pump();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The second tap unticks retry and must leave no alarm scheduled.
        click(host, f, "pref_retry_connection");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The SIP account changes: a user name that is part of the old one, then a new password while the engine is slow. */
    @Test
    public void accountChangeReplacesSipProfile() throws Exception {
        Host host = new Host().withAccount(ME);
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        SipService sip = host.service(SipService.class);
        // The domain is taken from the profile registered at launch, so the new accounts reuse it.
        String domain = FarEnd.core().getDefaultProxyConfig().getDomain();
        // The new user is ME without its last digit: 0100101201 becomes 010010120.
        sip.registerProfile("010010120", "first", domain);
        assertTrue(host.runUntil(() -> sipAccount("010010120@" + domain, "first"), 20000));
        // The engine's thread is held up, so the old registration's end arrives after the new account is set.
        Object binder = LinphoneBinder.getInstance(sip);
        Thread slow = new Thread(() -> {
            synchronized (binder) {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    // ends the hold
                }
            }
        });
        slow.start();
        // Gives the thread time to take the lock before the password change, so the change is
        // queued behind it.
        Thread.sleep(200);
        sip.registerProfile("010010120", "second", domain);
        slow.join();
        // Runs the app one more second after the lock is freed, so the late end of the old
        // registration is processed before the final check.
        host.runUntil(() -> false, 1000);
        assertTrue(host.runUntil(() -> sipAccount("010010120@" + domain, "second"), 20000));
    }

    /** The engine's account is this user and password, and it is registered. */
    static boolean sipAccount(String user, String password) {
        LinphoneCore core = FarEnd.core();
        LinphoneProxyConfig proxy = core.getDefaultProxyConfig();
        // Auth info is looked up by the user part before the @, with no realm or domain.
        LinphoneAuthInfo auth = core.findAuthInfo(user.split("@")[0], null, null);
        // The identity must match sip:user exactly, and a missing proxy or auth record gives
        // false.
        return proxy != null && proxy.getIdentity().equals("sip:" + user) && proxy.isRegistered()
                && auth != null && password.equals(auth.getPassword());
    }
}
