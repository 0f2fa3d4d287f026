// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/** A SIP URI "sip:user@host" (the user part may be missing). */
public class LinphoneAddress {

    private final String mUserName;
    private final String mDomain;

    private LinphoneAddress(String userName, String domain) {
        mUserName = userName;
        mDomain = domain;
    }

    /** Reads "sip:[user@]host[;params]"; gives null for anything else. */
    static LinphoneAddress parse(String uri) {
        // Unlike the engine, this parses neither sips: URIs nor display-name forms.
        if (uri == null || !uri.startsWith("sip:")) return null;
        String s = uri.substring(4);
        int semi = s.indexOf(';');
        if (semi >= 0) s = s.substring(0, semi);
        int at = s.indexOf('@');
        String user = at >= 0 ? s.substring(0, at) : null;
        String host = s.substring(at + 1);
        if (host.isEmpty() || (user != null && user.isEmpty())) return null;
        return new LinphoneAddress(user, host);
    }

    public String getUserName() {
        return mUserName;
    }

    String getDomain() {
        return mDomain;
    }

    public String asStringUriOnly() {
        return "sip:" + (mUserName != null ? mUserName + "@" : "") + mDomain;
    }

    @Override
    public String toString() {
        return asStringUriOnly();
    }
}
