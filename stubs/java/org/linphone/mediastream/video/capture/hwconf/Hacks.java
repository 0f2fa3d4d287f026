// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.mediastream.video.capture.hwconf;

import android.media.audiofx.AcousticEchoCanceler;

public class Hacks {

    private Hacks() {
    }

    /** Whether the platform offers an acoustic echo canceller effect. */
    public static boolean hasBuiltInEchoCanceller() {
        return AcousticEchoCanceler.isAvailable();
    }
}
