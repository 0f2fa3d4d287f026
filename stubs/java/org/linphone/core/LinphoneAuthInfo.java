// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

/** Credentials of one account, made by LinphoneCoreFactory.createAuthInfo. */
public class LinphoneAuthInfo {

    final String username;
    final String password;
    final String realm;
    final String domain;

    LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }

    public String getPassword() {
        return password;
    }
}
