/*
 * Checks the main screen's tool buttons and the app's handling of incoming texts, using the
 * VdsServer stub and FarEnd. The first test checks which tools appear before and during a panel
 * call, and that tapping them mails a command to the power supply. It also checks that pause and
 * resume commands toggle the video, that messages and a file raise notification 66 and save to
 * Downloads, and that a reconfigure text starts a SIP service command. The second test checks that
 * a reconfigure while the app sits behind the home screen leaves MainActivity alive. Helpers find
 * buttons by their visible text.
 */
package com.zensavik.vds_phone;

import static com.zensavik.vds_phone.VideoServiceCommandsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensavik.vds_phone.services.VideoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import vdsstub.VdsServer;

/** Jobs 7 and 13: the tool buttons switch the stand-in's outputs; messages and peer commands reach the app. */
@RunWith(RobolectricTestRunner.class)
public class ToolsAndMessagesTest {
    Host host;

    @After
    public void stopServer() {
        end(host);
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by '|'. A TextView stops
     * the descent, and any other non-group view yields an empty string, so a group holding the
     * buttons "Stair light" and "Door lock" gives "Stair light|Door lock|".
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Clicks the first direct child whose texts contain name as a substring, and fails with the
     * whole group's texts if none does.
     */
    static void tap(ViewGroup tools, String name) {
        for (int i = 0; i < tools.getChildCount(); i++)
            if (texts(tools.getChildAt(i)).contains(name)) {
                tools.getChildAt(i).performClick();
                return;
            }
        fail(name + " not in " + texts(tools));
    }

    /**
     * Returns the first command-type mailbox entry as "to text", or an empty string; the mailbox
     * is cleared before each tap, so the first match belongs to that tap.
     */
    String lastCommand() {
        for (VdsServer.Mail m : VdsServer.mailbox()) if (m.type.equals("command")) return m.to + " " + m.text;
        return "";
    }

    @Test
    public void toolButtonsSwitchOutputsAndPeerCommandsReachTheCall() {
        host = new Host().withAccount(ME).withSounds();
        host.registerStream("rtsp://" + VdsServer.address() + ":8554/entrance");
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        Replies r = new Replies(host);
        MainActivity main = host.current(MainActivity.class);
        // The fixed tools (12): the stair light is free; the door lock belongs to the panel's calls.
        assertTrue(host.runUntil(() -> texts(main.findViewById(R.id.btn_layout)).contains("Stair light"), 20000));
        assertFalse(texts(main.findViewById(R.id.btn_layout)).contains("Door lock"));
        FarEnd.ring("sip:" + PANEL + "@" + VdsServer.address(), "call-1", null);
        assertTrue(host.runUntil(() -> texts(main.findViewById(R.id.btn_layout)).contains("Door lock"), 20000));
        VdsServer.clearMailbox();
        tap(main.findViewById(R.id.btn_layout), "Door lock");
        assertTrue(host.runUntil(() -> lastCommand().equals(PSU + " 0"), 10000));
        VdsServer.clearMailbox();
        tap(main.findViewById(R.id.btn_layout), "Stair light");
        assertTrue(host.runUntil(() -> lastCommand().equals(PSU + " 1"), 10000));

        // A pause that lacks the second id is dropped; the panel's peer pauses its video, then
        // resumes it (the call screen asks for the stream again).
        VideoService.pushTextMessageCallback(PANEL, "INFINITEPLAY-COMMAND@CALLPAUSE@" + PANEL);
        VdsServer.deliverText(PANEL, "INFINITEPLAY-COMMAND@CALLPAUSE@" + PANEL + "@" + ME);
        assertTrue(host.runUntil(() -> main.findViewById(R.id.novideo_text) != null && main.findViewById(R.id.novideo_text).isShown(), 10000));
        // Cleared so the await below matches only a broadcast sent after the resume.
        r.got.clear();
        VdsServer.deliverText(PANEL, "INFINITEPLAY-COMMAND@CALLRESUME@" + PANEL + "@" + ME);
        // The resume is answered by COMMAND 32 carrying the panel's object_id.
        r.await(COMMAND, 32, i -> PANEL.equals(i.getStringExtra("object_id")));

        // Messages from a neighbour: the notification counts them; the file lands in Downloads.
        VdsServer.deliverText("0100101301", "Hello");
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // text returns an empty string while notification 66 is absent, so the poll waits until it
        // exists with that text.
        assertTrue(host.runUntil(() -> text(nm).equals("New message received from Anna Rossi"), 10000));
        VdsServer.deliverBlob("0100101301", "photo.png", VdsServer.avatar("0100101301"));
        // The file counts as a second message, so the same notification's text switches to the
        // count of two.
        assertTrue(host.runUntil(() -> text(nm).equals("Received (2) new messages"), 10000));
        // The saved name is the sender id, an underscore and the file name; its length must equal
        // the number of avatar bytes sent.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "0100101301_photo.png");
        assertEquals(VdsServer.avatar("0100101301").length, photo.length());
        // Starting command 13 is followed by the wait for notification 66 to disappear.
        host.app.startService(cmd(13));
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(66) == null, 10000));

        // A transfer: the peer asks this phone's SIP service to reconfigure the call.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) ;
        VdsServer.deliverText("0100101301", "INFINITEPLAY-COMMAND@RECONFIGURE@0100101301@0100101300");
        Intent sip = null;
        // Polls the started-service queue for up to 10 s and takes the first entry as the SIP
        // service.
        for (long end = System.currentTimeMillis() + 10000; sip == null && System.currentTimeMillis() < end; )
            sip = shadowOf(host.app).getNextStartedService();
        // Command 60 carries the last id of the RECONFIGURE text as new-object-id.
        assertEquals(60, sip.getIntExtra("command", 0));
        assertEquals("0100101300", sip.getStringExtra("new-object-id"));
    }

    @Test
    public void reconfigureOfACallRingingBehindTheHomeScreenKeepsTheApp() {
        host = new Host().withAccount(ME).withSounds();
        MainActivity main = host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        Replies r = new Replies(host);
        // The user goes to the home screen; a neighbour rings, then his call is reconfigured (a transfer).
        host.activities.stream().filter(c -> c.get() == main).findFirst().get().pause().stop();
        host.pump();
        FarEnd.ring("sip:0100101301@" + VdsServer.address(), "call-2", null);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // Notification 67 appearing shows the ring reached the app while main was stopped.
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(67) != null, 20000));
        VdsServer.deliverText("0100101301", "INFINITEPLAY-COMMAND@RECONFIGURE@0100101301@0100101300");
        r.await(COMMAND, 60, i -> "0100101300".equals(i.getStringExtra("new-object-id")));
        host.pump();
        // The reconfigure must not have destroyed the stopped MainActivity.
        assertFalse(main.isDestroyed());
    }

    private static String text(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(66);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
