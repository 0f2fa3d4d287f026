// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

public class LinphoneCoreFactory {

    private static LinphoneCoreFactory sInstance;

    private LinphoneCoreFactory() {
    }

    public static synchronized LinphoneCoreFactory instance() {
        if (sInstance == null) sInstance = new LinphoneCoreFactory();
        return sInstance;
    }

    /** The context is not used by the stand-in. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Object context) throws LinphoneCoreException {
        if (listener == null) throw new LinphoneCoreException("A core needs a listener");
        return new LinphoneCore(listener);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
        return new LinphoneAuthInfo(username, password, realm, domain);
    }
}
