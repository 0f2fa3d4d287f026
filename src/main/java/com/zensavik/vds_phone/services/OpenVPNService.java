package com.zensavik.vds_phone.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.vds_phone.remoting.EventReceiver;
import com.zensavik.vds_phone.remoting.OpenVPNClientThread;
import com.zensavik.vds_phone.remoting.TunBuilder;
import com.zensavik.vds_phone.remoting.TunBuilderImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrolin.openvpn.ClientAPI_Config;
import net.alrolin.openvpn.ClientAPI_EvalConfig;
import net.alrolin.openvpn.ClientAPI_Event;
import net.alrolin.openvpn.ClientAPI_ExternalPKICertRequest;
import net.alrolin.openvpn.ClientAPI_ExternalPKISignRequest;
import net.alrolin.openvpn.ClientAPI_LogInfo;
import net.alrolin.openvpn.ClientAPI_ProvideCreds;
import net.alrolin.openvpn.ClientAPI_Status;

public class OpenVPNService extends VpnService implements EventReceiver, DownloadAsyncTask.IDownloadResultCallback {

    // common actions for this service, exported!
    // other classes can use these actions to ask for specific operations
    public static final String ACTION_VPNCONF = "infiniteplay.intent.action.vpn_conf";
    public static final String ACTION_STARTVPN = "infiniteplay.intent.action.start_vpn";
    public static final String ACTION_STOPVPN = "infiniteplay.intent.action.stop_vpn";
    public static final String ACTION_VPNNOTIFY = "infiniteplay.intent.action.vpn_notify";

    public static final int VPNS_STATUS_CONFIG_NOT_FOUND = 0;
    public static final int VPNS_STATUS_CONFIG_ERROR = 1;
    public static final int VPNS_STATUS_ASK_PERMISSION = 2;
    public static final int VPNS_STATUS_RECONNECT = 3;

    private static final String TAG = "OpenVPNService";

    // dispatched by OS when the user grants permissions to this app to create a VPN
    public static final int VPN_ACCESS_REQUEST = 44;
    private TunBuilderImpl mTunBuilder = null;
    private OpenVPNClientThread client_thread = null;
    private String vpnConfig = null;
    private boolean vpnGranted = false;

    private String profile_name = null;
    private String remoting_main_server = null;
    private boolean getting_profile = false;

    static {
        // native OpenVPN client library
        System.loadLibrary("ovpncli");
    }

    // a class that extends Binder and returns actual OpenVPNService instance when queried
    public class LocalBinder extends Binder {
        OpenVPNService getService() {
        /*
        Here, the binder is the broker between the service and the activity,
        so when the activity queries the binder for data it actually
        queries the service
         */
            return OpenVPNService.this;
        }

        /**
         * Code LAST_CALL_TRANSACTION is handled as a revoke request: it tears down the tunnel and
         * stops the service without passing the call on. Every other code goes to the default
         * Binder handling.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // we are running in the same app
            if (code == LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    // binder object that the service returns when a connection is negotiated
    private final IBinder mBinder = new LocalBinder();

    public static class CredsUnspecifiedError extends Exception {
        public CredsUnspecifiedError(String msg) {
            super(msg);
        }
    }

    public static class ConfigError extends Exception {
        public ConfigError(String msg) {
            super(msg);
        }
    }

    public OpenVPNService() {
        Log.d(TAG, "OpenVPNService new");
    }

    @Override
    public void onCreate() {
        /*
         called by the OS the first time the service is started
        we initialize our global context to be used later
        also, we check if we have permission to create a VPN, and if yes
        we set this information for later use
         */
        super.onCreate();
        mTunBuilder = new TunBuilderImpl(this);
        // prepare() returns null only when this app already holds VPN consent; otherwise it
        // returns an Intent for asking the user.
        if (VpnService.prepare(getApplicationContext()) == null) {
            vpnGranted = true;
        }
        Log.d(TAG, "Having vpn permissions: " + vpnGranted);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy called");
        super.onDestroy();

        if (client_thread != null) {
            stopOpenVPN();
        }
        Log.d(TAG, "service destroyed");
    }

    @Override
    public void onRevoke() {
        // system has revoked our permission to create tun interfaces
        Log.d(TAG, "onRevoke");
        // The client thread is stopped and waited for before VideoService is asked to restart.
        stopOpenVPN();
        // make VideoService restart its tun interface
        startService(new Intent("com.zensavik.intent.ACTION_SERVICERESTART").setClass(getApplicationContext(), VideoService.class));
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent){
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
        this service is started in the background (well, we don't start this manually...)
        we expect here just an action to request a remoting connection (ACTION_VPNCONF)
        but we could check for the other actions so other modules can request stop/start
         */
        Log.d(TAG, "onStartCommand: " + intent);
        // Android sends a null intent when it restarts a sticky service. Nothing is started until
        // an explicit action arrives.
        if (intent == null) {
            /*
            this could happen if android OS restarts us
             */
            Log.d(TAG, "OpenVPNService started with null intent (restarted by OS?)");
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action.equals(ACTION_STARTVPN)) {
            // Permission is checked again on every start because the user may have granted it
            // after onCreate. Once vpnGranted is true, it is never set back to false.
            if (VpnService.prepare(getApplicationContext()) == null) {
                vpnGranted = true;
            }
            if (!vpnGranted) {
                /*
                here we send an update to the Video Service telling that we need permissions
                to create our VPN tunnel
                 */
                notifyServiceRunning(VPNS_STATUS_ASK_PERMISSION, "Remoting: missing vpn permission");
                return START_STICKY;
            }
            try {
                startOpenVPN();
            } catch (ConfigError configError) {
                /*
                not always a bad thing
                 */
                Log.d(TAG, "ConfigError starting VPN: " + configError.getMessage());
            }
        } else if (action.equals(ACTION_STOPVPN)) {
            /*
            issue from the outside: stop me
             */
            Log.d(TAG, "Requested to stop service.");
            stopOpenVPN();
            stopSelf();
        } else if (action.equals(ACTION_VPNCONF)) {
            /*
            this is a request to get the profile for connecting
            if we have it ready we will start our instrumentation
            otherwise we'll get it via download
             */
            if (client_thread != null) {
                /*
                client_thread already exists, nothing to do
                 */
                Log.d(TAG, "Do nothing on because client_thread not null.");
                return START_STICKY;
            }
            getting_profile = true;
            // first, retrieve from preferences info about remote server and if we already downloaded the
            // profile (with client certificate) or not
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
            boolean configured = prefs.getBoolean("pref_remoting_configured", false);
            String cn = prefs.getString("pref_remoting_cn", null);

            remoting_main_server = prefs.getString("pref_remoting_server", "");
            String lserver = prefs.getString("pref_remoting_lserver", "");
            Log.d(TAG, "Retrieved preferences: \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0");
            Log.d(TAG, "configured=" + configured + ", cn=" + cn + ", server=" + remoting_main_server + ", lserver=" + lserver);

            if (! lserver.isEmpty() &&
                    ! remoting_main_server.isEmpty() &&
                    cn != null)
            {
                /*
                it looks all is here: download our profile
                 */

                profile_name = lserver.isEmpty() ? null : String.format("%s_profile.ovpn", lserver);
                String url = cn != null ?
                        String.format("%s/remoting.py?uid=%s&srv=false", remoting_main_server, cn) :
                        null;
                // The profile text, or null on failure, comes back through onDownloadResult.
                DownloadAsyncTask dat = new DownloadAsyncTask(this);
                dat.execute(url);
            } else {
                getting_profile = false;
                notifyServiceRunning(VPNS_STATUS_CONFIG_NOT_FOUND, "Missing configuration data for remoting");
            }
        }
        return START_STICKY;
    }


    /**
     * A non-null client_thread means a session exists, so a second start does nothing. If the file
     * fails to load, the thread reference is cleared and a status broadcast is sent without
     * throwing. A parse error also clears the cached config, so the next start reads the file
     * again.
     */
    private void startOpenVPN() throws ConfigError {
        // we create our client_thread and we negotiate a connection
        Log.d(TAG, ">>> startOpenVPN ...");
        if (client_thread == null) {
            client_thread = new OpenVPNClientThread();
            if (vpnConfig == null) {
                try {
                    loadConfiguration(false);
                } catch (FileNotFoundException fnfe) {
                    Log.d(TAG, "loadConfiguration::FileNotFoundException: " + fnfe.getMessage());
                    this.notifyServiceRunning(VPNS_STATUS_CONFIG_NOT_FOUND,
                            "Remoting: missed configuration file");
                    client_thread = null;
                    return;
                } catch (IOException ioe) {
                    Log.d(TAG, "loadConfiguration::IOException: " + ioe.getMessage());
                    this.notifyServiceRunning(VPNS_STATUS_CONFIG_ERROR,
                            "Remoting: error opening configuration");
                    client_thread = null;
                    return;
                }
            }
            ClientAPI_Config config = new ClientAPI_Config();
            // The configuration must pass evaluation before credentials are given and connect is
            // called. connect registers this service as the receiver for events and callbacks.
            config.setContent(vpnConfig);
            config.setCompressionMode("yes"); // TODO: study this
            ClientAPI_EvalConfig eval = client_thread.eval_config(config);
            if (eval.getError()) {
                client_thread = null;
                vpnConfig = null;
                throw new ConfigError("OpenVPN config file parse error: " + eval.getMessage());
            }
            ClientAPI_ProvideCreds creds = new ClientAPI_ProvideCreds();
            // The credentials object is empty, so the profile has to hold everything needed to
            // authenticate.
            client_thread.provide_creds(creds);
            client_thread.connect(this);
        } else {
            Log.d(TAG, "OpenVPN seems already running!!!");
        }
    }

    /**
     * Safe to call repeatedly. It waits briefly for the client thread to end, then clears the
     * reference so the next start builds a new client.
     */
    private void stopOpenVPN() {
        Log.d(TAG, ">>> stopOpenVPN ...");
        if (client_thread != null) {
            client_thread.stop();
            client_thread.wait_thread_short();
            client_thread = null;
        }
    }

    // utility function: reads all data from provided InputStream
    private static String readStream(InputStream is) throws IOException {
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];

            int read;
            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } finally {
            is.close();
        }
    }

    // loads OpenVPN profile from the file
    private String loadConfiguration(boolean reload) throws FileNotFoundException, IOException {
        if (!reload && vpnConfig != null)
            return vpnConfig;
        vpnConfig = null;
        Context ctx = getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        prefs.getBoolean("pref_remoting_configured", false);
        // profile_name is set only by the ACTION_VPNCONF path, from the lserver preference.
        InputStream in = openFileInput(profile_name);
        vpnConfig = readStream(in);
        return vpnConfig;
    }

    private void notifyServiceRunning(int type, String message) {
        Intent i = new Intent("com.zensavik.intent.ACTION_SERVICESTATUS");
        // A status broadcast still waiting for delivery is replaced by this one, so receivers may
        // see only the latest status.
        i.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        i.putExtra("service", TAG);
        i.putExtra("status", type);
        if (message != null) {
            i.putExtra("message", message);
        }
        sendBroadcast(i);
    }

    // callbacks coming from native OpenVPNClientThread!
    @Override
    public void event(ClientAPI_Event event) {
        boolean err = event.getError();
        String name = event.getName();
        Log.i(TAG, "EVENT: err=" + err + " name=" + name + " info='" + event.getInfo() + "'");
        if (err && name.contains("AUTH_FAILED")) {
            Log.d(TAG, "An error occurred as VPN event, try to restart things...");
            // try to restart all our network setup
            Intent i = new Intent("com.zensavik.intent.ACTION_SERVICERESTART");
            i.setClassName(this.getApplicationContext(), VideoService.class.getCanonicalName());
            i.putExtra("checkReconnection", true);
            this.getApplicationContext().startService(i);
        }
        else if (name.equals("CONNECTED")) {
            // send intent to restart VideoService to pick up vpn configuration info
            Intent i = new Intent("com.zensavik.intent.ACTION_SERVICERESTART");
            i.setClassName(this.getApplicationContext(), VideoService.class.getCanonicalName());
            i.putExtra("useRemoting", true);
            // These are whatever mTunBuilder holds when CONNECTED arrives. The gateway is also
            // sent as the server address that VideoService should use.
            i.putExtra("vpnAddress", mTunBuilder.tunAddress);
            i.putExtra("vpnGateway", mTunBuilder.tunGateway);
            Log.d(TAG, "Using gateway info as server address: " + mTunBuilder.tunGateway);
            i.putExtra("vpnServerAddr", mTunBuilder.tunGateway);
            this.getApplicationContext().startService(i);
        }
        else if (name.equals("RECONNECTING")) {
            /*
            A reconnection is in progress, this might take a while so we must notify the Video Service
            to suspend its action, or video sink will get unresponsive as we are close to a clean
            shutdown
             */
            Log.d(TAG, "PORCO DiTO! devo avvisare il VideoService!!!");
            Intent i = new Intent(ACTION_VPNNOTIFY);
            i.setClassName(this.getApplicationContext(), VideoService.class.getCanonicalName());
            i.putExtra("message", VPNS_STATUS_RECONNECT);
            this.startService(i);
        }
    }

    @Override
    public void external_pki_cert_request(ClientAPI_ExternalPKICertRequest req) {
        // TODO see Android SDK's PrivateKey
        req.setError(true);
        req.setErrorText("cert request failed: external PKI not implemented");
    }

    @Override
    public void external_pki_sign_request(ClientAPI_ExternalPKISignRequest req) {
        // TODO see Android SDK's PrivateKey
        req.setError(true);
        req.setErrorText("sign request failed: external PKI not implemented");
    }

    @Override
    public void log(ClientAPI_LogInfo log) {
        Log.i(TAG, "LOG: " + log.getText());
    }

    @Override
    public void done(ClientAPI_Status status) {
        // connection terminated, cleaning up
        Log.i(TAG, "DONE ClientAPI_Status: err=" + status.getError() + " msg='" + status.getMessage() + "'");
        // The client reference is not cleared here; onDestroy stops the client when the service
        // goes down.
        this.stopSelf();
    }

    // overrides since we are VpnService implementation

    @Override
    public boolean socket_protect(int socket) {
        // to work, this needs all be the service API!!!
        boolean protect = OpenVPNService.this.protect(socket);
        Log.d(TAG, "socket_protect called! result = " + protect);
        return protect;
    }

    @Override
    public boolean pause_on_connection_timeout() {
        Log.d(TAG, "pause_on_connection_timeout called!");
        // TODO: check here if we are connected otherwise return true
        return false;
    }

    @Override
    public TunBuilder tun_builder_new() {
        Log.d(TAG, "tun_builder_new called!");
        // The same TunBuilderImpl is returned for every session. event() reads its address fields.
        return mTunBuilder;
    }


    @Override
    public void onDownloadResult(String s) {
        // Only the first 30 characters of the profile are logged.
        Log.d(TAG, "onDownloadResult: " + (s != null && s.length() > 30 ? (s.substring(0,30) + "[...]") : s));
        getting_profile = false;
        Context ctx = getApplicationContext();

        SharedPreferences prefs = ctx.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        // Null means the download failed. VideoService is restarted and this service stops without
        // touching the preferences.
        if (s == null) {
            // TODO: remove contactURL content
            Intent i = new Intent("com.zensavik.intent.ACTION_SERVICERESTART");
            i.setClassName(ctx, VideoService.class.getCanonicalName());
            ctx.startService(i);
            OpenVPNService.this.stopSelf();
            return;
        }
        String cid = null;
        // Matches a whole line of the form #clientID=value#. For example, "#clientID=ab12#" gives
        // cid "ab12". The greedy group keeps inner hashes, so "#clientID=a#b#" gives "a#b".
        Pattern clientid_pttrn = Pattern.compile("^#clientID=(.+)#$", Pattern.MULTILINE);
        Matcher matcher = clientid_pttrn.matcher(s);
        try {
            if (matcher.find())
                cid = matcher.group(1);
        } catch (IllegalStateException ise) {
            Log.d(TAG, "Cannot find match for client-id in downloaded profile: " + ise.getMessage());
            // TODO handle downloading errors!
        }
        Log.d(TAG, "found CN=" + cid);
        // If no client id line is found, the CN already stored is kept. The profile is marked
        // configured either way.
        prefs.edit()
                .putBoolean("pref_remoting_configured", true)
                .putString("pref_remoting_cn", cid != null ? cid : prefs.getString("pref_remoting_cn", null))
                .apply();
        if (profile_name != null) {
            Log.d(TAG, "writing profile to " + profile_name);
            try {
                FileOutputStream outputStream = openFileOutput(profile_name, Context.MODE_PRIVATE);
                // Existing content is overwritten. Write errors are only logged.
                outputStream.write(s.getBytes());
                outputStream.close();
            } catch (FileNotFoundException fileNotFoundException) {
                Log.d(TAG, "FileNotFoundException: " + fileNotFoundException.getMessage());
            } catch (IOException ioException) {
                Log.d(TAG, "IOException: " + ioException.getMessage());
            }
        }
        // Starting goes back through onStartCommand, so the VPN permission check runs before
        // connecting. This happens even if writing the profile failed; in that case loading it
        // later reports a missing file.
        Intent i = new Intent(OpenVPNService.ACTION_STARTVPN);
        i.setClassName(this.getApplicationContext(), this.getClass().getCanonicalName());
        startService(i);
    }

    /**
     * Only the host of the configured server is used. Its port and path are dropped. Returns null
     * on any failure, including when remoting_main_server is null or malformed.
     */
    @Override
    public Certificate getCertificate() {
        InputStream caInput = null;
        Certificate certificate = null;
        try {
            URL u = new URL(remoting_main_server);
            URL server = new URL("http://" + u.getHost() + "/security/lighttpd.crt");
            URLConnection conn = server.openConnection();
            caInput = new BufferedInputStream(conn.getInputStream());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificate = cf.generateCertificate(caInput);

        } catch (CertificateException e) {
            Log.d(TAG, "CertificateException: " + e.getMessage());
        } catch (MalformedURLException me) {
            me.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "error retrieving certificate from server: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    Log.d(TAG, "error closing caInput: " + e.getMessage());
                }
            }
        }
        return certificate;
    }
}
