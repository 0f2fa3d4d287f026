/*
 * Tests the voicemail call from the main screen using OutgoingCallTest's started, dial, call,
 * status and playing helpers. The call to the voicemail id rings and FarEnd answers it. Each
 * keypad press must then reach FarEnd as DTMF, and hanging up ends the call and removes the keypad
 * fragment.
 */
package com.zensavik.vds_phone;

import static com.zensavik.vds_phone.OutgoingCallTest.*;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/** Job 8: the voicemail entry calls VOICEMAIL<master>, and its keypad sends each key as DTMF. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    /**
     * Depth-first search for the first TextView whose text equals label exactly; it returns null
     * when none matches.
     */
    static View key(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View k = key(((ViewGroup) v).getChildAt(i), label);
            if (k != null) return k;
        }
        return null;
    }

    @Test
    public void voicemailCallAndKeypad() {
        Host host = started();
        MainActivity main = host.current(MainActivity.class);
        String voicemail = "VOICEMAIL0100101200";

        dial(host, main, "Voicemail");
        assertTrue(host.runUntil(() -> call(voicemail) != null && status(main).equals("Voicemail is ringing"), 20000));
        assertFalse(playing(null));
        FarEnd.answer();
        assertTrue(host.runUntil(() -> status(main).equals("Voicemail connected"), 20000));
        Fragment keypad = main.getFragmentManager().findFragmentByTag("voicemailFragment");
        assertNotNull(keypad);
        String typed = "";
        // typed grows by one key per press, "1" then "1#" then "1#0", and must equal every digit
        // the call has received so far; sent is a separate variable because the lambda needs an
        // effectively final value.
        for (String k : new String[] {"1", "#", "0"}) {
            key(keypad.getView(), k).performClick();
            String sent = typed += k;
            assertTrue(FarEnd.dtmf(call(voicemail)), host.runUntil(() -> FarEnd.dtmf(call(voicemail)).equals(sent), 20000));
        }

        main.findViewById(R.id.btn_hangup).performClick();
        assertTrue(host.runUntil(() -> status(main).equals("Call ended") && FarEnd.calls().length == 0, 20000));
        // After the hangup, the keypad fragment must be gone from the fragment manager.
        assertNull(main.getFragmentManager().findFragmentByTag("voicemailFragment"));
    }
}
