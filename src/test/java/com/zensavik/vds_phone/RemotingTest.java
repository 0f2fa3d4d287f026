/*
 * Drives remote access under Robolectric, with Host's VPN tunnel shadow and two static stub
 * servers, one for remoting and one for the VDS. Each test builds its own Host and commits
 * remoting keys to the "sip_preferences" store before anything reads them. It then either launches
 * the app and walks the wizard by tapping buttons found by their shown text, or starts
 * OpenVPNService directly with ACTION_VPNCONF. Outcomes are read from recorded VideoService
 * broadcasts, the stub servers, the preferences and the tunnel builder.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zensavik.vds_phone.remoting.RemotingWizard;
import com.zensavik.vds_phone.remoting.TunBuilder;
import com.zensavik.vds_phone.remoting.TunBuilderImpl;
import com.zensavik.vds_phone.services.OpenVPNService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

import remotingstub.RemotingServer;
import vdsstub.VdsServer;

/** Job 9: remote access through the wizard, the VPN and VideoService's remoting path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.VpnTunnel.class)
public class RemotingTest {
    /**
     * Runs after every test, passed or failed, so neither stub server stays up and carries its
     * state into the next test.
     */
    @After
    public void stopServers() {
        RemotingServer.stop();
        VdsServer.stop();
    }

    /**
     * Away from home (mobile data) with remote access on and its server set: VPN consent (asked by MainActivity on
     * status 5), one wizard's four steps on OpenVPNService's status 0, the profile, the tunnel, status 4 through it,
     * then the main screen with its contacts and SIP registered.
     */
    @Test
    public void wizardToConnectedThroughTunnel() {
        Host host = new Host().withAccount("0100101201");
        RemotingServer.start();
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // A connected mobile network is the case in which this test expects VideoService's status
        // 4 to carry useRemoting true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        SharedPreferences prefs = host.app.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously, so the app sees remoting on and the stub's URL from its
        // first read at launch.
        prefs.edit().putBoolean("pref_remoting_enable", true).putString("pref_remoting_server", RemotingServer.url()).commit();
        host.vpnConsent = true;
        VideoServiceCommandsTest.Replies replies = new VideoServiceCommandsTest.Replies(host);
        host.launch();
        // runUntil keeps the app running until the condition holds or the time in milliseconds
        // runs out, and returns whether it held.
        assertTrue(host.runUntil(() -> host.current(RemotingWizard.class) != null, 60000));
        host.runUntil(() -> false, 3000); // the answer to MainActivity's onResume repeats status 5
        // Only wizards that are not finishing are counted; exactly one shows that the repeated
        // status 5 did not open a second wizard.
        assertEquals(1, host.activities.stream().filter(c -> c.get() instanceof RemotingWizard && !c.get().isFinishing()).count());
        click(host, "Next");
        EditText mac = host.current(RemotingWizard.class).findViewById(android.R.id.edit);
        // Typed in lower case with colons; the last assertion expects the stored name to begin
        // with B46698100001-, so the entry ends up as upper-case hex with the colons removed.
        mac.setText("b4:66:98:10:00:01");
        mac.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(host, "Next");
        // The profile comes back from the remoting server asynchronously, so Next is tapped only
        // once the current screen shows that it arrived.
        assertTrue(host.runUntil(() -> AppStart.describe(host.current(Activity.class)).contains("Profile received"), 20000));
        click(host, "Next");
        click(host, "Allow VPN");
        click(host, "Finish");
        // Both must hold in the same check: a status 4 sent through the tunnel, and SIP
        // registered.
        assertTrue(host.runUntil(() -> connected(replies, true) && AppStart.registered(host), 60000));
        assertEquals("0100101201", VdsServer.clientId());
        // Worked example: b4:66:98:10:00:01 loses its colons and is upper-cased to B46698100001,
        // followed by a dash and a suffix.
        assertTrue(prefs.getString("pref_remoting_cn", "").startsWith("B46698100001-"));
    }

    /** Remote access turned on in Settings: the wizard asks for VPN consent, the user refuses: remoting off, warning. */
    @Test
    public void refusedConsentTurnsRemotingOff() {
        Host host = new Host().withAccount("0100101201");
        RemotingServer.start();
        SharedPreferences prefs = host.app.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        // Only the server is set and remoting stays off, so the launch is awaited as a direct
        // connection with useRemoting false.
        prefs.edit().putString("pref_remoting_server", RemotingServer.url()).commit();
        host.vpnConsent = false;
        host.withSounds();
        VideoServiceCommandsTest.Replies replies = new VideoServiceCommandsTest.Replies(host);
        host.launch();
        assertTrue(host.runUntil(() -> connected(replies, false), 60000));
        shadowOf(host.current(MainActivity.class)).clickMenuItem(R.id.menu_settings);
        host.pump();
        PreferenceFragment settings = (PreferenceFragment) host.current(SipSettings.class).getFragmentManager().findFragmentByTag("settingsFragment");
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Rows are matched to the preference by identity and tapped through performItemClick, the
        // same path a user's tap takes.
        for (int p = 0; p < list.getAdapter().getCount(); p++)
            if (list.getAdapter().getItem(p) == settings.findPreference("pref_remoting_enable"))
                list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
        host.pump();
        assertNotNull(host.current(RemotingWizard.class));
        click(host, "Next");
        EditText mac = host.current(RemotingWizard.class).findViewById(android.R.id.edit);
        mac.setText("B46698100001");
        mac.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click(host, "Next");
        assertTrue(host.runUntil(() -> AppStart.describe(host.current(Activity.class)).contains("Profile received"), 20000));
        click(host, "Next");
        click(host, "Allow VPN");
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(warning != null && warning.isShowing());
        assertEquals(host.app.getString(R.string.rw_vpn_permission), shadowOf(warning).getMessage().toString());
        // The default true means a missing key fails too; only a stored false passes.
        assertFalse(prefs.getBoolean("pref_remoting_enable", true));
    }

    /**
     * OpenVPNService asked for the profile of a client id the remoting server does not know: its reply, no profile,
     * keeps the stored id and is refused by the VPN client; the next request, with the local server's id, connects.
     */
    @Test
    public void refusedProfileLeavesTheNextRequestFree() {
        Host host = new Host();
        RemotingServer.start();
        // A null prepare result is the platform's sign that VPN consent is already given, so the
        // service can build a tunnel.
        ShadowVpnService.setPrepareResult(null);
        SharedPreferences prefs = host.app.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        prefs.edit().putString("pref_remoting_server", RemotingServer.url()).putString("pref_remoting_lserver", "B46698100001")
                .putString("pref_remoting_cn", "B46698100001-9").commit();
        File profile = host.app.getFileStreamPath("B46698100001_profile.ovpn");
        Intent conf = new Intent(OpenVPNService.ACTION_VPNCONF).setClass(host.app, OpenVPNService.class);
        host.app.startService(conf);
        assertTrue(host.runUntil(profile::exists, 20000));
        assertEquals("B46698100001-9", prefs.getString("pref_remoting_cn", null));
        TunBuilderImpl tun = (TunBuilderImpl) host.service(OpenVPNService.class).tun_builder_new();
        // The bare local server id is the one the stub knows, so this request gets a profile and a
        // tunnel on the builder taken above.
        prefs.edit().putString("pref_remoting_cn", "B46698100001").commit();
        host.app.startService(conf);
        assertTrue(host.runUntil(() -> "10.8.0.2".equals(tun.tunAddress), 30000));
    }

    /** The tunnel as the VPN client builds it: a gateway on a /16 network gets its route; without consent, no tunnel. */
    @Test
    public void tunnelOnWideNetworkAndWithoutConsent() {
        Host host = new Host();
        ShadowVpnService.setPrepareResult(null);
        host.app.startService(new Intent(OpenVPNService.ACTION_VPNCONF).setClass(host.app, OpenVPNService.class));
        host.pump(); // no remoting settings: status 0, the service stays
        TunBuilder tun = host.service(OpenVPNService.class).tun_builder_new();
        assertTrue(tun.tun_builder_add_address("10.8.0.2", 16, "10.99.1.1", false, false));
        ShadowVpnService.setPrepareResult(new Intent()); // consent revoked
        // A non-null prepare result means consent is needed again, and establish then returns -1
        // instead of a tunnel.
        assertEquals(-1, tun.tun_builder_establish());
    }

    /** VideoService's status 4 (connected), through the tunnel or not, among the broadcasts recorded. */
    private static boolean connected(VideoServiceCommandsTest.Replies replies, boolean useRemoting) {
        // Missing extras read as -1 and false, so a status broadcast without useRemoting counts as
        // a direct connection.
        return replies.find(VideoServiceCommandsTest.SERVICE, i -> "VideoService".equals(i.getStringExtra("service"))
                && i.getIntExtra("status", -1) == 4 && i.getBooleanExtra("useRemoting", false) == useRemoting) != null;
    }

    /**
     * Taps the button with exactly this text in the current activity's window, then pumps so the
     * screen has reacted; a missing or disabled button fails the test with the text as its
     * message.
     */
    private static void click(Host host, String text) {
        Button b = button(host.current(Activity.class).getWindow().getDecorView(), text);
        assertNotNull(text, b);
        assertTrue(text, b.isEnabled());
        b.performClick();
        host.pump();
    }

    /**
     * Depth-first search in child order that returns the first shown Button whose text matches
     * exactly, or null; the loop condition re-checks ViewGroup, so leaves end at once.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}
