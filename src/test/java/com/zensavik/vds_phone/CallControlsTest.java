package com.zensavik.vds_phone;

import static com.zensavik.vds_phone.OutgoingCallTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import com.zendelix.apps.vds_common_library.ContactManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall.State;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vdsstub.VdsServer;

/** Job 6: the call buttons (mute, speaker, hold/resume, add contact, transfer) and a second call that holds the first. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    static boolean mailed(String to, String text) {
        // contains() is used because the tag is only part of the mailed text.
        return VdsServer.mailbox().stream().anyMatch(m -> m.to.equals(to) && m.text.contains(text));
    }

    @Test
    public void muteSpeakerHoldSecondCallAddContactAndTransfer() {
        Host host = started();
        MainActivity main = host.current(MainActivity.class);
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        View add = main.findViewById(R.id.btn_add), hold = main.findViewById(R.id.btn_hold);
        String anna = "0100101301", flat13 = "0100101300", flat12 = "0100101200";

        dial(host, main, "Anna Rossi");
        assertTrue(host.runUntil(() -> status(main).equals("Anna Rossi is ringing"), 20000));
        FarEnd.answer();
        assertTrue(host.runUntil(() -> status(main).equals("Anna Rossi connected"), 20000));
        main.findViewById(R.id.btn_mic).performClick();
        assertTrue(audio.isMicrophoneMute());
        main.findViewById(R.id.btn_mic).performClick();
        assertFalse(audio.isMicrophoneMute());
        // The speaker is on when the call connects, so the first tap turns it off.
        assertTrue(audio.isSpeakerphoneOn());
        main.findViewById(R.id.btn_speaker).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Hold and resume with the hold button (it resumed no call: mCurrentObjectId was null).
        hold.performClick();
        // Holding requires both the paused state and the @CALLPAUSE@ mail to Anna.
        assertTrue(host.runUntil(() -> call(anna).getState() == State.Paused && mailed(anna, "@CALLPAUSE@"), 20000));
        hold.performClick();
        assertTrue(host.runUntil(() -> call(anna).getState() == State.StreamsRunning && mailed(anna, "@CALLRESUME@")
                && status(main).equals("Anna Rossi connected"), 20000));

        // The far end ends the held call: the next call's hold button holds (its state outlived the call).
        hold.performClick();
        assertTrue(host.runUntil(() -> call(anna).getState() == State.Paused, 20000));
        // This hangUp() takes no call and ends the held call from the far end.
        FarEnd.hangUp();
        assertTrue(host.runUntil(() -> status(main).equals("Call ended"), 20000));
        dial(host, main, "Flat 13");
        assertTrue(host.runUntil(() -> status(main).equals("Flat 13 is ringing"), 20000));
        FarEnd.answer();
        assertTrue(host.runUntil(() -> status(main).equals("Flat 13 connected"), 20000));
        // The first tap on the new call must hold it, not resume.
        hold.performClick();
        assertTrue(host.runUntil(() -> call(flat13).getState() == State.Paused, 20000));
        hold.performClick();
        assertTrue(host.runUntil(() -> call(flat13).getState() == State.StreamsRunning, 20000));

        // A second call during the call holds the first, which waits in the held list (it threw).
        main.getFragmentManager().findFragmentByTag("CallButtons").getView().findViewById(R.id.btn_exng).performClick();
        dial(host, main, "Anna Rossi");
        assertTrue(host.runUntil(() -> call(flat13).getState() == State.Paused && status(main).equals("Anna Rossi is ringing")
                && texts(main.findViewById(R.id.held_call_box)).contains(flat13), 20000));
        // She is no contact: add her to the system's contacts.
        assertTrue(add.isEnabled());
        add.performClick();
        // The contact exists afterwards and the add button turns off for her.
        assertTrue(new ContactManager(host.app).contactExists(anna) && !add.isEnabled());
        FarEnd.answer();
        assertTrue(host.runUntil(() -> status(main).endsWith(" connected") && call(anna).getState() == State.StreamsRunning, 20000));

        // Attended transfer of Anna to Flat 12: *2, its id, and RECONFIGURE to both when the call ends.
        main.findViewById(R.id.btn_tran).performClick();
        // Transfer first sends "*2" as DTMF on Anna's call.
        assertTrue(host.runUntil(() -> FarEnd.dtmf(call(anna)).equals("*2"), 20000));
        dial(host, main, "Flat 12");
        // Dialling Flat 12 appends its id, giving "*20100101200".
        assertTrue(host.runUntil(() -> FarEnd.dtmf(call(anna)).equals("*2" + flat12), 20000));
        FarEnd.hangUp(call(anna));
        // Each side gets a mail naming this client and the other party, e.g.
        // "@RECONFIGURE@0100101201@0100101200" to Anna.
        assertTrue(host.runUntil(() -> mailed(anna, "@RECONFIGURE@0100101201@" + flat12)
                && mailed(flat12, "@RECONFIGURE@0100101201@" + anna), 20000));
    }

    @Test
    public void turnedDeviceKeepsTheCallButtonsState() {
        Host host = started();
        MainActivity main = host.current(MainActivity.class);
        CallButtonsFragment b = (CallButtonsFragment) main.getFragmentManager().findFragmentByTag("CallButtons");
        String anna = "0100101301", flat13 = "0100101300";

        // While Anna rings: hang up and add, but no answer, transfer or contacts.
        dial(host, main, "Anna Rossi");
        assertTrue(host.runUntil(() -> status(main).equals("Anna Rossi is ringing"), 20000));
        // Turning the device while the call rings must not change which buttons are enabled.
        turn(host, main, "+land");
        assertTrue(b.btn_hangup.isEnabled() && b.btn_add.isEnabled());
        assertFalse(b.btn_play.isEnabled() || b.btn_tran.isEnabled() || b.btn_exng.isEnabled());

        // Anna is held: the hold button shows resume.
        FarEnd.answer();
        assertTrue(host.runUntil(() -> status(main).equals("Anna Rossi connected"), 20000));
        b.btn_hold.performClick();
        assertTrue(host.runUntil(() -> call(anna).getState() == State.Paused, 20000));
        turn(host, main, "+port");
        // After turning the device, the hold button still shows resume for the held call.
        assertEquals(R.drawable.ic_call_resume, PresenceWidgetTest.drawable(b.btn_hold));

        // Flat 13 rings and hangs up unanswered: its answer button stays off.
        FarEnd.ring("sip:" + flat13 + "@" + VdsServer.address(), "c2", null);
        // The incoming call enables the answer button until it hangs up.
        assertTrue(host.runUntil(() -> b.btn_play.isEnabled(), 20000));
        FarEnd.hangUp(call(flat13));
        assertTrue(host.runUntil(() -> !b.btn_play.isEnabled(), 20000));
        turn(host, main, "+land");
        // The answer button stays off after turning back.
        assertFalse(b.btn_play.isEnabled());
    }

    /** Turns the device; MainActivity takes the change itself (configChanges). */
    private static void turn(Host host, MainActivity main, String orientation) {
        // Changing the qualifiers sets the new orientation that the configuration change will
        // carry.
        RuntimeEnvironment.setQualifiers(orientation);
        // Only MainActivity's controller gets the change, and the activity is kept rather than
        // recreated, so b stays its fragment.
        for (ActivityController<? extends Activity> c : host.activities) if (c.get() == main) c.configurationChange();
        host.pump();
    }
}
