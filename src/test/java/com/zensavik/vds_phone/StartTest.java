/*
 * Launches the app with one account against the VdsServer stub and waits for AppStart.registered
 * before checking the main screen and the server's client id. Each test builds its own Host, and
 * the @After step stops the server so no test sees a server left running by another.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;

import android.media.RingtoneManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/** Job 1: the start finds the server, registers, drops the cover, registers SIP and fills the contacts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void startConnectsRegistersAndFillsContacts() {
        Host host = new Host().withAccount("0100101201");
        host.launch();
        // runUntil polls the condition for up to the given milliseconds, here 60 s, and returns
        // whether it became true, so a timeout fails this assertion.
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        String screen = AppStart.describe(host.current(MainActivity.class));
        assertTrue(screen, screen.contains("cover: (none)") && screen.contains("Flat 12"));
        assertTrue(VdsServer.isRunning() && VdsServer.clientId().equals("0100101201"));
    }

    @Test
    public void firstStartOnADeviceWithoutDefaultRingtoneStoresSilent() {
        Host host = new Host().withAccount("0100101201");
        // With no default ringtone, the first launch must store an empty string under
        // pref_incoming_ringtone; the null default in getString makes a missing key fail the
        // check, so only a stored value passes.
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE, null);
        assertNotNull(host.launch());
        assertEquals("", host.app.getSharedPreferences("sip_preferences", 0).getString("pref_incoming_ringtone", null));
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
    }
}
