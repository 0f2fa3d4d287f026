// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

import java.nio.ByteBuffer;

/** The core calls these from iterate() only. */
public interface LinphoneCoreListener {

    void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message);

    void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message);

    void callEncryptionChanged(LinphoneCore core, LinphoneCall call, boolean encrypted, String authenticationToken);

    void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats);

    void configuringStatus(LinphoneCore core, LinphoneCore.RemoteProvisioningState state, String message);

    void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf);

    void ecCalibrationStatus(LinphoneCore core, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data);

    void displayMessage(LinphoneCore core, String message);

    void displayStatus(LinphoneCore core, String message);

    void displayWarning(LinphoneCore core, String message);

    void fileTransferProgressIndication(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, int progress);

    void fileTransferRecv(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);

    int fileTransferSend(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);

    void friendListCreated(LinphoneCore core, LinphoneFriendList list);

    void friendListRemoved(LinphoneCore core, LinphoneFriendList list);

    void infoReceived(LinphoneCore core, LinphoneCall call, LinphoneInfoMessage message);

    void isComposingReceived(LinphoneCore core, LinphoneChatRoom room);

    void messageReceived(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message);

    void messageReceivedUnableToDecrypted(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message);

    void networkReachableChanged(LinphoneCore core, boolean enable);

    void notifyPresenceReceived(LinphoneCore core, LinphoneFriend friend);

    void registrationState(LinphoneCore core, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String message);

    void show(LinphoneCore core);

    void transferState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state);

    void uploadProgressIndication(LinphoneCore core, int offset, int total);

    void uploadStateChanged(LinphoneCore core, LinphoneCore.LogCollectionUploadState state, String info);

    void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);

    void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);

    void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state);

    void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state);

    void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);

    void authInfoRequested(LinphoneCore core, String realm, String username, String domain);

    void notifyReceived(LinphoneCore core, LinphoneEvent event, String eventName, LinphoneContent content);
}
