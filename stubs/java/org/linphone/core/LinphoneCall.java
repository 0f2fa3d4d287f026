// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/**
 * One call. The core keeps this same object from invite() or the incoming ring to the end. Its
 * state changes when the core delivers the change to the listener in iterate().
 */
public class LinphoneCall {

    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Error, CallEnd, CallReleased;

        public int value() {
            // The ordinal in this shorter list; the engine has more states, so later codes differ.
            return ordinal();
        }
    }

    final boolean incoming;
    private final LinphoneAddress mRemote;
    private final LinphoneCallLog mLog = new LinphoneCallLog();
    private final LinphoneCallParams mRemoteParams = new LinphoneCallParams();
    // Delivered state, and the state once every queued change is delivered (both under the core's lock).
    volatile State state = State.Idle;
    State pending = State.Idle;
    long since;
    volatile Reason reason;
    final StringBuilder dtmf = new StringBuilder();

    LinphoneCall(boolean incoming, LinphoneAddress remote) {
        this.incoming = incoming;
        mRemote = remote;
    }

    boolean ending() {
        return pending == State.Error || pending == State.CallEnd || pending == State.CallReleased;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return mRemote;
    }

    public String getRemoteContact() {
        return mRemote.asStringUriOnly();
    }

    public LinphoneCallLog getCallLog() {
        return mLog;
    }

    public LinphoneCallParams getRemoteParams() {
        return mRemoteParams;
    }
}
