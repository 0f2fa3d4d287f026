/*
 * Checks that changes made on the VDS stub server come back into the app. Device fields must reach
 * the devices content provider, and server changes must arrive as NOTIFY broadcasts with their
 * command numbers. Input events must land in the server's mailbox or start an activity, and a
 * reboot must show as a notification. start() and end() come from VideoServiceCommandsTest by
 * static import; host is a field so the @After method can pass it to end().
 */
package com.zensavik.vds_phone;

import static com.zensavik.vds_phone.VideoServiceCommandsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.DevicesContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import vdsstub.VdsServer;

/** Job 21: the server's notifications reach the devices provider and the app's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ServerNotificationsTest {
    static final String ANNA = "0100101301";
    Host host;

    @After
    public void stopServer() {
        end(host);
    }

    @Test
    public void serverChangesReachProviderBroadcastsAndNotifications() {
        host = new Host();
        Replies r = start(host);
        VdsServer.setDeviceField(PANEL, "description", "North gate");
        assertTrue(host.runUntil(() -> "North gate".equals(description(host, PANEL)), 20000));
        r.await(NOTIFY, 4, i -> PANEL.equals(i.getStringExtra("object_id")));

        String[] modes = {"visibility", "doctor", "reception", "sos"};
        // Each mode is flipped from the stub's current value, so the test holds whatever the stub
        // starts with. The broadcast expected is command 39 plus the mode's index, carrying 1 or
        // 0; for example, reception at k = 2 gives command 41.
        for (int k = 0; k < 4; k++) {
            VdsServer.setMode(modes[k], !VdsServer.mode(modes[k]));
            int now = VdsServer.mode(modes[k]) ? 1 : 0;
            r.await(NOTIFY, 39 + k, i -> i.getIntExtra("mode", -1) == now);
        }
        VdsServer.setLanguage("de");
        r.await(NOTIFY, 69, i -> "de".equals(i.getStringExtra("language")));
        VdsServer.neighbourCallStatus("0100101300", "Anna Rossi", "sip:0100101301@x", 2);
        r.await(NOTIFY, 43, i -> i.getStringExtra("object_id").equals("0100101300") && i.getIntExtra("status", 0) == 2);
        VdsServer.setAvailability(ANNA, 2, "away", 1);
        r.await(NOTIFY, 44, i -> ANNA.equals(i.getStringExtra("object_id")));
        VdsServer.setFriendlyName(ANNA, "Anna Bianchi");
        assertTrue(host.runUntil(() -> "Anna Bianchi".equals(description(host, ANNA)), 20000));

        // A copy of the stored picture is sent back, so the content is unchanged, yet command 49
        // is still awaited.
        VdsServer.setAvatar(ANNA, VdsServer.avatar(ANNA).clone());
        r.await(NOTIFY, 49, i -> ANNA.equals(i.getStringExtra("object_id")));
        String avatar = column(ANNA, DevicesContract.AVATAR);
        assertTrue(avatar, avatar != null && new File(avatar.replace("file://", "")).length() > 0);

        // Input events: alarm and push button ask the server; the fire panel opens the screen.
        VdsServer.clearMailbox();
        // The mailbox was just emptied, so these two requests are its only entries, in the order
        // the events are sent.
        VdsServer.inputEvent(CommonDefs.ControllerInputEvent.CONTROLLER_INPUT_EVENT_AL_ON.ordinal());
        VdsServer.inputEvent(CommonDefs.ControllerInputEvent.CONTROLLER_INPUT_EVENT_PB_ON.ordinal());
        assertTrue(host.runUntil(() -> VdsServer.mailbox().size() == 2, 10000));
        assertEquals("alarm", VdsServer.mailbox().get(0).type);
        assertEquals("sos", VdsServer.mailbox().get(1).type);
        VdsServer.inputEvent(CommonDefs.ControllerInputEvent.CONTROLLER_INPUT_EVENT_FP_ON.ordinal());
        Intent opened = null;
        // Polls the started-activity queue against wall-clock time for up to ten seconds, without
        // pumping the looper.
        for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; )
            opened = shadowOf(host.app).peekNextStartedActivity();
        assertEquals("zensavik.intent.action.INPUT_EVENT", opened.getAction());
        assertEquals(62, opened.getIntExtra("command", 0));

        VdsServer.reboot(2);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> title(nm).equals("Closing app in 1secs"), 10000));
    }

    private String title(NotificationManager nm) {
        // The reboot countdown is read from the notification posted under id 44; when there is no
        // notification the title is empty, so the comparison never meets null.
        Notification n = shadowOf(nm).getNotification(44);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String column(String id, String name) {
        // Returns null when no row has this object id; try-with-resources closes the cursor, and
        // an unknown column name throws.
        try (Cursor c = host.app.getContentResolver().query(DevicesContract.CONTENT_URI, null,
                DevicesContract.OBJECT_ID + "=?", new String[] {id}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(name)) : null;
        }
    }
}
