// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    /**
     * Only the message constructor here; Linphone's class also has constructors that take a cause.
     */
    public LinphoneCoreException(String message) {
        super(message);
    }
}
