/*
 * Tests VideoService as other apps use it: each command is an intent from CommonDefs.getBaseIntent
 * started as a service, and the answers come back as broadcasts that Replies collects. start
 * launches the service, then waits for SERVICESTATUS 4, for the panel and power supply in the
 * DevicesContract provider, and for COMMAND 61, so every test begins with the device list filled.
 * The tests cover device lists, reading and saving configurations, modes, language and time,
 * requests, passwords, microphone volume, the connection policy and unregistering, and compare
 * results with the state of VdsServer and Engine. The constants and helpers are shared statically
 * with other test classes, and end stops a host's services and the server after each test.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Parcelable;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.DevicesContract;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.vds_phone.services.VideoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import vdsstub.Engine;
import vdsstub.VdsServer;

/** Jobs 7, 13, 20, 21: VideoService's start and the commands other apps send it. */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceCommandsTest {
    /**
     * Broadcast actions the app sends; Replies listens for all five.
     */
    static final String COMMAND = "com.zensavik.intent.action.COMMAND", NOTIFY = "com.zensavik.intent.action.NOTIFY",
            STATUS = "com.zensavik.intent.action.NOTIFYSTATUS", TOOLS = "com.zensavik.intent.action.TOOLS",
            SERVICE = "com.zensavik.intent.ACTION_SERVICESTATUS";
    /**
     * Ids used throughout: this phone's account, the panel and the power supply.
     */
    static final String ME = "0100101201", PANEL = "B49800A1B2C3", PSU = "0100000090";

    /** What the app broadcast, as another app's receiver gets it. */
    static class Replies extends BroadcastReceiver {
        final List<Intent> got = new ArrayList<>();
        final Host host;

        Replies(Host host) {
            this.host = host;
            IntentFilter f = new IntentFilter();
            for (String a : new String[] {COMMAND, NOTIFY, STATUS, TOOLS, SERVICE}) f.addAction(a);
            // Registered as exported, so broadcasts are received the way another app's receiver
            // would receive them.
            host.app.registerReceiver(this, f, Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }

        /**
         * Returns the oldest matching intent still kept, or null.
         */
        Intent find(String action, Predicate<Intent> p) {
            for (Intent i : got) if (i.getAction().equals(action) && p.test(i)) return i;
            return null;
        }

        /** Waits for a broadcast of that action (with that "command" or "status") matching p. */
        Intent await(String action, int code, Predicate<Intent> p) {
            // SERVICESTATUS broadcasts carry their code in "status" and the rest in "command"; a
            // missing extra reads as -1, so await(STATUS, -1) matches NOTIFYSTATUS broadcasts that
            // have no "command" extra.
            Predicate<Intent> q = i -> (action.equals(SERVICE) ? i.getIntExtra("status", -1)
                    : i.getIntExtra("command", -1)) == code && p.test(i);
            // Fails with the action and code if nothing matches within 20 s.
            assertTrue(action + " " + code, host.runUntil(() -> find(action, q) != null, 20000));
            Intent i = find(action, q);
            // Removing the match lets two awaits for the same code, as after the ringbell save,
            // take two different broadcasts in turn.
            got.remove(i);
            return i;
        }

        Intent await(String action, int code) {
            return await(action, code, i -> true);
        }
    }

    static Intent cmd(int n) {
        return CommonDefs.getBaseIntent(n);
    }

    /** Starts VideoService as the app and other apps do; returns once it holds the stand-in's devices. */
    static Replies start(Host host) {
        host.withAccount(ME);
        Replies r = new Replies(host);
        host.app.startService(new Intent().setClassName(host.app, VideoService.class.getName()));
        // Uses find, not await, so the status-4 broadcast stays in got.
        assertTrue(host.runUntil(() -> r.find(SERVICE, i -> i.getIntExtra("status", 0) == 4) != null, 60000));
        // A description readable from the provider shows that the device list has been stored.
        assertTrue(host.runUntil(() -> description(host, PANEL) != null && description(host, PSU) != null, 30000));
        // Called after both waits above, so the COMMAND 61 it removes arrived while the service
        // was starting.
        r.await(COMMAND, 61); // the last step of the alignment with the master
        return r;
    }

    /**
     * Queries the provider by OBJECT_ID and returns the first row's DESCRIPTION, or null when the
     * cursor is null or empty; try-with-resources closes the cursor.
     */
    static String description(Host host, String id) {
        try (Cursor c = host.app.getContentResolver().query(DevicesContract.CONTENT_URI, null,
                DevicesContract.OBJECT_ID + "=?", new String[] {id}, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(DevicesContract.DESCRIPTION)) : null;
        }
    }

    /**
     * Maps each parcelable in the extra to its id; anything that is not a Controller, Ringbell or
     * PowerSupply is cast to Desktop.
     */
    static List<String> ids(Intent reply, String extra) {
        List<String> ids = new ArrayList<>();
        for (Parcelable p : reply.<Parcelable>getParcelableArrayListExtra(extra)) {
            ids.add(p instanceof Controller ? ((Controller) p).id : p instanceof Ringbell ? ((Ringbell) p).id
                    : p instanceof PowerSupply ? ((PowerSupply) p).id : ((com.zendelix.apps.vds_common_library.Desktop) p).id);
        }
        return ids;
    }

    /**
     * Returns the latest mailbox entry as text, or an empty string when there is none; tests match
     * its start or end.
     */
    static String lastMail() {
        List<VdsServer.Mail> m = VdsServer.mailbox();
        return m.isEmpty() ? "" : m.get(m.size() - 1).toString();
    }

    Host host;

    /** The process ends: its services stop (their timers would reconnect in the next test). */
    static void end(Host host) {
        if (host != null) host.end();
        VdsServer.stop();
    }

    @After
    public void stopServer() {
        end(host);
        // Removes the data-file override that deviceLists sets, so it does not carry into later
        // tests.
        System.clearProperty("vds.stub.data");
    }

    @Test
    public void serviceFindsServerRegistersAndFillsDevices() {
        host = new Host();
        start(host);
        assertEquals(ME, VdsServer.clientId());
        assertEquals("Main entrance", description(host, PANEL));
        assertEquals("Reception", description(host, "9900000001"));
    }

    @Test
    public void deviceLists() throws Exception {
        // The building also has another building's (external) controller.
        Path data = Paths.get("target", "vds-external.properties");
        // Copies the default data and appends one external device, so the controller list can be
        // checked to hold it exactly once.
        Files.writeString(data, Files.readString(Paths.get("stubs/vds-server.properties")) + "\ndevice.0200101200.kind=external\n");
        System.setProperty("vds.stub.data", data.toString());
        host = new Host();
        Replies r = start(host);
        host.app.startService(cmd(1));
        // Command 1 lists only the panel, 3 only the power supply, and 78 only 9900000001; command
        // 2 lists the controllers.
        assertEquals(List.of(PANEL), ids(r.await(COMMAND, 1), "list"));
        host.app.startService(cmd(2));
        List<String> controllers = ids(r.await(COMMAND, 2), "list");
        assertEquals(controllers.toString(), 1, controllers.stream().filter("0200101200"::equals).count());
        assertTrue(controllers.containsAll(List.of("0100101200", "0100101301", ME)));
        host.app.startService(cmd(3));
        assertEquals(List.of(PSU), ids(r.await(COMMAND, 3), "list"));
        host.app.startService(cmd(78));
        assertEquals(List.of("9900000001"), ids(r.await(COMMAND, 78), "list"));
        // Deletes every provider row and clears got; command 4 must refill the provider, which the
        // poll on the panel's description detects.
        host.app.getContentResolver().delete(DevicesContract.CONTENT_URI, null, null);
        host.pump();
        r.got.clear();
        assertNull(description(host, PANEL));
        host.app.startService(cmd(4));
        assertTrue(host.runUntil(() -> "Main entrance".equals(description(host, PANEL)), 20000));
    }

    @Test
    public void configurationsReadAndSaved() {
        host = new Host();
        Replies r = start(host);
        host.app.startService(cmd(21).putExtra("object_id", PANEL));
        // The panel is read, renamed and saved together with an unknown ringbell; the save yields
        // one NOTIFYSTATUS with result 0 and one with -1, matched by value rather than by order.
        Ringbell panel = r.await(COMMAND, 21).getParcelableExtra("item");
        assertEquals("Via Roma 12", panel.build_name);
        panel.description = "Side entrance";
        Ringbell unknown = new Ringbell("B49800FFFFFF");
        host.app.startService(cmd(5).putParcelableArrayListExtra("items", new ArrayList<>(List.of(panel, unknown))));
        assertEquals(0, r.await(STATUS, -1, i -> i.getIntExtra("result", 1) == 0).getIntExtra("result", 1));
        // The failed save reports the engine's code as it is (it was reported twice over).
        assertEquals(-1, r.await(STATUS, -1, i -> i.getIntExtra("result", 0) != 0).getIntExtra("result", 0));
        assertEquals("Side entrance", ((Ringbell) VdsServer.device(PANEL)).description);
        host.app.startService(cmd(31).putExtra("object_id", PANEL));
        assertEquals(PANEL, r.await(COMMAND, 31).getStringExtra("object_id"));
        // A ringbell the server does not know still gets a reply, with an empty mapping.
        host.app.startService(cmd(31).putExtra("object_id", "B49800FFFFFF"));
        // An unknown ringbell still gets a COMMAND 31 reply, but with an empty mapping bundle.
        assertTrue(r.await(COMMAND, 31).getBundleExtra("mapping").isEmpty());

        host.app.startService(cmd(33));
        Controller me = r.await(COMMAND, 33).getParcelableExtra("item");
        assertEquals(ME, me.id);
        me.description = "Kitchen phone";
        // Command 14 saves the controller with autoreply on; reading it again with 33 must report
        // autoreply true.
        host.app.startService(cmd(14).putExtra("item", me).putExtra("autoreply", true));
        assertEquals(0, r.await(STATUS, -1).getIntExtra("result", 1));
        assertEquals("Kitchen phone", VdsServer.friendlyName(ME));
        host.app.startService(cmd(33));
        assertTrue(r.await(COMMAND, 33).getBooleanExtra("autoreply", false));

        host.app.startService(cmd(47).putExtra("object_id", PSU));
        PowerSupply psu = r.await(COMMAND, 47).getParcelableExtra("item");
        assertEquals(2, psu.connectors.size());
        psu.description = "Gate power supply";
        host.app.startService(cmd(15).putParcelableArrayListExtra("items", new ArrayList<>(List.of(psu))));
        assertEquals(0, r.await(STATUS, -1).getIntExtra("result", 1));
        assertEquals("Gate power supply", ((PowerSupply) VdsServer.device(PSU)).description);
        // Saving the power supply also yields a COMMAND 72 broadcast whose list holds two entries.
        assertEquals(2, r.await(COMMAND, 72).getParcelableArrayListExtra("list").size());
        host.app.startService(cmd(79).putExtra("object_id", "9900000001"));
        assertEquals("Reception", ((com.zendelix.apps.vds_common_library.Desktop) r.await(COMMAND, 79).getParcelableExtra("item")).description);
    }

    @Test
    public void restartWithASecondAddressUsesTheCachedServer() throws Exception {
        host = new Host();
        Replies r = start(host);
        // The phone gets a second address (the stand-in LAN is this JVM's own network namespace).
        assertEquals(0, new ProcessBuilder("ip", "addr", "add", "10.99.1.2/24", "dev", "vds0").inheritIO().start().waitFor());
        try {
            r.got.clear();
            // After got is cleared, the restart intent must end in a fresh SERVICESTATUS 4.
            host.app.startService(new Intent(VideoService.VIDEOSERVICE_RESTART).setClassName(host.app, VideoService.class.getName()));
            r.await(SERVICE, 4);
        } finally {
            new ProcessBuilder("ip", "addr", "del", "10.99.1.2/24", "dev", "vds0").inheritIO().start().waitFor();
        }
    }

    @Test
    public void modesLanguageAndTime() {
        host = new Host();
        Replies r = start(host);
        String[] modes = {"visibility", "sos", "reception", "doctor"};
        int[] codes = {16, 22, 29, 30};
        // For each mode, in order: read it with "get", compare with the server, set its opposite
        // with "set", and check that the server flipped; the default of !was makes a missing
        // "value" extra fail the first comparison.
        for (int k = 0; k < 4; k++) {
            boolean was = VdsServer.mode(modes[k]);
            host.app.startService(cmd(codes[k]).putExtra("mode", "get"));
            assertEquals(modes[k], was, r.await(COMMAND, codes[k]).getBooleanExtra("value", !was));
            host.app.startService(cmd(codes[k]).putExtra("mode", "set").putExtra("value", !was));
            assertEquals(modes[k], 0, r.await(STATUS, -1).getIntExtra("result", 1));
            assertEquals(modes[k], !was, VdsServer.mode(modes[k]));
        }
        host.app.startService(cmd(67));
        assertEquals("en", r.await(COMMAND, 67).getStringExtra("language"));
        host.app.startService(cmd(68).putExtra("language", "it"));
        assertEquals(0, r.await(STATUS, -1).getIntExtra("result", 1));
        assertEquals("it", VdsServer.language());
        // Setting the time sends no reply broadcast, so the test pumps and then reads the server's
        // time.
        host.app.startService(cmd(66).putExtra("value", "2026-12-12 10:00:00"));
        host.pump();
        assertEquals("2026-12-12 10:00:00", VdsServer.time());
    }

    @Test
    public void requestsPasswordsVolumeErrorsPolicyAndUnregister() throws Exception {
        host = new Host();
        Replies r = start(host);
        // Command 63's id, mode and param appear, in that order, at the end of the server mail: "1
        // 1 5".
        host.app.startService(cmd(63).putExtra("id", 1).putExtra("mode", 1).putExtra("param", 5));
        host.pump();
        assertTrue(lastMail(), lastMail().endsWith("-> server [output] 1 1 5"));
        host.app.startService(cmd(64));
        host.pump();
        assertTrue(lastMail(), lastMail().startsWith(ME + " -> server [sos]"));
        host.app.startService(cmd(65));
        host.pump();
        assertTrue(lastMail(), lastMail().startsWith(ME + " -> server [alarm]"));
        // Command 82 mails an error naming the "to" id and the error code 3.
        host.app.startService(cmd(82).putExtra("from", ME).putExtra("to", PANEL).putExtra("error", 3));
        host.pump();
        assertTrue(lastMail(), lastMail().endsWith("[error] " + PANEL + " 3"));

        // Command 70 checks a password, with result 0 on a match; after 71 changes it, the old
        // password gives -1.
        host.app.startService(cmd(70).putExtra("password", "1234"));
        assertEquals(0, r.await(COMMAND, 70).getIntExtra("result", 1));
        host.app.startService(cmd(71).putExtra("old_password", "1234").putExtra("new_password", "4321"));
        assertEquals(0, r.await(STATUS, -1).getIntExtra("result", 1));
        host.app.startService(cmd(70).putExtra("password", "1234"));
        assertEquals(-1, r.await(COMMAND, 70).getIntExtra("result", 0));
        assertEquals("4321", VdsServer.systemPassword());

        // Command 37 sets Engine's microphone volume, read back after a pump.
        host.app.startService(cmd(37).putExtra("value", 80));
        host.pump();
        assertEquals(80, Engine.micVolume());

        // Connection policy: off drops the 15 s monitor; on with 1 s checks the link every second.
        host.app.startService(cmd(200).putExtra("retry", false));
        host.pump();
        host.app.startService(cmd(200).putExtra("retry", true).putExtra("delay", 1L));
        host.pump();
        Thread.sleep(2500);
        int keepAlives = 0;
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
            if (VideoService.KEEP_ALIVE_FROM_VIDEOSERVICE.equals(i.getAction())) keepAlives++;
        assertTrue("keep-alives " + keepAlives, keepAlives >= 2);

        // Command 90 unregisters: the server forgets the client id and VideoService no longer
        // exists.
        host.app.startService(cmd(90));
        host.pump();
        assertNull(VdsServer.clientId());
        assertNull(host.service(VideoService.class));
    }
}
