/*
 * Runs a long-lived service that finds a server, creates and registers the native engine against
 * it, and keeps that link alive with a ping watchdog. The server comes from one of three places: a
 * remote lookup over a VPN tunnel, a cached address, or multicast DNS discovery. Start requests
 * arrive in onStartCommand. Command intents go to handleCommand, and restart actions launch a
 * ServiceInitializer thread. Results go back to other components as broadcasts and status
 * notifications, and static callbacks from the native side reach the running service through the
 * mVService singleton. The main thread, worker threads and the timer share the server fields, the
 * mReady flag, the initializer thread and the monitor timer, which is why stopActiveConnection
 * runs before a restart starts a new initializer.
 */
package com.zensavik.vds_phone.services;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.DevicesContract;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.InfoMessage;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.utils.HtmlExt;
import com.zensavik.vds_phone.MainActivity;
import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.SipService;
import com.zensavik.vds_phone.launcher.DevicesContentProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main Video service
 *
 * Background service that turns command intents into native engine calls and sends the results
 * back as broadcasts. Most branches do the native call on a new worker thread, so handleCommand
 * returns at once and callers must listen for the reply broadcast rather than expect a result in
 * place.
 *
 * Service wrapping native video calls. Each public method catches any exception from the native
 * call, logs it and turns it into a sentinel (-1 for ints, null for strings and objects), so
 * callers must check the return value rather than catch.
 */
public class VideoService extends Service implements
        OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback {
    public static final String TAG = "VideoService";

    /**
     * Placeholder hardware address. A Wi-Fi network whose BSSID equals this text is never used to
     * match the network cache, and its data is never written to that cache.
     */
    public final static String WIFI_INFO_DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * Action that onStartCommand treats as a push wake-up. It sets awake_from_push and runs the
     * watchdog check. If the link is stale, the initializer started by that check skips discovery
     * when remoting is enabled.
     */
    public static final String AWAKE_FROM_PUSH_MESSAGE = "com.infiniteplay.android.action.AWAKE_FROM_PUSH_MESSAGE";
    /**
     * Action placed on the SIP service intent that CheckSOAPConnectionTask sends on each monitor
     * tick while pongs are recent.
     */
    public static final String KEEP_ALIVE_FROM_VIDEOSERVICE = "com.infiniteplay.android.action.KEEP_ALIVE_FROM_VIDEOSERVICE";
    /**
     * Name of the preferences file that holds last_update_id, doctor_mode, autoreply,
     * controller_filter, friendly_name and push_token. The code also opens this file by its
     * literal name.
     */
    public static final String VIDEOSERVICE_PREFERENCE_NAME = "video_preferences";

    /**
     * Controls only logi. loge and the direct Log calls always write.
     */
    static final boolean mDebugEnabled = true;
    /**
     * Folder that getBlobMessagePath moves received files into and that isInsideDownloadFolder
     * uses as its boundary. The value is computed once, when the class is loaded.
     */
    private static final String messageDownloadPath = Environment.getExternalStorageDirectory() + "/Download/";

    /**
     * Folder prepared before a call camera shot is requested. The code creates it with mkdir,
     * which makes only the last level, so the public Pictures folder must already exist.
     */
    public final static String CALL_CAMERA_SHOTS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/InfinitePlay/";

    // I/O
    private final static boolean REQUESTQUEUE_ENABLED = true;
    /**
     * Upper limit on the number of intents held while the service is not ready. Once the queue
     * grows past five, handleCommand drops the oldest entry.
     */
    private final static int REQUESTQUEUE_LENGHT = 5;

    /**
     * Error text that manageRemoteResponseError stores just before it interrupts the initializer.
     * The initializer's wait loop posts its own generic error only while this text is empty, so
     * the user sees one message, not two. It is reset to empty before each remote lookup.
     */
    private static String gInterruptReason = "";

    /**
     * Multicast DNS service type browsed during discovery. The discovery code passes the same
     * literal to addServiceListener and removeServiceListener.
     */
    private static final String SERVICE_TYPE = "_x-ZAsteriskServerKA._tcp.local.";

    /**
     * Singleton reference, overwritten by each constructor call. The static callbacks from the
     * native side reach the running service only through it, so they depend on the system having
     * created the service first.
     */
    public static VideoService mVService = null;

    /**
     * Set in onCreate. It cancels the status and message notifications and posts the reboot
     * countdown.
     */
    private NotificationManager mNM;
    /**
     * Connectivity receiver. It is registered at the end of onCreate and unregistered in
     * onDestroy.
     */
    private NetworkReceiver mNetReceiver;

    private IntentFilter mMsgFilter;
    /**
     * Wall-clock time of the last pong. pingReceivedCallback and createMonitor set it to now, and
     * stopActiveConnection sets it to 0, so the next checkConnectionValidity always sees a stale
     * link and reconnects.
     */
    private static long mLastReceivedPingTimeMs = 0;
    private static boolean mFirstPing = true;
    public static HashMap<String, String> objectIds = new HashMap<String, String>();
    /**
     * Intents received before mReady becomes true. The list is created on first use, then drained
     * and set back to null by checkRequestQueue.
     */
    private List<Intent> mRequestQueue;
    /**
     * Player for the message tone. It is null until the first message, and again after
     * stopIncomingRingtone releases it.
     */
    private MediaPlayer mRingPlayer;
    /**
     * When true, the list and configuration getters return built-in sample data or skip the native
     * call, the save methods only dump their argument, and createMonitor does nothing.
     */
    private boolean mTestMode = false;

    /**
     * Fixed notification ids keep the message notification separate from the status notification,
     * so one never replaces the other.
     */
    private final static int NOTIFY_RECEIVED_MESSAGE = 66;
    private final static int NOTIFY_CONF_ERROR = 69;
    /**
     * Id shared by notify and startForeground, so each status update replaces the previous status
     * notification. onDestroy cancels it.
     */
    private final static int NOTIFY_SERVICE_RUNNING = 70;
    /**
     * Partial wake lock held from onCreate until onDestroy. It keeps the CPU running the timer and
     * worker threads while the screen is off.
     */
    PowerManager.WakeLock mPowerLock;
    /**
     * Wi-Fi lock taken by the initializer on Wi-Fi networks and released by stopActiveConnection.
     */
    WifiManager.WifiLock mWFLock;

    // watchdog for ping
    private static final long RECEIVED_PING_TIMEOUT = 3 * 15 * 1000;

    static {
        // Loaded when the class is initialized, before any instance exists. The native methods
        // declared below bind to these libraries, and a library that cannot be loaded makes class
        // initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("common");
        System.loadLibrary("ip_soap_common");
        System.loadLibrary("ip_utilities");
        System.loadLibrary("ip_client_service_server");
        System.loadLibrary("ip_asterisk_service_client");
        System.loadLibrary("videojni");
    }

    /**
     * Server address and port found through the cache, discovery or the remote lookup. Each
     * initializer run first sets them to empty and 0, and that empty/0 pair is what
     * shouldStartRemoting and the remote wait loop read as "no server known".
     */
    private String soap_service_ip_address = "";
    private int soap_service_port = 0;
    /**
     * Server name, compared with discovered service names after their colons are removed and the
     * names upper-cased. Null means the first server that resolves is accepted, and its name is
     * then written into the account.
     */
    private String soap_service_name = null;

    /**
     * The send loop treats the exact text Text as a text message and every other type as a blob.
     */
    public final static String MSG_TYPE_TEXT = "Text";
    public final static String MSG_TYPE_FILE = "File";

    /**
     * Preferences file that holds the last working server address and network identity, plus the
     * generated local_uuid used in place of a missing hardware address.
     */
    public final static String NETWORK_DATA = "networkcached";


    /**
     * Application context, set in onCreate. It stays null on an instance that never ran onCreate,
     * such as one built by getInstance.
     */
    private Context mContext = null;
    /**
     * Own object id, taken from the first account of the app's account type. The initializer polls
     * until this is set before it registers.
     */
    public String mObjectID = null;
    /**
     * Friendly name loaded from sip_preferences, with the object id as fallback.
     * notifyNameOrLocationCallback overwrites it in memory only.
     */
    public String mNameOrLocation = "";
    // master user object id
    public String mMasterObjectID = null;
    /**
     * True from the first pong after registration until stopActiveConnection. While it is false,
     * handleCommand queues most commands instead of running them.
     */
    private boolean mReady = false;
    /**
     * Makes pingReceivedCallback run its one-time setup only on the first pong. A successful
     * registration sets it back to true, so each new connection gets that setup once.
     */
    private boolean firstPing = true;
    /**
     * Commands already present in the request queue. While the service is not ready, a later
     * intent with the same command number is dropped, not queued.
     */
    private Set<Integer> mRequestIndexer = new HashSet<Integer>();
    /**
     * Unread message count shown in the message notification. removeNotifymessageReceived resets
     * it to 0.
     */
    public int messageReceived = 0;

    public String MYTYPE = "Zendelix_Contact";
    public String[] PHONE_PROJECTION = new String[] {
            android.provider.ContactsContract.Data.DISPLAY_NAME };

    /**
     * Status codes stored in service_status and sent as the status extra. notifyServiceRunning
     * shows a notification for CONNECTING, DISCOVERED, CONNECTED, NEEDREMOTING, NOTFOUND and
     * ERROR. STARTED and RESTART fall to the default branch and only broadcast. UNKNOWN only
     * leaves the foreground state.
     */
    public final static int VD_STATUS_UNKNOWN = 0;
    public final static int VD_STATUS_STARTED = 1;
    public final static int VD_STATUS_CONNECTING = 2;
    public final static int VD_STATUS_DISCOVERED = 3;
    public final static int VD_STATUS_CONNECTED = 4;
    public final static int VD_STATUS_NEEDREMOTING = 5;
    public final static int VD_STATUS_NOTFOUND = 6;
    public final static int VD_STATUS_ERROR = 7;
    public final static int VD_STATUS_RESTART = 8;

    // Notification Channels
    private final String channelID = "videoservice";
    private final String channelName = "main service";
    private final String channelDesc = "Status messages about ipCall app";

    /**
     * Last status passed to notifyServiceRunning. onStartCommand sends it back when asked with the
     * ACTION_SERVICESTATUS action.
     */
    public int service_status = VD_STATUS_UNKNOWN;

    /**
     * Connectivity state written by checkNetworkValid. mNetworkType is -1 when there is no active
     * network or its type is not accepted.
     */
    private boolean mNetworkConnected = false;
    private int mNetworkType = -1;
    /**
     * Hardware address text from the first interface that reports one in searchLocalIP. If it is
     * still null when the engine is created, a UUID stored in the network cache is used instead.
     */
    private String mMacAddress = null;
    /**
     * mUseRemoting is set when VPN data has arrived and the tunnel is in use. mRemotingEnabled
     * mirrors the remoting preference and is reloaded on every checkNetworkValid call.
     */
    private boolean mUseRemoting = false;
    private boolean mRemotingEnabled = false;
    private boolean mRemotingConfigured = false;
    /**
     * Remoting settings read from sip_preferences when the initializer takes the remoting path.
     * getCertificate also takes its host from mRemotingServer.
     */
    private String mRemotingLocalServer = null;
    private String mRemotingCN = null;
    private String mRemotingServer = null;
    /**
     * Tunnel address, gateway and VPN server address taken from the VPN restart intent.
     * stopOpenVPNService clears all three.
     */
    private String tunAddress = null;
    private String tunGateway = null;
    private String vpnServerAddr = null;
    /**
     * Number of failed remote lookups in the current attempt. One retry through the VPN server
     * address is allowed before the error is reported.
     */
    private int downloadRetry = 0;

    /**
     * Returns false only when the id equals this service's own object id, so the device list and
     * user notifications never show the phone itself. It reads mVService, so the service must
     * already exist.
     */
    private static boolean isDeviceVisible(String device) {
        boolean ret = true;
        /* filter myself */
        if (device.equals(mVService.mObjectID)) {
            ret = false;
            logi("isDeviceVisible", "skip myself: " + device);
        }
        logi("isDeviceVisible", device + " IS " + (ret ? "VISIBLE" : "NOT VISIBLE"));
        return ret;
    }

    private static void logi(String function, String msg) {
        if (mDebugEnabled)
            Log.i(TAG, "[" + function + "] " + msg);
    }

    private static void loge(String function, String msg) {
        Log.e(TAG, "[" + function + "] " + msg);
    }

    /**
     * Returns the running service if one has been created. Otherwise it builds a bare instance
     * that never ran onCreate, so code on it that needs mContext fails.
     */
    public static VideoService getInstance() {
        if (mVService == null)
            mVService = new VideoService();
        return mVService;
    }

    /**
     * Each construction replaces the singleton. The system builds the service through this
     * constructor before onCreate runs.
     */
    public VideoService() {
        mVService = this;
    }

    protected boolean mWaitingSipUnregister = false;
    protected int mWaitingSipUnregisterCount = 0;

    /**
     * Watchdog check, called from the monitor timer, from push wake-ups and for start intents with
     * no command and no action. The link counts as alive when a pong arrived within the last 45 s,
     * which is three 15 s monitor periods; a last pong 50 000 ms ago gives false. On a stale link
     * with no initializer running, the connection is torn down and a new ServiceInitializer
     * starts. Synchronized, so two concurrent calls of this method cannot both start an
     * initializer.
     */
    protected synchronized boolean checkConnectionValidity() {
        logi("CheckSOAPConnectionTask/run", "check soap connection...");
        Date date = new Date();
        long now = date.getTime();
        boolean recentlyReceived = (now - mLastReceivedPingTimeMs) < RECEIVED_PING_TIMEOUT;
        logi("CheckSOAPConnectionTask/run", "Keep Alive is valid: " + recentlyReceived + "[" + now + " - " + mLastReceivedPingTimeMs + "]");

        if (!recentlyReceived) {
            // An initializer that is still working is left alone, because it posts its own result
            // when it finishes or fails.
            if (mServiceInitializerThread != null && mServiceInitializerThread.getState() != Thread.State.TERMINATED) {
                // ServiceInitializer in execution...
            } else {
                // Teardown comes first because stopActiveConnection nulls and joins the current
                // initializer. An initializer started before the teardown would be stopped by it
                // straight away.
                stopActiveConnection();
                logi("CheckSOAPConnectionTask.run()", " -*- Run ServiceInitializer!!! -*-");
                mServiceInitializerThread = new Thread(new ServiceInitializer());
                mServiceInitializerThread.start();
            }
        }

        return recentlyReceived;
    }

    // --------------------------------------
    //
    // SOAP ALARM HANDLING
    //
    // --------------------------------------

    public static final int ALARM_AUTO_RECONNECT_ID = 48;
    /**
     * Action of the restart intents sent by the reconnect alarm and by the VPN setup.
     * onStartCommand handles it.
     */
    public static final String VIDEOSERVICE_RESTART = "com.zensavik.intent.ACTION_SERVICERESTART";

    /**
     * Schedules a one-shot restart of this service at alarmTime on the elapsed-realtime clock,
     * waking the device if needed. The fixed request code and FLAG_UPDATE_CURRENT make every call
     * reuse one PendingIntent, so a new alarm replaces any alarm still pending instead of adding a
     * second one.
     */
    public static void createConnectionAlarm(Context ctx, long alarmTime) {
        Intent intent = new Intent(ctx, VideoService.class);
        intent.setAction(VIDEOSERVICE_RESTART);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, ALARM_AUTO_RECONNECT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
    }

    /**
     * Builds a PendingIntent equal to the one made by createConnectionAlarm, so the alarm manager
     * finds and cancels that alarm. The initializer calls this first, so a leftover alarm cannot
     * start a second attempt in the middle of the current one.
     */
    public static void cancelConnectionAlarm(Context ctx) {
        Intent intent = new Intent(ctx, VideoService.class);
        intent.setAction(VIDEOSERVICE_RESTART);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, ALARM_AUTO_RECONNECT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Arms the restart alarm and returns the delay in seconds when the retry preference is on;
     * otherwise it returns 0 and sets no alarm. The preference stores seconds as text: "30" sets
     * the alarm 30 000 ms after now and returns 30 for the status message. Text that is not a
     * number throws NumberFormatException to the caller.
     */
    private long checkReconnectionStatus() {
        long ret = 0;
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        boolean reconnect = prefs.getBoolean("pref_retry_connection", false);
        Log.d(TAG, "auto reconnect: " + reconnect);
        if(reconnect) {
            String delay = prefs.getString("pref_retry_connection_delay", "30");
            long millis = Long.parseLong(delay);

            long alarmTime = (millis * 1000) + SystemClock.elapsedRealtime();
            createConnectionAlarm(this.getApplicationContext(), alarmTime);
            Log.d(TAG, "Set wakeup alarm in " + millis + "ms and exiting.");
            ret = millis;

        }

        return ret;
    }


    /**
     * Reads the last working connection data into a Bundle, adding only keys that hold something:
     * serverAddr when not empty, serverPort when above 0, and the other keys when stored. An empty
     * Bundle tells the initializer there is no cache to try.
     */
    private Bundle getCachedNetworkData() {
        Bundle dataBundle = new Bundle();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NETWORK_DATA, Context.MODE_PRIVATE);
        String s;

        s = sharedPreferences.getString("serverAddr", "");
        if(!s.isEmpty()) {
            dataBundle.putString("serverAddr", s);
        }

        int i = sharedPreferences.getInt("serverPort", 0);
        if(i > 0) {
            dataBundle.putInt("serverPort", i);
        }

        if (sharedPreferences.contains("serverName")) {
            s = sharedPreferences.getString("serverName", "");
            dataBundle.putString("serverName", s);
        }

        if (sharedPreferences.contains("useWifi")) {
            boolean b = sharedPreferences.getBoolean("useWifi", false);
            dataBundle.putBoolean("useWifi", b);
        }

        if (sharedPreferences.contains("wifiSSID")) {
            s = sharedPreferences.getString("wifiSSID", "");
            dataBundle.putString("wifiSSID", s);
        }

        if (sharedPreferences.contains("wifiBSSID")) {
            s = sharedPreferences.getString("wifiBSSID", "");
            dataBundle.putString("wifiBSSID", s);
        }

        if (sharedPreferences.contains("ethAddr")) {
            s = sharedPreferences.getString("ethAddr", "");
            dataBundle.putString("ethAddr", s);
        }

        Log.d(TAG, "Retrieved network data: " + dataBundle);

        return dataBundle;
    }

    /**
     * Writes all seven keys from the Bundle. A key missing from the Bundle is stored as null, 0 or
     * false, and a null string removes that preference, so an Ethernet save drops the old Wi-Fi
     * keys and a Wi-Fi save drops ethAddr. apply writes in the background.
     */
    private void setCachedNetworkData(Bundle data) {
        Log.d(TAG, "Saving network data: " + data);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NETWORK_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("serverAddr", data.getString("serverAddr"));
        editor.putInt("serverPort", data.getInt("serverPort"));
        editor.putString("serverName", data.getString("serverName"));
        editor.putBoolean("useWifi", data.getBoolean("useWifi"));
        editor.putString("wifiSSID", data.getString("wifiSSID"));
        editor.putString("wifiBSSID", data.getString("wifiBSSID"));
        editor.putString("ethAddr", data.getString("ethAddr"));

        editor.apply();

    }

    /**
     * Clears the whole file, including local_uuid, so the next attempt must discover the server
     * and may generate a new fallback id.
     */
    private void clearCachedNetworkData() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NETWORK_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear().apply();
    }

    /**
     * Decides whether the active network may carry the connection, and records its state. Ethernet
     * and Wi-Fi always count. Mobile data counts only when the remoting preference is on, and this
     * call reloads that preference into mRemotingEnabled. An active mobile network with remoting
     * off returns false and sets mNetworkType to -1. The lock makes sure concurrent callers never
     * see the connected flag from one call with the type from another.
     */
    protected boolean checkNetworkValid() {
        synchronized (mCheckNetworkValidLock) {
            boolean result = false;
            boolean found = false;
            ConnectivityManager conmang = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;

            SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
            mRemotingEnabled = prefs.getBoolean("pref_remoting_enable", false);

            Log.d(TAG, "checkNetworkValid: remoting enable from shared prefs is " + mRemotingEnabled);

            ArrayList<Integer> networkTypes = new ArrayList<Integer>();
            networkTypes.add(ConnectivityManager.TYPE_ETHERNET);
            networkTypes.add(ConnectivityManager.TYPE_WIFI);
            if(mRemotingEnabled)
                networkTypes.add(ConnectivityManager.TYPE_MOBILE);

            networkInfo = conmang.getActiveNetworkInfo();

            if (networkInfo != null) {
                found = networkTypes.contains(networkInfo.getType());
            }

            if (found) {
                Log.d(TAG, "There is a connection of type: " + networkInfo.getTypeName());
                result = true;
                mNetworkConnected = networkInfo.isConnected();
                mNetworkType = networkInfo.getType();
            } else {
                mNetworkConnected = false;
                mNetworkType = -1;
            }

            return result;
        }
    }

    /**
     * Builds a random id from a fixed prefix and four dash-separated three-digit groups. Each
     * group runs from 000 to 998, because nextInt(999) never returns 999.
     */
    private String generateFakeMacAddress()
    {
        Random r = new Random();
        String lr = "infiniteplay";

        for (int i=0; i<4; ++i) {
            lr = lr.concat(String.format("-%03d", r.nextInt(999)));
        }
        Log.d(TAG, "generateFakeMacAddress: " + lr);
        return lr;

    }

    /**
     * Lists the IPv4 addresses of interfaces that are up and not loopback. It leaves out rmnet
     * interfaces, and leaves out tun interfaces unless remoting is in use. The result is empty
     * when nothing qualifies or the interface enumeration throws.
     */
    private List<InetAddress> searchLocalIP(int networkType)
    {
        Log.d(TAG, "searchLocalIP with mUseRemoting = " + mUseRemoting);

        List<InetAddress> addresses = new ArrayList<InetAddress>();
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                Log.d(TAG, "NetworkInterface " + intf.getDisplayName() + ", mac: " + mac);


                // Captured once, before the skip tests, so the address can come from any interface
                // that reports one, even one that is down. Each byte becomes a colon and two
                // lowercase hex digits, and the leading colon is then cut: bytes 0x00, 0x1a and
                // 0xff give 00:1a:ff.
                if(mMacAddress == null && mac != null) {
                    int i;
                    String s = "";
                    for(i = 0; i < mac.length; i++) {
                        s = s.concat(String.format(":%02x", mac[i]));
                    }
                    Log.d(TAG, "Mac conversion = " + s);
                    mMacAddress = s.substring(1);
                }

                boolean skip = intf.isLoopback() || !intf.isUp();
                if(skip) {
                    continue;
                }
                // Tunnel interfaces are kept only on the remoting path, where the tunnel address
                // serves as the local address.
                if(!mUseRemoting) {
                    skip = skip || intf.getName().startsWith("tun");
                }
                if(skip) {
                    continue;
                }
                if(intf.getName().contains("rmnet")) {
                    // skip mobile data network ...
                    continue;
                }
                Log.d(TAG, "check conf for " + intf.getName());
                List<InetAddress> intf_addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : intf_addrs) {
                    // IPv6 addresses are dropped, because later steps build subnet prefixes from
                    // dotted IPv4 text.
                    if (addr instanceof Inet6Address) continue;
                    addresses.add(addr);
                }
            }
        }
        catch (SocketException e)
        {
            Log.d(TAG, "Exception retrievieng local ip: " + e.getMessage());
        }

        return addresses;
    }

    /**
     * Callback for the remote lookup that the initializer starts. On success it fills the server
     * address and port, which ends the initializer's wait loop. A null result is retried once
     * through the VPN server address over HTTP. A second null, an error flag, an inactive server,
     * or text that is not a JSON object all go to manageRemoteResponseError.
     */
    @Override
    public void onDownloadResult(String result) {
        Log.d(TAG, "onDownloadResult: " + (result!=null?(result.length() > 30?result.substring(0,30).concat("[...]"):result):result));

        try {
            if (result == null) {
                // downloadRetry is reset to 0 before each lookup. The first null therefore raises
                // it to 1 and retries, and the second raises it to 2 and gives up.
                if (++downloadRetry > 1) {
                    Log.d(TAG, "Null download result and max retry reached!!!");
                    manageRemoteResponseError(null, null);
                    return;
                }

                Log.d(TAG, "Null download result, try with vpn uri: " + vpnServerAddr);
                String uri = String.format("http://%s/getmyserver.py?cn=%s", vpnServerAddr, mRemotingCN);
                DownloadAsyncTask asyncTask = new DownloadAsyncTask(this);
                asyncTask.execute(uri);
            } else {

                JSONTokener jsonTokener = new JSONTokener(result);
                // For JSON that is not an object, nextValue returns a String, a number or an
                // array. The cast then throws ClassCastException, which is handled below the same
                // way as invalid JSON.
                JSONObject json = (JSONObject) jsonTokener.nextValue();

                // A missing err or active key throws JSONException and ends in the same error path
                // as invalid JSON.
                if (json.getBoolean("err") ||
                        (!json.getBoolean("active"))) {
                    manageRemoteResponseError(null, json);
                } else {
                    soap_service_ip_address = json.getString("ipaddr");
                    soap_service_port = json.getInt("port");
                }
            }
        }
        catch (JSONException e) {
            Log.d(TAG, "onDownloadResult: Invalid json result: " + e.getMessage());
            manageRemoteResponseError(result, null);
        }
        catch (ClassCastException e) {
            Log.d(TAG, "onDownloadResult: Error casting to JSON " + e.getMessage());
            manageRemoteResponseError(result, null);
        }
    }

    /**
     * Turns a failed remote lookup into an ERROR status. The text is the server's message when err
     * is true or active is true, a fixed notice when active is false, and a generic line when
     * there is no JSON or a key is missing. If an initializer is running, the text goes into
     * gInterruptReason before the thread is interrupted, so its wait loop returns without posting
     * a second error.
     */
    private void manageRemoteResponseError(String httpResult, JSONObject jsonResult) {
        String error_message = null;
        try {
            if(jsonResult != null) {
                boolean is_err = jsonResult.getBoolean("err");
                boolean active = true;
                if (!is_err) {
                    active = jsonResult.getBoolean("active");
                    if (!active) {
                        error_message = "Your InfinitePlay server is not active at the moment.";
                    } else {
                        error_message = jsonResult.getString("message");
                    }
                } else {
                    error_message = jsonResult.getString("message");
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException extracting response data: " + e.getMessage());
        }

        // Nulling the field also makes the interrupted initializer's stopWorking checks return
        // true.
        if(mServiceInitializerThread != null) {
            if(error_message != null)
                gInterruptReason = error_message;
            mServiceInitializerThread.interrupt();
            mServiceInitializerThread = null;
        }

        if(httpResult != null) {
            Log.d(TAG, "RECEIVED ERR: " + httpResult);
        }
        notifyServiceRunning(VD_STATUS_ERROR,
                error_message == null?"Unable to connect via remoting.":error_message);

    }

    /**
     * Fetches the remoting server's X.509 certificate over an http URL at a fixed path on the host
     * of mRemotingServer. It returns null when that setting is null or malformed, when the fetch
     * fails, or when the data does not parse as a certificate. The stream is closed in every case.
     */
    @Override
    public Certificate getCertificate() {

        Certificate ca = null;
        BufferedInputStream caInput = null;

        try {
            URL remotingServerUrl = new URL(mRemotingServer);
            URL url = new URL("http://" + remotingServerUrl.getHost() + "/security/lighttpd.crt");
            URLConnection urlConnection = url.openConnection();
            caInput = new BufferedInputStream(urlConnection.getInputStream());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ca = cf.generateCertificate(caInput);
        } catch (MalformedURLException e) {
            Log.d(TAG, "Exception preparing Certificate: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "Exception preparing Certificate: " + e.getMessage());
            e.printStackTrace();
        } catch (CertificateException e) {
            Log.d(TAG, "CertificateException: " + e.getMessage());
        } finally {
            if(caInput != null)
                try {
                    caInput.close();
                } catch (IOException e) {
                    Log.d(TAG, "error closing caInput: " + e.getMessage());
                }
        }

        return ca;
    }

    /**
     * Cancels the timer and drops its cancelled tasks. Callers must then null their own field,
     * because a cancelled Timer cannot schedule anything again, and createMonitor builds a new
     * timer only while the field is null.
     */
    private void checkAndResetTimer(Timer timer) {
        if(timer != null) {
            Log.i(TAG, "Resetting and deleting timer");
            timer.cancel();
            timer.purge();
        }
        else {
            Log.i(TAG, "Timer already null.");
        }
    }

// ------------------------------------------------------
//
// --- Service internal logic ---
//
// -----------------------------------------------------

    // interface to Activities
    private final IBinder mBinder = new LocalBinder();

    /**
     * Local Binder used to access VideoService object
     *
     */
    public class LocalBinder extends Binder {
        /**
         * Hands in-process clients that bind to the service the running instance itself.
         */
        public VideoService getService() {

            return VideoService.this;
        }
    }

    /**
     * Monitor timer. While it is non-null, createMonitor keeps it and does not build another.
     */
    private Timer mCheckSOAPConnectionTimer = null;
    private int mRuntimeVersion = 0;

    /**
     * The initializer thread currently allowed to work. It is volatile because the main thread,
     * the timer and the receiver replace it or set it to null. An initializer whose own thread no
     * longer equals this field stops at its next stopWorking check.
     */
    private volatile Thread mServiceInitializerThread = null;

    /**
     * Set on a push wake-up. The next initializer reads it and clears it, and skips discovery when
     * remoting is enabled.
     */
    boolean awake_from_push = false;

    /**
     * Separate locks, so a network check, the remoting decision, a teardown and JmDNS create or
     * close never block one another.
     */
    private final Object mCheckNetworkValidLock = new Object();
    private final Object mShouldStartRemotingLock = new Object();
    private final Object mStopActiveConnectionLock = new Object();
    private final Object mJmdnsLock = new Object();

	/**
	 * True only when no server is known (empty address and port 0), the network is connected and
	 * remoting is enabled. In that case it posts NEEDREMOTING, which either starts the VPN
	 * directly or shows a notification asking the user to allow it.
	 */
	private boolean shouldStartRemoting() {
		synchronized (mShouldStartRemotingLock) {
			Log.d("VideoService", "shouldStartRemoting");
			boolean shouldStart = this.soap_service_ip_address.isEmpty() && this.soap_service_port == 0 && this.mNetworkConnected && this.mRemotingEnabled;
			Log.d("VideoService", "shouldStartRemoting is " + shouldStart);
			if (shouldStart) {
				notifyServiceRunning(VD_STATUS_NEEDREMOTING, "Check for remoting ...");
			}

			return shouldStart;
		}
	}


	/**
	 * Copies the master's controller, desktop, extra-device, filter and function lists into this
	 * device's own configuration, then refreshes the device table and users and replays queued
	 * commands. It runs on the alignment thread started by the first pong. If the master's
	 * configuration cannot be read (a negative result), the own configuration is neither changed
	 * nor written back, but the refresh steps still run.
	 */
	private synchronized void alignWithMaster(){
		Controller myController = new Controller(this.mObjectID);
		Controller masterController = new Controller(this.mMasterObjectID);
		jniVideoGetControllerConfiguration(this.mObjectID, myController);
		int result = jniVideoGetControllerConfiguration(this.mMasterObjectID, masterController);
		if(result < 0){
			Log.d("VideoService", "Master configuration not available, take my configuration as is");
		}else{
			myController.controllers = new ArrayList<String>(masterController.controllers);
			Log.d("VideoService","alignWithMaster ==> controllerFilters from master: "+myController.controllers.toString());
			// Master lists [A, B] become [A, B, master id] here.
			if(myController.controllers.size() > 0) // the master is added only to a non-empty list
				myController.controllers.add(this.mMasterObjectID);
			Log.d("VideoService","alignWithMaster ==> controllerFilters aligned: "+myController.controllers.toString());

			myController.desktops = new ArrayList<String>(masterController.desktops);
			myController.extradevices = new ArrayList<String>(masterController.extradevices);
			myController.filters= new ArrayList<String>(masterController.filters);
			myController.functions=new ArrayList<String>(masterController.functions);
		jniVideoSetControllerConfiguration(this.mObjectID, myController);
		}

		updateDevices(false);
		updateUsers();
		checkRequestQueue();
		Log.d("VideoService", "Finished alignWithMaster.");
	}

	/**
	 * Used when a controller callback brings the master's configuration. It skips the native read
	 * of the master and refreshes only the device table. The master id is added unless the list's
	 * text already contains it; that is a substring test on the whole list text, not a test on
	 * each element.
	 */
	private synchronized void alignWithMaster(Controller masterController){
		Controller myController = new Controller(this.mObjectID);
		jniVideoGetControllerConfiguration(this.mObjectID, myController);
			myController.controllers = new ArrayList<String>(masterController.controllers);
			Log.d("VideoService","alignWithMaster ==> controllerFilters from master: "+myController.controllers.toString());
			if(myController.controllers.size() > 0 && myController.controllers.toString().indexOf(this.mMasterObjectID) == -1) // the master is added only to a non-empty list
				myController.controllers.add(this.mMasterObjectID);
			Log.d("VideoService","alignWithMaster ==> controllerFilters aligned: "+myController.controllers.toString());

			myController.desktops = new ArrayList<String>(masterController.desktops);
			myController.extradevices = new ArrayList<String>(masterController.extradevices);
			myController.filters= new ArrayList<String>(masterController.filters);
			myController.functions=new ArrayList<String>(masterController.functions);
			jniVideoSetControllerConfiguration(this.mObjectID, myController);

		updateDevices(true);
	}

	/**
	 * Rebuilds the device content provider from five filtered native queries, one per device type.
	 * Each query passes its out-list in the parameter slot for its type and null in the others.
	 * The provider is reset first, so devices that are no longer reported disappear. Controllers
	 * must pass isDeviceVisible, which drops this device itself. A device-list broadcast follows
	 * in every case.
	 */
	private synchronized void updateDevices(boolean shouldUpdateUI){
		ArrayList<Desktop> desktops = new ArrayList<Desktop>();
		ArrayList<Controller> controllers = new ArrayList<Controller>();
		ArrayList<ExtraDevice> extradevices = new ArrayList<ExtraDevice>();
		ArrayList<Ringbell> ringbells = new ArrayList<Ringbell>();
		ArrayList<PowerSupply> powersupplies = new ArrayList<PowerSupply>();
		DevicesContentProvider.reset(this);
		int desktops_devices = jniVideoGetFilteredDeviceListByType(this.mObjectID, CommonDefs.DeviceType.DT_DESKTOP.ordinal(), null, desktops, null, null, null);
		logi("updateDevices",  "found " + desktops_devices + " desktop devices");
		int controllers_devices = jniVideoGetFilteredDeviceListByType(this.mObjectID, CommonDefs.DeviceType.DT_CONTROLLER_INTERNAL.ordinal(), null, null, controllers, null, null);
			logi("updateDevices", "found " + controllers_devices + " controllers devices");
		int extra_devices = jniVideoGetFilteredDeviceListByType(this.mObjectID, CommonDefs.DeviceType.DT_EXTRA_DEVICE.ordinal(), null, null, null, extradevices, null);
		logi("updateDevices", "found " + extra_devices + " extra devices");
		int ringbell_devices = jniVideoGetFilteredDeviceListByType(this.mObjectID, CommonDefs.DeviceType.DT_RINGBELL.ordinal(), ringbells, null, null, null, null);
		logi("updateDevices", "found " + ringbell_devices + " ringbells devices");
		int powersupply_devices = jniVideoGetFilteredDeviceListByType(this.mObjectID, CommonDefs.DeviceType.DT_POWER_SUPPLY_UNIT.ordinal(), null, null, null, null, powersupplies);
		logi("updateDevices", "found " + powersupply_devices + " power supply units");

		for (Desktop desktop : desktops) {
			DevicesContentProvider.insert(this, desktop);
		}
		for (Controller controller : controllers) {
			if(!isDeviceVisible(controller.id)) continue;
			DevicesContentProvider.insert(this, controller);
		}
		for (ExtraDevice extraDevice : extradevices) {
			DevicesContentProvider.insert(this, extraDevice);
		}
		for (Ringbell ringbell : ringbells) {
			DevicesContentProvider.insert(this, ringbell);
		}
		for (PowerSupply powerSupply : powersupplies) {
			DevicesContentProvider.insert(this, powerSupply);
		}

		Intent ui_refresh = new Intent("com.zensavik.intent.action.NOTIFY");
		ui_refresh.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
		sendBroadcast(ui_refresh);


	}

	
	/**
	 * Catches up on user changes. For each update id after the stored one, it asks for the changed
	 * object id, downloads that user's avatar from the server and writes the file path into the
	 * provider. Each object id is handled at most once per run. The stored id moves to the last id
	 * reached, and a refresh broadcast goes out only when at least one user was handled.
	 */
	private void updateUsers() {

		SharedPreferences prefs = mContext.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
		long local_LastUpdateID = prefs.getLong("last_update_id", 0);		
		long remote_LastUpdateID  = getUserLastUpdateId();
		
		// Caps the work at 21 updates: a stored 5 and a remote 100 move the start to 79, so the
		// loop handles ids 80 to 100. A remote -1 from a failed call runs no loop and writes the
		// stored value back unchanged.
		if (remote_LastUpdateID - local_LastUpdateID > 20)local_LastUpdateID=remote_LastUpdateID-21;
		
	    logi("updateUsers","   local_LastUpdateID : "+local_LastUpdateID);
	    logi("updateUsers","  remote_LastUpdateID : "+remote_LastUpdateID);
		List<String> user_ids = new ArrayList<String>();

		while(local_LastUpdateID < remote_LastUpdateID){
			local_LastUpdateID++;
			logi("updateUsers","exchange data for update with id: "+local_LastUpdateID);
			String usobjectID = getObjectIdForUpdate(local_LastUpdateID);
			logi("updateUsers","update usobjectID: '"+usobjectID+"'");


			// An empty id is skipped, and so is an id already handled in this run.
			if(usobjectID.isEmpty() || user_ids.contains(usobjectID)){
				logi("updateUsers", usobjectID+" already updated or not relevant to us");
				continue;
			}

			// Avatars are fetched by object id from the server found at start-up.
			String avatarURL = String.format("http://%s/avatars/%s", this.soap_service_ip_address, usobjectID);
			logi("updateUsers","avatarURL: '" + avatarURL + "'");
			String avatar;
			try {
				avatar = downloadAvatarImage(Uri.parse(avatarURL));
				user_ids.add(usobjectID);
				if (avatar == null || avatar.isEmpty()) {
					continue;
				}
				ContentValues updated_avatar = new ContentValues();
				updated_avatar.put("avatar", avatar);
				getContentResolver().update(Uri.withAppendedPath(DevicesContract.CONTENT_URI, "objectid/" + usobjectID), updated_avatar, null, null);
			} catch (Exception e) {
				loge("updateUsers", "[updateUsers] error update avatar '"+avatarURL+"': "+ e.getMessage());
			}
		}
		// commit writes synchronously, so the new id is stored before the refresh broadcast goes
		// out.
		boolean b = prefs.edit().putLong("last_update_id", local_LastUpdateID).commit();
		logi("updateUsers", " preference updated: " + b);
		if(user_ids.size()>0){
			Intent ui_refresh = new Intent("com.zensavik.intent.action.NOTIFY");
			ui_refresh.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
			sendBroadcast(ui_refresh);
		}
		logi("updateUsers", "done");


	}

    /**
     * Keeps the SIP service alive while the connection is valid.
     */
    private class CheckSOAPConnectionTask extends TimerTask {

        /**
         * Runs on the timer thread once per monitor period. When pongs are stale,
         * checkConnectionValidity has already started a reconnect, and the SIP keep-alive is
         * skipped for that tick.
         */
        @Override
        public void run() {
            if (!checkConnectionValidity())
                return;

			Intent refresh_service = CommonDefs.getSipServiceIntent(0);
			refresh_service.setAction("com.infiniteplay.android.action.KEEP_ALIVE_FROM_VIDEOSERVICE");
			getInstance().startService(refresh_service);
        }


    }

    /**
     * Starts the watchdog timer unless one already exists or test mode is on. The last-ping time
     * is set to now first, so the first check after initialDelay does not see a stale link. Both
     * arguments are milliseconds; after registration they are 15 000 each.
     */
    private void createMonitor(long initialDelay, long period) {
		Log.d("VideoService", "createMonitor start ... ");
		if (mTestMode) {
			return;
		}
        if (mCheckSOAPConnectionTimer == null) {
            Log.d("VideoService", "mCheckSOAPConnectionTimer is null, create new one!");
            mLastReceivedPingTimeMs = new Date().getTime();
            mCheckSOAPConnectionTimer = new Timer("mCheckSOAPConnectionTimer");
            mCheckSOAPConnectionTimer.schedule(new CheckSOAPConnectionTask(), initialDelay, period);
        } else {
            Log.d("VideoService", "mCheckSOAPConnectionTimer is not null, skip allocation!");
        }
    }

    /**
     * Notification channels exist only from API 26, and older versions ignore the channel id given
     * to the builders. The channel id here must equal the one passed to every builder. Low
     * importance means the status notification makes no sound, and showBadge false keeps it off
     * launcher badges.
     */
    private void createNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        CharSequence name = "main service";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel("videoservice", name, importance);
        mChannel.setDescription("Status messages about ipCall app");
        mChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Sets up the notification channel, the wake lock, the account listener and the connectivity
     * receiver. The object id and server name come from the first account of the app's type, and
     * the friendly name is loaded from preferences with the object id as fallback. No connection
     * is started here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

		if (mTestMode) {
			logi("onCreate", " started in TEST mode!");
		}else {
			logi("onCreate", " started!");
		}

        mContext = getApplicationContext(); 

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM = notificationManager;
		createNotificationChannel(notificationManager);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mPowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoService:powerLock");
        // Acquired with no timeout and held until onDestroy releases it.
        mPowerLock.acquire();

		AccountManager accountManager = AccountManager.get(this);
		// false means the listener is not called right away, only on later account changes. A null
		// handler delivers those calls on the main thread.
		accountManager.addOnAccountsUpdatedListener(this, null, false);
		if(this.mObjectID == null){
			Account[] accounts = accountManager.getAccountsByType("com.zensavik.infiniteplay");
			if(accounts.length>0) {
				this.mObjectID = accounts[0].name;
				this.soap_service_name = accountManager.getUserData(accounts[0], "server");
				// Colons are removed so the stored name compares with discovered names, which are
				// matched after their colons are removed and the text upper-cased. Names stored by
				// discovery are already upper-case.
				if(this.soap_service_name != null && this.soap_service_name.contains(":")){
					this.soap_service_name = this.soap_service_name.replace(":", "");
				}
				logi("onCreate", "WE have an account: " + this.mObjectID + " for server " + this.soap_service_name);
				getSelfFriendlyName();
				if(this.mNameOrLocation.isEmpty())
					this.mNameOrLocation = this.mObjectID;
			}
			else {
				logi("onCreate", "No account yet");
				// Without an account, cached server data from an earlier account is discarded.
				clearCachedNetworkData();

			}
		}

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mNetReceiver = new NetworkReceiver();
        registerReceiver(mNetReceiver, filter);

    }

	/**
	 * Tears the service down: first the connection, then the wake lock, the receiver, the account
	 * listener, the device table and the status notification. Errors from releasing the wake lock
	 * are ignored, so a lock that was never held does not stop the rest of the cleanup.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("VideoService", "Destroying service - start");
		stopActiveConnection();
		PowerManager.WakeLock powerLock = this.mPowerLock;
		if (powerLock != null) {
			try {
				powerLock.release();
			} catch (Exception e) {
			}
		}
		this.mPowerLock = null;
		NetworkReceiver netReceiver = this.mNetReceiver;
		if (netReceiver != null) {
			unregisterReceiver(netReceiver);
			this.mNetReceiver = null;
		}
		Log.d("VideoService", "Destroying service - 1");
		AccountManager.get(this).removeOnAccountsUpdatedListener(this);
		DevicesContentProvider.reset(getApplicationContext());
		Log.d("VideoService", "Destroying service - 2");
		mNM.cancel(NOTIFY_SERVICE_RUNNING);
		Log.d("VideoService", "Destroying service - end");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	/**
	 * Records the status on the singleton, updates the status notification, and broadcasts
	 * ACTION_SERVICESTATUS with the status and its text. For DISCOVERED the broadcast also carries
	 * the server name, and for CONNECTED the remoting flag. CONNECTED puts the service in the
	 * foreground. UNKNOWN and ERROR leave the foreground but keep the notification. NEEDREMOTING
	 * with VPN permission already granted starts the VPN service and returns before the broadcast.
	 */
	private void notifyServiceRunning(int service_status, String status) {
		mVService.service_status = service_status;
		Intent pushNotification = new Intent("com.zensavik.intent.ACTION_SERVICESTATUS");
		pushNotification.putExtra("service", "VideoService");
		pushNotification.putExtra("status", service_status);
		pushNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
		Notification notification;
		Log.d("VideoService", "notifyServiceRunning: " + service_status + " - " + status);
		switch (service_status) {
			case VD_STATUS_UNKNOWN:
				// false leaves the current notification on screen.
				stopForeground(false);
				break;
			case VD_STATUS_CONNECTING:
				if (status == null)
					status = "Preparing service...";
				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_off)
						.setContentText(status)
						.setTicker(status)
						.setPriority(-1)
						.setSilent(true)
						.build();
				notificationManagerCompat.notify(NOTIFY_SERVICE_RUNNING, notification);
				break;
			case VD_STATUS_DISCOVERED:
				if (status == null)
					status = "Preparing service...";
				if (this.soap_service_name != null) {
					pushNotification.putExtra("server", this.soap_service_name);
				}
				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_off)
						.setContentText(status)
						.setTicker(status)
						.setPriority(-1)
						.setSilent(true)
						.build();
				notificationManagerCompat.notify(NOTIFY_SERVICE_RUNNING, notification);
				break;
			case VD_STATUS_CONNECTED:
				if (status == null)
					status = "Service running.";
				Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
				notificationIntent.setAction("android.intent.action.MAIN");
				notificationIntent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pushNotification.putExtra("useRemoting", mUseRemoting);
				PendingIntent contentIntent = PendingIntent.getActivity(mContext,0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_on)
						.setContentText(status)
						.setTicker(status)
						.setContentIntent(contentIntent)
						.setPriority(-1)
						.setSilent(true)
						.build();
				// Foreground with this notification keeps the system from stopping the service
				// while it is connected.
				startForeground(NOTIFY_SERVICE_RUNNING, notification);
				break;
			case VD_STATUS_NEEDREMOTING:
				// prepare returns null when the user has already allowed this app's VPN. Otherwise
				// the user has to confirm from an activity, so the notification opens the main
				// activity instead.
				if (VpnService.prepare(getApplicationContext()) == null)
				{
					// We already have the permission, start connecting in background
					Log.d("VideoService", "We already have vpn access granted, start OpenVPN directly ...");
					Intent startVPN = new Intent("infiniteplay.intent.action.vpn_conf");
					startVPN.setClassName(getApplicationContext(), OpenVPNService.class.getCanonicalName());
					startService(startVPN);
					notification = new NotificationCompat.Builder(mContext, "videoservice")
							.setContentTitle("InfinitePlay")
							.setSmallIcon(R.drawable.ico_service_off)
							.setContentText(status)
							.setTicker(status)
							.setPriority(-1)
							.setSilent(true)
							.build();
					notificationManagerCompat.notify(NOTIFY_SERVICE_RUNNING, notification);
					// Returning here means no status broadcast is sent for this case.
					return;
				}else {
					Log.d("VideoService", "We have no vpn access granted, should pass by MainActivity ...");
					Intent startVPN = new Intent(getApplicationContext(), MainActivity.class);
					startVPN.setAction("android.intent.action.MAIN");
					startVPN.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pIntent = PendingIntent.getActivity(mContext,0, startVPN, PendingIntent.FLAG_UPDATE_CURRENT);

					notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_off)
						.setContentText(status)
						.setTicker(status)
						.setContentIntent(pIntent)
						.setPriority(-1)
						.setSilent(true)
						.build();

					notificationManagerCompat.notify(NOTIFY_SERVICE_RUNNING, notification);
				}

				break;
			case VD_STATUS_NOTFOUND:
				// status can be null here, because this case puts no default text in its place.
				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_off)
						.setContentText(status)
						.setTicker(status)
						.setPriority(-1)
						.setSilent(true)
						.build();
				notificationManagerCompat.notify(NOTIFY_SERVICE_RUNNING, notification);
				break;
			case VD_STATUS_ERROR:
				if (status == null)
					status = "Service error.";
				// The error notification is ongoing, and tapping it opens the launcher activity
				// with serverRestart set to true.
				stopForeground(false);
				Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
				restartIntent.setAction("android.intent.action.MAIN");
				restartIntent.addCategory("android.intent.category.LAUNCHER");
				restartIntent.putExtra("serverRestart", true);
				restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(mContext,0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_err)
						.setOngoing(true)
						.setContentText(status)
						.setTicker(status)
						.setContentIntent(pIntent)
						.setPriority(-1)
						.build();
				notificationManagerCompat.notify(NOTIFY_SERVICE_RUNNING, notification);
				break;
			default:
				break;
		}

		if (status != null) {
			pushNotification.putExtra("message", status);
		}

		sendBroadcast(pushNotification);
	}

	/**
	 * Handles the database-open command, then runs and clears the queued requests.
	 */
	private void checkRequestQueue()
	{
		// Asks for this device's power functions before the queued intents run, so that reply goes
		// out even when nothing was queued. mReady must already be true, which the first pong
		// sets; otherwise handleCommand would hold these intents back instead of running them.
		Intent uiRefresh = new Intent();
		uiRefresh.putExtra("command", CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER);
		uiRefresh.putExtra("object_id", this.mObjectID);
		handleCommand(uiRefresh);

		if (mRequestQueue == null){
			return;
		}
		while(mRequestQueue.size() > 0){
			handleCommand(mRequestQueue.remove(0));
		}
		// Both structures are cleared and the queue set to null, so the next not-ready period
		// starts with a fresh queue.
		mRequestIndexer.clear();
		mRequestQueue.clear();
		mRequestQueue = null;
		Log.d("VideoService", "Finished checkRequestQueue.");
    }
    /**
     * Entry point for every start request. An intent with a command extra goes to handleCommand.
     * Otherwise the action selects a push wake-up, a status query or a restart, and an intent with
     * neither only runs the watchdog check. START_STICKY asks the system to recreate the service
     * after it is killed; that restart delivers a null intent, which is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			if(intent.hasExtra("command")){
				handleCommand(intent);
            }
			else if (intent.getAction() != null) {
				if (intent.getAction().contentEquals("com.infiniteplay.android.action.AWAKE_FROM_PUSH_MESSAGE")) {
					Log.d("VideoService", "AWAKE_FROM_PUSH_MESSAGE");
                    // The flag stays set only when the link is stale, so the initializer started
                    // by that check can skip discovery on setups with remoting enabled.
                    this.awake_from_push=true;
					boolean online = checkConnectionValidity();
					if (online) {
						this.awake_from_push=false;
					}
				}
				else if (intent.getAction().contentEquals("com.zensavik.intent.ACTION_SERVICESTATUS")) {
					Intent pushNotification = new Intent("com.zensavik.intent.ACTION_SERVICESTATUS");
					pushNotification.putExtra("service", "VideoService");
					pushNotification.putExtra("status", mVService.service_status);
					getApplicationContext().sendBroadcast(pushNotification);
				}
				else if (intent.getAction().contentEquals("com.zensavik.intent.ACTION_SERVICERESTART")) {
					// The remoting setup has finished: only a RESTART status is broadcast, and
					// nothing is restarted here.
					if (intent.hasExtra("infiniteplay.intent.extra.key_info") == true) {
						Log.d("VideoService", "Received remoting wizard finished");
						notifyServiceRunning(VD_STATUS_RESTART, "Restarting app for changes to take effect");
						return START_STICKY;
					}

					// A known server port means a connection exists or is being made, so it is
					// torn down before the restart.
					if (this.soap_service_ip_address != null && this.soap_service_port != 0) {
						Log.d("VideoService", "Stop current connection!!");
						stopActiveConnection();
					}

					// VPN data from the remoting setup
					if (intent.getBooleanExtra("useRemoting", false) == true) {
						Log.d("VideoService", "Received data for VPN");
						// Data from the VPN setup turns remoting on and marks it in use, and the
						// tunnel addresses are kept for the initializer's remoting path.
						this.mRemotingEnabled = true;
						this.mRemotingConfigured = true;
						this.mUseRemoting = true;
						tunAddress = intent.getStringExtra("vpnAddress");
						tunGateway = intent.getStringExtra("vpnGateway");
						vpnServerAddr= intent.getStringExtra("vpnServerAddr");
					} else if (intent.getBooleanExtra("checkReconnection", false)) {
						// A reconnect request only re-arms the alarm, when the preference allows
						// it, and does not restart now.
						checkReconnectionStatus();
						return START_STICKY;
					}

					// Starts a new initializer unless one is still alive. After the teardown
					// above, the field is already null.
					if (mServiceInitializerThread == null || mServiceInitializerThread.getState() == Thread.State.TERMINATED) {
						Log.d("VideoService", "onStartCommand: run ServiceInitializer!");
						mServiceInitializerThread = new Thread(new ServiceInitializer());
						mServiceInitializerThread.start();
					}
				}
			}
			else{
				// An intent with no command and no action only runs the watchdog check.
				checkConnectionValidity();
			}
		}
		else{
			Log.d("VideoService", "#############");
			Log.d("VideoService", "SERVICE RESTARTED WITHOUT INTENT (System restart?)");
			Log.d("VideoService", "#############");
		}
        return START_STICKY;
    }

    /**
     * Dispatches one command intent. Unregister is handled first, in every state. Before the first
     * pong only a few commands run, the rest wait in the request queue, and an intent with no
     * command is ignored. Most cases start a worker thread and answer by broadcast; the others
     * call the native side on the caller's thread.
     */
    private void handleCommand(Intent intent)
    {
        int cmd = intent.getIntExtra("command", 0);
        Log.d("VideoService", "handleCommand: " + CommonDefs.cmd_name.get(cmd) + " with mReady=" + mReady);
        if (cmd == CommonDefs.CMD_VDS_UNREGISTER)
        {
            // Deletes the engine for this id and stops the service, even before the service is
            // ready.
            jniVideoDeleteEngine(mObjectID);
            stopSelf();
            return;
        }
        if (!mReady)
        {
            if (cmd != 0)
            {
                if(cmd == CommonDefs.CMD_VDS_SEND_MESSAGE
                        ||
                        cmd == CommonDefs.CMD_VDS_CHECK_OBJECTID
                        ||
                        cmd == CommonDefs.CMD_VDS_ACCOUNT_REMOVED
                        ||
                        cmd == CommonDefs.CMD_VDS_CONNECTION_POLICY
                        )
                {
                    // these commands are processed even before the service is ready
                }
                else
                {
                    Log.d("VideoService", "Service not ready yet to process commands");
                    if (mRequestQueue == null)
                    {
                        mRequestQueue = new ArrayList<Intent>();
                    }
                    // Set.add returns false for a command already queued, so only the first intent
                    // for each command is kept, with its extras.
                    if(mRequestIndexer.add(cmd))
                    {
                    	mRequestQueue.add(intent);
                    }
                    Log.d("VideoService", "mRequestQueue has now " + mRequestQueue.size() + " elements");
                    // The size is checked after the add, so the queue never holds more than five.
                    // A sixth distinct command pushes out the oldest intent and frees that command
                    // number for a later request.
                    if (mRequestQueue.size() > REQUESTQUEUE_LENGHT)
                    {
                        Intent removed = mRequestQueue.remove(0);
                        int removedCmd = removed.getIntExtra("command", 0);
                        mRequestIndexer.remove(removedCmd);
                    }
                    return;
                }
            }
            else
            {
                // 0 is the default of getIntExtra, so this branch is an intent with no command
                // extra.
                return;
            }
        }
        logi("handleCommand", "cmd = " + CommonDefs.cmd_name.get(cmd));
        switch (cmd)
        {
            // Each list reply carries an empty list, never a null one, when the native query fails
            // or finds nothing.
            case CommonDefs.CMD_VDS_RINGBELL_LIST:
            {
                Log.i("VideoService", ".handleCommand manage command CMD_VDS_RINGBELL_LIST");
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ArrayList<Parcelable> list = getDeviceListByType(CommonDefs.DeviceType.DT_RINGBELL);
                        if (list == null)
                        {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_RINGBELL_LIST);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Broadcasting ringbell list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_CHANGE_AVAILABLE:
            {
                // Availability maps to 1 when available and 2 otherwise, and voicemail to 1 or 0.
                // in_path is passed as the message, empty when absent. This case runs on the
                // caller's thread.
                boolean available = intent.getBooleanExtra("available", true);
                boolean vmail = intent.getBooleanExtra("voicemail", false);
                intent.getIntExtra("type", -1);
                String path = "";
                if(intent.hasExtra("in_path"))
                {
                    path = intent.getStringExtra("in_path");
                }
                if(intent.hasExtra("out_path"))
                {
                    intent.getStringExtra("out_path");
                }

                Log.i("VideoService", "CMD_VDS_CHANGE_AVAILABLE: call jniVideoSetUserAvailability");
                int result = jniVideoSetUserAvailability(mObjectID,
                        available ? 1 : 2, path, vmail ? 1 : 0);
                Intent broadcast = new Intent("com.zensavik.intent.action.CHANGE_AVAILABLE_STATE");
                broadcast.putExtra("command", CommonDefs.CMD_VDS_CHANGE_AVAILABLE);
                broadcast.putExtra("result", result);
                sendBroadcast(broadcast);
                break;
            }

            case CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER:
            {
                // A reply is sent only for a non-empty object_id; without one, nothing is
                // broadcast.
                String tempId = "";
                if(intent.hasExtra("object_id"))
                {
                    tempId = intent.getStringExtra("object_id");
                }
                if(!tempId.isEmpty())
                {
                    final String controllerId = tempId;
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            ArrayList list = getAllPowerFunctionsByController(controllerId);
                            if(list == null)
                            {
                                list = new ArrayList<Parcelable>();
                            }
			                Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			                intent.putExtra("object_id", controllerId);
			                intent.putExtra("command", CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER);
			                intent.putParcelableArrayListExtra("list", list);
                            logi("handleCommand", "Returning ALLPOWERFUNCTIONS_BY_CONTROLLER with elements " + list.size());
                            sendBroadcast(intent);
                        }
                    });
                    t.start();
                }
                break;
            }

            case CommonDefs.CMD_VDS_CONTROLLER_LIST:
            {
                // Internal and external controllers are merged into list. Extra devices go
                // separately under extra-list, which is null when that query fails.
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ArrayList<Parcelable> list = getDeviceListByType(CommonDefs.DeviceType.DT_CONTROLLER_INTERNAL);
                        ArrayList<Parcelable> external = getDeviceListByType(CommonDefs.DeviceType.DT_CONTROLLER_EXTERNAL);
                        ArrayList<Parcelable> extra = getDeviceListByType(CommonDefs.DeviceType.DT_EXTRA_DEVICE);
                        ArrayList mergedArray = new ArrayList();
                        if(list != null)
                        {
                            mergedArray.addAll(list);
                        }
                        if(external != null)
                        {
                            mergedArray.addAll(external);
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_CONTROLLER_LIST);
                        intent.putParcelableArrayListExtra("list", mergedArray);
                        intent.putParcelableArrayListExtra("extra-list", extra);
                        logi("handleCommand", "Broadcasting controller list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_REMOVE_NOTIFY_MESSAGE:
            {
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                    	removeNotifymessageReceived();
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_POWERSUPPLY_LIST:
            {
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ArrayList<Parcelable> list = getDeviceListByType(CommonDefs.DeviceType.DT_POWER_SUPPLY_UNIT);
                        if (list == null)
                        {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_POWERSUPPLY_LIST);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Broadcasting power supply list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_GET_DESKTOP_LIST:
            {
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ArrayList<Parcelable> list = getDeviceListByType(CommonDefs.DeviceType.DT_DESKTOP);
                        if (list == null)
                        {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_GET_DESKTOP_LIST);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Broadcasting desktop list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }
            case CommonDefs.CMD_VDS_ACTIVATE_OUTPUT:
            {
                // Id, mode and parameter reach the native call as function id, enable and
                // duration. The result is only logged.
                int out_id = intent.getIntExtra("id", CommonDefs.CONTROLLER_OUTOPUT_UNKNOWN);
                int out_mode = intent.getIntExtra("mode", CommonDefs.CONTROLLER_OUTPUT_MODE_UNKNOWN);
                int out_param = intent.getIntExtra("param", 0);

                logi("handleCommand", "CMD_VDS_ACTIVATE_OUTPUT out_id: " + out_id);
                logi("handleCommand", "CMD_VDS_ACTIVATE_OUTPUT out_id: " + out_mode);
                logi("handleCommand", "CMD_VDS_ACTIVATE_OUTPUT out_id: " + out_param);

                int result = jniVideoActivateOutput(out_id, out_mode, out_param);
                logi("handleCommand", "CMD_VDS_ACTIVATE_OUTPUT jniVideoActivateOutput() => " + result);

                break;
            }
            // The SOS and alarm queries run on the caller's thread, and their results are only
            // logged, not broadcast.
            case CommonDefs.CMD_VDS_GET_SOS:
                logi("handleCommand", "CMD_VDS_GET_SOS");
                logi("handleCommand", "CMD_VDS_GET_SOS getSOS() => " + getSOS());
                break;

            case CommonDefs.CMD_VDS_GET_ALARM:
                logi("handleCommand", "CMD_VDS_GET_ALARM");
                logi("handleCommand", "CMD_VDS_GET_ALARM getAlarm() => " + getAlarm());
                break;

            case CommonDefs.CMD_VDS_SET_TIME:
            {
                final String value = intent.getStringExtra("value");
                Log.i("VideoService", "CMD_VDS_SET_TIME (value: " + value + ")");

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        int res = setCurrentTime(value);
                        Log.i("VideoService", "back from 'setCurrentTime'; result: " + res);
                    }
                }).run();
                break;
            }

            case CommonDefs.CMD_VDS_GET_CENTRALIZED_LANGUAGE:
            {
                // Runs on the caller's thread. The reply carries a null language when the native
                // call throws.
                String language = getCentralizedLanguage();

                logi("handleCommand", "Broadcasting centralized language");
                Intent intent1 = new Intent("com.zensavik.intent.action.COMMAND");
                intent1.putExtra("command", CommonDefs.CMD_VDS_GET_CENTRALIZED_LANGUAGE);
                intent1.putExtra("language", language);
                sendBroadcast(intent1);

                break;
            }

            case CommonDefs.CMD_VDS_SET_CENTRALIZED_LANGUAGE:
            {
                // The outcome is reported through notifyConfigurationError; a native result of 0
                // shows the success text.
                int result_set_centralized_language = setCentralizedLanguage(intent.getStringExtra("language"));
                notifyConfigurationError(result_set_centralized_language, result_set_centralized_language == 0 ?
                        getString(R.string.cmd_vds_set_centralized_language_success)
                        : getString(R.string.cmd_vds_set_centralized_language_failure), null);

                break;
            }

            case CommonDefs.CMD_VDS_GET_RINGBELL_CONF:
            {
                // No reply is sent when the configuration cannot be read. In test mode the mapping
                // is replaced by fixed sample names for four keys.
                final String reqId = intent.getStringExtra("object_id");
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        final Ringbell ringbellConfiguration = getRingBellConfiguration(reqId);
                        if (ringbellConfiguration == null) return;
                        HashMap<String, String> mapping = ringbellConfiguration.mapping;
                        if (mapping == null) mapping = new HashMap<String, String>();

                        Bundle bundle = new Bundle();
                        if (mTestMode)
                        {
                            bundle.putString("0", "Pippo");
                            bundle.putString("1", "Paperino");
                            bundle.putString("2", "Pluto");
                            bundle.putString("3", "");
                        }
                        else
                        {
                            Set<String> keys = mapping.keySet();
                            for (String key : keys)
                            {
                                Log.i("VideoService", "put string " + key + ":" + mapping.get(key));
                                bundle.putString(key, mapping.get(key));
                            }
                        }

                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_GET_RINGBELL_CONF);
                        intent.putExtra("item", ringbellConfiguration);
                        intent.putExtra("mapping", bundle);
                        sendBroadcast(intent);
                    }
                }).start();
                break;
            }

            case CommonDefs.CMD_VDS_GET_IP_BY_OBJECT_ID:
            {
                // Video URIs take priority. With any URIs, value is empty and the URIs go under
                // videoUris. With none, value holds the object's SIP node address (null on
                // failure), and videoUris is left out.
                final String objectId = intent.getStringExtra("object_id");
                Thread tIP = new Thread(new Runnable()
                {
                    public void run()
                    {

                        logi("handleCommand", "CMD_VDS_GET_IP_BY_OBJECT_ID objId: " + objectId);

                        String ip_addr;
                        ArrayList<String> list = getVideoUrisByObjectID(objectId);
                        Log.i("VideoService", "getVideoUrisByObjectID returns a list of " + (list == null ? 0 : list.size()) + " element(s)");
                        if(list != null && !list.isEmpty())
                        {
                            ip_addr = "";
                        }
                        else
                        {
                            // no video URIs: fall back to the SIP node address
                            ip_addr = getSIPNodeIPAddressByObjectID(objectId);
                            list = null;
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_GET_IP_BY_OBJECT_ID);
                        intent.putExtra("value", ip_addr);
                        intent.putExtra("object_id", objectId);
                        intent.putExtra("useRemoting", mUseRemoting);
                        if(list != null)
                        {
                            intent.putStringArrayListExtra("videoUris", list);
                        }
                        sendBroadcast(intent);
                    }
                });
                tIP.start();
                break;
            }

            case CommonDefs.CMD_VDS_CHECK_SIPADDRESS:
            {
                // Gives the SIP service the server address and the engine's SIP secret, as the
                // first pong does.
                String myPsw = jniGetSipPassword();
                Intent sipConfigIt = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_CHECK_SIPADDRESS);
                sipConfigIt.putExtra("sip_address", soap_service_ip_address);
                sipConfigIt.putExtra("sip_secret", myPsw);
                startService(sipConfigIt);
                break;
            }

            case CommonDefs.CMD_VDS_SET_MIC_VOLUME:
            {
                // -1 marks a missing value. Any other number is passed on as the percentage.
                int volume = intent.getIntExtra("value", -1);
                if (volume == -1)
                {
                    logi("handleCommand", "error get intent 'value' parameter!");
                }
                else
                {
                    logi("handleCommand", "CMD_VDS_SET_MIC_VOLUME value: " + volume);
                    int result = setMicVolume(volume);
                    logi("handleCommand", "CMD_VDS_SET_MIC_VOLUME setMicVolume() => " + result);
                }

                break;
            }

            case CommonDefs.CMD_VDS_FRIENDLYNAME:
            {
                // The mode extra is required, because a missing one throws NullPointerException
                // here. A mode other than get or set does nothing.
                final String type = intent.getStringExtra("mode");
                if (type.equals("get"))
                {
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            String name = getUserFriendlyName(mObjectID);
                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", CommonDefs.CMD_VDS_FRIENDLYNAME);
                            intent.putExtra("value", name);
                            sendBroadcast(intent);
                        }
                    });
                    t.start();
                }
                else if (type.equals("set"))
                {
                    final String val = intent.getStringExtra("value");
                    final Bundle bundle = intent.getExtras();
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            int result = setUserFriendlyName(mObjectID, val);

                            // A value starting with <span> goes through HtmlExt.fromHtml so the
                            // message shows its text rather than the markup.
                            String link = val.startsWith("<span>")
                                    ? HtmlExt.fromHtml(val).toString()
                                    : val;
                            String displayValue = getString(result != 0
                                    ? R.string.cmd_vds_friendlyname_failure
                                    : R.string.cmd_vds_friendlyname_success);
                            displayValue = String.format("%s: %s", displayValue, link);
                            // The original extras travel with the status broadcast under command,
                            // together with the result and the text.
                            notifyConfigurationError(result, displayValue, bundle);
                        }
                    });
                    t.start();
                }
                break;
            }

            case CommonDefs.CMD_VDS_UPDATE_AVATAR:
            {
                String avatarUrl = intent.getStringExtra("value");
                // Runs on the caller's thread. The message names the avatar URL and the result
                // text.
                int avatar_ret = updateUserAvatar(mObjectID, avatarUrl);
                notifyConfigurationError(avatar_ret, String.format("%s: '%s'",
                        getString(avatar_ret != 0 ? R.string.cmd_vds_update_avatar_failure : R.string.cmd_vds_update_avatar_success), avatarUrl),
                        null);
                break;
            }

            case CommonDefs.CMD_VDS_CHECK_OBJECTID:
            {
                // Allowed before the service is ready. The raw native result is broadcast
                // unchanged.
                final String idToCheck = intent.getStringExtra("value");
                Thread t1 = new Thread(new Runnable()
                {
                    public void run()
                    {
                        Log.d("VideoService", "CHECK Object-ID: " + idToCheck);
                        int result = jniVideoCheckObjectId(idToCheck);
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_CHECK_OBJECTID);
                        intent.putExtra("result", result);
                        sendBroadcast(intent);
                    }
                });
                t1.start();
                break;
            }

            case CommonDefs.CMD_VDS_GET_POWERSUPPLY_CONF:
            {
                final String powersupply_id = intent.getStringExtra("object_id");
                Thread tgps = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // The reply item is null when the configuration cannot be read.
                        final PowerSupply pwr_suppl_conf = getPowerSupplyUnitConfiguration(powersupply_id);
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_GET_POWERSUPPLY_CONF);
                        intent.putExtra("item", pwr_suppl_conf);
                        sendBroadcast(intent);
                    }
                });
                tgps.start();
                break;
            }

            case CommonDefs.CMD_VDS_SAVE_POWERSUPPLY:
            {
                // The items extra is required. Each item is saved in turn, reported by its display
                // name, and followed by three refresh requests.
                final ArrayList pslist = intent
                        .getParcelableArrayListExtra("items");
                Thread tsps = new Thread(new Runnable()
                {
                    public void run()
                    {
                        for (int i = 0; i < pslist.size(); ++i)
                        {
                            PowerSupply pwr1 = (PowerSupply) pslist.get(i);
                            int result = setPowerSupplyUnitConfiguration(pwr1.id, pwr1);
                            String title = DevicesContentProvider.getDeviceDisplayName(VideoService.this, pwr1.id);
                            logi("handleCommand", "PowerSupply configuration save result = " + result);
                            String displayResult = getString(result != 0 ?
                                    R.string.cmd_vds_save_powersupply_failure : R.string.cmd_vds_save_powersupply_success);
                            displayResult = String.format("%s: %s", displayResult, title);
                            notifyConfigurationError(result, displayResult, null);
                            // refresh the lists that depend on the power supply configuration
                            Intent intent = new Intent();
                            // One Intent is reused for three commands. Each case reads its extras
                            // before handleCommand returns, so changing the Intent afterwards does
                            // not affect earlier requests. The last two calls carry this device's
                            // object_id, which the all-functions case ignores.
                            intent.putExtra("command", CommonDefs.CMD_VDS_FREEFUNCTION_LIST);
                            handleCommand(intent);
                            intent.putExtra("command", CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER);
                            intent.putExtra("object_id", mObjectID);
                            handleCommand(intent);
                            intent.putExtra("command", CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS);
                            handleCommand(intent);
                        }
                    }
                });
                tsps.start();
                break;
            }
            case CommonDefs.CMD_VDS_RECEPTION:
            {
                logi("handleCommand", "manage command CMD_VDS_RECEPTION");
                // The mode extra is required here too; a missing one throws, and any mode other
                // than get or set does nothing.
                final String cmdResType = intent.getStringExtra("mode");
                if (cmdResType.equals("get"))
                {
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            int res = getReceptionMode();
                            logi("handleCommand", "Result getting reception mode: "
                                    + res);
                            // A negative result means failure and sends no reply. 0 becomes false
                            // and any other value true.
                            if (res >= 0)
                            {
                                Intent intent = new Intent(
                                        "com.zensavik.intent.action.COMMAND");
                                intent.putExtra("command",
                                        CommonDefs.CMD_VDS_RECEPTION);
                                intent.putExtra("value", (res != 0));
                                sendBroadcast(intent);
                            }
                            else
                            {
                                logi("handleCommand", "error getReceptionMode()");
                            }
                        }
                    });
                    t.start();
                }
                else if (cmdResType.equals("set"))
                {
                    final boolean rType = intent.getBooleanExtra("value", false);
                    final Bundle bundle = intent.getExtras();
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            int result = setReceptionMode(rType);
                            Log.d("VideoService", "Result setting reception mode: " + result);
                            String msg = getString(result != 0
                                    ? (rType ? R.string.cmd_vds_reception_enable_failure : R.string.cmd_vds_reception_disable_failure)
                                    :  (rType ? R.string.cmd_vds_reception_enable_success : R.string.cmd_vds_reception_disable_success));
                            notifyConfigurationError(result, msg, bundle);
                        }
                    });
                    t.start();
                }
                break;
            }

            case CommonDefs.CMD_VDS_SOS_MODE:
            {
                String cmdSosType = intent.getStringExtra("mode");
                if (cmdSosType.equals("get")) {
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            // Only a positive result reads as enabled, so a failure (-1) is
                            // broadcast as false instead of being withheld.
                            int sosRes = getSOSMode();
                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", CommonDefs.CMD_VDS_SOS_MODE);
                            intent.putExtra("value", (sosRes>0) ? true : false);
                            sendBroadcast(intent);
                        }
                    });
                    t.start();
                } else if (cmdSosType.equals("set")) {
                    final boolean sosState = intent.getBooleanExtra("value",false);
                    final Bundle bundle = intent.getExtras();
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            int in_res = setSOSMode(sosState);

                            String msg = getString(in_res != 0 ?
                                    (sosState ? R.string.cmd_vds_sos_mode_enable_failure : R.string.cmd_vds_sos_mode_disable_failure)
                                    : (sosState ? R.string.cmd_vds_sos_mode_enable_success : R.string.cmd_vds_sos_mode_disable_success));
                            notifyConfigurationError(in_res, msg, bundle);
                        }
                    });
                    t.start();
                }
                break;
            }
            case CommonDefs.CMD_VDS_CHECK_SYSTEM_PASSWORD:
            {
                // Runs on the caller's thread and broadcasts the raw check result.
                String password_check = intent.getStringExtra("password");
                final int result_check = jniVideoCheckSystemPassword(password_check);

                Intent broadcast_check = new Intent("com.zensavik.intent.action.COMMAND");
                broadcast_check.putExtra("command", CommonDefs.CMD_VDS_CHECK_SYSTEM_PASSWORD);
                broadcast_check.putExtra("result", result_check);
                sendBroadcast(broadcast_check);

                break;
            }
            case CommonDefs.CMD_VDS_CHANGE_SYSTEM_PASSWORD:
            {
                String oldPassword = intent.getStringExtra("old_password");
                String newPassword = intent.getStringExtra("new_password");

                Log.i("VideoService", "Change system password");

                // Stays -1 when either password is missing, which reports failure without calling
                // the native side.
                int result_set = -1;
                if(oldPassword != null && newPassword != null)
                {
                    result_set = jniVideoChangeSystemPassword(oldPassword, newPassword);
                }
                notifyConfigurationError(result_set, result_set == 0 ?
                        getString(R.string.cmd_vds_set_system_password_success)
                        : getString(R.string.cmd_vds_set_system_password_failure), intent.getExtras());

                break;
            }
            case CommonDefs.CMD_VDS_GET_RINGBELL_MAPPING:
            {
                final String rId = intent.getStringExtra("object_id");
                new Thread(new Runnable() {
                    public void run() {
                        Ringbell config = getRingBellConfiguration(rId);
                        // Unlike command 21, a missing configuration is still answered, with an
                        // empty mapping.
                        HashMap<String, String> mapping = config != null ? config.mapping : null;
                        if (mapping == null) mapping = new HashMap<String, String>();

                        Bundle bundle = new Bundle();
                        if (mTestMode) {
                            bundle.putString("0", "Pippo");
                            bundle.putString("1", "Paperino");
                            bundle.putString("2", "Pluto");
                            bundle.putString("3", "");
                        } else {
                            Set<String> keys = mapping.keySet();
                            for (String key: keys) {
                                // Null values are sent as empty strings, so every key of the
                                // mapping appears in the Bundle.
                                bundle.putString(key, mapping.get(key) == null ? "" : mapping.get(key));
                            }
                        }

                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_GET_RINGBELL_MAPPING);
                        intent.putExtra("mapping", bundle);
                        intent.putExtra("object_id", rId);
                        sendBroadcast(intent);
                    }
                }).start();
                break;
            }

            case CommonDefs.CMD_VDS_SEND_MESSAGE: {
                // Allowed before the service is ready. The sender comes from the intent, not from
                // mObjectID.
                final String sender = intent.getStringExtra("sender");
                logi("handleCommand", "sender = '" + sender + "'");
                final ArrayList messagesInfoList = intent.getParcelableArrayListExtra("messagesInfoList");
                Thread tSendMessages = new Thread(new Runnable() {
                    public void run() {
                        // A null or empty list sends nothing, and no summary broadcast follows.
                        if (messagesInfoList != null && messagesInfoList.size() > 0) {
                            for (int i = 0; i < messagesInfoList.size(); ++i) {
                                InfoMessage messageInfo = (InfoMessage) messagesInfoList.get(i);

                                logi("handleCommand", "object_id = '" + messageInfo.object_id + "'");
                                logi("handleCommand", "display_name = '" + messageInfo.display_name + "'");
                                logi("handleCommand", "text = '" + messageInfo.text + "'");
                                logi("handleCommand", "type = '" + messageInfo.type + "'");

                                // Only the exact type Text sends a text message; every other type
                                // is sent as a blob, with the text as its data.
                                if (messageInfo.type.contentEquals("Text")) {
                                    messageInfo.result = sendTextMessage(sender, messageInfo.object_id, messageInfo.text);
                                } else {
                                    messageInfo.result = sendBlobMessage(sender, messageInfo.object_id, messageInfo.text);
                                }

                                String title = DevicesContentProvider.getDeviceDisplayName(VideoService.this, messageInfo.object_id);
                                String displayResult = getString(messageInfo.result != 0 ?
                                                R.string.cmd_vds_send_message_failure : R.string.cmd_vds_send_message_success);
                                displayResult = String.format("%s: %s", displayResult, title);
                                notifyConfigurationError(messageInfo.result, displayResult, null);
                                // Each message keeps its own result, so the final broadcast tells
                                // the caller which messages failed.
                                messagesInfoList.set(i, messageInfo);
                            }

                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", CommonDefs.CMD_VDS_SEND_MESSAGE);
                            intent.putParcelableArrayListExtra("messagesInfoList", messagesInfoList);
                            Log.d("VideoService", "Broadcasting result of sendTextMessage");

                            sendBroadcast(intent);
                        }
                    }
                });
                tSendMessages.start();
                break;
            }
            case CommonDefs.CMD_VDS_ACCOUNT_REMOVED:
            {

                // Allowed before the service is ready. The service stops itself after removing the
                // object id, whatever the result.
                final String id_to_remove = intent.getStringExtra("object_id");
                Thread tDel = new Thread(new Runnable() {
                    public void run() {
                        int res = removeObjectId(id_to_remove);
                        logi("handleCommand", "removeObjectId return " + res);
                        Intent intent = new Intent(VideoService.this,
                                VideoService.class);
                        stopSelf();
                    }
                });
                tDel.start();
                break;
            }
            case CommonDefs.CMD_VDS_SAVE_RINGBELL:
            {
                final ArrayList items = intent
                        .getParcelableArrayListExtra("items");
                intent.getBundleExtra("mapping");
                Thread tSD = new Thread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < items.size(); ++i) {
                            Ringbell ringbell = (Ringbell) items.get(i);
                            String title = DevicesContentProvider.getDeviceDisplayName(VideoService.this, ringbell.id);
                            int result = setRingBellConfiguration(ringbell.id, ringbell);
                            String displayResult = getString(result != 0 ?
                                    R.string.cmd_vds_save_ringbell_failure : R.string.cmd_vds_save_ringbell_success);
                            displayResult = String.format("%s: %s", displayResult, title);
                            notifyConfigurationError(result, displayResult, null);
                        }
                    }
                });
                tSD.start();
                break;
            }
            case CommonDefs.CMD_VDS_SAVE_CONTROLLER:
            {
                logi("handleCommand", "manage command [CMD_VDS_SAVE_CONTROLLER]");
                // The item extra is required, because a missing one throws on the next line. Its
                // controllers list is stored locally as the controller filter.
                final Controller c_config = intent
                        .getParcelableExtra("item");
                final ArrayList controllerFilter = (ArrayList) c_config.controllers;
                final boolean doctor_mode = intent .getBooleanExtra("doctor_mode", false);
                final boolean autoreply = intent.getBooleanExtra("autoreply", false);
                
                PackageManager pm = getPackageManager();
                // Enables or disables the package named below to match doctor_mode, on the
                // caller's thread and before the save.
                int stopmode = doctor_mode ? 
                		PackageManager.COMPONENT_ENABLED_STATE_ENABLED 
                		:
                		PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                
        		pm.setApplicationEnabledSetting("com.zeelabs.apps.vds_doctormode", stopmode, 0);

                new Thread(new Runnable() 
                {
                    public void run() 
                    {
                    	try
                    	{
                    		// Local preferences are written before the server save, so they change
                    		// even if setControllerConfiguration fails. A failure here is logged,
                    		// and the server save still runs.
                    		SharedPreferences prefs = mContext.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
                        	SharedPreferences.Editor editor = prefs.edit();   	
                        	logi("handleCommand", "[CMD_VDS_SAVE_CONTROLLER] controllerFilter: " + String.valueOf(controllerFilter));
                        	// A null filter removes the stored set instead of storing an empty
                        	// one.
                        	if(controllerFilter != null){
                        		editor.putStringSet("controller_filter", new HashSet(controllerFilter));
                        	}else{
                        		editor.remove("controller_filter");
                        	}
                        	
                        	logi("handleCommand", "[CMD_VDS_SAVE_CONTROLLER] c.description: " + c_config.description);
                        	editor.putString("friendly_name", c_config.description);
                        	editor.putBoolean("doctor_mode", doctor_mode);
                        	Log.d("VideoService", "set autoreply with value " + autoreply);
                        	editor.putBoolean("autoreply", autoreply);
                        	editor.commit();
                    	}
                    	catch(Exception e)
                    	{
                    		logi("handleCommand", "error save friendly_name: " + e.getMessage());
                    	}
                    	
                        final int res = setControllerConfiguration(c_config.id, c_config);
                        Log.i("VideoService", "setControllerConfiguration => " + res);
                        String title = DevicesContentProvider.getDeviceDisplayName(VideoService.this, c_config.id);                        
                        String displayResult = getString(res != 0 ?
                                R.string.cmd_vds_save_controller_failure : R.string.cmd_vds_save_controller_success);
                        displayResult = String.format("%s: %s", displayResult, title);
                        notifyConfigurationError(res, displayResult, null);
                        // The device table is rebuilt after every save, whether it succeeded or
                        // not.
                        updateDevices(true);
                    }
                }).start();
                break;
            }

            case CommonDefs.CMD_VDS_GET_CONTROLLER_CONF:
            {
                final Bundle keys = intent.getExtras();
                Thread tCC = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String configKey;
                            // Without object_id, this device's own controller is read. If the read
                            // fails, the first log line dereferences null, and the catch drops the
                            // reply.
                            if (keys.containsKey("object_id")) {
                                configKey = keys.getString("object_id");
                            } else {
                                configKey = mObjectID;
                            }
                            logi("handleCommand", "[CMD_VDS_GET_CONTROLLER_CONF] Call getControllerConfiguration with object_id='" + configKey + "'");

                            Controller req_config = getControllerConfiguration(configKey);

                            SharedPreferences prefs = mContext.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
                            boolean doctor_mode = prefs.getBoolean("doctor_mode", false);

                            boolean autoreply = prefs.getBoolean("autoreply", false);

                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  id->'" + req_config.id + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  description->'" + req_config.description + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  isConnected->'" + req_config.isConnected + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  isConfigurationValid->'" + req_config.isConfigurationValid + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  subtype->'" + req_config.subtype + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  version->'" + req_config.version + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  filters->'" + req_config.filters.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  functions->'" + req_config.functions.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  controller_filter->'" + req_config.controllers.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  desktop filters->'" + req_config.desktops.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  intercomGroups->'" + req_config.intercomGroups.toString() + "'");

                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", CommonDefs.CMD_VDS_GET_CONTROLLER_CONF);
                            intent.putExtra("item", req_config);
                            intent.putExtra("doctor_mode", doctor_mode);
                            Log.i("VideoService", "set autoreply with value " + autoreply);
                            intent.putExtra("autoreply", autoreply);
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            loge("handleCommand", "Got an exception while managing CMD_VDS_GET_CONTROLLER_CONF command: " + e.getMessage());
                        }

                    }
                });
                tCC.start();
                break;
            }
            case CommonDefs.CMD_VDS_GET_DESKTOP_CONF: {

                final Bundle desktop_keys = intent.getExtras();
                Thread tDS = new Thread(new Runnable() {

                    public void run() {
                        try {
                            // A failed read sends the reply with a null item.
                            String desktop_key = desktop_keys.getString("object_id");
                            logi("handleCommand", "[CMD_VDS_GET_DESKTOP_CONF] Call getDesktopConfiguration with object_id='" + desktop_key + "'");
                            final Desktop desktop_config = getDesktopConfiguration(desktop_key);

                            Intent intent = new Intent(
                                    "com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command",
                                    CommonDefs.CMD_VDS_GET_DESKTOP_CONF);
                            intent.putExtra("item", desktop_config);
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            loge("handleCommand", "Got an exception while managing CMD_VDS_GET_DESKTOP_CONF command: " + e.getMessage());
                        }

                    }
                });
                tDS.start();
                break;
            }

            case CommonDefs.CMD_VDS_DOCTOR: {
                final String type = intent.getStringExtra("mode");
                if(type.equals("get")){
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            // As with the SOS mode query, only a positive result reads as enabled,
                            // and a negative one is broadcast as false.
                            int doctorRes = getDoctorMode();
                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", CommonDefs.CMD_VDS_DOCTOR);
                            intent.putExtra("value", doctorRes>0);
                            sendBroadcast(intent);
                        }
                    });
                    t.start();
                } else if (type.equals("set")) {
                    final boolean docState = intent.getBooleanExtra("value",false);
                    final Bundle bundle = intent.getExtras();
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            int in_res = setDoctorMode(docState);
                            logi("handleCommand", "Result of setting doctorMode=" + in_res);

                            String msg = getString(
                                            in_res != 0 ?
                                                    (docState ?
                                                            R.string.cmd_vds_doctor_enable_failure
                                                            : R.string.cmd_vds_doctor_disable_failure)
                                                    : (docState ?
                                                    R.string.cmd_vds_doctor_enable_success
                                                    : R.string.cmd_vds_doctor_disable_success));
                            notifyConfigurationError(in_res, msg, bundle);
                        }
                    });
                    t.start();
                }
                break;
            }
            case CommonDefs.CMD_VDS_MASTERMODE: {
                final String masterMode = intent.getStringExtra("mode");
                if(masterMode.equals("get")){
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            // As with the reception query, a negative result sends no reply.
                            int masterModeRes = getVisibilityMasterModeOnly();
                            logi("handleCommand","Result getVisibilityMasterModeOnly(): "
                                    + masterModeRes);

                            if (masterModeRes >= 0) {
                                Intent intent = new Intent(
                                        "com.zensavik.intent.action.COMMAND");
                                intent.putExtra("command",
                                        CommonDefs.CMD_VDS_MASTERMODE);
                                intent.putExtra("value", (masterModeRes != 0));
                                sendBroadcast(intent);
                            }
                        }
                    });
                    t.start();
                } else if (masterMode.equals("set")) {
                    final boolean boolMasterMode = intent.getBooleanExtra("value", false);
                    final Bundle bundle = intent.getExtras();
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            int in_res = setVisibilityMasterModeOnly(boolMasterMode);
                            logi("handleCommand","Result setting master mode: " + in_res);

                            String msg = getString(
                                            in_res != 0 ?
                                                    (boolMasterMode ?
                                                            R.string.cmd_vds_mastermode_enable_failure
                                                            : R.string.cmd_vds_mastermode_disable_failure)
                                                    : (boolMasterMode ?
                                                    R.string.cmd_vds_mastermode_enable_success
                                                    : R.string.cmd_vds_mastermode_disable_success));
                            notifyConfigurationError(in_res, msg, bundle);
                        }
                    });
                    t.start();
                }
                break;
            }
            case CommonDefs.CMD_VDS_DEVICE_LIST:
            {
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Runs on a worker thread because updateDevices makes five native queries
                        // and is synchronized with the alignment code.
                        VideoService.getInstance().updateDevices(true);
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS:
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // An empty id is passed to the native call as the controller id.
                        ArrayList list = getAllPowerFunctionsByController("");
                        if (list == null)
                        {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Returning ALLPOWERFUNCTIONS with elements " + list.size());
                        sendBroadcast(intent);
                    }
                }).start();
                break;

            case CommonDefs.CMD_VDS_FREEFUNCTION_LIST: {
                String tId = "";
                if (intent.hasExtra("object_id")) {
                    tId = intent.getStringExtra("object_id");
                }
                final String oId = tId;

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Without object_id, an empty id is passed, and the reply then carries no
                        // object_id extra.
                        ArrayList list = getPowerFunctionActivationsListByController(oId);
                        if (list == null) {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        if (oId != null && !oId.isEmpty()) {
                            intent.putExtra("object_id", oId);
                        }
                        intent.putExtra("command", CommonDefs.CMD_VDS_FREEFUNCTION_LIST);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Returning FREEFUNCTION_LIST with elements " + list.size());
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_FUNCTION_BY_RINGBELL: {
                final String rb_id = intent.getStringExtra("object_id");
                final boolean doctorActive = intent.getBooleanExtra("doctor_active", false);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        logi("handleCommand", "call getPowerFunctionListByRingBell with object id <" + rb_id + ">");
                        // The list is never null here, because getPowerFunctionListByRingBell
                        // returns an empty list on failure.
                        final ArrayList list = getPowerFunctionListByRingBell(rb_id);
                        logi("handleCommand", "back from  getPowerFunctionListByRingBell with a list of " + list.size() + " elements");
                        // When the doctor flag is set, only the first function of type
                        // FUNCTION_LOCK is triggered and no list is sent. With no function of that
                        // type, nothing happens.
                        if(doctorActive) {
                            // doctor mode: open the lock right away instead of offering the functions
                            for(Iterator i = list.iterator(); i.hasNext(); ) {
                                PowerFunction pf = (PowerFunction)i.next();
                                if(pf.function == CommonDefs.FUNCTION_LOCK) {
                                    Log.d("VideoService", "!DOCTOR_MODE ACTIVE: automatic opening lock");
                                    sendCommandMessage(mObjectID, pf.powerId, pf.position, "");
                                    break;
                                }
                            }
                        } else {
                            Intent intent = new Intent("com.zensavik.intent.action.TOOLS");
                            intent.putExtra("command", CommonDefs.CMD_VDS_FUNCTION_BY_RINGBELL);
                            intent.putParcelableArrayListExtra("list", list);
                            // The reply uses the TOOLS action and the key object-id, with a
                            // hyphen.
                            intent.putExtra("object-id",rb_id);
                            sendBroadcast(intent);
                        }
                    }
                });
                t.start();
                break;
            }

            case CommonDefs.CMD_VDS_TOOL_COMMAND: {
                // Both the function and mObjectID are required. The command goes to the function's
                // power device, at the function's position, with an empty text.
                final PowerFunction pf = intent.getParcelableExtra("function");
                if (pf == null) {
                    Log.e("VideoService", "[" + this + "::handleCommand()] Power function is null!!");
                    break;
                }
                if (mObjectID == null) {
                    loge("handleCommand", "mObjectID is null!!");
                    break;
                }
                logi("handleCommand", "call sendCommandMessage with myID=" + mObjectID + ", remoteID=" + pf.powerId + ", index=" + pf.position + ", command=\"\"");
                sendCommandMessage(mObjectID, pf.powerId, pf.position, "");
                break;
            }

            case CommonDefs.CMD_VDS_NOTIFY_DEVICE_ERROR:
                // from, to and error are passed as given. A non-zero result is only logged.
                if (jniVideoNotifyDeviceError(intent.getStringExtra("from"),
                        intent.getStringExtra("to"), intent.getIntExtra("error", -1)) != 0)
                {
                    Log.e("VideoService", "error jniVideoNotifyDeviceError");
                }
                break;

            case CommonDefs.CMD_VDS_GET_CALL_CAMERA_SHOT:
            {
                final String shotObjectId = intent.getStringExtra("object_id");
                final String callId = intent.getStringExtra("call_id");
                final long timestamp = intent.getLongExtra("timestamp", -1L);
                // All three extras are required, and -1 marks a missing timestamp. The native call
                // is started and its result is not awaited here.
                if (shotObjectId != null && callId != null && timestamp != -1L)
                {
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            // give the call some time before taking the camera shot
                            try
                            {
                                // An interrupt during the 10 s wait abandons the shot.
                                Thread.sleep(10000L);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                                return;
                            }
                            File shotsDir = new File(CALL_CAMERA_SHOTS_PATH);
                            if (!shotsDir.exists())
                            {
                                if (shotsDir.mkdir())
                                {
                                    Log.d("VideoService", "Created directory InfinitePlay in Pictures.");
                                }
                                else
                                {
                                    Log.d("VideoService", "Error creating directory InfinitePlay in Pictures.");
                                }
                            }
                            jniVideoGetCallCameraShot(shotObjectId, callId, timestamp);
                        }
                    }).start();
                }
                break;
            }

            case CommonDefs.CMD_VDS_CONNECTION_POLICY:
            {
                // Allowed before the service is ready. With retry, the delay extra is in seconds,
                // default 10, giving a first run and period of 10 000 ms; createMonitor keeps any
                // existing timer and its old period. Without retry the monitor stops, and nothing
                // checks the link until a new registration.
                boolean retry = intent.getBooleanExtra("retry", false);
                Log.d("VideoService", "auto reconnect: " + retry);
                if (retry)
                {
                    long delay = intent.getLongExtra("delay", 10L) * 1000L;
                    createMonitor(delay, delay);
                }
                else
                {
                    checkAndResetTimer(mCheckSOAPConnectionTimer);
                    mCheckSOAPConnectionTimer = null;
                }
                break;
            }
        }
    }

    /** **************************************************************** */
    /** ** PUBLIC OPERATIONS *** */
    /** **************************************************************** */

    // -----------------------------------------------------
    // --------- CORE OPERATIONS
    // -----------------------------------------------------

    /** --- ping --- */
    public int ping() {
        int hPing;
        try {
            hPing = jniVideoPing();
        } catch (Exception e) {
            loge("ping", "Error while Pinging: " + e.getMessage());
            e.printStackTrace();
            hPing = -1;
        }
        return hPing;
    }

    /** --- checkObjectId --- */
    public int checkObjectId(String objectId) {
        int hChekObjectId;
        try {
            hChekObjectId = jniVideoCheckObjectId(objectId);
        } catch (Exception e) {
            loge("checkObjectId", "Error while Checking ObjectID: " + e.getMessage());
            e.printStackTrace();
            hChekObjectId = -1;
        }
        return hChekObjectId;
    }

    /** --- removeObjectId --- */
    public int removeObjectId(String objectId) {
        int hRemObjectId;
        try {
            hRemObjectId = jniVideoRemoveObjectId(objectId);
        } catch (Exception e) {
            loge("removeObjectId", "Error while Removing ObjectID: " + e.getMessage());
            e.printStackTrace();
            hRemObjectId = -1;
        }
        return hRemObjectId;
    }

    /** --- getDeviceList --- */
    public ArrayList<Parcelable> getDeviceList() {
        // Combines ringbells, controllers and power supplies, in that order, into one list. A
        // native count of 0 or less gives null. In test mode the sample mixed list is returned as
        // it is, because the three typed lists stay empty.
        ArrayList<Parcelable> outList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> outListRingbell = new ArrayList<Parcelable>();
        ArrayList<Parcelable> outListController = new ArrayList<Parcelable>();
        ArrayList<Parcelable> outListPowerSupply = new ArrayList<Parcelable>();

        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyList(CommonDefs.DeviceType.DT_ALL);
                hResult = outList.size();
            }
            else {
                hResult = jniVideoGetDeviceList(outListRingbell, outListController, outListPowerSupply);
            }
            if (hResult > 0) {
                if (outListRingbell.size() != 0) {
                    outList.addAll(outListRingbell);
                    for (int index = 0; index < outListRingbell.size(); index++) {
                        logi("getDeviceList", "Ringbell device " + index + " Object ID: [" + ((Ringbell) outListRingbell.get(index)).id + "]");
                    }
                }
                if (outListController.size() != 0) {
                    outList.addAll(outListController);
                    for (int index = 0; index < outListController.size(); index++) {
                        logi("getDeviceList", "Controller device " + index + " Object ID: [" + ((Controller) outListController.get(index)).id + "]");
                    }
                }
                if (outListPowerSupply.size() != 0) {
                    outList.addAll(outListPowerSupply);
                    for (int index = 0; index < outListPowerSupply.size(); index++) {
                        logi("getDeviceList", "Power device " + index + " Object ID: [" + ((PowerSupply) outListPowerSupply.get(index)).id + "]");
                    }
                }
                logi("getDeviceList", "GetDeviceList returns [" + outList.size() + "] element(s)!");
            } else {
                loge("getDeviceList", "Error while Getting Device List: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getDeviceList", "Error while Getting Device List: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getDeviceListByType --- */
    public ArrayList<Parcelable> getDeviceListByType(CommonDefs.DeviceType deviceType) {
        ArrayList<Parcelable> outList = new ArrayList<Parcelable>();
        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyList(deviceType);
                hResult = outList.size();
            }
            else {
                logi("getDeviceListByType", "  --- --- Getting Device List By Type: " + deviceType);
                logi("getDeviceListByType", "  --- --- Getting Device List By Type ordinal(): " + deviceType.ordinal());
                // The native call fills outList and returns a count. A count of 0 or less gives
                // null, so callers cannot tell an empty result from a failure.
                hResult = jniVideoGetDeviceListByType(deviceType.ordinal(), outList);
            }
            if (hResult > 0) {
                logi("getDeviceListByType", "GetDeviceListByType returns [" + outList.size() + "] element(s)!");
            } else {
                logi("getDeviceListByType", "Error while Getting Device List By Type: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getDeviceListByType", "Error while Getting Device List By Type: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getFilteredDeviceListByType --- */
    public ArrayList<Parcelable> getFilteredDeviceListByType(String filterId, CommonDefs.DeviceType deviceType) {
        ArrayList<Parcelable> outList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> ringbellList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> desktopList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> controllerList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> extraDeviceList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> powerSupplyList = new ArrayList<Parcelable>();

        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyList(deviceType);
                hResult = outList.size();
            }
            else {
                logi("getFilteredDeviceListByType", "  --- --- Getting Filtered Device List By Type: " + deviceType);
                logi("getFilteredDeviceListByType", "  --- --- Getting Filtered Device List By Type ordinal(): " + deviceType.ordinal());
                hResult = jniVideoGetFilteredDeviceListByType(filterId, deviceType.ordinal(), ringbellList, desktopList, controllerList, extraDeviceList, powerSupplyList);
            }
            // Only the first non-empty typed list is returned, checked in the order ringbell,
            // desktop, controller, extra device, power supply.
            if (hResult > 0) {
                if (ringbellList.size() != 0) {
                    outList.addAll(ringbellList);
                } else if (desktopList.size() != 0) {
                    outList.addAll(desktopList);
                } else if (controllerList.size() != 0) {
                    outList.addAll(controllerList);
                } else if (extraDeviceList.size() != 0) {
                    outList.addAll(extraDeviceList);
                } else if (powerSupplyList.size() != 0) {
                    outList.addAll(powerSupplyList);
                }
                logi("getFilteredDeviceListByType", "GetFilteredDeviceListByType returns [" + outList.size() + "] element(s)!");
            } else {
                loge("getFilteredDeviceListByType", "Error while Getting Filtered Device List By Type: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getFilteredDeviceListByType", "Error while Getting Filtered Device List By Type: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getPowerFunctionListByRingBell --- */
    public ArrayList<PowerFunction> getPowerFunctionListByRingBell(String oid) {
        // Unlike the other list getters, this one never returns null: a failure or an empty result
        // both give an empty list.
        ArrayList<PowerFunction> outList = new ArrayList<PowerFunction>();
        int hResult;
        try {
            hResult = jniVideoGetAllPowerFunctionsByRingBellOid(oid, outList);
            if (hResult > 0) {
                logi("getPowerFunctionListByRingBell", "GetPowerFunctionListByRingBell returns [" + outList.size() + "] element(s)!");
            } else {
                logi("getPowerFunctionListByRingBell", "Error while Getting PowerFunction List By RingBell: " + hResult);
            }
        } catch (Exception e) {
            loge("getPowerFunctionListByRingBell", "Error while Getting PowerFunction List By RingBell: " + e.getMessage());
            e.printStackTrace();
        }
        logi("getPowerFunctionListByRingBell", "done");
        return outList;
    }

    /** --- getPowerFunctionActivationsListByController --- */
    public ArrayList<PowerFunction> getPowerFunctionActivationsListByController(String oid) {
        ArrayList<PowerFunction> outList = new ArrayList<PowerFunction>();
        int hResult;
        try {
            if (mTestMode) {
                // Test mode returns fixed sample functions instead of calling the native side.
                outList = makeDummyFunctionList(oid);
                hResult = outList.size();
            }
            else {
                hResult = jniVideoGetFreePowerFunctionsByControllerOid(oid, outList);
            }
            if (hResult > 0) {
                logi("getPowerFunctionActivationsListByController", "GetPowerFunctionActivationsListByController returns [" + outList.size() + "] element(s)!");
            } else {
                logi("getPowerFunctionActivationsListByController", "Error while Getting PowerFunction Activations List By Controller: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getPowerFunctionActivationsListByController",
                    "Error while Getting PowerFunction Activations List By Controller: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getAllPowerFunctionsByController --- */
    public ArrayList<PowerFunction> getAllPowerFunctionsByController(String oid) {
        ArrayList<PowerFunction> outList = new ArrayList<PowerFunction>();
        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyFunctionList(oid);
                hResult = outList.size();
            }
            else {
                hResult = jniVideoGetAllPowerFunctionsByControllerOid(oid, outList);
            }
            if (hResult > 0) {
                logi("getAllPowerFunctionsByController", "GetAllPowerFunctionsByController returns [" + outList.size() + "] element(s)!");
            } else {
                loge("getAllPowerFunctionsByController", "Error while Getting All PowerFunction By Controller: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getAllPowerFunctionsByController", "Error while Getting All PowerFunction By Controller: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- setCurrentTime --- */
    public int setCurrentTime(String inCurrentTime) {
        int hResult;
        try {
            hResult = jniVideoSetCurrentTime(inCurrentTime);
        } catch (Exception e) {
            loge("setCurrentTime", "Error while Setting Current Time: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getCentralizedMode --- */
    public int getCentralizedMode() {
        int hCentralizedMode;
        try {
            hCentralizedMode = jniVideoGetCentralizedMode();
        } catch (Exception e) {
            loge("getCentralizedMode", "Error while Getting Centralized Mode: " + e.getMessage());
            e.printStackTrace();
            hCentralizedMode = -1;
        }
        return hCentralizedMode;
    }

    /** --- setCentralizedMode --- */
    public int setCentralizedMode(boolean inCentralizedMode) {
        int hResult;
        try {
            hResult = jniVideoSetCentralizedMode(inCentralizedMode);
        } catch (Exception e) {
            loge("setCentralizedMode", "Error while Setting Centralized Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getVisibilityMasterModeOnly --- */
    public int getVisibilityMasterModeOnly() {
        // handleCommand treats a negative result as failure and any other non-zero result as
        // enabled.
        int hVisibilityMasterModeOnly;
        try {
            hVisibilityMasterModeOnly = jniVideoGetVisibilityMasterModeOnly();
        } catch (Exception e) {
            loge("getVisibilityMasterModeOnly", "Error while Getting VisibilityMasterModeOnly Mode: " + e.getMessage());
            e.printStackTrace();
            hVisibilityMasterModeOnly = -1;
        }
        return hVisibilityMasterModeOnly;
    }

    /** --- setVisibilityMasterModeOnly --- */
    public int setVisibilityMasterModeOnly(boolean inCentralizedMode) {
        int hResult;
        try {
            hResult = jniVideoSetVisibilityMasterModeOnly(inCentralizedMode);
        } catch (Exception e) {
            loge("setVisibilityMasterModeOnly", "Error while Setting VisibilityMasterModeOnly Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getDoctorMode --- */
    public int getDoctorMode() {
        int hDoctorMode;
        try {
            hDoctorMode = jniVideoGetDoctorMode();
        } catch (Exception e) {
            loge("getDoctorMode", "Error while Getting Doctor Mode: " + e.getMessage());
            e.printStackTrace();
            hDoctorMode = -1;
        }
        return hDoctorMode;
    }

    /** --- setDoctorMode --- */
    public int setDoctorMode(boolean inDoctorMode) {
        int hResult;
        try {
            hResult = jniVideoSetDoctorMode(inDoctorMode);
        } catch (Exception e) {
            loge("setDoctorMode", "Error while Setting Doctor Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getReceptionMode --- */
    public int getReceptionMode() {
        int hReceptionMode;
        try {
            hReceptionMode = jniVideoGetReceptionMode();
        } catch (Exception e) {
            loge("getReceptionMode", "Error while Getting Reception Mode: " + e.getMessage());
            e.printStackTrace();
            hReceptionMode = -1;
        }
        return hReceptionMode;
    }

    /** --- setReceptionMode --- */
    public int setReceptionMode(boolean inReceptionMode) {
        int hResult;
        try {
            hResult = jniVideoSetReceptionMode(inReceptionMode);
        } catch (Exception e) {
            loge("setReceptionMode", "Error while Setting Reception Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getSOSMode --- */
    public int getSOSMode() {
        int hSOSMode;
        try {
            hSOSMode = jniVideoGetSOSMode();
        } catch (Exception e) {
            loge("getSOSMode", "Error while Getting SOS Mode: " + e.getMessage());
            e.printStackTrace();
            hSOSMode = -1;
        }
        return hSOSMode;
    }

    /** --- setSOSMode --- */
    public int setSOSMode(boolean inSOSMode) {
        int hResult;
        try {
            hResult = jniVideoSetSOSMode(inSOSMode);
        } catch (Exception e) {
            loge("setSOSMode", "Error while Setting SOS Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getSOS --- */
    public int getSOS() {
        int hSOS;
        logi("getSOS", "using mObjectID: '" + mObjectID + "'");
        try {
            hSOS = jniVideoGetSOS(mObjectID);
        } catch (Exception e) {
            loge("getSOS", "Error while Getting SOS: " + e.getMessage());
            e.printStackTrace();
            hSOS = -1;
        }
        return hSOS;
    }

    /** --- getAlarm --- */
    public int getAlarm() {
        int hAlarm;
        logi("getAlarm", "using mObjectID: '" + mObjectID + "'");
        try {
            hAlarm = jniVideoGetAlarm(mObjectID);
        } catch (Exception e) {
            loge("getAlarm", "Error while Getting Alarm: " + e.getMessage());
            e.printStackTrace();
            hAlarm = -1;
        }
        return hAlarm;
    }

    /** --- getCentralizedTimeMode --- */
    public int getCentralizedTimeMode() {
        int hCentralizedTimeMode;
        try {
            hCentralizedTimeMode = jniVideoGetCentralizedTimeMode();
        } catch (Exception e) {
            loge("getCentralizedTimeMode", "Error while Getting Centralized TimeMode: " + e.getMessage());
            e.printStackTrace();
            hCentralizedTimeMode = -1;
        }
        return hCentralizedTimeMode;
    }

    /** --- setCentralizedTimeMode --- */
    public int setCentralizedTimeMode(boolean inCentralizedTimeMode) {
        int hResult;
        try {
            hResult = jniVideoSetCentralizedTimeMode(inCentralizedTimeMode);
        } catch (Exception e) {
            loge("setCentralizedTimeMode", "Error while Setting Centralized TimeMode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getCentralizedTime --- */
    public String getCentralizedTime() {
        String hCentralizedTime;
        try {
            hCentralizedTime = jniVideoGetCentralizedTime();
        } catch (Exception e) {
            loge("getCentralizedTime", "Error while Getting Centralized Time: " + e.getMessage());
            e.printStackTrace();
            hCentralizedTime = null;
        }
        return hCentralizedTime;
    }

    /** --- getCentralizedLanguage --- */
    public String getCentralizedLanguage() {
        String hCentralizedLanguage;
        try {
            hCentralizedLanguage = jniVideoGetCentralizedLanguage();
        } catch (Exception e) {
            loge("getCentralizedLanguage", "Error while Getting Centralized Language: " + e.getMessage());
            e.printStackTrace();
            hCentralizedLanguage = null;
        }
        return hCentralizedLanguage;
    }

    /** --- setCentralizedLanguage --- */
    public int setCentralizedLanguage(String inCentralizedLanguage) {
        int hResult;
        try {
            hResult = jniVideoSetCentralizedLanguage(inCentralizedLanguage);
        } catch (Exception e) {
            loge("setCentralizedLanguage", "Error while Setting Centralized Language: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getServerParameter --- */
    public String getServerParameter(int inCallerType, int inParameter) {
        String hResult;
        try {
            hResult = jniVideoGetServerParameter(inCallerType, inParameter);
        } catch (Exception e) {
            loge("getServerParameter", "Error while Getting ServerParameter [CallerType: " + inCallerType + " - Parameter: " + inParameter + "]: " + e.getMessage());
            e.printStackTrace();
            hResult = null;
        }
        return hResult;
    }

    /** --- setServerParameter --- */
    public int setServerParameter(int inCallerType, int inParameter, String inValue) {
        int hResult;
        try {
            hResult = jniVideoSetServerParameter(inCallerType, inParameter, inValue);
        } catch (Exception e) {
            loge("setServerParameter", "Error while Setting ServerParameter [CallerType: " + inCallerType + " - Parameter: " + inParameter + "]: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- callServerScript --- */
    public int callServerScript(String inCallerId, int inCommand, ArrayList inStrings) {
        int hResult;
        try {
            hResult = jniVideoCallServerScript(inCallerId, inCommand, inStrings);
        } catch (Exception e) {
            loge("callServerScript", "Error while Calling ServerScript [CallerID: " + inCallerId + " - Command: " + inCommand + "]: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getSIPNodeIPAddressByObjectID --- */
    public String getSIPNodeIPAddressByObjectID(String inObjectID) {
        String hIpAddress;
        try {
            if (mTestMode) {
                // Test mode returns a fixed sample address without calling the native side.
                hIpAddress = "192.168.1.145";
            }
            else {
                logi("getSIPNodeIPAddressByObjectID", "getSIPNodeIPAddressByObjectID() _oid = " + inObjectID);
                hIpAddress = jniVideoGetSIPNodeIPAddressByObjectID(inObjectID);
            }
        } catch (Exception e) {
            loge("getSIPNodeIPAddressByObjectID", "Error while Getting SIPNodeIPAddress By ObjectID: " + e.getMessage());
            e.printStackTrace();
            hIpAddress = null;
        }
        return hIpAddress;
    }

    /** --- getVideoUrisByObjectID --- */
    public ArrayList<String> getVideoUrisByObjectID(String inObjectID) {
        // Never null: the list is empty in test mode or when the native call throws. The native
        // call's count is not used.
        ArrayList<String> outList = new ArrayList<String>();
        try {
            if (!mTestMode)
                jniVideoGetVideoUrisByObjectID(inObjectID, outList);
        } catch (Exception e) {
            loge("getVideoUrisByObjectID", "Error while Getting VideoUris By ObjectID: " + e.getMessage());
            e.printStackTrace();
        }
        return outList;
    }

    /** --- getRingBellConfiguration --- */
    public Ringbell getRingBellConfiguration(String inOid) {
        // The native call fills the Ringbell created here. Only a result of 0 returns it; any
        // other value or an exception gives null.
        Ringbell outRingbell = new Ringbell("");
        int hResult;

        try {
            hResult = jniVideoGetRingBellConfiguration(inOid, outRingbell);
            if (hResult == 0) {
                logi("getRingBellConfiguration", "GetRingBellConfiguration successful!");
                logi("getRingBellConfiguration", "*** MAPPING: " + outRingbell.mapping);
            } else {
                Log.e("VideoService", "Error while Getting RingBell Configuration: " + hResult);
                outRingbell = null;
            }
        } catch (Exception e) {
            logi("getRingBellConfiguration", "Error while Getting RingBell Configuration: " + e.getMessage());
            e.printStackTrace();
            outRingbell = null;
        }
        return outRingbell;
    }

    /** --- setRingBellConfiguration --- */
    public int setRingBellConfiguration(String inOid, Ringbell inRingbell) {
        int hResult;
        // Test mode prints the item and reports success without saving anything.
        if (mTestMode) {
            logi("setRingBellConfiguration", "*** Saving Ringbell ***");
            inRingbell.dump();
            hResult = 0;
        }
        else {
            try {
                hResult = jniVideoSetRingBellConfiguration(inOid, inRingbell);
            } catch (Exception e) {
                loge("setRingBellConfiguration", "Error while Setting RingBell Configuration: " + e.getMessage());
                e.printStackTrace();
                hResult = -1;
            }
        }
        return hResult;
    }

    /** --- getDesktopConfiguration --- */
    public Desktop getDesktopConfiguration(String inOid) {
        Desktop outDesktop = new Desktop("");
        int hResult;

        try {
            hResult = jniVideoGetDesktopConfiguration(inOid, outDesktop);
            if (hResult == 0) {
                logi("getDesktopConfiguration", "GetDesktopConfiguration successful!");
            } else {
                loge("getDesktopConfiguration", "Error while Getting Desktop Configuration: " + hResult);
                outDesktop = null;
            }
        } catch (Exception e) {
            loge("getDesktopConfiguration", "Error while Getting Desktop Configuration: " + e.getMessage());
            e.printStackTrace();
            outDesktop = null;
        }
        return outDesktop;
    }

    /** --- setDesktopConfiguration --- */
    public int setDesktopConfiguration(String inOid, Desktop inDesktop) {
        int hResult;
        if (mTestMode) {
            logi("setDesktopConfiguration", "*** Saving Desktop ***");
            inDesktop.dump();
            hResult = 0;
        }
        else {
            try {
                // mRuntimeVersion grows before the native call, whether or not the save succeeds.
                mRuntimeVersion += 1;
                hResult = jniVideoSetDesktopConfiguration(inOid, inDesktop);
            } catch (Exception e) {
                loge("setDesktopConfiguration", "Error while Setting Desktop Configuration: " + e.getMessage());
                e.printStackTrace();
                hResult = -1;
            }
        }
        return hResult;
    }

    /** --- getControllerConfiguration --- */
    public Controller getControllerConfiguration(String inOid) {
        Controller outController = new Controller("");
        int hResult;

        try {
            hResult = jniVideoGetControllerConfiguration(inOid, outController);
            if (hResult == 0) {
                logi("getControllerConfiguration", "GetControllerConfiguration successful!");
            } else {
                loge("getControllerConfiguration", "Error while Getting Controller Configuration: " + hResult);
                outController = null;
            }
        } catch (Exception e) {
            loge("getControllerConfiguration", "Error while Getting Controller Configuration: " + e.getMessage());
            e.printStackTrace();
            outController = null;
        }
        return outController;
    }

    /** --- getExtraDeviceConfiguration --- */
    public ExtraDevice getExtraDeviceConfiguration(String inOid) {
        ExtraDevice outExtraDevice = new ExtraDevice("");
        int hResult;

        try {
            hResult = jniVideoGetExtraDeviceConfiguration(inOid, outExtraDevice);
            if (hResult == 0) {
                logi("getExtraDeviceConfiguration", "GetExtraDeviceConfiguration successful!");
            } else {
                loge("getExtraDeviceConfiguration", "Error while Getting ExtraDevice Configuration: " + hResult);
                outExtraDevice = null;
            }
        } catch (Exception e) {
            loge("getExtraDeviceConfiguration", "Error while Getting ExtraDevice Configuration: " + e.getMessage());
            e.printStackTrace();
            outExtraDevice = null;
        }
        return outExtraDevice;
    }

    /** --- setControllerConfiguration --- */
    public int setControllerConfiguration(String inOid, Controller inController) {
        int hResult;
        if (mTestMode) {
            logi("setControllerConfiguration", "*** Saving Controller ***");
            inController.dump();
            hResult = 0;
        }
        else {
            try {
                // Same counter as in the desktop save; it grows on every attempt in normal mode.
                mRuntimeVersion += 1;
                hResult = jniVideoSetControllerConfiguration(inOid, inController);
            } catch (Exception e) {
                loge("setControllerConfiguration", "Error while Setting Controller Configuration: " + e.getMessage());
                e.printStackTrace();
                hResult = -1;
            }
        }
        return hResult;
    }

	public PowerSupply getPowerSupplyUnitConfiguration(String clientId) {
		PowerSupply ps = new PowerSupply("");

		int errorValue = 0;
		try {
			errorValue = jniVideoGetPowerSupplyUnitConfiguration(clientId, ps);
			if(errorValue == 0) {
				logi("getPowerSupplyUnitConfiguration", "GetPowerSupplyUnitConfiguration successful!");
			} else {
				loge("getPowerSupplyUnitConfiguration", "Error while Getting PowerSupplyUnit Configuration: " + errorValue);
				ps = null;
			}
		} catch (Exception e) {
			loge("getPowerSupplyUnitConfiguration", "Error while Getting PowerSupplyUnit Configuration: " + e.getMessage());
			e.printStackTrace();
			ps = null;
		}

		return ps;
	}

	public int setPowerSupplyUnitConfiguration(String clientId, PowerSupply ps) {
		// The item is dumped before the test-mode check, so test mode dumps it twice.
		ps.dump();
		if (mTestMode)
		{
			logi("setPowerSupplyUnitConfiguration", "*** Saving PowerSupply ***");
			ps.dump();
			return 0;
		}

		int errorValue = 0;
		try {
			errorValue = jniVideoSetPowerSupplyUnitConfiguration(clientId, ps);
		} catch (Exception e) {
			loge("setPowerSupplyUnitConfiguration", "Error while Setting PowerSupplyUnit Configuration: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	public int sendTextMessage(String from, String to, String text) {
		int errorValue = 0;
		try {
			errorValue = jniVideoSendTextMessage(from, to, text);
		} catch (Exception e) {
			loge("sendTextMessage", "Error while Sending Text Message: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	public int sendBlobMessage(String from, String to, String bytes)
	{
		int errorValue = 0;
		try
		{
			errorValue = jniVideoSendBlobMessage(from, to, bytes);
		} catch (Exception e)
		{
			loge("sendBlobMessage", "Error while Sending Blob Message: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	public int sendServerBlobMessage(String from, int type, String fileName, String data)
	{
		int errorValue = 0;
		try {
			errorValue = jniVideoSendServerBlobMessage(from, type, fileName, data);
		} catch (Exception e) {
			loge("sendServerBlobMessage", "Error while Sending Server Blob Message: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}
	public int sendCommandMessage(String from, String to, int index, String command) {
		logi("sendCommandMessage", "received parameters: _from=" + from + ", _to=" + to + ", _index=" + index + ", _command=\"" + command + "\"");
		int errorValue = 0;
		try {
			errorValue = jniVideoSendCommandMessage(from, to, index, command);
		} catch (Exception e) {
			loge("sendCommandMessage", "Error while Sending Command Message: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	public String getUserFriendlyName(String clientId) {
		String userFriendlyName = "";
		try {
			userFriendlyName = jniVideoGetUserFriendlyName(clientId);
		} catch (Exception e) {
			loge("getUserFriendlyName", "Error while Getting User Friendly Name: " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		return userFriendlyName;
	}

	/**
	 * Its result picks the success or failure text that the friendly-name set command shows.
	 */
	public int setUserFriendlyName(String clientId, String userFriendlyName) {
		int errorValue = 0;
		try {
			errorValue = jniVideoSetUserFriendlyName(clientId, userFriendlyName);
		} catch (Exception e) {
			loge("setUserFriendlyName", "Error while Setting User Friendly Name: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	/**
	 * Called by the update-avatar command with the URL taken from the intent as avatarPath.
	 */
	public int updateUserAvatar(String clientId, String avatarPath) {
		int errorValue = 0;
		try {
			errorValue = jniVideoUpdateUserAvatar(clientId, avatarPath);
		} catch (Exception e) {
			loge("updateUserAvatar", "Error while Updating User Avatar: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	/**
	 * The failure value -1 makes updateUsers process no updates and keep the stored id.
	 */
	public long getUserLastUpdateId() {
		long updateId = -1;
		try {
			updateId = jniVideoGetUserLastUpdateId();
		} catch (Exception e) {
			loge("getUserLastUpdateId", "Error while Getting User Last UpdateId: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return updateId;
	}

	public String getObjectIdForUpdate(long updateId) {
		String clientID;
		try {
			clientID = jniVideoGetObjectIdForUpdate(updateId);
		} catch (Exception e) {
			loge("getObjectIdForUpdate", "Error while Sending Command Message: " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		return clientID;
	}

	public int setMicVolume(int percent) {
		int errorValue = 0;
		try {
			errorValue = jniVideoSetMicVolume(percent);
		} catch (Exception e) {
			loge("setMicVolume", "Error in jniVideoSetMicVolume: " + e.getMessage());
			e.printStackTrace();
			return -1;
		}

		return errorValue;
	}

	/**
	 * Acts on a command parsed from a special text message. RECONFIGURE needs two ids, takes an
	 * optional third, and sends them to the SIP service. VIDEOCHANGE needs one id and is
	 * rebroadcast. CALLPAUSE and CALLRESUME need a from id and a to id and are rebroadcast. Any
	 * other command, or too few arguments, is only logged.
	 */
	public void manageCommandMessage(String commandId, String[] originalCommandArgs)
	{
		if (commandId.equals("RECONFIGURE") && originalCommandArgs.length > 1)
		{
			Log.d("VideoService", "[pushTextMessageCallback] RECONFIGURE_CALL");

			String oldId = originalCommandArgs[0];
			String newId = originalCommandArgs[1];
			String thirdId = null;

			if (originalCommandArgs.length > 2)
				thirdId = originalCommandArgs[2];

			Log.d("VideoService", "[pushTextMessageCallback]oldId: " + oldId);
			Log.d("VideoService", "[pushTextMessageCallback]newId: " + newId);
			Log.d("VideoService", "[pushTextMessageCallback]thirdId: " + thirdId);

			Intent intent = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_RECONFIGURE_CALL);
			intent.putExtra("old-object-id", oldId);
			intent.putExtra("new-object-id", newId);
			if (thirdId != null)
				intent.putExtra("third-id", thirdId);

			getInstance().startService(intent);
		}
		else if(commandId.equals("VIDEOCHANGE"))
		{
			Log.d("VideoService", "[pushTextMessageCallback] RECONFIGURE_VIDEO");

			// pushTextMessageCallback always passes at least one argument, so index 0 exists.
			String newId = originalCommandArgs[0];

			Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			intent.putExtra("command", CommonDefs.CMD_VDS_RECONFIGURE_VIDEO);
			intent.putExtra("object-id", newId);

			getInstance().sendBroadcast(intent);

		}
		else if(commandId.equals("CALLPAUSE") && originalCommandArgs.length > 1)
		{
			String fromId = originalCommandArgs[0];
			String toId = originalCommandArgs[1];

			Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			intent.putExtra("command", CommonDefs.CMD_VDS_CALL_PAUSE);
			intent.putExtra("fromId", fromId);
			intent.putExtra("toId", toId);

			getInstance().sendBroadcast(intent);
		}
		else if(commandId.equals("CALLRESUME") && originalCommandArgs.length > 1)
		{
			String fromId = originalCommandArgs[0];
			String toId = originalCommandArgs[1];

			Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			intent.putExtra("command", CommonDefs.CMD_VDS_CALL_RESUME);
			intent.putExtra("fromId", fromId);
			intent.putExtra("toId", toId);

			getInstance().sendBroadcast(intent);
		}
		else
		{
			Log.d("VideoService", "manageCommandMessage: Unrecognized command or missing parameters: " + commandId);
		}
	}

	/*
	 * Special commands arrive as text messages of the form
	 * INFINITEPLAY-COMMAND@[command]@[param1]@...@[paramN]
	 */
	public static int pushTextMessageCallback(String uid, String message_value)
	{
		// Called from the native side for each incoming text message. Text that starts with the
		// command prefix is split on @: a message ending @VIDEOCHANGE@X gives the parts prefix,
		// VIDEOCHANGE and X, so the command is VIDEOCHANGE and the arguments are [X]. Fewer than
		// three parts is rejected. The return value is always 0.
		Log.d("VideoService", "[pushTextMessageCallback] TEXT Message from ["+ uid + "] with value [" + message_value +"]");

		if(message_value.startsWith("INFINITEPLAY-COMMAND"))
		{
			Log.d("VideoService", "[pushTextMessageCallback]message is special command!");
			// split drops trailing empty parts, so a message ending in @ has one part fewer.
			String[] messageParts = message_value.split("@");
			if (messageParts.length <= 2)
			{
				Log.e("VideoService","bad command format");
				// looks bad since not enough params
				return 0;
			}

			String commandId = messageParts[1];
			String originalCommandArgs[] = new String[messageParts.length - 2];
			System.arraycopy(messageParts, 2, originalCommandArgs, 0, messageParts.length - 2);

			getInstance().manageCommandMessage(commandId, originalCommandArgs);
		}
		else
		{
			// standard messages are only logged
			Log.d("VideoService", "WARN!! MESSAGES NOT ENABLED ON MOBILE APP!");
			Log.d("VideoService", "Received text message from <" + uid + ">: " + message_value);
		}

		return 0;
	}

	/**
	 * Resolves name inside dir and throws IOException when its canonical path leaves dir, as a
	 * name like ../x does. The separator added to the folder path stops a sibling folder such as
	 * dir2 from passing the prefix test.
	 */
	private static File fileInDirectory(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath))
			throw new IOException("file name outside of directory: " + name);
		return file;
	}

	/**
	 * Downloads the resource into the public Downloads folder under the URI's last path segment
	 * and returns the file path. It returns null on any error, including a name that would leave
	 * the folder.
	 */
	private static String downloadBlobMessageData(Uri httpUri)
	{
		logi("downloadBlobMessageData", "Download blob, httpUri='" + httpUri.toString() + "'");

		try
		{
			URL url = new URL(httpUri.toString());
			// The explicit connect makes an unreachable host fail before a file is created. The
			// bytes are then read over a separate connection from openStream.
			URLConnection connection = url.openConnection();
			connection.connect();

			File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File out_file = fileInDirectory(downloadDir, httpUri.getLastPathSegment());
			String path = out_file.getAbsolutePath();
			logi("downloadBlobMessageData", "file path: '" + path + "'");

			downloadDir.mkdirs();
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(out_file);

			byte[] data = new byte[4096];

			int count;
			while ((count = input.read(data)) != -1)
			{
				Log.i("VideoService", "download " + count + " bytes");
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

			return path;
		}
		catch (Exception e)
		{
			loge("downloadBlobMessageData", "error download blob: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Downloads an avatar into the app's files folder as the last path segment plus -AVATAR.png,
	 * replacing any earlier file for that user. Returns the path, or null on any error.
	 */
	private static String downloadAvatarImage(Uri httpUri)
	{
		logi("downloadAvatarImage", "Download avatar, httpUri='" + httpUri.toString() + "'");

		try
		{
			URL url = new URL(httpUri.toString());
			URLConnection connection = url.openConnection();
			connection.connect();

			// Uses the singleton's context, so the service must have run onCreate.
			Context context = mVService.mContext;
			File filesDir = context.getFilesDir();
			File out_file = fileInDirectory(filesDir, httpUri.getLastPathSegment() + "-AVATAR.png");
			String path = out_file.getAbsolutePath();
			logi("downloadAvatarImage", "file path: '" + path + "'");

			filesDir.mkdirs();
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(out_file);

			byte[] data = new byte[4096];

			int count;
			while ((count = input.read(data)) != -1) {
				Log.i("VideoService", "download " + count + " bytes");
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

			// Readable by all users, not only the owning app.
			out_file.setReadable(true, false);

			return path;
		}
		catch (Exception e)
		{
			loge("downloadAvatarImage", "error download blob: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Native callback for blob messages. It only logs and returns 0.
	 */
	public static int pushBlobMessageCallback(String uid, String message_value)
	{
		logi("pushTextMessageCallback", "BLOB Message from ["+ uid + "] with value [" + message_value +"]");
		return 0;
	}

	/**
	 * Version name of this package, or unknown when the package lookup fails.
	 */
	public static String getDeviceVersion()
	{
		try
		{
			PackageManager packageManager = mVService.mContext.getPackageManager();
			return packageManager.getPackageInfo(mVService.mContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("VideoService", "error get package manager");
		}

		return "unknown";
	}

	/**
	 * Token stored under push_token in video_preferences; null when none has been stored.
	 */
	public String getPushNotificationToken() {
		SharedPreferences pref = getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
		return pref.getString("push_token", null);
	}

	/**
	 * Native callback for each pong. It refreshes the watchdog time. On the first pong after a
	 * registration it also marks the service ready, sends the SIP service the server address,
	 * secret and tunnel address, and starts a thread that aligns with the master under SOAP
	 * timeouts of 20, setting them back to 0 afterwards.
	 */
	public void pingReceivedCallback() {
		logi("pingReceivedCallback", "pong");
		mLastReceivedPingTimeMs = new Date().getTime();
		if(firstPing) {
			firstPing = false;
			// mReady is set before the alignment thread starts, so the queued commands it replays
			// are run, not held back again.
			mReady = true;
			final VideoService vs = getInstance();
			String sip_password = vs.jniGetSipPassword();
			Intent sip_intent = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_CHECK_SIPADDRESS);
			sip_intent.putExtra("sip_address", vs.soap_service_ip_address);
			sip_intent.putExtra("sip_secret", sip_password);
			// is_remoting carries the tunnel address, which is null when remoting is not in use.
			sip_intent.putExtra("is_remoting", tunAddress);

			Log.d("VideoService", "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0   CALLING SIP SERVICE FOR CHECK SIPADDRESS \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0");
			startService(sip_intent);
			Thread soapThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d("VideoService", "pingReceivedCallback alignment thread start ...");
					jniVideoSetSoapTimeouts(20, 20, 20, 20);
					vs.alignWithMaster();
					jniVideoSetSoapTimeouts(0, 0, 0, 0);
					Log.d("VideoService", "pingReceivedCallback alignment thread stop.");
				}
			});
			soapThread.start();
		}
	}

	/**
	 * Native callback for a contact's new avatar. A worker thread downloads the image, stores its
	 * path in the provider row for clientId and broadcasts the change. A failed download stores a
	 * null avatar, an empty path is only logged, and with no service the call returns at once.
	 */
	public static int pushAvatarImageCallback(final String clientId, final String path_value)
	{
		logi("pushAvatarImageCallback", "_path: '" + path_value + "'");

		if (mVService == null)
		{
			Log.d("VideoService", "pushAvatarImageCallback not executing because VideoService instance is null.");
			return 0;
		}

		Thread soapThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if((path_value != null) && (!path_value.isEmpty())) {
					String	photoPath = downloadAvatarImage(Uri.parse(path_value));
					ContentValues cv = new ContentValues();
					cv.put("avatar", photoPath);
					mVService.getContentResolver().update(Uri.withAppendedPath(DevicesContract.CONTENT_URI, "objectid/" + clientId), cv, null, null);
					Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
					intent.putExtra("command", CommonDefs.CMD_VDS_CONTACT_AVATAR_CHANGE);
					intent.putExtra("object_id", clientId);
					mVService.sendBroadcast(intent);
				}
				else
					Log.d("VideoService", "Invalid path for avatar...");
			}
		});
		soapThread.start();

		Log.i("VideoService", "pushAvatarImageCallback done");
		return 0;
	}

	/**
	 * Native callback for a finished camera shot. The file goes to the media scanner so gallery
	 * apps list it, and is then announced by broadcast. A null or empty path sends nothing.
	 */
	public static int getCallCameraShotCallback(String clientId, String path, long timestamp)
	{
		logi("getCallCameraShotCallback", "_path: '" + path + "'");

		if((path != null) && (!path.isEmpty()))
		{
			MediaScannerConnection.scanFile(mVService.mContext, new String[] {path}, null, null);

			Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
			intent.putExtra("command", CommonDefs.CMD_VDS_CALL_CAMERA_SHOT_READY);
			intent.putExtra("object_id", clientId);
			intent.putExtra("timestamp", timestamp);
			intent.putExtra("camera_shot_path", path);
			mVService.sendBroadcast(intent);
		}

		Log.i("VideoService", "getCallCameraShotCallback done");
		return 0;
	}

	/**
	 * SOS and alarm requests from devices are only logged.
	 */
	public static void notifySOSRequestCallback(String deviceId)
	{
		logi("notifySOSRequestCallback", "SOS request from " + deviceId);
	}

	public static void notifyAlarmRequestCallback(String deviceId)
	{
		logi("notifyAlarmRequestCallback", "Alarm request from " + deviceId);
	}

	public static int notifyConfigurationChangeCallback()
	{
		logi("notifyConfigurationChangeCallback", "configuration changed (EMPTY IMPLEMENTATION)");
		return 0;
	}

	/**
	 * This callback and the next four rebroadcast a mode or language change unchanged as a NOTIFY
	 * broadcast, with the new value under mode or language. Each returns 0.
	 */
	public static int notifyVisibilityMasterModeOnlyCallback(int enabled)
	{
		logi("notifyVisibilityMasterModeOnlyCallback", "master mode only changed to " + enabled);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", CommonDefs.CMD_VDS_MASTER_MODE_ONLY_CHANGE);
		intent.putExtra("mode", enabled);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyDoctorModeCallback(int mode)
	{
		logi("notifyDoctorModeCallback", "doctor mode changed to " + mode);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", CommonDefs.CMD_VDS_DOCTOR_MODE_CHANGE);
		intent.putExtra("mode", mode);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyReceptionModeCallback(int mode)
	{
		logi("notifyReceptionModeCallback", "reception mode changed to " + mode);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", CommonDefs.CMD_VDS_RECEPTION_MODE_CHANGE);
		intent.putExtra("mode", mode);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifySOSModeCallback(int mode)
	{
		logi("notifySOSModeCallback", "SOS mode changed to " + mode);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", CommonDefs.CMD_VDS_SOS_MODE_CHANGE);
		intent.putExtra("mode", mode);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyCentralizedLanguageChangedCallback(String language)
	{
		logi("notifyCentralizedLanguageChangedCallback", "Centralized LANG changed to " + language);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", CommonDefs.CMD_VDS_CENTRALIZED_LANGUAGE_CHANGED);
		intent.putExtra("language", language);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	/**
	 * Relays a neighbour's call state together with the caller's name and address.
	 */
	public static int notifyChangeNeighbourCallStatusCallback(String object_id, String caller_name, String caller_address, int state)
	{
		logi("notifyChangeNeighbourCallStatusCallback", "neightbour call _object_id status changed to " + state);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", CommonDefs.CMD_VDS_NEIGHBOUR_CALL_STATUS_CHANGE);
		intent.putExtra("object_id", object_id);
		intent.putExtra("caller_name", caller_name);
		intent.putExtra("caller_address", caller_address);
		intent.putExtra("status", state);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	/**
	 * Both device callbacks hand their work to a DeviceConfigurationChangedThread, so the native
	 * thread returns at once. This one also passes the connection status, set before start so that
	 * run sees it.
	 */
	public static int notifyChangeDeviceConnectionStatusCallback(String clientId, int status, Parcelable device, int type)
	{
		Log.d("VideoService", "notifyChangeDeviceConnectionStatusCallback: objectID = "+ clientId +", status = " + status + ", type = " + type);
		DeviceConfigurationChangedThread thread = new DeviceConfigurationChangedThread(clientId, device, type);
		thread.status = status;
		thread.start();
		return 0;
	}

	/**
	 * The status keeps its default of connected, so the device is stored again with its new
	 * configuration.
	 */
	public static int notifyChangeDeviceConfigurationCallback(String clientId, Parcelable device, int type)
	{
		Log.d("VideoService", "notifyChangeDeviceConfigurationCallback: objectID = "+ clientId +", type = " + type);

		DeviceConfigurationChangedThread thread = new DeviceConfigurationChangedThread(clientId, device, type);
		thread.start();

		return 0;
	}

	/**
	 * Broadcast only for visible users, which excludes this device itself.
	 */
	public static int notifyChangeUserInfoCallback(String clientId)
	{
		logi("notifyChangeUserInfoCallback", "user info changed, id: " + clientId);
		if(VideoService.isDeviceVisible(clientId))
		{
			Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
			intent.putExtra("command", CommonDefs.CMD_VDS_USER_INFO_CHANGE);
			intent.putExtra("object_id", clientId);
			mVService.mContext.sendBroadcast(intent);
		}
		return 0;
	}

	/**
	 * Native callback for a visible user's new friendly name. It updates the description in the
	 * provider, broadcasts a device-list refresh, and stores the current remote last update id, so
	 * updateUsers does not process these changes again. updateId is only logged.
	 */
	public static int notifyChangeUserInfoFriendlyNameCallback(int updateId, final String object_id, final String friendly_name) {
		logi("notifyChangeUserInfoFriendlyNameCallback", "[update_id " + updateId + "] user " + object_id + " change friendly name to " + friendly_name);
		if (mVService != null) {
			Thread soapThread = new Thread(new Runnable() {
				@Override
				public void run() {
					VideoService vs = VideoService.getInstance();
					if (VideoService.isDeviceVisible(object_id)) {
						ContentValues cv = new ContentValues();
						cv.put("description", friendly_name);
						vs.getContentResolver().update(Uri.withAppendedPath(DevicesContract.CONTENT_URI, "objectid/" + object_id), cv, null, null);

						Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
						intent.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
						intent.putExtra("object_id", object_id);
						mVService.sendBroadcast(intent);

						long objectLastUpdateId = VideoService.getInstance().getUserLastUpdateId();
						logi("pushAvatarImageCallback", "local_LastUpdateID: " + objectLastUpdateId);
						vs.mContext.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS).edit().putLong("last_update_id", objectLastUpdateId).commit();
					}
				}
			});
			soapThread.start();
		}
		return 0;
	}

	/**
	 * Changes the in-memory name only; the preferences are not touched.
	 */
	public static int notifyNameOrLocationCallback(String nol)
	{
		logi("notifyNameOrLocationCallback", "mNameOrLocation changed to " + nol);
		mVService.mNameOrLocation = nol;
		return 0;
	}

	/**
	 * Clears the message notification and resets the unread count.
	 */
	public void removeNotifymessageReceived() {
		mNM.cancel(NOTIFY_RECEIVED_MESSAGE);
		messageReceived = 0;
	}

	/**
	 * Matches input events by enum ordinal. AL_ON queries the alarm state, PB_ON queries SOS, and
	 * FP_ON opens the input-event activity. Any other id is logged as unknown. NEW_TASK is needed
	 * to start an activity from a context that is not an activity.
	 */
	public static void notifyInputEventCallback( int eventId ) {
		logi("notifyInputEventCallback", "got event " + eventId);
		if (eventId == CommonDefs.ControllerInputEvent.CONTROLLER_INPUT_EVENT_AL_ON.ordinal()) {
			getInstance().getAlarm();
		} else if (eventId == CommonDefs.ControllerInputEvent.CONTROLLER_INPUT_EVENT_PB_ON.ordinal()) {
			getInstance().getSOS();
		} else if (eventId == CommonDefs.ControllerInputEvent.CONTROLLER_INPUT_EVENT_FP_ON.ordinal()) {

			// open the activity handling input events
			Intent intent = new Intent(
					"zensavik.intent.action.INPUT_EVENT");
			intent.putExtra("command", CommonDefs.CMD_VDS_INPUT_EVENT);
			intent.putExtra("event_id", eventId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mVService.mContext.startActivity(intent);
		} else {
			Log.e("VideoService", "unknown event " + eventId + "!");
		}
	}

	

	/**
	 * Native callback asking for this device's version. It returns a Controller with the own
	 * object id and the package version name, or unknown when the lookup fails.
	 */
	public static Object getDeviceVersionCallback() {

		Log.i("VideoService", "getDeviceVersionCallback enter");

		Controller ctrl = new Controller(mVService.mObjectID);
		PackageManager manager = mVService.mContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(mVService.mContext.getPackageName(), 0);
			ctrl.version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("VideoService", "error get package manager");
			ctrl.version = "unknown";
			e.printStackTrace();
		}

		Log.i("VideoService", "getDeviceVersionCallback exit");

		return ctrl;
	}

	/**
	 * Native callback that shows a countdown: a worker thread reposts one notification id every
	 * second with the seconds left, from delay down to 1. The method returns 0 before the
	 * countdown ends.
	 */
	public static int rebootCallback (int delay) {
		Log.i("VideoService", "rebootCallback enter delay: " + delay);

		new Thread(new Runnable() {
			public void run() {
				int secs = delay;
				while (secs > 0 ) {
					Notification not = new Notification.Builder(mVService.mContext)
							.setContentTitle("Closing app in " + secs + "secs")
							.setContentText("Server asked to reboot app due to important configuration changes.")
							.setAutoCancel(true)
							.build();

					getInstance().mNM.notify(44, not);
					secs --;
					try {
						Thread.sleep(1000);
					} catch (Exception ignore) {
					}
				}
			}
		}).start();

		Log.i("VideoService", "rebootCallback exit");

		return 0;
	}

	public static void dumpCallback() {
		Log.i("VideoService", "dumpCallback enter");

		Log.i("VideoService", "dumpCallback exit");
		return;
	}

	/**
	 * Counts unread messages and announces each one: a broadcast to message listeners, a
	 * notification, and a tone. Tapping the notification opens the message details for a single
	 * message or the message list for more. The notification names the sender only for the first
	 * message; at three messages it reads Received (3) new messages.
	 */
	private void notifyMessageReceived(String from) {
		messageReceived++;

		// send broadcast to the message activity
		String fromDisplayName = DevicesContentProvider.getDeviceDisplayName(this, from);
		String ticketText = messageReceived > 1 ? String.format("Received (%d) new messages", messageReceived) : "New message received from " + fromDisplayName;
		Intent intent = new Intent("zensavik.intent.action.RECEIVED_MESSAGE");
		intent.putExtra("from", from);
		intent.putExtra("from_display_name", fromDisplayName);
		intent.putExtra("self", getInstance().mObjectID);
		intent.putExtra("Title", fromDisplayName);
		sendBroadcast(intent);

		if (messageReceived == 1) {
			// The component is set after the broadcast, so the broadcast stays implicit and only
			// the PendingIntent targets the activity.
			intent.setComponent(new ComponentName(
					"com.zendelix.apps.vds_message",
					"com.zendelix.apps.vds_message.MessageDetails"));
		} else {
			intent.setComponent(new ComponentName(
					"com.zendelix.apps.vds_message",
					"com.zendelix.apps.vds_message.MainActivity"));
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		logi("notifyMessageReceived", "send broadcast intent with action 'zensavik.intent.action.RECEIVED_MESSAGE'");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(
				VideoService.this)
				.setContentTitle(getString(R.string.noti_new_message_title))
				.setContentText(ticketText).setSmallIcon(R.drawable.message)
				.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).getNotification();

		if (null != mNM && null != notification) {
			mNM.notify(NOTIFY_RECEIVED_MESSAGE, notification);
		} else {
			logi("notifyMessageReceived", "Notification is NULL");
		}

		startIncomingRingtone();
	}

	/**
	 * Turns a server-side blob name into a local file under the download folder and moves it
	 * there. The local name is the text after the last underscore. For example, "123_photo.jpg"
	 * becomes "photo.jpg"; a name with no underscore after its first character is kept whole.
	 */
	public String getBlobMessagePath(String filePathServer){
		String filePath = filePathServer;

		int pos = filePathServer.lastIndexOf("_");

		String fileName = filePathServer;
		if (pos > 0) {
			fileName = filePathServer.substring(pos + 1);
		}
		logi("getBlobMessagePath", "fileName = " + fileName);

		String fileNameNo = null;
		String fileNameSuffix = null;

		int posFile = fileName.lastIndexOf(".");
		if (posFile > 0) {
			fileNameNo = fileName.substring(0, posFile);
			fileNameSuffix = fileName.substring(posFile + 1);
		}


		String fullPath = messageDownloadPath + fileName;
		File exist = new File(fullPath);
		// On a name clash, name_1.ext to name_99.ext are tried in turn and the first free one is
		// used: with photo.jpg and photo_1.jpg present, the file becomes photo_2.jpg.
		if (exist.exists()) {
			logi("getBlobMessagePath", fullPath + " exist");
			fullPath = null;
			for (int i = 1; i < 100; i++) {
				String fullPathI = messageDownloadPath + fileNameNo +"_" + i + "." + fileNameSuffix;
				File f = new File(fullPathI);
				if (!f.exists()) {
					fullPath = fullPathI;
					break;
				}
			}
		}

		// Both the source file and the target must resolve inside the download folder; otherwise
		// nothing is moved and null is returned.
		String sourcePath = messageDownloadPath + filePath;
		if (!isInsideDownloadFolder(sourcePath)
				|| (fullPath != null && !isInsideDownloadFolder(fullPath))) {
			loge("getBlobMessagePath", "path outside download folder: " + filePathServer);
			return null;
		}

		moveFile(sourcePath, fullPath);
		filePath = fullPath;

		logi("getBlobMessagePath", "Save new file with path = " + filePath);

		return filePath;
	}

	/**
	 * Canonical paths resolve .. segments and links, and the added separator requires a path
	 * strictly inside the folder, so the folder itself fails. Any IOException counts as outside.
	 */
	private static boolean isInsideDownloadFolder(String path) {
		try {
			String base = new File(messageDownloadPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Read and write errors are logged and rethrown.
	 */
	private void copyStreamContent(OutputStream outs, InputStream in) throws IOException {
		// Copies in 1 KB chunks until the end of the stream, then flushes once.
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = (in.read(buffer))) != -1) {
				outs.write(buffer, 0, len);
			}
			outs.flush();
		} catch (IOException e) {
			loge("copyStreamContent", "error copyFileContent(): " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Copies and then deletes the source. A copy error is logged and keeps the source, and both
	 * streams are closed whichever step failed.
	 */
	private void moveFile(String filePathServer, String filePath) {

		InputStream in = null;
		OutputStream outs = null;
		try {
			in = new FileInputStream(filePathServer);
			outs = new FileOutputStream(filePath);
			copyStreamContent(outs, in);

			File fileServer = new File(filePathServer);
			fileServer.delete();
		} catch (Exception e) {
			loge("moveFile", "error open/copy files " + e.getMessage());
		}

		if (null != in) {
			try {
				in.close();
			} catch (Exception e) {
				loge("moveFile", "error close file " + e.getMessage());
			}
		}

		if (null != outs) {

			try {
				outs.close();
			} catch (Exception e) {
				loge("moveFile", "error close file " + e.getMessage());
			}
		}
	}

	/**
	 * The earlier stored value is read only for the log. The new name is kept in memory and
	 * written under "pref_friendly", where getSelfFriendlyName reads it.
	 */
	private void setSelfFriendlyName (String name) {
		logi("setSelfFriendlyName", "######################## name: '" + name + "'");
		SharedPreferences setting = this.getSharedPreferences("sip_preferences",
				Context.MODE_MULTI_PROCESS);
		mNameOrLocation = setting.getString("pref_friendly", null);
		logi("setSelfFriendlyName", "previous name: '" + mNameOrLocation + "'");
		mNameOrLocation = name;
		setting.edit().putString("pref_friendly", mNameOrLocation).commit();
	}

	/**
	 * Loads the stored friendly name into mNameOrLocation, empty when none is stored; onCreate
	 * then falls back to the object id.
	 */
	private String getSelfFriendlyName () {
		SharedPreferences setting = this.getSharedPreferences("sip_preferences",
				Context.MODE_MULTI_PROCESS);
		mNameOrLocation = setting.getString("pref_friendly", "");
		logi("setSelfFriendlyName", "######################## mNameOrLocation: '" + mNameOrLocation + "'");
		return mNameOrLocation;
	}

	/**
	 * Start ringing.
	 */
	private void startIncomingRingtone() {
		// A new or reset player is idle, so its stream type and data source can be set.
		// prepareAsync returns at once, and RingtoneCallback.onPrepared starts playback. Errors
		// here are printed, and then no tone plays.
		initiateMediaPlayer();

		// The stream type must be set before prepare to take effect.
		mRingPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

		try {
			SharedPreferences settings = this.getSharedPreferences(
					"message_preferences", Context.MODE_MULTI_PROCESS);
			// The tone comes from message_preferences and falls back to the system notification
			// sound.
			String alertUri = settings.getString(
					"pref_notification_ringtone",
					Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			Uri uri = Uri.parse(alertUri);
			mRingPlayer.setDataSource(this, uri);
			mRingPlayer.setLooping(false);
			mRingPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop ringing.
	 */
	private void stopIncomingRingtone() {
		logi("stopIncomingRingtone", "stopIncomingRingtone");
		// release frees the native player, and nulling the field makes the next tone create a
		// fresh one.
		if (this.mRingPlayer != null) {
			if (this.mRingPlayer.isPlaying()) {
				logi("stopIncomingRingtone", "stopping player");
				this.mRingPlayer.stop();
			}
			logi("stopIncomingRingtone", "releasing player");
			this.mRingPlayer.release();
			this.mRingPlayer = null;
		}
	}

	/**
	 * Creates the player and attaches its callbacks on first use. Later calls stop and reset the
	 * existing player, leaving it idle and ready for a new data source.
	 */
	private void initiateMediaPlayer() {
		logi("initiateMediaPlayer", "initiateMediaPlayer");
		if (this.mRingPlayer == null) {
			this.mRingPlayer = new MediaPlayer();
			RingtoneCallback callback = new RingtoneCallback();
			this.mRingPlayer.setOnPreparedListener(callback);
			this.mRingPlayer.setOnCompletionListener(callback);
			this.mRingPlayer.setOnErrorListener(callback);
		} else {
			if (this.mRingPlayer.isPlaying()) {
				this.mRingPlayer.stop();
			}
			this.mRingPlayer.reset();
		}
	}

	/**
	 * Notify error in configuration to the UI.
	 */
	private void notifyConfigurationError(int cause, String statusMessage,
										  Bundle commandExtras) {
		// Sends the outcome of a command as NOTIFYSTATUS, for successes and failures alike: result
		// is 0 for success or the error code, message is the text, and command holds the request's
		// extras when given.
		String message = String.format(
				"Broadcast intent with values 'result'='%d', 'message'='%s'",
				cause, statusMessage);
		logi("notifyConfigurationError", message);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFYSTATUS");
		intent.putExtra("result", cause);
		intent.putExtra("message", statusMessage);
		if (null != commandExtras) {
			logi("notifyConfigurationError", "put 'command' Bundle=" + commandExtras);
			intent.putExtra("command", commandExtras);
		}

		sendBroadcast(intent);
	}

	private class RingtoneCallback implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			logi("onError", "RingtonePlayer Error: " + what + " - " + extra);
			stopIncomingRingtone();
			return true;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			logi("onCompletion", "RingtonePlayer::onCompletion");
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			logi("onPrepared", "RingtonePlayer::onPrepared");
			mRingPlayer.start();
		}
	}

	/**
	 * Called on the main thread when accounts change. An account of the app's type whose name
	 * differs from mObjectID replaces it, which also ends the initializer's wait for an object id.
	 * With several such accounts, the last one with a different name wins.
	 */
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		logi("onAccountsUpdated", "Check account changes...");
		for (Account account : accounts) {
			if (account.type.equals("com.zensavik.infiniteplay")) {
				if (mVService.mObjectID == null
						|| !account.name.equals(mVService.mObjectID)) {
					logi("onAccountsUpdated", "Found new account");
					mVService.mObjectID = account.name;
				}
			}
		}
	}

	/**
	 * Ends the current connection. It marks the service not ready, zeroes the ping time, stops the
	 * monitor, stops and joins the initializer, stops the VPN, empties the device table, stops the
	 * SIP service, deletes the native engine, reports the disconnection and releases the Wi-Fi
	 * lock. The lock keeps two teardowns from interleaving.
	 */
	protected void stopActiveConnection() {

		synchronized (mStopActiveConnectionLock) {
			Log.d("VideoService", "stopActiveConnection! thread: " + Thread.currentThread());

			mReady = false;
			mLastReceivedPingTimeMs = 0;

			checkAndResetTimer(mCheckSOAPConnectionTimer);
			mCheckSOAPConnectionTimer = null;

			// Only a waiting or sleeping thread is interrupted. A thread inside a native call is
			// left to reach its next stopWorking check.
			if (mServiceInitializerThread != null) {
				if (mServiceInitializerThread.getState() == Thread.State.WAITING ||
						mServiceInitializerThread.getState() == Thread.State.TIMED_WAITING) {
					Log.d("VideoService", "interrupt on ServiceInitializer ...");
					mServiceInitializerThread.interrupt();
				}

				Log.d("VideoService", "join on ServiceInitializer ...");
				Thread tmp = mServiceInitializerThread;
				// Nulled before the join, so the old thread's stopWorking returns true and it
				// exits. join then blocks the caller until it has.
				mServiceInitializerThread = null;
				try {
					tmp.join();
					Log.d("VideoService", "exit join on ServiceInitializer");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else
				Log.d("VideoService", "mServiceInitializerThread is null or terminated");
			mServiceInitializerThread = null;

			checkAndResetTimer(mCheckSOAPConnectionTimer);
			mCheckSOAPConnectionTimer = null;

			stopOpenVPNService();

			// Delete all previous devices!
			ContentResolver resolver = getContentResolver();
			// Devices are removed so the UI shows none while disconnected, and the broadcast below
			// makes it reload.
			int cnt = resolver.delete(DevicesContract.CONTENT_URI, null, new String[] {});
			Log.d("VideoService", "Deleted " + cnt + " devices from DB");

			Intent intent_notify = new Intent(
					"com.zensavik.intent.action.NOTIFY");
			intent_notify.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
			sendBroadcast(intent_notify);

			// Errors from stopping SIP or deleting the engine are logged, and the teardown
			// continues.
			try {
				stopService(new Intent(getApplicationContext(), SipService.class));
				jniVideoDeleteEngine(null);
			} catch (Exception e) {
				Log.d("VideoService", "Exception deleting engine: " + e.getMessage());
			}
			notifyServiceRunning(VD_STATUS_ERROR, "Service disconnected.");

			if (mWFLock != null && mWFLock.isHeld()) {
				mWFLock.release();
			}
			mWFLock = null;
		}
	}

	/**
	 * Does nothing unless remoting is enabled. Otherwise it asks the VPN service to stop, marks
	 * remoting as not in use, and clears the tunnel data.
	 */
	private void stopOpenVPNService() {
		if (!mRemotingEnabled)
			return;
		Log.d("VideoService", "Stopping OpenVPN service");
		mUseRemoting = false;
		Intent intent = new Intent("infiniteplay.intent.action.stop_vpn");
		intent.setClassName(getApplicationContext(),
				OpenVPNService.class.getCanonicalName());
		startService(intent);
		tunAddress = null;
		tunGateway = null;
		vpnServerAddr = null;
	}

	/**
	 * Sample devices for test mode. Controllers get ids 0100000001 to 0100000003 with an HTML
	 * description, and 0100100101 to 0100100105 without one. Ringbells get B4980001 to B4980004,
	 * one per listed subtype. Power supplies 0100100101 and 0100100102 each get four connectors
	 * and four inputs named Lock, Aux1, Aux2 and Aux3. DT_ALL joins ringbells, power supplies and
	 * controllers; other types give an empty list.
	 */
	private ArrayList<Parcelable> makeDummyList(CommonDefs.DeviceType type) {
		ArrayList<Parcelable> list = new ArrayList<>();

		switch (type) {
			case DT_CONTROLLER_EXTERNAL:
			case DT_CONTROLLER_INTERNAL:
				logi("makeDummyList", "Making dummy Controller list.");
				for (int i = 1; i < 4; i ++) {
					String localObjectID = String.format("%02d%03d%03d%02d", 1, 0, 0, i);
					Controller ctrl = new Controller(localObjectID);
					ctrl.description = "<span><font size='20px'><b>Studio Legale</b></font>"
							+ "<font size='18px'><br/>Avv. Paolo Verdi<br/>Avv. Lucia Neri</font></span>";
					list.add(ctrl);
				}
				for (int i = 1; i < 6; i ++) {
					String localObjectID = String.format("%02d%03d%03d%02d", 1, 1, 1, i);
					Controller ctrl = new Controller(localObjectID);
					list.add(ctrl);
				}
				break;
			case DT_RINGBELL:
			{
				logi("makeDummyList", "Making dummy Ringbell list.");
				String sts[] = { "subtype_one_slot", "subtype_two_slot", "subtype_four_slot", "subtype_display_480" };
				int subTypeNum = sts.length;
				for (int i = 1; i < subTypeNum + 1; i ++) {
					// The digit width comes from the subtype count: four subtypes make %04d, so i
					// = 2 gives B4980002.
					String objectID = String.format("%s%0" + subTypeNum + "d", "B498", i);
					Ringbell dev = new Ringbell(objectID);
					dev.subtype = sts[i - 1];
					list.add(dev);
				}
				break;
			}
			case DT_POWER_SUPPLY_UNIT:
			{
				logi("makeDummyList", "Making dummy PowerSupply list.");

				int portNum = 4;
				String function[] = new String[portNum];
				int i;

				function[0] = "Lock";
				for(i = 1; i < portNum; i ++) {
					function[i] = "Aux" + i;
				}

				for (i = 1; i < 3; i ++) {
					String objectID = String.format("%02d%03d%03d%02d", 1, 1, 1, i);
					PowerSupply dev = new PowerSupply(objectID);
					for(int j = 0; j < portNum; j ++) {
						PowerFunction func = new PowerFunction(objectID, function[j], j);
						dev.connectors.add(func);
					}
					for(int j = 0; j < portNum; j ++) {
						PowerFunction func = new PowerFunction(objectID, function[j], j);
						dev.inputs.add(func);
					}
					list.add(dev);
				}
				break;
			}
			case DT_ALL:
			{
				logi("makeDummyList", "Making dummy mixed list.");
				list.addAll(makeDummyList(CommonDefs.DeviceType.DT_RINGBELL));
				list.addAll(makeDummyList(CommonDefs.DeviceType.DT_POWER_SUPPLY_UNIT));
				list.addAll(makeDummyList(CommonDefs.DeviceType.DT_CONTROLLER_INTERNAL));
				break;
			}
			default:
				break;
		}

		return list;
	}

	/**
	 * Sample functions for test mode. A null or empty controller id gives four functions with
	 * types 1, 3, 5 and 7; any other id gives three, with types 1, 3 and 5. Each function is built
	 * with its index as the last constructor argument.
	 */
	private ArrayList<PowerFunction> makeDummyFunctionList(String ctrlID) {
		ArrayList<PowerFunction> list = new ArrayList<>();
		String function[];
		int functionID[] = {1, 3, 5, 7};

		if (ctrlID == null || ctrlID.isEmpty()) {
			function = new String[]{"XLock", "XAux1", "XAux2", "XAux3"};
		} else {
			function = new String[]{"XLock", "XAux4", "XAux5"};
		}

		for (int i = 0; i < function.length; i++) {
			PowerFunction func= new PowerFunction(function[i], null,  i);
			func.function = functionID[i];
			list.add(func);
		}
		return list;
	}

	/**
	 * Native entry points, bound to the libraries loaded by the static block. The public wrappers
	 * above catch the exceptions these methods throw.
	 */
	public native void jniVideoCreateEngine(String serverIp, int serverPort, String localIp, String mac);
	public native void jniVideoDeleteEngine(String objectid);
	public native int jniVideoGetSOS(String objectid);
	public native int jniVideoActivateOutput(int functionID, int enable,
                                             int duration);
	public native int jniVideoGetSOSMode();
	public native int jniVideoGetAlarm(String objectid);
	public native int jniVideoCheckObjectId( String objectid );
	public native int jniVideoGetDeviceListByType(int deviceType, Object outObjectIDs);
	public native int jniVideoGetDeviceList(Object outRingbells,
											Object outControllers, Object outPowerSupplies);
	public native int jniVideoGetFilteredDeviceListByType(String filterId, int deviceType,
														  Object outRingbells, Object outDesktops,
														  Object outControllers, Object outExtraDevices,
														  Object outPowerSupplies);
	public native int jniVideoGetCallCameraShot( String objectid, String callId, long timestamp );
	public native int jniVideoGetReceptionMode();
	public native int jniVideoGetDoctorMode();
	public native int jniVideoGetCentralizedMode();
	public native String jniVideoGetCentralizedTime();
	public native int jniVideoGetCentralizedTimeMode();
	public native String jniVideoGetCentralizedLanguage();
	public native int jniVideoGetControllerConfiguration( String objectid, Controller controller );
	public native int jniVideoGetRingBellConfiguration(String objectid, Ringbell ringbell);
	public native int jniVideoGetPowerSupplyUnitConfiguration(String objectid, PowerSupply powerSupply);
	public native int jniVideoGetAllPowerFunctionsByControllerOid(String controllerOID, Object outPowerFunction);
	public native int jniVideoGetAllPowerFunctionsByRingBellOid(String ringbellOID, Object outPowerFunction);
	public native int jniVideoGetFreePowerFunctionsByControllerOid(String controllerOid, Object outPowerFunction);
	public native int jniVideoGetExtraDeviceConfiguration( String objectid, ExtraDevice extraDevice );
	public native int jniVideoGetDesktopConfiguration( String objectid, Desktop desktop );
	public native String jniVideoGetObjectIdForUpdate( long updateId );
	public native String jniVideoGetSIPNodeIPAddressByObjectID( String objectid );
	public native int jniVideoCheckSystemPassword(String password);
	public native int jniVideoChangeSystemPassword(String oldPass, String newPass);
	public native String jniGetSipPassword();
	public native int jniVideoCallServerScript(String callerId, int command, ArrayList<String> args);

    //===============================================================
    // Network receiver
    //===============================================================

    class NetworkReceiver extends BroadcastReceiver {

        /**
         * Called on the main thread for each connectivity change. VPN events are ignored, so
         * bringing up the tunnel does not tear down the connection it carries. Otherwise a lost
         * network, or a change of network type, stops the connection. A valid, unchanged network
         * starts the initializer when the service is not ready and no initializer is alive.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NetworkReceiver: " + intent.toString());
            Log.d(TAG, "NetworkReceiver: extras=" + intent.getExtras());

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                // getInt gives 0 for a missing key, which is not TYPE_VPN, so such events go on to
                // the check.
                int type = extras.getInt("networkType");
                Log.d(TAG, "NetworkReceiver: type=" + type);

                // VPN changes are ignored
                if (type == ConnectivityManager.TYPE_VPN) {
                    Log.d(TAG, "NetworkReceiver: VPN network event, ignoring.");
                    return;
                }
            }

            int oldNetworkType = mNetworkType;

            boolean isValidNetwork = checkNetworkValid();
            Log.d(TAG, "NetworkReceiver: network is valid=" + isValidNetwork + ", of type=" + mNetworkType);

            int newNetworkType = mNetworkType;

            // Coming from no network (-1) does not count as a change. Going from -1 to Wi-Fi, with
            // no initializer alive and the service not ready, starts one below.
            boolean networkChanged = oldNetworkType != -1 && (oldNetworkType != newNetworkType);

            if (!isValidNetwork || networkChanged)
            {
                Log.d(TAG, "NetworkReceiver: " + (isValidNetwork ? "Network type changed" : "No active network!!"));
                stopActiveConnection();
            }
            else
            {
                if (mServiceInitializerThread != null && mServiceInitializerThread.isAlive()) {
                    Log.d(TAG, "NetworkReceiver: Skip network event because initializer thread is running!");
                } else {
                    if (!mReady) {
                        Log.d(TAG, "NetworkReceiver: Retry initialize service...");
                        mServiceInitializerThread = new Thread(new ServiceInitializer());
                        mServiceInitializerThread.start();
                    } else {
                        Log.w(TAG, "NetworkReceiver: Network changed but service is already ready!");
                    }
                }
            }
        } // end onReceive
    } // end class NetworkReceiver

    /**
     * Inner Class : DeviceConfigurationChangedThread
     */
    public static class DeviceConfigurationChangedThread extends Thread {
        /**
         * Connection status, connected by default. The connection callback sets it before start.
         */
        public int status = CommonDefs.DEVICE_CONNECTION_STATUS_CONNECTED;
        private String object_id;
        private Parcelable device;
        private int device_type;

        /**
         * Main constructor
         */
        DeviceConfigurationChangedThread(String object_id, Parcelable device, int device_type) {
            this.object_id = object_id;
            this.device = device;
            this.device_type = device_type;
        }

        /**
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            // Processes one device event off the native thread. It returns early for an empty id,
            // a missing service, or this device itself.
            if (object_id == null || object_id.isEmpty()) {
                return;
            }

            VideoService serviceCopy = VideoService.getInstance();
            if (serviceCopy == null) {
                return;
            }

            if (!isDeviceVisible(object_id)) {
                return;
            }

            // Retrieve the device type object to safely cast the device Parcelable
            // Simply perform a query with device's object id
            CommonDefs.DeviceType device_type_enum = null;
            // The type code is used as the enum ordinal. A value of 0 or below makes the provider
            // look up the type, so ordinal 0 can never be passed directly.
            if (device_type > 0) // >0 means the device type was given by the caller
                device_type_enum = CommonDefs.DeviceType.values()[device_type];
            else // otherwise perform a query to get the device type
                device_type_enum = DevicesContentProvider.getDeviceType(serviceCopy, object_id);

            if (device_type_enum == null) {
                Log.d(TAG, "Unknown device type.");
                return;
            }

            // in case of disconnected device, reset is_connected and is_configured and notify
            if (status != CommonDefs.DEVICE_CONNECTION_STATUS_CONNECTED) {
                // Any status other than connected clears the connected and configured flags and
                // broadcasts the status, without storing the device.
                ContentValues cvResetFlags = new ContentValues();
                cvResetFlags.put("is_connected", 0);
                cvResetFlags.put("is_configured", 0);
                DevicesContentProvider.updateByObjectId(serviceCopy, object_id, cvResetFlags);

                if (VideoService.mVService != null) {
                    Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
                    intent.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
                    intent.putExtra("object_id", object_id);
                    intent.putExtra("status", status);
                    VideoService.mVService.sendBroadcast(intent);
                }
                return;
            }

            // in case of connected device, perform some actions depending on the device type
            switch (device_type_enum) {

                case DT_RINGBELL: {
                    // The passed Parcelable is used when present; otherwise the configuration is
                    // read from the server. The cast requires the object to match the type code.
                    Ringbell obj = this.device != null ? (Ringbell) this.device : serviceCopy.getRingBellConfiguration(object_id);
                    if (obj != null) {
                        DevicesContentProvider.insert(serviceCopy, obj);
                    } else {
                        Log.e(TAG, "[notifyChangeDeviceConnectionStatusCallback] ERROR getRingBellConfiguration!!!");
                    }
                }
                break;

                case DT_DESKTOP: {
                    Desktop obj = this.device != null ? (Desktop) device : serviceCopy.getDesktopConfiguration(object_id);
                    if (obj != null) {
                        DevicesContentProvider.insert(serviceCopy, obj);
                    } else {
                        Log.e(TAG, "[notifyChangeDeviceConnectionStatusCallback] ERROR getDesktopConfiguration!!!");
                    }
                }
                break;

                case DT_CONTROLLER_EXTERNAL:
                case DT_CONTROLLER_INTERNAL: {
                    Controller obj = this.device != null ? (Controller) device : serviceCopy.getControllerConfiguration(object_id);
                    if (obj != null) {
                        DevicesContentProvider.insert(serviceCopy, obj);

                        // If this is my master, perform alignWithMaster
                        if (object_id.equals(serviceCopy.mMasterObjectID)) {
                            Log.d(TAG, "Hey, master has changed, we have to align with it again!");
                            // A new master configuration is reapplied here, and then the free
                            // functions of this device are requested.
                            serviceCopy.alignWithMaster(obj);
                            Intent intent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FREEFUNCTION_LIST);
                            intent.putExtra("object_id", serviceCopy.mObjectID);
                            serviceCopy.handleCommand(intent);
                        }
                    } else {
                        Log.e(TAG, "[notifyChangeDeviceConnectionStatusCallback] ERROR getControllerConfiguration!!!");
                    }
                }
                break;

                case DT_EXTRA_DEVICE: {
                    ExtraDevice obj = this.device != null ? (ExtraDevice) this.device : serviceCopy.getExtraDeviceConfiguration(object_id);
                    if (obj != null) {
                        DevicesContentProvider.insert(serviceCopy, obj);
                    } else {
                        Log.e(TAG, "[notifyChangeDeviceConnectionStatusCallback] ERROR getExtraDeviceConfiguration!!!");
                    }
                }
                break;

                case DT_POWER_SUPPLY_UNIT: {
                    PowerSupply obj = this.device != null ? (PowerSupply) device : serviceCopy.getPowerSupplyUnitConfiguration(object_id);
                    if (obj != null) {
                        DevicesContentProvider.insert(serviceCopy, obj);

                        if (serviceCopy != null) {
                            Intent intent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FREEFUNCTION_LIST);
                            intent.putExtra("object_id", serviceCopy.mObjectID);
                            // This refresh goes through startService with the base intent, not
                            // through handleCommand as in the controller case.
                            serviceCopy.startService(intent);
                        }
                    } else {
                        Log.e(TAG, "[notifyChangeDeviceConnectionStatusCallback] ERROR getPowerSupplyUnitConfiguration!!!");
                    }
                }
                break;

                default:
                    Log.e(TAG, "[notifyChangeDeviceConnectionStatusCallback] unknown device type: " + device_type_enum);
            }

            // This final refresh is sent for every connected-device path, including an unknown
            // type or a failed read.
            Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
            intent.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
            intent.putExtra("object_id", object_id);
            serviceCopy.sendBroadcast(intent);
        }
    }

    /**
     * Inner class : ServiceInitializer
     */
    class ServiceInitializer implements Runnable {

        /**
         * Test whether my thread must exit
         *
         * @return true if this thread is no longer the current initializer thread
         */
        private boolean stopWorking() {
            // Compares its own thread with the field. A teardown or a newer start replaces the
            // field, and this initializer stops at its next check.
            Thread currentThread = Thread.currentThread();
            Log.d(TAG, "ServiceInitializer thread state: " + currentThread.getState());
            return !(mServiceInitializerThread == currentThread);
        }

        /**
         * Runs once per connection attempt on its own thread. It finds the server (remote lookup
         * over the VPN, cached address, or multicast DNS discovery), creates the native engine,
         * waits for an object id and registers; on success it starts the watchdog and caches the
         * network data. Between stages it calls stopWorking and returns quietly once replaced.
         * Failures post an ERROR status and may arm the reconnect alarm.
         */
        public void run() {
            long offset;
            int ret;

            // A leftover alarm from an earlier failure would otherwise start a second attempt.
            cancelConnectionAlarm(getApplicationContext());

            Log.d("VideoService", "Starting ServiceInitializer on thread " + Thread.currentThread());

            checkAndResetTimer(mCheckSOAPConnectionTimer);
            mCheckSOAPConnectionTimer = null;

            // Clearing the server here makes shouldStartRemoting and the remote wait loop start
            // from "no server known".
            soap_service_ip_address = "";
            soap_service_port = 0;

            notifyServiceRunning(VD_STATUS_STARTED, "Searching for server ...");

            boolean needs_discovery = true;
            // A push wake-up skips discovery only on remoting setups; the flag is cleared either
            // way.
            if(awake_from_push) {
                if (mRemotingEnabled) {
                    Log.d("VideoService", "Awoken from push notification and remoting is enabled, skip discovery");
                    needs_discovery = false;
                } else {
                    Log.d("VideoService", "Awoken from push notification and remoting is not enabled, will do discovery if necessary");
                    needs_discovery = true;
                }
                awake_from_push = false;
            }

            final Bundle cached_config = getCachedNetworkData();
            // Without an accepted network nothing can be reached, so the attempt ends with an
            // error and no alarm.
            if (!checkNetworkValid()) {
                notifyServiceRunning(VD_STATUS_ERROR, "Invalid network connection.");
                return;
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::1 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            List<InetAddress> localIPs;
            InetAddress localAddress = null;
            // Remoting path: the tunnel is up, so the server address comes from the remote lookup
            // instead of from discovery.
            if(mUseRemoting && mRemotingEnabled) {
                Log.d("VideoService", "TRY STARTING REMOTING!!!");
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
                mRemotingLocalServer = prefs.getString("pref_remoting_lserver", "");
                mRemotingCN = prefs.getString("pref_remoting_cn", "");
                mRemotingServer = prefs.getString("pref_remoting_server", "");
                try {
                    localAddress = InetAddress.getByName(tunAddress);
                } catch (UnknownHostException e) {
                    Log.d("VideoService", "Exception building InetAddress for tun: " + e.getMessage());
                    stopOpenVPNService();
                    notifyServiceRunning(VD_STATUS_ERROR, "Unable to connect, click here to retry.");
                    return;
                }
                downloadRetry = 0;
                DownloadAsyncTask dload = new DownloadAsyncTask(VideoService.this);
                gInterruptReason = "";
                // Any scheme in the configured server is removed and https is used. The answer
                // arrives in onDownloadResult on another thread.
                dload.execute(String.format("https://%s/getmyserver.py?cn=%s", mRemotingServer.replaceFirst("^https?://", ""), mRemotingCN));
                // The download callback fills in the server address and port
                int retry = 0;
                try {
                    // Polls once a second; the tenth failed check throws after about 10 s. An
                    // interrupt from manageRemoteResponseError or a teardown ends the wait the
                    // same way.
                    while (soap_service_ip_address.isEmpty() || soap_service_port <= 0) {
                        Log.d("VideoService", "Waiting data of 'getmyserver' call");
                        Thread.sleep(1000);
                        if (++retry >= 10) {
                            throw new InterruptedException("Max wait time reached!");
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d("VideoService", "Thread interrupted while waiting server info from remote server: " + e.getMessage());
                    stopOpenVPNService();
                    if(gInterruptReason.isEmpty()) {
                        notifyServiceRunning(VD_STATUS_ERROR, "Unable to connect, click here to retry.");
                    }
                    return;
                }
                if ((soap_service_name == null) && !mRemotingLocalServer.isEmpty()) { // If service name not set yet, use the configured local server
                    soap_service_name = mRemotingLocalServer.toUpperCase();
                }
                localIPs = null;
                needs_discovery = false;
            } else {
                // Local path: a single address is used directly, and several addresses leave
                // localAddress null until the cache or discovery picks one.
                localIPs = searchLocalIP(mNetworkType);
                if (localIPs.size() != 0) {
                    if (localIPs.size() == 1) {
                        localAddress = localIPs.get(0);
                    }
                } else {
                    // With no local address and remoting enabled, the attempt continues without
                    // discovery and ends in shouldStartRemoting. Without remoting it stops with an
                    // error.
                    if (mRemotingEnabled) {
                        Log.d("VideoService", "Unable to find a valid local IP, will try remoting");
                        needs_discovery = false;
                    } else {
                        notifyServiceRunning(VD_STATUS_ERROR, "Unable to find a valid local IP and remoting is not enabled.");
                        return;
                    }
                }
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::2 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            switch (mNetworkType) {
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifi_manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifi_info = wifi_manager.getConnectionInfo();
                    // The cache applies only on the same access point, compared by BSSID, and a
                    // placeholder BSSID never matches.
                    if (!cached_config.isEmpty()
                        && cached_config.getBoolean("useWifi")
                        && !wifi_info.getBSSID().equals("02:00:00:00:00:00")
                        && wifi_info.getBSSID().equals(cached_config.getString("wifiBSSID"))) {
                        soap_service_ip_address = cached_config.getString("serverAddr");
                        soap_service_port = cached_config.getInt("serverPort");
                        Log.d("VideoService", "Avoid discovering, try a connection with cached server address " + soap_service_ip_address + " on port " + soap_service_port);
                        // Look for a local address on the same subnet as the cached server
                        if (localAddress == null) {
                            soap_service_ip_address.split(".");
                            // The prefix is the server address up to its last dot: a server at
                            // A.B.C.D gives A.B.C, and the first local address starting with that
                            // text is used.
                            String prefix_ = soap_service_ip_address.substring(0, soap_service_ip_address.lastIndexOf("."));
                            // localIPs is null only on the remoting path, which always has the
                            // tun address here.
                            for (InetAddress ip : localIPs) {
                                String my_ipaddr = ip.getHostAddress();
                                if (my_ipaddr.startsWith(prefix_)) {
                                    localAddress = ip;
                                    Log.d("VideoService", "Using my_ip as " + my_ipaddr);
                                    break;
                                }
                            }
                        }
                        // No local address on the cached server's subnet: discover the server
                        needs_discovery = localAddress == null;
                    }
                    // The Wi-Fi lock is taken on every Wi-Fi attempt, with or without a cache hit,
                    // and stopActiveConnection releases it.
                    mWFLock = wifi_manager.createWifiLock("WLock");
                    mWFLock.acquire();
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    if (!cached_config.isEmpty() && !cached_config.getBoolean("useWifi")) {
                        String eth_addr = cached_config.getString("ethAddr");
                        // With several local IPs (no localAddress yet) the cached server is tried
                        // from the local IP on its subnet.
                        if (eth_addr != null && (localAddress == null || eth_addr.equals(localAddress.getHostAddress()))) {
                            soap_service_ip_address = cached_config.getString("serverAddr");
                            soap_service_port = cached_config.getInt("serverPort");
                            Log.d("VideoService", "Avoid discovering, try a connection with cached server address " + soap_service_ip_address + " on port " + soap_service_port);
                            // Look for a local address on the same subnet as the cached server
                            if (localAddress == null) {
                                soap_service_ip_address.split(".");
                                String prefix_ = soap_service_ip_address.substring(0, soap_service_ip_address.lastIndexOf("."));
                                for (InetAddress ip : localIPs) {
                                    String my_ipaddr = ip.getHostAddress();
                                    if (my_ipaddr.startsWith(prefix_)) {
                                        localAddress = ip;
                                        Log.d("VideoService", "Using my_ip as " + my_ipaddr);
                                        break;
                                    }
                                }
                            }
                            needs_discovery = localAddress == null;
                        }
                    }
                    break;
                // Other network types, including mobile data with remoting, never use discovery.
                default:
                    Log.d("VideoService", "ServiceInitializer: avoid discovery due to network type");
                    needs_discovery = false;
                    break;
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::3 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            if (localAddress != null) {
                Log.d("VideoService", "We have ip address: " + localAddress.getHostAddress());
                notifyServiceRunning(VD_STATUS_STARTED, "Using address: " + localAddress.getHostAddress());
            } else if (localIPs.size() > 1) {
                notifyServiceRunning(VD_STATUS_STARTED, "Found multiple networks, checking ...");
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::4 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            // Discovery tries each local address in turn. After the loop, localAddress is the
            // address on which a server was accepted.
            if (needs_discovery && !localIPs.isEmpty()) {
                // Look for server with service discovery
                boolean found = false;

                for (InetAddress localIP : localIPs) {
                    localAddress = localIP;
                    final ServiceInfo[] si = {null};
                    JmDNS jmdns = null;
                    try {
                        String addr = localAddress.getHostAddress();
                        synchronized (mJmdnsLock) {
                            // Created under the JmDNS lock, so a create never overlaps a close
                            // still running from an earlier address.
                            jmdns = JmDNS.create(localAddress, "JmDNS-InfinitePlay");
                        }
                        Log.d("VideoService", "Trying discovery on " + addr);

                        final JmDNS jmDNS = jmdns;

                        ServiceListener listener = new ServiceListener() {
                            @Override
                            public void serviceResolved(ServiceEvent event) {
                                ServiceInfo info = event.getInfo();
                                Log.d("VideoService", "Resolved service with info: " + info);
                                String ek = info.getName().replace(":", "");
                                String current_ek = ek.toUpperCase();
                                // With no known server name any resolved service wakes the waiting
                                // thread; otherwise only the service whose name, without colons
                                // and upper-cased, matches the stored one does, and another
                                // service never replaces it.
                                if ((soap_service_name == null) || soap_service_name.contentEquals(current_ek)) {
                                    si[0] = info;
                                    synchronized (ServiceInitializer.this) {
                                        ServiceInitializer.this.notify();
                                    }
                                } else if (si[0] == null) {
                                    si[0] = info;
                                }
                            }

                            @Override
                            public void serviceRemoved(ServiceEvent event) {
                            }

                            @Override
                            public void serviceAdded(ServiceEvent event) {
                                Log.d("VideoService", "Added service with info: " + event.getInfo());
                                // Adding only announces a name. Requesting its info makes JmDNS
                                // resolve it and then call serviceResolved.
                                jmDNS.requestServiceInfo(event.getType(), event.getName());
                            }
                        };

                        try {
                            synchronized (ServiceInitializer.this) {
                                jmdns.addServiceListener("_x-ZAsteriskServerKA._tcp.local.", listener);
                                // Waits up to 7 s, and a matching serviceResolved ends the wait
                                // early with notify. The listener is added while this lock is
                                // held, so that notify cannot run before wait starts.
                                wait(7 * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        jmdns.removeServiceListener("_x-ZAsteriskServerKA._tcp.local.", listener);

                        // si holds the matching service if one resolved, else the first that
                        // answered.
                        if (si[0] != null) {
                            String ek = si[0].getName().replace(":", "");
                            ek = ek.toUpperCase();
                            if (soap_service_name != null) {
                                Log.d("VideoService", "We already have a server name = " + soap_service_name + ", check with discovered list");
                                Log.d("VideoService", "check with " + si[0].getName());
                                // A known name must match the resolved service. Otherwise the
                                // account is reported as unauthorized and the next address is
                                // tried.
                                if (soap_service_name.contentEquals(ek)) {
                                    found = true;
                                    soap_service_port = si[0].getPort();
                                    soap_service_ip_address = si[0].getHostAddresses()[0];
                                    notifyServiceRunning(VD_STATUS_DISCOVERED, "Service found: " + si[0].getName());
                                }
                                if (!found) {
                                    notifyServiceRunning(VD_STATUS_ERROR, "Account unauthorized for discovered services.");
                                }
                            } else {
                                Log.d("VideoService", "Found service at " + si[0].getHostAddresses()[0] + ", port:" + si[0].getPort() + ", server:" + si[0].getServer());
                                // With no known name, the first server found is adopted and its
                                // name saved in the account, so later runs accept only that
                                // server.
                                soap_service_name = ek;
                                soap_service_port = si[0].getPort();
                                soap_service_ip_address = si[0].getHostAddresses()[0];
                                if(mObjectID != null) {
                                    AccountManager am = AccountManager.get(VideoService.this);
                                    Account[] accounts = am.getAccountsByType("com.zensavik.infiniteplay");
                                    if (accounts.length > 0) {
                                        am.setUserData(accounts[0], "server", soap_service_name);
                                    }
                                }
                                found = true;
                                notifyServiceRunning(VD_STATUS_DISCOVERED, "Service found: " + soap_service_name);
                            }
                        } else {
                            Log.d("VideoService", "No service found with getServiceInfo!");
                            continue;
                        }

                    } catch (final IOException e) {
                        Log.d("VideoService", "Exception during jmdns creation: " + e.getMessage());
                    } finally {
                        if (jmdns != null) {
                            final JmDNS fjmdns = jmdns;
                            // Closing runs on its own thread, so this loop does not wait for it.
                            // The lock orders the close before any later create.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mJmdnsLock) {
                                        try {
                                            fjmdns.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                // No server on any address: remoting is tried when possible; otherwise the user
                // sees a retry time or a tap-to-retry error.
                if (!found) {
                    Log.d("VideoService", "Finished discovery with no results! (thread: " + Thread.currentThread());
                    boolean remoting = shouldStartRemoting();
                    Log.d("VideoService", "shouldStartRemoting: " + remoting);
                    if(!remoting) {
                        long time_sec = checkReconnectionStatus();
                        if (time_sec > 0) {
                            notifyServiceRunning(VD_STATUS_ERROR, "Server not found, will retry in " + time_sec + " seconds.");
                        } else {
                            notifyServiceRunning(VD_STATUS_ERROR, "Server not found, click here to retry.");
                        }
                    }
                    return;
                }
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::5 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            // A server from the cache or the remote lookup is announced here; discovery announced
            // its own.
            if (!needs_discovery && !soap_service_ip_address.isEmpty()) {
                notifyServiceRunning(VD_STATUS_DISCOVERED, "Service retrieved: " + soap_service_ip_address + ":" + soap_service_port);
            }

            if (soap_service_port > 0 && !soap_service_ip_address.isEmpty()) {
                // We have a server to register against
                Log.d("VideoService", "jniVideoCreateEngine with: " + soap_service_ip_address + " - " + soap_service_port);
                // Without a hardware address, a random UUID is used. It is stored in the network
                // cache, so it stays the same across runs until that cache is cleared.
                if(mMacAddress == null) {
                    Log.d("VideoService", "WARN!!! Missing a valid mac-address!!!");
                    SharedPreferences prefs = mContext.getSharedPreferences("networkcached", Context.MODE_PRIVATE);
                    mMacAddress = prefs.getString("local_uuid", null);
                    if(mMacAddress == null) {
                        mMacAddress = UUID.randomUUID().toString();
                        prefs.edit().putString("local_uuid", mMacAddress).apply();
                    }
                }
                Log.d("VideoService", "calling jniVideoCreateEngine with my_ip=" + localAddress.getHostAddress() + ", mac=" + mMacAddress);
                jniVideoCreateEngine(soap_service_ip_address, soap_service_port, localAddress.getHostAddress(), mMacAddress);
            } else {
                // No server known: this posts NEEDREMOTING when remoting is possible; otherwise
                // the attempt ends with no further status.
                shouldStartRemoting();
                return;
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::6 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            // A result of 1 lets the attempt wait for an object id, checking every 2 s until
            // onAccountsUpdated supplies one. Any other result ends the attempt without a status.
            ret = jniVideoIsRunning();
            if(ret == 1) {
                while(mObjectID == null) {
                    Log.d("ServiceInitializer.run", "found mObjectID=" + mObjectID);
                    try {
                        Thread.sleep(2000);
                        if(stopWorking()) {
                            throw new InterruptedException("Forced interruption waiting for object-ID");
                        }
                    } catch (InterruptedException e) {
                        Log.i("VideoService", "Interrupted waiting for objectID: " + e.getMessage());
                        return;
                    }
                }
            } else {
                logi("ServiceInitializer.run", "Exiting ServiceInitializer...");

                logi("ServiceInitializer.run", "done.");
                return;
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::7 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            // The master id is the first eight characters of the own id followed by 00, so
            // 1234567891 gives 1234567800. The own id must have at least eight characters.
            mMasterObjectID = String.format("%s00", mObjectID.substring(0, 8));

            jniVideoSetSoapTimeouts(20, 20, 20, 20);
            // Registration runs with SOAP timeouts of 20, which are set back to 0 afterwards, as
            // in the alignment thread.
            ret = jniVideoRegisterClient2(mObjectID);

            if (ret == -2) { // RegisterClient2 not supported by the server, register with the old method
                Log.d("VideoService", "Unsupported metho RegisterClient2, try with old register ...");
                ret = jniVideoRegisterClient(mObjectID);
            }
            jniVideoSetSoapTimeouts(0, 0, 0, 0);
            Log.d("VideoService", "Registered returned: " + ret);

            Log.d("VideoService", "ServiceInitializer::State::Check::8 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            // -3 stops the VPN and arms the alarm when the preference allows, with no status
            // message.
            if (ret == -3) {
                Log.d("ServiceInitializer.run", "Error starting client_Server instance");
                stopOpenVPNService();
                checkReconnectionStatus();
            } else if (ret == -1 || ret == -2) {
                stopOpenVPNService();
                // A discovered or remote server only gets a retry time or a tap-to-retry message.
                // A cached server is dropped instead, and a new attempt follows in 2 s, which then
                // has to discover.
                if(mUseRemoting || needs_discovery) {
                    long time_sec = checkReconnectionStatus();
                    if (time_sec > 0) {
                        notifyServiceRunning(VD_STATUS_ERROR, "Registration failed, will retry in " + time_sec + " seconds.");
                    } else {
                        notifyServiceRunning(VD_STATUS_ERROR, "Registration with server failed, click here to retry.");
                    }
                } else {
                    // Server address was not discovered: drop the cached data and retry shortly
                    clearCachedNetworkData();
                    offset = SystemClock.elapsedRealtime() + 2000;
                    createConnectionAlarm(getApplicationContext(), offset);
                    return;
                }
            } else if(ret == 0 || ret == 1 || ret == 2){
                // Rearms the first-pong setup for this registration. The watchdog first checks
                // after 15 s and then every 15 s.
                firstPing = true;
                notifyServiceRunning(VD_STATUS_CONNECTED, null);
                createMonitor(15 * 1000, 15 * 1000);
                // Remote servers are not cached. A Wi-Fi network is cached only with a real BSSID,
                // and an Ethernet network is cached with its local address.
                if(!mUseRemoting) {
                    final Bundle networkcached = new Bundle();
                    networkcached.putString("serverAddr", soap_service_ip_address);
                    networkcached.putInt("serverPort", soap_service_port);
                    networkcached.putString("serverName", soap_service_name);
                    networkcached.putBoolean("useWifi", mNetworkType == ConnectivityManager.TYPE_WIFI);
                    boolean save_data = false;
                    if (mNetworkType == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        Log.d("VideoService", "wifiInfo: " + wifiInfo.getSSID());
                        networkcached.putString("wifiSSID", wifiInfo.getSSID());
                        networkcached.putString("wifiBSSID", wifiInfo.getBSSID());
                        if (!wifiInfo.getBSSID().equals("02:00:00:00:00:00")) {
                            save_data = true;
                        }
                    } else {
                        save_data = true;
                        networkcached.putString("ethAddr", localAddress.getHostAddress());
                    }
                    if (save_data) {
                        setCachedNetworkData(networkcached);
                    }
                }
            }
            logi("ServiceInitializer.run", "Exiting ServiceInitializer...");

            logi("ServiceInitializer.run", "done.");
        }
    }

	/**
	 * Service preferences
	 *
	 */
	public class Preferences
	{
		public final static String PREFS_NAME  = "VideoService";
		public final static String AUTO_START  = "AutoStart";
	}

    //===============================================================
    // Public (static and local)
    //===============================================================

    public native int jniVideoSetSOSMode(boolean SOSMode);

    public native int jniVideoSetCentralizedMode(boolean centralizedMode);

    public native int jniVideoSetCentralizedLanguage(String language);

    public native int jniVideoSetCentralizedTimeMode(boolean centralizedTimeMode);

    public native int jniVideoSetCurrentTime(String currentTime);

    public native int jniVideoSetDoctorMode(boolean presence);

    public native int jniVideoSetReceptionMode(boolean mode);

    public native int jniVideoSetMicVolume(int level);

    public native int jniVideoSetUserAvailability(String objectId, int status, String message, int voicemail);

    public native int jniVideoSendTextMessage(String objectId, String destObjectId, String message);

    public native int jniVideoSendBlobMessage(String objectId, String destObjectId, String bMessage);

    public native int jniVideoSendCommandMessage(String objectId, String destObjectId, int command, String message);

    public native int jniVideoSendServerBlobMessage(String servername, int type, String bMessage, String format);

    public native int jniVideoPing();

    public native int jniVideoIsRunning();

    public native int jniVideoRegisterClient(String objectId);

    public native int jniVideoRegisterClient2(String objectId);

    public native int jniVideoRemoveObjectId(String objectId);

    public native int jniVideoNotifyDeviceError(String objectId, String deviceObjectId, int errorCode);

    public native void jniVideoSetSoapTimeouts(int connectionTimeout, int readTimeout, int writeTimeout, int delayTimeout);

    public native int jniVideoSetUserFriendlyName(String objectId, String friendlyName);

    public native int jniVideoUpdateUserAvatar(String objectId, String data);

    public native int jniVideoSetVisibilityMasterModeOnly(boolean visibleModeOnly);

    public native int jniVideoGetVisibilityMasterModeOnly();

    public native long jniVideoGetUserLastUpdateId();

    public native int jniVideoSetServerParameter(int type, int key, String value);

    public native String jniVideoGetServerParameter(int type, int param);

    public native int jniVideoSetControllerConfiguration(String objectId, Controller obj);

    public native int jniVideoSetDesktopConfiguration(String objectId, Desktop obj);

    public native int jniVideoSetPowerSupplyUnitConfiguration(String objectId, PowerSupply obj);

    public native int jniVideoSetRingBellConfiguration(String objectId, Ringbell obj);

    public native int jniVideoGetVideoUrisByObjectID(String destObjectId, ArrayList<String> uris);

    public native String jniVideoGetUserFriendlyName(String objectId);
}
