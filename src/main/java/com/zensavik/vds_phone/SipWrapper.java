/*
 * Abstract base for a SIP backend. Subclasses implement profile registration and call control,
 * with calls passed around as untyped Object session handles. They also keep the global and
 * registration state fields current so that callers can poll them. The static gInstance field is
 * shared by every subclass, and this class never assigns it. DTMF, echo control and release are
 * empty defaults that a backend may override.
 */
package com.zensavik.vds_phone;

public abstract class SipWrapper {

    protected static SipWrapper gInstance = null;

    public enum SipGlobalState {
        SGS_OFF, SGS_STARTUP, SGS_ON, SGS_SHUTDOWN, SGS_CONFIGURING
    }

    public enum SipRegistrationState {
        SRS_NONE, SRS_PROGRESS, SRS_OK, SRS_CLEARED, SRS_FAILED
    }
    
    /**
     * Public flag that subclasses may set directly; isRegistered() also reports true when the
     * registration state is SRS_OK, so either source is enough.
     */
    public boolean isRegistered = false;

    protected SipGlobalState globalState = SipGlobalState.SGS_OFF;
    protected SipRegistrationState registrationState = SipRegistrationState.SRS_NONE;
    
    public boolean isRegistered() {
        return isRegistered || registrationState == SipRegistrationState.SRS_OK;
    }

    public boolean isRegistering() {
        return registrationState == SipRegistrationState.SRS_PROGRESS;
    }

    public SipGlobalState getGlobalState() {
        return globalState;
    }

    public SipRegistrationState getRegistrationState() {
        return registrationState;
    }

    public abstract boolean addProfile(String username, String password,
            String domain);

    public abstract boolean removeProfile(String username);

    public abstract Object makeCall(String dest);

    public abstract void closeCall(Object session);

    public abstract void closeAllCalls();

    public abstract boolean holdCall(Object session);

    public abstract boolean resumeCall(Object session);

    public abstract void answerCall(Object session);

    public abstract Object getCallByUser(String username);

    public abstract Object getCurrentCall();

    public abstract boolean isInCall();

    public void sendDtmf(int keycode) {
    }

    public void sendDtmf(char c) {
    }

    public void enableEC(boolean enable) {
    }

    public void release() {
    }
    
    
}
