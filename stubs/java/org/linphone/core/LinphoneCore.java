// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine: accounts (proxy configs and auth infos), registration and calls, kept as plain state.
 * Every change is queued and reaches the listener only from iterate(), in order. The far end of
 * registrations and calls is played here: a registration succeeds when the account has an
 * identity, a proxy and an auth info with the identity's user name and a password; call answers
 * from the other side come through {@link FarEnd}.
 */
public class LinphoneCore {

    public static class Transports {
        /**
         * Only the UDP port exists in this stub; the engine's Transports also carries TCP and TLS
         * ports.
         */
        public int udp;

        public Transports() {
        }
    }

    public enum GlobalState {
        GlobalOff, GlobalStartup, GlobalConfiguring, GlobalOn, GlobalShutdown
    }

    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    public enum FirewallPolicy {
        /**
         * The engine also has other policies, such as NoFirewall and UseStun; this stub has only
         * UseNatAddress.
         */
        UseNatAddress
    }

    // Listener parameter types only.
    public enum RemoteProvisioningState {
    }

    public enum EcCalibratorStatus {
    }

    public enum LogCollectionUploadState {
    }

    public enum AuthMethod {
    }

    /** The newest core not yet destroyed (what FarEnd works on). */
    static volatile LinphoneCore sLive;

    private final LinphoneCoreListener mListener;
    private final List<Runnable> mQueue = new ArrayList<>();
    private boolean mDestroyed;
    private volatile GlobalState mGlobalState = GlobalState.GlobalOff;
    private final List<LinphoneProxyConfig> mProxies = new ArrayList<>();
    private LinphoneProxyConfig mDefaultProxy;
    private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<>();
    private final List<LinphoneCall> mCalls = new ArrayList<>();
    private Transports mPorts;
    private int mIncomingTimeout;
    private FirewallPolicy mFirewallPolicy;
    private String mNatAddress;
    private String mPrimaryContact;
    private boolean mEchoLimiter;

    LinphoneCore(LinphoneCoreListener listener) {
        mListener = listener;
        mQueue.add(() -> deliverGlobal(GlobalState.GlobalStartup, "Starting up"));
        mQueue.add(() -> deliverGlobal(GlobalState.GlobalOn, "Ready"));
        sLive = this;
    }

    /** Delivers the queued changes; changes queued meanwhile wait for the next call. */
    public void iterate() {
        List<Runnable> batch;
        synchronized (this) {
            if (mDestroyed) return;
            long now = System.currentTimeMillis();
            for (LinphoneCall call : mCalls) {
                if (mIncomingTimeout > 0 && call.pending == LinphoneCall.State.IncomingReceived
                        && now - call.since >= mIncomingTimeout * 1000L) {
                    end(call, "Incoming call timed out");
                }
            }
            batch = new ArrayList<>(mQueue);
            mQueue.clear();
        }
        for (Runnable r : batch) r.run();
    }

    /**
     * Destroying here delivers nothing: no GlobalShutdown or GlobalOff reaches the listener, as
     * the engine's destroy would send, and queued changes and calls are dropped.
     */
    public synchronized void destroy() {
        mDestroyed = true;
        mQueue.clear();
        mCalls.clear();
        mGlobalState = GlobalState.GlobalOff;
        if (sLive == this) sLive = null;
    }

    public GlobalState getGlobalState() {
        return mGlobalState;
    }

    /**
     * The ports, firewall policy and NAT address are only stored and never read; no socket is
     * opened, unlike the engine, which listens on the given ports.
     */
    public synchronized void setSignalingTransportPorts(Transports ports) {
        mPorts = ports;
    }

    /** Unanswered incoming calls end after this many seconds (0: never). */
    public synchronized void setIncomingTimeout(int seconds) {
        mIncomingTimeout = seconds;
    }

    public synchronized void setFirewallPolicy(FirewallPolicy policy) {
        mFirewallPolicy = policy;
    }

    public synchronized void setNatAddress(String ip) {
        mNatAddress = ip;
    }

    public synchronized void setPrimaryContact(String displayName, String username) {
        // The display name is ignored and the user name only stored; the engine builds its contact
        // address from both.
        mPrimaryContact = username;
    }

    public synchronized void enableEchoLimiter(boolean enable) {
        mEchoLimiter = enable;
    }

    synchronized boolean echoLimiterEnabled() {
        return mEchoLimiter;
    }

    /* ---------------- accounts and registration ---------------- */

    public LinphoneProxyConfig createProxyConfig() {
        return new LinphoneProxyConfig(this);
    }

    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg == null || cfg.getIdentity() == null || cfg.getProxy() == null) {
            throw new LinphoneCoreException("Proxy config needs an identity and a proxy");
        }
        if (!mProxies.contains(cfg)) mProxies.add(cfg);
        register(cfg);
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        mDefaultProxy = cfg;
    }

    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return mDefaultProxy;
    }

    /**
     * Removing a registered config delivers no RegistrationCleared here; the engine unregisters it
     * first.
     */
    public synchronized void removeProxyConfig(LinphoneProxyConfig cfg) {
        mProxies.remove(cfg);
        if (mDefaultProxy == cfg) mDefaultProxy = null;
    }

    public synchronized void clearProxyConfigs() {
        mProxies.clear();
        mDefaultProxy = null;
    }

    public synchronized void addAuthInfo(LinphoneAuthInfo info) {
        // Auth infos pile up here even with the same user name, so findAuthInfo returns the first
        // one added; the engine replaces one that matches.
        mAuthInfos.add(info);
    }

    public synchronized void clearAuthInfos() {
        mAuthInfos.clear();
    }

    /** The auth info with this user name (and domain, when one is given); null when there is none. */
    public synchronized LinphoneAuthInfo findAuthInfo(String username, String realm, String domain) {
        // The realm argument is ignored here; the engine matches on it too.
        for (LinphoneAuthInfo info : mAuthInfos) {
            if (info.username.equals(username) && (domain == null || domain.equals(info.domain))) return info;
        }
        return null;
    }

    public synchronized void refreshRegisters() {
        for (LinphoneProxyConfig cfg : mProxies) register(cfg);
    }

    synchronized void proxyConfigDone(final LinphoneProxyConfig cfg) {
        if (cfg.registerEnabled()) {
            register(cfg);
        } else if (cfg.state == RegistrationState.RegistrationOk) {
            mQueue.add(() -> {
                // Only a config still registered when this is delivered gets cleared.
                if (cfg.state == RegistrationState.RegistrationOk) {
                    deliverRegistration(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
                }
            });
        }
    }

    // Queues a REGISTER for a config of this core with registration on, unless one is under way.
    private void register(final LinphoneProxyConfig cfg) {
        if (cfg.registering || !mProxies.contains(cfg) || !cfg.registerEnabled()) return;
        cfg.registering = true;
        mQueue.add(() -> sendRegister(cfg));
    }

    // The REGISTER goes out in one iteration; the server's answer comes in the next one, so it
    // sees the credentials the app has added by then.
    private void sendRegister(final LinphoneProxyConfig cfg) {
        deliverRegistration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        synchronized (this) {
            mQueue.add(() -> answerRegister(cfg));
        }
    }

    private void answerRegister(LinphoneProxyConfig cfg) {
        boolean ok;
        synchronized (this) {
            cfg.registering = false;
            if (!mProxies.contains(cfg) || !cfg.registerEnabled()) return;
            ok = hasCredentials(cfg);
        }
        if (ok) deliverRegistration(cfg, RegistrationState.RegistrationOk, "Registration successful");
        else deliverRegistration(cfg, RegistrationState.RegistrationFailed, "Unauthorized");
    }

    private boolean hasCredentials(LinphoneProxyConfig cfg) {
        LinphoneAddress identity = LinphoneAddress.parse(cfg.getIdentity());
        if (identity == null || cfg.getProxy() == null) return false;
        for (LinphoneAuthInfo info : mAuthInfos) {
            if (identity.getUserName().equals(info.username) && info.password != null && !info.password.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- calls ---------------- */

    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        // Only a full sip: URI is accepted here; the engine also takes a bare user name and
        // completes it with the default proxy's domain.
        LinphoneAddress addr = LinphoneAddress.parse(url);
        if (addr == null) throw new LinphoneCoreException("Cannot interpret " + url);
        return addr;
    }

    /** Calls the address; the far end rings (OutgoingRinging) until FarEnd answers or refuses. */
    public synchronized LinphoneCall invite(LinphoneAddress to) throws LinphoneCoreException {
        if (to == null || mDestroyed) throw new LinphoneCoreException("Cannot call " + to);
        LinphoneCall call = new LinphoneCall(false, to);
        mCalls.add(call);
        queueCallState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        queueCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        queueCallState(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (!mCalls.contains(call) || !call.incoming || call.pending != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No ringing incoming call to accept");
        }
        queueCallState(call, LinphoneCall.State.Connected, "Connected");
        queueCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    public synchronized boolean pauseCall(LinphoneCall call) {
        if (!mCalls.contains(call) || (call.pending != LinphoneCall.State.Connected
                && call.pending != LinphoneCall.State.StreamsRunning)) return false;
        queueCallState(call, LinphoneCall.State.Pausing, "Pausing call");
        queueCallState(call, LinphoneCall.State.Paused, "Call paused");
        return true;
    }

    public synchronized boolean resumeCall(LinphoneCall call) {
        if (!mCalls.contains(call) || call.pending != LinphoneCall.State.Paused) return false;
        queueCallState(call, LinphoneCall.State.Resuming, "Resuming call");
        queueCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        return true;
    }

    public synchronized void declineCall(LinphoneCall call, Reason reason) {
        if (!mCalls.contains(call) || !call.incoming || call.pending != LinphoneCall.State.IncomingReceived) return;
        call.reason = reason;
        end(call, "Call declined");
    }

    public synchronized void terminateCall(LinphoneCall call) {
        if (mCalls.contains(call) && !call.ending()) end(call, "Call terminated");
    }

    public synchronized void terminateAllCalls() {
        for (LinphoneCall call : mCalls) {
            if (!call.ending()) end(call, "Call terminated");
        }
    }

    public synchronized LinphoneCall[] getCalls() {
        return mCalls.toArray(new LinphoneCall[0]);
    }

    /** The newest call that has the media: outgoing, connected or resuming (not ringing in, not paused). */
    public synchronized LinphoneCall getCurrentCall() {
        for (int i = mCalls.size() - 1; i >= 0; i--) {
            LinphoneCall call = mCalls.get(i);
            switch (call.state) {
                case OutgoingInit: case OutgoingProgress: case OutgoingRinging: case OutgoingEarlyMedia:
                case Connected: case StreamsRunning: case Resuming:
                    return call;
                default:
                    break;
            }
        }
        return null;
    }

    public boolean isIncall() {
        return getCurrentCall() != null;
    }

    public synchronized LinphoneCall findCallFromUri(String uri) {
        LinphoneAddress addr = LinphoneAddress.parse(uri);
        if (addr == null) return null;
        for (LinphoneCall call : mCalls) {
            if (call.getRemoteAddress().asStringUriOnly().equals(addr.asStringUriOnly())) return call;
        }
        return null;
    }

    /** Sends the digit on the current call (recorded on the call); without one it is dropped. */
    public synchronized void sendDtmf(char digit) {
        // Digits are only recorded on the call; none goes over the network.
        LinphoneCall call = getCurrentCall();
        if (call != null) {
            synchronized (call.dtmf) {
                call.dtmf.append(digit);
            }
        }
    }

    /* ---------------- far end (used by FarEnd) ---------------- */

    synchronized LinphoneCall remoteRing(LinphoneAddress from, String callId, String peer) {
        LinphoneCall call = new LinphoneCall(true, from);
        synchronized (call.getRemoteParams().headers) {
            if (callId != null) call.getRemoteParams().headers.put("X-InfinitePlay-callId", callId);
            if (peer != null) call.getRemoteParams().headers.put("X-InfinitePlay-peer", peer);
        }
        queueCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
        return call;
    }

    // The newest outgoing call not yet answered.
    private LinphoneCall ringingOutgoing() {
        for (int i = mCalls.size() - 1; i >= 0; i--) {
            LinphoneCall call = mCalls.get(i);
            switch (call.pending) {
                case OutgoingInit: case OutgoingProgress: case OutgoingRinging: case OutgoingEarlyMedia:
                    return call;
                default:
                    break;
            }
        }
        return null;
    }

    synchronized LinphoneCall remoteAnswer(String peer) {
        LinphoneCall call = ringingOutgoing();
        if (call == null) return null;
        if (peer != null) {
            synchronized (call.getRemoteParams().headers) {
                call.getRemoteParams().headers.put("X-InfinitePlay-peer", peer);
            }
        }
        queueCallState(call, LinphoneCall.State.Connected, "Connected");
        queueCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
        return call;
    }

    synchronized LinphoneCall remoteBusy() {
        LinphoneCall call = ringingOutgoing();
        if (call == null) return null;
        call.reason = Reason.Busy;
        queueCallState(call, LinphoneCall.State.Error, "Busy here");
        queueCallState(call, LinphoneCall.State.CallReleased, "Call released");
        return call;
    }

    synchronized LinphoneCall remoteError(String message) {
        LinphoneCall call = ringingOutgoing();
        if (call == null) return null;
        queueCallState(call, LinphoneCall.State.Error, message);
        queueCallState(call, LinphoneCall.State.CallReleased, "Call released");
        return call;
    }

    /** Ends the given call, or the newest call still going when call is null. */
    synchronized LinphoneCall remoteHangUp(LinphoneCall call) {
        if (call == null) {
            for (int i = mCalls.size() - 1; i >= 0 && call == null; i--) {
                if (!mCalls.get(i).ending()) call = mCalls.get(i);
            }
        }
        if (call == null || !mCalls.contains(call) || call.ending()) return null;
        end(call, "Call terminated by remote");
        return call;
    }

    /* ---------------- delivery ---------------- */

    private void end(LinphoneCall call, String message) {
        queueCallState(call, LinphoneCall.State.CallEnd, message);
        queueCallState(call, LinphoneCall.State.CallReleased, "Call released");
    }

    private void queueCallState(final LinphoneCall call, final LinphoneCall.State state, final String message) {
        call.pending = state;
        mQueue.add(() -> {
            synchronized (LinphoneCore.this) {
                call.state = state;
                call.since = System.currentTimeMillis();
                if (state == LinphoneCall.State.IncomingReceived) mCalls.add(call);
                if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) mCalls.remove(call);
            }
            mListener.callState(this, call, state, message);
        });
    }

    private void deliverRegistration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        mListener.registrationState(this, cfg, state, message);
    }

    private void deliverGlobal(GlobalState state, String message) {
        mGlobalState = state;
        mListener.globalState(this, state, message);
    }
}
