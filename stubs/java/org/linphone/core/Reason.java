// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/** Why the app refused a call (declineCall). */
public enum Reason {
    /**
     * Linphone defines many more reasons; this stub has only Busy.
     */
    Busy
}
