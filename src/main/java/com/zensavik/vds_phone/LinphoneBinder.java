/*
 * Adapts a Linphone SIP core to the app's SipWrapper interface and turns the core's events into
 * Android intents for the owning SipService. getInstance builds a single binder once, after
 * probing a free UDP port, and stores it in the inherited gInstance until release() clears it. A
 * timer thread calls iterate() on the core every 50 ms under the binder's lock, and release()
 * takes that same lock. Profile methods keep at most one default proxy config with its auth info.
 * Call methods accept opaque Object handles that must be LinphoneCall instances. The listener
 * callbacks update the inherited state fields (globalState, registrationState, isRegistered) and
 * send broadcasts or start the service.
 */
package com.zensavik.vds_phone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

/**
 * Registered with the core as its listener, so the same object both drives the core and receives
 * its callbacks.
 */
public class LinphoneBinder extends SipWrapper implements LinphoneCoreListener {

    private static String TAG = "LinphoneBinder";

    // Private data
    private LinphoneCore mCore;
    /**
     * Runs the periodic iterate() ticks. It is created only when the core is created, and
     * release() cancels it.
     */
    private Timer mTimer;
    /**
     * The constructor's Context cast to SipService, so the Context passed in must be a SipService.
     * Callbacks use it for broadcasts, status updates and the call list. release() sets it to
     * null.
     */
    private SipService mCtx;
    /**
     * Becomes true only after the core exists and its profile data has been wiped. getInstance
     * refuses a binder whose flag is false, and release() sets it back to false.
     */
    public boolean isValid = false;

    // Constants
    public static int INCOMING_TIMEOUT_SECS = 300;

    /**
     * Private, so instances come only from getInstance. If core creation throws, the catch leaves
     * mCore null and isValid false, and no timer is started.
     */
    private LinphoneBinder(Context ctx) {
        LinphoneCoreFactory lcFactory = LinphoneCoreFactory.instance();
        try {
            mCore = lcFactory.createLinphoneCore(this, ctx);
            // Wipes any proxy and auth data the new core holds, so every binder starts with no
            // profile until addProfile is called.
            removeProfile(null);
            isValid = true;
            // Runs after isValid is set, so a failed cast would leave a core with no timer driving
            // it.
            mCtx = (SipService) ctx;
            // The tick must take the binder's lock and check mCore, because release() nulls the
            // field from another thread.
            TimerTask lTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // release() takes the same lock, so it never destroys the core mid-iterate.
                        synchronized (LinphoneBinder.this) {
                            if (mCore != null) {
                                mCore.iterate();
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.d("Linphone scheduler", "Exception occurred on TimerTask run.");
                    }
                }
            };
            if (mTimer != null) mTimer.cancel();

            mTimer = new Timer("Linphone scheduler");
            // First tick after 500 ms, then fixed-delay ticks every 50 ms, which is about 20
            // iterations per second.
            mTimer.schedule(lTask, 500, 50);
        } catch (LinphoneCoreException e) {
            Log.d(TAG, "Unable to create LinphoneCore!");
        }
    }

    /**
     * Probes UDP ports upward from 5070 in steps of 2 and returns the first one that binds.
     * Example: with 5070 and 5072 busy, two SocketExceptions raise basePort to 5074, that bind
     * succeeds, and 5074 is returned. The probe socket is closed before returning so the core can
     * bind the port itself.
     */
    private static int checkPortAvailable() {
        int basePort = 5070;
        boolean available = false;
        while (!available) {
            try {
                DatagramSocket socket = new DatagramSocket(basePort);
                // isBound() only affects logging; reaching this line without an exception already
                // counts as available.
                if (socket.isBound()) {
                    Log.d(TAG, "Successfull created and bound socket on port " + basePort);
                }
                socket.close();
                available = true;
            }
            catch (SocketException ex) {
                Log.d(TAG, "Unable to instantiate socket on port " + basePort + ": " + ex.getMessage());
                basePort += 2;
            }
        }
        return basePort;
    }

    /**
     * Lazy singleton. The port is probed before the core is built, and the transport and incoming
     * timeout are applied only to a fresh binder. Once gInstance is set, later calls return it
     * unchanged, whatever Context they pass.
     */
    public static SipWrapper getInstance(Context ctx) {
        if (gInstance == null) {
            int sipPort = checkPortAvailable();

            LinphoneBinder binder = new LinphoneBinder(ctx);
            // Without a core nothing can be set up: null, and the next call tries again.
            if (!binder.isValid) return null;

            Log.d(TAG, "Using sip udp port " + sipPort);
            // Only the UDP field is set, so SIP signalling uses the port found by
            // checkPortAvailable().
            LinphoneCore.Transports ports = new LinphoneCore.Transports();
            ports.udp = sipPort;
            binder.mCore.setSignalingTransportPorts(ports);
            binder.mCore.setIncomingTimeout(INCOMING_TIMEOUT_SECS);

            if (binder.isValid) gInstance = binder;
        }

        return gInstance;
    }

    /**
     * A null ip changes nothing. A non-null ip switches the firewall policy to UseNatAddress with
     * that address, and nothing in this code switches it back.
     */
    public void setNatAddress(String ip) {
        Log.d(TAG, "setNatAddress: " + ip);
        if (ip != null) {
            mCore.setFirewallPolicy(LinphoneCore.FirewallPolicy.UseNatAddress);
            mCore.setNatAddress(ip);
        }
    }

    /**
     * Asks the core on each call rather than reading the cached globalState field that the
     * globalState callback maintains. A core state outside the five mapped ones falls back to
     * SGS_OFF. After release() the null core makes this throw NullPointerException.
     */
    @Override
    public SipGlobalState getGlobalState() throws NullPointerException {
        Objects.requireNonNull(mCore, "mCore is null!!");

        SipGlobalState result = SipGlobalState.SGS_OFF;
        LinphoneCore.GlobalState lstate = mCore.getGlobalState();
        if (lstate == LinphoneCore.GlobalState.GlobalOff)
        	result = SipGlobalState.SGS_OFF;
        else if (lstate == LinphoneCore.GlobalState.GlobalStartup)
        	result = SipGlobalState.SGS_STARTUP;
        else if (lstate == LinphoneCore.GlobalState.GlobalConfiguring)
        	result = SipGlobalState.SGS_CONFIGURING;
        else if (lstate == LinphoneCore.GlobalState.GlobalShutdown)
        	result = SipGlobalState.SGS_SHUTDOWN;
        else if (lstate == LinphoneCore.GlobalState.GlobalOn)
        	result = SipGlobalState.SGS_ON;

        return result;
    }

    /**
     * Besides returning the state, it refreshes the inherited registrationState and isRegistered
     * fields. It throws NullPointerException when there is no core or no default proxy, for
     * example after removeProfile(). An unmapped state leaves both fields as they were and returns
     * the previous value.
     */
    @Override
    public SipRegistrationState getRegistrationState() throws NullPointerException {
        Objects.requireNonNull(mCore, "mCore is null!!");

        LinphoneProxyConfig conf = mCore.getDefaultProxyConfig();
        Objects.requireNonNull(conf, "No proxy configuration!");

        LinphoneCore.RegistrationState lrstate = conf.getState();
        if (lrstate == LinphoneCore.RegistrationState.RegistrationNone) {
            registrationState = SipRegistrationState.SRS_NONE;
            isRegistered = false;
        }
        else if (lrstate == LinphoneCore.RegistrationState.RegistrationProgress) {
            registrationState = SipRegistrationState.SRS_PROGRESS;
            isRegistered = false;
        }
        else if (lrstate == LinphoneCore.RegistrationState.RegistrationOk) {
            registrationState = SipRegistrationState.SRS_OK;
            isRegistered = true;
        }
        else if (lrstate == LinphoneCore.RegistrationState.RegistrationFailed) {
            registrationState = SipRegistrationState.SRS_FAILED;
            isRegistered = false;
        }
        else if (lrstate == LinphoneCore.RegistrationState.RegistrationCleared) {
            registrationState = SipRegistrationState.SRS_CLEARED;
            isRegistered = false;
        }

        return registrationState;
    }

    /**
     * Tears down in a fixed order: drop the profile, stop the timer, do one last iteration and
     * destroy the core, then clear the fields. Clearing gInstance makes the next getInstance probe
     * a port and build a new binder.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "Release LinphoneBinder...");
        removeProfile(null);
        // The timer is stopped before destroy() so that no scheduled iterate() runs against a
        // destroyed core; a tick already running holds this binder's lock until it is done.
        mTimer.cancel();
        mTimer.purge();
        if (mCore != null) {
            // One more iteration runs any work still pending in the core, such as the register
            // disable just made by removeProfile(), before destroy().
            mCore.iterate();
            mCore.destroy();
        }
        mCore = null;
        mCtx = null;
        isValid = false;
        gInstance = null;
    }

    /**
     * Installs a single identity of the form sip:username@proxyServer. Example: "100" and "pbx"
     * give "sip:100@pbx". Returns true when the profile is installed or left unchanged, and false
     * on LinphoneCoreException, which also sets SIP_STATUS_ERROR_PARSING_PROFILE on the service.
     */
    @Override
    public boolean addProfile(String username, String password, String proxyServer) {
        boolean ret = false;
        LinphoneProxyConfig proxy = mCore.getDefaultProxyConfig();
        if (proxy == null) {
            Log.d(TAG, "No default proxy defined, create one with data");

            // A fresh config goes straight to setup; only an existing config needs the
            // unregister-and-clear step below.
            proxy = mCore.createProxyConfig();
        }
        else {
            Log.d(TAG, "Proxy is not null, so clear previous data...");
            String oldIdentity = proxy.getIdentity();
            Log.d(TAG, "Old identity: " + oldIdentity);
            // The same identity with the same password counts as unchanged. In that case the
            // profile is kept and only a re-register is requested if needed.
            LinphoneAuthInfo oldAuth = mCore.findAuthInfo(username, null, proxyServer);
            if (oldIdentity.equals("sip:" + username + "@" + proxyServer)
                    && oldAuth != null && Objects.equals(password, oldAuth.getPassword())) {
                Log.d(TAG, "User data not changed, do nothing.");
                // An unchanged profile that is not registered gets a re-register attempt instead
                // of being rebuilt.
                if (!proxy.isRegistered()) mCore.refreshRegisters();
                return true;
            }

            // The calling thread does not hold the binder's lock, so the timer keeps iterating the
            // core during the one-second sleep (about 20 ticks). That lets the disabled
            // registration be processed before the auth and proxy data are cleared. An interrupt
            // is swallowed and only shortens the wait.
            if (proxy.registerEnabled()) proxy.enableRegister(false).done();
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {}
            mCore.clearAuthInfos();
            // The same proxy object is reused after this clear. It is re-added and set as default
            // below, so the core again holds exactly one proxy config.
            mCore.clearProxyConfigs();
        }

        String identity = "sip:" + username + "@" + proxyServer;
        Log.d(TAG, "Adding identity to proxy: " + identity);
        try {
            proxy.setIdentity(identity);
            proxy.setProxy("sip:" + proxyServer);
            proxy.enableRegister(true);
            mCore.addProxyConfig(proxy);
            mCore.setDefaultProxyConfig(proxy);
            // done() commits the identity, proxy and register changes made to the config above.
            proxy.done();

            // The auth info has no realm and uses proxyServer as its domain, matching the
            // findAuthInfo(username, null, proxyServer) lookup that the unchanged check relies on.
            LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, password, null, proxyServer);
            mCore.addAuthInfo(authInfo);

            Log.i(TAG, "Setting primary contact as " + username);
            mCore.setPrimaryContact(username, username);

            ret = true;
        }
        catch (LinphoneCoreException ex) {
            Log.d(TAG, "Impossibile creare proxy - " + ex.getMessage());
            mCtx.setSipStatus(SipService.SIP_STATUS_ERROR_PARSING_PROFILE);
        }
        return ret;
    }

    /**
     * Ignores its argument and always returns false. It disables and commits registration on the
     * default proxy before removing it, then clears all auth infos and proxy configs, so it also
     * runs safely when no proxy exists.
     */
    @Override
    public boolean removeProfile(String user) {
        LinphoneProxyConfig proxy = mCore.getDefaultProxyConfig();
        if (proxy != null) {
            proxy.enableRegister(false);
            proxy.done();
            mCore.removeProxyConfig(proxy);
        }
        mCore.clearAuthInfos();
        mCore.clearProxyConfigs();
        return false;
    }

    @Override
    public boolean isInCall() {
        return mCore.isIncall();
    }

    @Override
    public Object getCurrentCall() {
        if (mCore.isIncall())
            return mCore.getCurrentCall();
        else return null;
    }

    @Override
    public Object makeCall(String dest) {
        Object newCall = false;
        try {
            LinphoneAddress addr = mCore.interpretUrl(dest);
            newCall = mCore.invite(addr);
        }
        catch (LinphoneCoreException ex) {
            Log.d(TAG, "Error placing call: " + ex.getMessage());
        }

        return newCall;
    }

    @Override
    public Object getCallByUser(String user) {
        LinphoneCall lcall = null;
        if (mCore != null && mCore.getDefaultProxyConfig() != null) {
            String uri = String.format("sip:%s@%s", user, mCore.getDefaultProxyConfig().getDomain());
            Log.d(TAG, "Searching call with uri: " + uri);
            lcall = mCore.findCallFromUri(uri);
        }
        if (lcall == null) {
            for (LinphoneCall c : mCore.getCalls()) {
                if (user.equals(c.getRemoteAddress().getUserName())) {
                    lcall = c;
                    break;
                }
            }
        }
        Log.d(TAG, "Found call: " + lcall);
        return lcall;
    }

    @Override
    public void answerCall(Object call) {
        LinphoneCall lcall = (LinphoneCall)call;
        if (!checkCall(lcall)) {
            Log.d(TAG, "Invalid call object, skip method answerCall");
            return;
        }
        try {
            mCore.acceptCall(lcall);
        }
        catch (LinphoneCoreException ex) {
            Log.d(TAG, "Unable to accept call!");
        }
    }

    @Override
    public boolean holdCall(Object call) {
        LinphoneCall lcall = (LinphoneCall)call;
        return mCore.pauseCall(lcall);
    }

    @Override
    public boolean resumeCall(Object call) {
        LinphoneCall lcall = (LinphoneCall)call;
        return mCore.resumeCall(lcall);
    }

    @Override
    public void closeCall(Object call) {
        LinphoneCall lcall = (LinphoneCall)call;
        if (!checkCall(lcall)) {
            Log.d(TAG, "Invalid call object, skip method closeCall");
            return;
        }
        if (lcall.getState() == LinphoneCall.State.IncomingReceived) {
            Log.d(TAG, "This call is in Incoming state, decline it...");
            mCore.declineCall(lcall, Reason.Busy);
        }
        else {
            mCore.terminateCall(lcall);
        }
    }

    @Override
    public void closeAllCalls() {
        mCore.terminateAllCalls();
    }

    /**
     * Compares by equals() against the core's current call list. It returns false for a null
     * handle or when there are no calls.
     */
    private boolean checkCall(LinphoneCall lcall) {
        final boolean[] found = { false };
        LinphoneCall[] lcalls = mCore.getCalls();

        if (lcalls.length > 0) {
            for (LinphoneCall c : lcalls) {
                if (c.equals(lcall)) {
                    found[0] = true;
                    break;
                }
            }
        }
        return found[0];
    }

    @Override
    public void sendDtmf(char number) {
        mCore.sendDtmf(number);
    }

    @Override
    public void enableEC(boolean ec)
    {
        Log.d(TAG, ">>>>>>>>>>>>>  ENABLE ECHO CANCELER: " + ec);
        boolean lhasEc = Hacks.hasBuiltInEchoCanceller();
        Log.d(TAG, ">>>>>>  built-in: " + lhasEc);
        mCore.enableEchoLimiter(ec);
    }

    /*****************************************************************************
     * Callback implementations
     ****************************************************************************/

    public void authInfoRequested(LinphoneCore core, String realm, String username) {
        Log.d(TAG, "CLBK authInfoRequested for " + realm + " - " + username);
    }

    @Override
    public void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message) {
        Log.d(TAG, "CLBK globalState: " + message + "[" + state.toString() + "]");

        if(state == LinphoneCore.GlobalState.GlobalOff)
            globalState = SipGlobalState.SGS_OFF;
        else if (state == LinphoneCore.GlobalState.GlobalStartup)
            globalState = SipGlobalState.SGS_STARTUP;
        else if (state == LinphoneCore.GlobalState.GlobalConfiguring)
            globalState = SipGlobalState.SGS_CONFIGURING;
        else if (state == LinphoneCore.GlobalState.GlobalShutdown)
            globalState = SipGlobalState.SGS_SHUTDOWN;
        else if (state == LinphoneCore.GlobalState.GlobalOn)
            globalState = SipGlobalState.SGS_ON;
    }

    @Override
    public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
        Log.d(TAG, "CLBK callState: " + message + " [" + state.value() + "] - CallLog: " + call.getCallLog().getCallId());
        String realPeer = null;
        try 
        {
            // The header is read for every state but used only for Connected. If reading it
            // throws, realPeer stays null and no real-peer extra is added.
            realPeer = call.getRemoteParams().getCustomHeader("X-InfinitePlay-peer");
        }
        catch (Exception ex)
        {
        	Log.d(TAG, "Exception retrieving extra-peer info: " + ex.getMessage());
        }

        if (state == LinphoneCall.State.OutgoingInit) {
            // Notify activity about new outgoing call
            String objectId = call.getRemoteAddress().getUserName();
            Intent eventIntent = new Intent("com.zendelix.intent.action.CALL_EVENT");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_CALLING);
            eventIntent.putExtra("object-id", objectId);
            mCtx.sendBroadcast(eventIntent);
        }
        else if (state == LinphoneCall.State.OutgoingProgress) {
            // This is equivalent as STATE-OUTGOING-INIT
        }
        else if (state == LinphoneCall.State.OutgoingRinging || state == LinphoneCall.State.OutgoingEarlyMedia) {
            // Notify activity about ringing START
            String objectId = call.getRemoteAddress().getUserName();
            Intent eventIntent = new Intent("com.zendelix.intent.action.CALL_EVENT");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_RINGING_BACK);
            eventIntent.putExtra("object-id", objectId);
            mCtx.sendBroadcast(eventIntent);
        }
        else if (state == LinphoneCall.State.IncomingReceived) {
            // Notify service about new incoming call.
            String objectId = call.getRemoteAddress().getUserName();

            // Add call to call list, create a structure to notify call state changes
            Log.d(TAG, "Incoming call uri: " + call.getRemoteContact() + ", " + call.getRemoteAddress().asStringUriOnly());
            // The call is stored before the service is started, so the service can already find it
            // by objectId when the intent arrives.
            mCtx.addOrUpdateCall(objectId, call);
            
            String callId = call.getRemoteParams().getCustomHeader("X-InfinitePlay-callId");

            Context appCtx = mCtx.getApplicationContext();
            Intent eventIntent = new Intent(appCtx, SipService.class);
            eventIntent.setAction("zendelix.intent.action.INCOMING_CALL");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_RINGING);
            eventIntent.putExtra("object-id", objectId);
            eventIntent.putExtra("call-id", callId);
            appCtx.startService(eventIntent);
        }
        else if (state == LinphoneCall.State.Connected) {
        	//Notify activity that call is connected
            String objectId = call.getRemoteAddress().getUserName();
            Intent eventIntent = new Intent("com.zendelix.intent.action.CALL_EVENT");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_CONNECTED);
            eventIntent.putExtra("object-id", objectId);
            if (realPeer != null) eventIntent.putExtra("real-peer", realPeer);
            mCtx.sendBroadcast(eventIntent);
        }
        else if (state == LinphoneCall.State.Paused) {
        	//Notify activity that call is paused
            String objectId = call.getRemoteAddress().getUserName();
            Log.d(TAG, "Call paused for " + objectId);
            Intent eventIntent = new Intent("com.zendelix.intent.action.CALL_EVENT");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_HOLD);
            eventIntent.putExtra("object-id", objectId);

            // Look for real peer name if this is a reconfigured call
            SipService.CallInfo info = mCtx.searchCall(objectId);
            // Only a call stored in the service's list and marked reconfigured gets a real-peer
            // extra, taken from the stored info's objectId.
            if (info != null && info.reconfigured) {
                Log.d(TAG, "This call was reconfigured, adding real-peer=" + info.objectId);
                eventIntent.putExtra("real-peer", info.objectId);
            }
            mCtx.sendBroadcast(eventIntent);
        }
        else if (state == LinphoneCall.State.Resuming) {
        	//Notify activity that call is resumed
            String objectId = call.getRemoteAddress().getUserName();
            Intent eventIntent = new Intent("com.zendelix.intent.action.CALL_EVENT");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_RESUMED);
            eventIntent.putExtra("object-id", objectId);

            // Look for real peer name if this is a reconfigured call
            SipService.CallInfo info = mCtx.searchCall(objectId);
            if (info != null && info.reconfigured) {
                Log.d(TAG, "This call was reconfigured, adding real-peer=" + info.objectId);
                eventIntent.putExtra("real-peer", info.objectId);
            }
            mCtx.sendBroadcast(eventIntent);
        }
        else if (state == LinphoneCall.State.CallEnd) {
            // Notify service about call terminated.
            // First we have to remove the call from the list.
            String objectId = call.getRemoteAddress().getUserName();
            Log.d(TAG, "CallEnd for " + objectId);

            // The call is removed first so that its stored info, still needed for the real-peer
            // check below, is returned by removeCall.
            SipService.CallInfo info = mCtx.removeCall(objectId, false);

            Context appCtx = mCtx.getApplicationContext();
            Intent eventIntent = new Intent(appCtx, SipService.class);
            eventIntent.setAction("zendelix.intent.action.ENDED_CALL");
            eventIntent.putExtra("event-type", SipService.CALL_EVENT_ENDED);

            // Look for real peer name if this is a reconfigured call
            if (info != null && info.reconfigured) {
                Log.d(TAG, "This call was reconfigured, adding real-peer=" + info.objectId);
                eventIntent.putExtra("real-peer", info.objectId);
            }

            eventIntent.putExtra("object-id", objectId);
            appCtx.startService(eventIntent);
        }
        else if (state == LinphoneCall.State.Error) {
        	/*"Busy here" is notified as busy, any other error as an error
        	 * end of call.
        	 */
            String objectId = call.getRemoteAddress().getUserName();
            Intent eventIntent = new Intent("com.zendelix.intent.action.CALL_EVENT");
            // An exact, case-sensitive match on "Busy here" becomes CALL_EVENT_BUSY; any other
            // error text becomes CALL_EVENT_ERROR.
            if (message.contentEquals("Busy here"))
                eventIntent.putExtra("event-type", SipService.CALL_EVENT_BUSY);
            else
                eventIntent.putExtra("event-type", SipService.CALL_EVENT_ERROR);
            eventIntent.putExtra("object-id", objectId);
            mCtx.sendBroadcast(eventIntent);
        }
    }

    /**
     * This and the following empty callbacks satisfy the listener interface; those events are
     * ignored.
     */
    @Override
    public void callEncryptionChanged(LinphoneCore core, LinphoneCall call, boolean encrypted, String authenticationToken) {
    }

    @Override
    public void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats) {
    }

    @Override
    public void configuringStatus(LinphoneCore core, LinphoneCore.RemoteProvisioningState state, String message) {
    }

    @Override
    public void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf) {
    }

    @Override
    public void ecCalibrationStatus(LinphoneCore core, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
    }

    @Override
    public void displayMessage(LinphoneCore core, String message) {
    }

    @Override
    public void displayStatus(LinphoneCore core, String message) {
    }

    @Override
    public void displayWarning(LinphoneCore core, String message) {
    }

    @Override
    public void fileTransferProgressIndication(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, int progress) {
    }

    @Override
    public void fileTransferRecv(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, byte[] buffer,
            int size) {
    }

    /**
     * Returns 0 and writes nothing into the buffer, so no file data is supplied for outgoing
     * transfers.
     */
    @Override
    public int fileTransferSend(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer,
            int size) {
        return 0;
    }

    @Override
    public void friendListCreated(LinphoneCore core, LinphoneFriendList list) {
    }

    @Override
    public void friendListRemoved(LinphoneCore core, LinphoneFriendList list) {
    }

    @Override
    public void infoReceived(LinphoneCore core, LinphoneCall call, LinphoneInfoMessage message) {
    }

    @Override
    public void isComposingReceived(LinphoneCore core, LinphoneChatRoom room) {
    }

    @Override
    public void messageReceived(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    @Override
    public void messageReceivedUnableToDecrypted(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    @Override
    public void networkReachableChanged(LinphoneCore core, boolean enable) {
    }

    @Override
    public void notifyPresenceReceived(LinphoneCore core, LinphoneFriend friend) {
    }

    @Override
    public void registrationState(LinphoneCore core, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message) {
        Log.d(TAG, "CLBK registrationState: " + message + "[" + state.toString() + "]");
        if(state == LinphoneCore.RegistrationState.RegistrationNone) {
            registrationState = SipRegistrationState.SRS_NONE;
            isRegistered = false;
        }
        else if (state == LinphoneCore.RegistrationState.RegistrationProgress) {
            registrationState = SipRegistrationState.SRS_PROGRESS;
            mCtx.setSipStatus(SipService.SIP_STATUS_REGISTERING);
        }
        else if (state == LinphoneCore.RegistrationState.RegistrationOk) {
            registrationState = SipRegistrationState.SRS_OK;
            mCtx.setSipStatus(SipService.SIP_STATUS_REGISTERED);
            isRegistered = true;
        }
        else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
            registrationState = SipRegistrationState.SRS_FAILED;
            mCtx.setSipStatus(SipService.SIP_STATUS_ERROR_REGISTERING);
            isRegistered = false;
        }
        else if (state == LinphoneCore.RegistrationState.RegistrationCleared) {
            registrationState = SipRegistrationState.SRS_CLEARED;
            // A cleared registration wipes all proxy and auth data, so getRegistrationState() will
            // then throw until a profile is added again. A late clear of a config that addProfile()
            // has meanwhile set to register again is not wiped.
            if (!proxy.registerEnabled()) removeProfile("all");
            isRegistered = false;
        }
    }

    @Override
    public void show(LinphoneCore core) {
    }

    public void textReceived(LinphoneCore core, LinphoneChatRoom room, LinphoneAddress from, String text) {
    }

    @Override
    public void transferState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state) {
        Log.d(TAG, "CLBK transferState: " + state);
    }

    @Override
    public void uploadProgressIndication(LinphoneCore core, int offset, int total) {
    }

    @Override
    public void uploadStateChanged(LinphoneCore core, LinphoneCore.LogCollectionUploadState state, String info) {
    }

    @Override
    public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf,
            String url) {
    }

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneCall call,
            LinphoneAddress from, byte[] event) {
    }

    @Override
    public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev,
            PublishState state) {
    }

    @Override
    public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev,
            SubscriptionState state) {
    }

    @Override
    public void authenticationRequested(LinphoneCore lc,
            LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {
    }

    /**
     * Empty, so this overload supplies no credentials either; only addProfile adds auth info.
     */
    @Override
    public void authInfoRequested(LinphoneCore core, String realm, String username,
            String domain) {
    }

	/**
	 * This event overload of notifyReceived is ignored, like the call-based one above.
	 */
	@Override
	public void notifyReceived(LinphoneCore core, LinphoneEvent event,	String eventName, LinphoneContent content) {
	}

}
