// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/**
 * One SIP account on a core. Registration starts when the config is added to the core or when
 * done() is called with registration enabled; its states reach the listener from iterate().
 */
public class LinphoneProxyConfig {

    private final LinphoneCore mCore;
    private String mIdentity;
    private String mProxy;
    private boolean mRegister;
    // Written by the core under its lock.
    volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    boolean registering;

    LinphoneProxyConfig(LinphoneCore core) {
        mCore = core;
    }

    /** identity is "sip:user@domain". */
    public void setIdentity(String identity) throws LinphoneCoreException {
        LinphoneAddress addr = LinphoneAddress.parse(identity);
        if (addr == null || addr.getUserName() == null) throw new LinphoneCoreException("Invalid identity " + identity);
        synchronized (mCore) {
            mIdentity = identity;
        }
    }

    public String getIdentity() {
        synchronized (mCore) {
            return mIdentity;
        }
    }

    /** proxy is the registrar's URI, e.g. "sip:host". */
    public void setProxy(String proxy) throws LinphoneCoreException {
        if (LinphoneAddress.parse(proxy) == null) throw new LinphoneCoreException("Invalid proxy " + proxy);
        synchronized (mCore) {
            mProxy = proxy;
        }
    }

    String getProxy() {
        synchronized (mCore) {
            return mProxy;
        }
    }

    /** The domain of the identity. */
    public String getDomain() {
        LinphoneAddress addr = LinphoneAddress.parse(getIdentity());
        return addr != null ? addr.getDomain() : null;
    }

    public LinphoneProxyConfig enableRegister(boolean enable) {
        synchronized (mCore) {
            mRegister = enable;
        }
        return this;
    }

    public boolean registerEnabled() {
        synchronized (mCore) {
            return mRegister;
        }
    }

    /** Applies the changes: registers, or unregisters when registration was switched off. */
    public void done() {
        mCore.proxyConfigDone(this);
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }
}
