package com.zensavik.vds_phone.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zensavik.vds_phone.launcher.InfinitePlayAuthenticator;

/**
 * Bound service that exposes the account authenticator to the system.
 */
public class AuthenticationService extends Service {

    // Instance field that stores the authenticator object
    private InfinitePlayAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a new authenticator object
        mAuthenticator = new InfinitePlayAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // mAuthenticator is created in onCreate, which runs before any bind, so it is set here.
        return mAuthenticator.getIBinder();
    }
}
