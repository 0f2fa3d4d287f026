// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/** Only passed to listener methods; the app uses no member of it. */
public interface LinphoneInfoMessage {
}
