// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/**
 * For tests and tries only, not part of the engine's API: plays the other side of SIP calls on
 * the single live core (the newest one created and not destroyed). Like any network event, what
 * these methods do reaches the app's listener at the core's next iterate().
 *
 * <ul>
 * <li>{@link #ring}: a device calls the app (IncomingReceived), with the X-InfinitePlay-callId and
 * X-InfinitePlay-peer headers when given.</li>
 * <li>{@link #answer}: the called device answers the app's newest unanswered outgoing call
 * (Connected, StreamsRunning).</li>
 * <li>{@link #busy}: it refuses that call as busy (Error "Busy here", then CallReleased).</li>
 * <li>{@link #error}: it refuses that call with another error (Error with the given reason).</li>
 * <li>{@link #hangUp}: the other side ends a call (CallEnd, CallReleased).</li>
 * <li>{@link #core}, {@link #calls}, {@link #dtmf}, {@link #reason}, {@link #echoLimiter}: what the
 * app has done, for assertions.</li>
 * </ul>
 */
public final class FarEnd {

    public static final String HEADER_CALL_ID = "X-InfinitePlay-callId";
    public static final String HEADER_PEER = "X-InfinitePlay-peer";

    private FarEnd() {
    }

    /** The live core; throws IllegalStateException when there is none. */
    public static LinphoneCore core() {
        LinphoneCore core = LinphoneCore.sLive;
        if (core == null) throw new IllegalStateException("No live Linphone core");
        return core;
    }

    /**
     * Rings the app from fromAddress ("sip:user@host"; the user is the caller's object id).
     * callId and peer may be null (header not sent). Returns the incoming call.
     */
    public static LinphoneCall ring(String fromAddress, String callId, String peer) {
        LinphoneAddress from = LinphoneAddress.parse(fromAddress);
        if (from == null) throw new IllegalArgumentException("Not a SIP address: " + fromAddress);
        return core().remoteRing(from, callId, peer);
    }

    /** Answers the newest unanswered outgoing call; null when there is none. */
    public static LinphoneCall answer() {
        return core().remoteAnswer(null);
    }

    /** As answer(), sending the X-InfinitePlay-peer header with the answer. */
    public static LinphoneCall answer(String peer) {
        return core().remoteAnswer(peer);
    }

    /** Refuses the newest unanswered outgoing call as busy; null when there is none. */
    public static LinphoneCall busy() {
        return core().remoteBusy();
    }

    /** Refuses the newest unanswered outgoing call with an error (Error with that reason phrase, then CallReleased); null when there is none. */
    public static LinphoneCall error(String reason) {
        return core().remoteError(reason);
    }

    /** Ends the newest call still going; null when there is none. */
    public static LinphoneCall hangUp() {
        return core().remoteHangUp(null);
    }

    /** Ends the given call; null when it is already over. */
    public static LinphoneCall hangUp(LinphoneCall call) {
        return call != null ? core().remoteHangUp(call) : null;
    }

    /** The calls the core has now (as getCalls()). */
    public static LinphoneCall[] calls() {
        return core().getCalls();
    }

    /** The DTMF digits the app sent on this call, in order. */
    public static String dtmf(LinphoneCall call) {
        synchronized (call.dtmf) {
            return call.dtmf.toString();
        }
    }

    /** The DTMF digits sent on the current call, or on the newest call when none is current; "" without calls. */
    public static String dtmf() {
        LinphoneCall call = core().getCurrentCall();
        LinphoneCall[] calls = core().getCalls();
        if (call == null && calls.length > 0) call = calls[calls.length - 1];
        return call != null ? dtmf(call) : "";
    }

    /** The reason a call was refused with (declineCall, or Busy from busy()); null otherwise. */
    public static Reason reason(LinphoneCall call) {
        return call.reason;
    }

    /** The echo limiter flag the app last set. */
    public static boolean echoLimiter() {
        return core().echoLimiterEnabled();
    }
}
