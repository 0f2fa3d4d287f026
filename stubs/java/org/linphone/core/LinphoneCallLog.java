// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

import java.util.UUID;

/** Log entry of one call; holds its SIP Call-ID. */
public class LinphoneCallLog {

    /**
     * A random UUID, not the SIP dialog's Call-ID as in the engine.
     */
    private final String mCallId = UUID.randomUUID().toString();

    public String getCallId() {
        return mCallId;
    }
}
