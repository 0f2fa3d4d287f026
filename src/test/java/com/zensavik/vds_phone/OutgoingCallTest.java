/*
 * Places outgoing calls from the contacts list to a simulated far end and checks the status label,
 * the ring-back tone, the call-event broadcasts and the reset of call state. started() builds the
 * host, grants the call permissions, records every MediaPlayer created and waits for registration.
 * dial() opens the contacts tab, and tap() finds a row by the text it shows, using texts(). The
 * first call rings, is answered and hung up; the second ends busy; the third ends in an error.
 * Each ending must leave mCalls and mCurrentObjectId empty and no ring-back playing.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import vdsstub.VdsServer;

/** Job 4 (and issue 6's SIP criterion): a contact is called, rings, answers, is hung up; busy and error reset the screen. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * Shared by started(), which clears and fills it, and playing(), which reads it; the clear
     * keeps players from earlier tests out.
     */
    static final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void callRingsAnswersHangsUpAndResetsOnBusyOrError() {
        Host host = started();
        List<Integer> events = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Records each broadcast's event type in arrival order; a broadcast without the
                // extra adds 0.
                events.add(i.getIntExtra("event-type", 0));
            }
        }, new IntentFilter("com.zendelix.intent.action.CALL_EVENT"));
        MainActivity main = host.current(MainActivity.class);
        // Registered with the id and the domain command 25 brought (the stand-in wants a password too).
        assertEquals("sip:0100101201@" + VdsServer.address(), FarEnd.core().getDefaultProxyConfig().getIdentity());

        dial(host, main, "Anna Rossi");
        assertEquals("Calling Anna Rossi...", status(main));
        assertTrue(host.runUntil(() -> status(main).equals("Anna Rossi is ringing"), 20000));
        // null asks for the app's ring-back resource, not a URI.
        assertTrue(playing(null));
        // Only one call exists at this point, so index 0 is the one just dialed.
        assertEquals("0100101301", FarEnd.calls()[0].getRemoteAddress().getUserName());
        FarEnd.answer();
        assertTrue(host.runUntil(() -> status(main).equals("Anna Rossi connected"), 20000));
        // The three event types must arrive in exactly this order between dialing and answering;
        // any extra broadcast fails the test.
        assertEquals(List.of(1, 3, 4), events);
        assertFalse(playing(null));
        assertTrue(main.findViewById(R.id.btn_hangup).isEnabled() && main.findViewById(R.id.btn_tran).isEnabled());

        main.findViewById(R.id.btn_hangup).performClick();
        assertTrue(host.runUntil(() -> status(main).equals("Call ended"), 20000));
        assertEquals(0, FarEnd.calls().length);
        // Hang-up must clear both the call map and the current object id.
        assertTrue(main.mCalls.isEmpty() && main.mCurrentObjectId.isEmpty());

        dial(host, main, "Flat 13");
        assertTrue(host.runUntil(() -> status(main).equals("Flat 13 is ringing"), 20000));
        FarEnd.busy();
        assertTrue(host.runUntil(() -> status(main).equals("Line busy"), 20000));
        assertTrue(main.mCalls.isEmpty() && main.mCurrentObjectId.isEmpty() && !playing(null));

        dial(host, main, "Flat 13");
        assertTrue(host.runUntil(() -> status(main).equals("Flat 13 is ringing"), 20000));
        FarEnd.error("Not Found");
        // Waits for the -1 event as well as the label, so the error broadcast is known to have
        // been sent.
        assertTrue(host.runUntil(() -> events.contains(-1) && status(main).equals("Ready"), 20000));
        assertTrue(main.mCalls.isEmpty() && main.mCurrentObjectId.isEmpty() && !playing(null));
        assertSame(main, host.current(MainActivity.class));
    }

    /** The app started and registered, with its sounds and the microphone permission the user gave. */
    static Host started() {
        Host host = new Host().withAccount("0100101201").withSounds();
        // Granted before launch, so the app starts with the permissions already held.
        shadowOf(host.app).grantPermissions(PermissionManager.CALL_PERMISSIONS);
        players.clear();
        // Set before launch, so players created while the app starts are also recorded.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        return host;
    }

    /** A player is playing the app's ring-back tone (null) or the sound at the URI. */
    static boolean playing(android.net.Uri sound) {
        // A player matches when its source fits (resource R.raw.ringback for null, else the
        // DataSource built from the URI) and it is really playing; a created but stopped player
        // does not count.
        for (MediaPlayer p : players)
            if ((sound == null ? shadowOf(p).getSourceResId() == R.raw.ringback
                    : DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound).equals(shadowOf(p).getDataSource()))
                    && shadowOf(p).isReallyPlaying()) return true;
        return false;
    }

    static String status(MainActivity main) {
        return AppStart.text(main.findViewById(R.id.sipLabel));
    }

    /**
     * Returns the first call whose remote user name equals the argument, or null if none does.
     */
    static LinphoneCall call(String user) {
        for (LinphoneCall c : FarEnd.calls()) if (c.getRemoteAddress().getUserName().equals(user)) return c;
        return null;
    }

    /** The user picks the contacts tab (reception mode is on: the panel may show the reception desks) and taps the contact. */
    static void dial(Host host, MainActivity main, String name) {
        main.findViewById(R.id.btn_contacts).performClick();
        // The pump lets the tab switch and the list fill before the row is searched.
        host.pump();
        tap(main, name);
    }

    /** Taps the row of the contacts panel that shows the text. */
    static void tap(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.contact_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh with no recycled view, so its texts belong to position i.
            View row = list.getAdapter().getView(i, null, list);
            // A substring match on the joined texts: a search for "Flat 1" would also match a row
            // showing "Flat 13".
            if (texts(row).contains(name)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails with a description of the screen when no row shows the text.
        fail("no row " + name + " in " + AppStart.describe(main));
    }

    static String texts(View v) {
        // Each TextView, Buttons included, gives its text plus "|"; a row with texts A and B gives
        // "A|B|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        // Leaf views that are not TextViews give an empty string.
        return sb.toString();
    }
}
