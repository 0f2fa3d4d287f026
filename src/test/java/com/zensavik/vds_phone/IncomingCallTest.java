package com.zensavik.vds_phone;

import static com.zensavik.vds_phone.OutgoingCallTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vdsstub.VdsServer;

/** Job 5: the entrance panel rings the app left in the background; a second call waits in the held list. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Host's constructor started the stub server; it is stopped after each test.
     */
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void panelRingsCallScreenAnswersHoldsAndFinishes() throws Exception {
        Host host = started();
        // The user keeps a call history (settings) and leaves the app with Back.
        host.app.getSharedPreferences("sip_preferences", 0).edit().putBoolean("pref_history_state", true).commit();
        // After Back no activity is left, so the call must reach the app through its service
        // alone.
        host.current(MainActivity.class).onBackPressed();
        host.pump();
        assertNull(host.current(MainActivity.class));
        // Each COMMAND broadcast is recorded as "command object_id videoUris".
        List<String> replies = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                replies.add(i.getIntExtra("command", 0) + " " + i.getStringExtra("object_id") + " " + i.getStringArrayListExtra("videoUris"));
            }
        }, new IntentFilter("com.zensavik.intent.action.COMMAND"));

        // Callers are addressed at the stub server's address.
        String server = "@" + VdsServer.address();
        FarEnd.ring("sip:B49800A1B2C3" + server, "c1", null);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(67) != null, 20000));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertTrue(host.runUntil(() -> playing(ringtone), 5000));
        // The system shows the call's full-screen intent.
        shadowOf(nm).getNotification(67).fullScreenIntent.send();
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) != null, 20000));
        MainActivity main = host.current(MainActivity.class);
        // The app broadcasts command 32 with the panel's id and its stream URI, and the call
        // screen offers the door lock.
        assertTrue(host.runUntil(() -> status(main).startsWith("Incoming call from")
                && replies.contains("32 B49800A1B2C3 [rtsp://" + VdsServer.address() + ":8554/entrance]")
                && texts(main.findViewById(R.id.btn_layout)).contains("Door lock"), 20000));

        main.findViewById(R.id.btn_play).performClick();
        // Answering stops the ringtone.
        assertTrue(host.runUntil(() -> status(main).equals("Main entrance connected") && !playing(ringtone), 20000));
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // The audio focus taken for ringing is given up with the same listener.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(LinphoneCall.State.StreamsRunning, call("B49800A1B2C3").getState());

        // A caller who is not a contact rings during the call: it waits in the held-calls list.
        FarEnd.ring("sip:0100109901" + server, "c2", null);
        ViewGroup held = main.findViewById(R.id.held_call_box);
        assertTrue(host.runUntil(() -> texts(held).contains("0100109901"), 20000));
        // The held call is selected before it is answered.
        held.getChildAt(0).performClick();
        main.findViewById(R.id.held_call_answer).performClick();
        // Answering the held call pauses the panel, which then moves into the held list.
        assertTrue(host.runUntil(() -> call("0100109901").getState() == LinphoneCall.State.StreamsRunning
                && call("B49800A1B2C3").getState() == LinphoneCall.State.Paused, 20000));
        assertTrue(host.runUntil(() -> texts(held).contains("B49800A1B2C3"), 20000));
        // The paused panel is sent a message containing @CALLPAUSE@.
        assertTrue(host.runUntil(() -> VdsServer.mailbox().stream().anyMatch(m -> m.to.equals("B49800A1B2C3") && m.text.contains("@CALLPAUSE@")), 20000));
        held.getChildAt(0).performClick();
        main.findViewById(R.id.held_call_refuse).performClick();
        // Refusing the held panel ends its call and removes its row.
        assertTrue(host.runUntil(() -> call("B49800A1B2C3") == null && !texts(held).contains("B49800A1B2C3"), 20000));
        main.findViewById(R.id.btn_hangup).performClick();
        // The screen came for the call: it goes when the last call ends.
        assertTrue(host.runUntil(() -> FarEnd.calls().length == 0 && host.current(MainActivity.class) == null, 20000));

        // The history row of the caller who is not a contact: tapping it places no call (it threw).
        MainActivity again = host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        again.findViewById(R.id.btn_registry).performClick();
        assertTrue(host.runUntil(() -> AppStart.describe(again).contains("0100109901"), 10000));
        tap(again, "0100109901");
        // Nothing can be waited for here: this pumps for a fixed 2 s before checking that no call
        // was placed.
        host.runUntil(() -> false, 2000);
        assertEquals(0, FarEnd.calls().length);
        assertFalse(status(again).startsWith("Calling"));

        // The panel hangs up before the app has taken the call: the ringtone still preparing does not start later.
        LinphoneCall gone = FarEnd.ring("sip:B49800A1B2C3" + server, "c3", null);
        while (gone.getState() != LinphoneCall.State.IncomingReceived) Thread.sleep(20);
        // The panel hangs up only once the call has reached IncomingReceived, so the app has
        // already begun to ring.
        FarEnd.hangUp(gone);
        while (gone.getState() != LinphoneCall.State.CallReleased) Thread.sleep(20);
        // 2 s of pumping give a late ringtone start time to show.
        host.runUntil(() -> false, 2000);
        assertFalse(playing(ringtone));

        // Two callers ring and the panel is answered: the first ring's timeout does not end it later.
        FarEnd.ring("sip:B49800A1B2C3" + server, "c4", null);
        assertTrue(host.runUntil(() -> playing(ringtone), 20000));
        FarEnd.ring("sip:0100109901" + server, "c5", null);
        assertTrue(host.runUntil(() -> call("0100109901") != null, 20000));
        // 1 s of pumping lets the second ring be handled before the panel is answered.
        host.runUntil(() -> false, 1000);
        // The panel is answered through the service action, by its object id.
        host.app.startService(new Intent(host.app, SipService.class).setAction(SipService.VDS_ANSWER_CALL).putExtra("object-id", "B49800A1B2C3"));
        assertTrue(host.runUntil(() -> call("B49800A1B2C3").getState() == LinphoneCall.State.StreamsRunning, 20000));
        LinphoneCall answered = call("B49800A1B2C3");
        // The main looper's clock moves on 320 s, so any timer posted while the first call rang
        // fires now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(320));
        host.runUntil(() -> false, 2000);
        assertEquals(LinphoneCall.State.StreamsRunning, answered.getState());
    }
}
