// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/** Only a listener parameter type; the app uses none of its values. */
public enum SubscriptionState {
}
