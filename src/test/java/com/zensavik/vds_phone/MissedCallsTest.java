package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import vdsstub.VdsServer;

/**
 * Job 9: a missed call from the entrance panel gets a history row (direction, time) and a
 * notification whose tap opens the history; its camera shot (command 86, then 87) goes on the row;
 * rows older than pref_history_time go at the clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    /**
     * Returns null while the list has no adapter yet, so runUntil can poll it before the history
     * has loaded.
     */
    static RegistryInfo row(ListView list, String id) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof RegistryInfo && ((RegistryInfo) o).id.equals(id)) return (RegistryInfo) o;
        }
        return null;
    }

    static int position(ListView list, String id) {
        // Compares by identity with the row found by id; returns -1 when no row has that id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) == row(list, id)) return i;
        return -1;
    }

    @Test
    public void missedCallRowNotificationCameraShotAndCleanUp() {
        Host host = new Host().withAccount("0100101201");
        host.withSounds();
        // pref_history_time is in milliseconds and stored as a string: 86400000 ms is 24 h.
        // pref_history_use_image lets the camera shot go on the row.
        host.app.getSharedPreferences("sip_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_history_use_image", true).putString("pref_history_time", "86400000").commit();
        // The phone's history from before: a call two days ago (beyond the 1-day limit) and one an hour ago.
        long now = System.currentTimeMillis();
        RegistryDBHelper db = RegistryDBHelper.getInstance(host.app);
        // 2 * 86400000 ms is 48 h old, which is past the 24 h limit; the row below, 3600000 ms (1
        // h) old, is inside it.
        db.addRow("0100101300", 1, RegistryInfo.CallStatus.ACCEPTED, now - 2 * 86400000L, "0100101300", "Flat 13", "");
        db.addRow("0100101301", 1, RegistryInfo.CallStatus.ACCEPTED, now - 3600000L, "0100101301", "Anna Rossi", "");
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        MainActivity main = host.current(MainActivity.class);
        ListView list = main.findViewById(R.id.contact_list);

        // The caller's SIP user part is the panel's id, which also keys mCalls and the history
        // row.
        FarEnd.ring("sip:B49800A1B2C3@" + VdsServer.address(), "call-9", null);
        assertTrue(host.runUntil(() -> main.mCalls.containsKey("B49800A1B2C3"), 20000));
        FarEnd.hangUp();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(66) != null, 20000));
        Notification n = shadowOf(nm).getNotification(66);
        assertEquals("Missed call from Main entrance", shadowOf(n).getContentText().toString());

        // The tap opens the history tab and clears the notification.
        try {
            // send() throws a checked exception; it is wrapped so a cancelled intent fails the
            // test.
            n.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(host.runUntil(() -> row(list, "B49800A1B2C3") != null, 20000));
        assertEquals("Call history", ContactsTabsTest.title(main));
        assertNull(shadowOf(nm).getNotification(66));
        View view = list.getAdapter().getView(position(list, "B49800A1B2C3"), null, list);
        ImageView direction = view.findViewById(R.id.reg_direction);
        assertEquals(R.drawable.ic_call_in_miss, shadowOf(direction.getDrawable()).getCreatedFromResId());
        String time = AppStart.text(view.findViewById(R.id.reg_timestamp));
        // "Today " plus an HH:mm time is 6 + 5 = 11 characters, e.g. "Today 14:05".
        assertTrue(time, time.startsWith("Today ") && time.length() == 11);
        // The clean-up (3 s after the start, then hourly) dropped only the row beyond the limit.
        assertTrue(host.runUntil(() -> row(list, "0100101300") == null, 10000));
        assertNotNull(row(list, "0100101301"));

        // About 10 s after the ring the panel's camera shot is taken and put on the row.
        assertTrue(host.runUntil(() -> row(list, "B49800A1B2C3").avatar.contains("CallCameraShot"), 40000));
        // The avatar path must name a file that was actually written, not just a name.
        assertTrue(new File(row(list, "B49800A1B2C3").avatar).length() > 0);
        View shot = list.getAdapter().getView(position(list, "B49800A1B2C3"), null, list);
        assertTrue(shot.findViewById(R.id.reg_avatar).hasOnClickListeners());
        // That row view recycled for a row without a shot opens no photo.
        View recycled = list.getAdapter().getView(position(list, "0100101301"), shot, list);
        assertFalse(recycled.findViewById(R.id.reg_avatar).hasOnClickListeners());
    }
}
