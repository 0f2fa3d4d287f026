/*
 * Settings screen. On creation it puts a SettingsFragment into the activity's content area, turns
 * on the action bar's up arrow and asks for the storage permissions with request code 333. The
 * public PREF_ constants are preference keys that other classes can use to read the values this
 * screen edits. The remaining lifecycle methods only log or call through to the superclass.
 */
package com.zensavik.vds_phone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SipSettings extends Activity {
    public static final String PREF_REM_CONFIGURED = "pref_remoting_configured";
    public static final String PREF_REM_ENABLE = "pref_remoting_enable";
    public static final String PREF_REM_CN = "pref_remoting_cn";
    public static final String PREF_REM_SERVER = "pref_remoting_server";
    public static final String PREF_REM_LSERVER = "pref_remoting_lserver";
    public static final String PREF_REM_POLICY = "pref_remoting_policy";
    public static final String PREF_AUTO_CONNECTION = "pref_retry_connection";
    public static final String PREF_AUTO_CONNECTION_DELAY = "pref_retry_connection_delay";
    private static final String TAG = "SipSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This uses replace rather than add, so the content area holds a single fragment, which
        // can later be found by the tag settingsFragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment(), "settingsFragment").commit();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        PermissionManager.checkRequiredPermissions(this, PermissionManager.STORAGE_PERMISSIONS, 333);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
