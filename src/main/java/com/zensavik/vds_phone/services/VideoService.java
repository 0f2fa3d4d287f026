package com.zensavik.vds_phone.services;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import com.zensavik.utils.DownloadAsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoService extends Service implements
        OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback {
    public static final String TAG = "VideoService";

    public final static String WIFI_INFO_DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    public static final String AWAKE_FROM_PUSH_MESSAGE = "com.infiniteplay.android.action.AWAKE_FROM_PUSH_MESSAGE";
    public static final String KEEP_ALIVE_FROM_VIDEOSERVICE = "com.infiniteplay.android.action.KEEP_ALIVE_FROM_VIDEOSERVICE";
    public static final String VIDEOSERVICE_PREFERENCE_NAME = "video_preferences";

    static final boolean mDebugEnabled = true;
    private static final String messageDownloadPath = Environment.getExternalStorageDirectory() + "/Download/";

    public final static String CALL_CAMERA_SHOTS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/InfinitePlay/";

    // I/O
    private final static boolean REQUESTQUEUE_ENABLED = true;
    private final static int REQUESTQUEUE_LENGHT = 5;

    private static String gInterruptReason = "";

    private static final String SERVICE_TYPE = "_x-ZAsteriskServerKA._tcp.local.";

    public static VideoService mVService = null;

    private NotificationManager mNM;
    private NetworkReceiver mNetReceiver;

    private IntentFilter mMsgFilter;
    private static long mLastReceivedPingTimeMs = 0;
    private static boolean mFirstPing = true;
    public static HashMap<String, String> objectIds = new HashMap<String, String>();
    private List<Intent> mRequestQueue;
    private MediaPlayer mRingPlayer;
    private boolean mTestMode = false;

    private final static int NOTIFY_RECEIVED_MESSAGE = 66;
    private final static int NOTIFY_CONF_ERROR = 69;
    private final static int NOTIFY_SERVICE_RUNNING = 70;
    PowerManager.WakeLock mPowerLock;
    WifiManager.WifiLock mWFLock;

    // watchdog for ping
    private static final long RECEIVED_PING_TIMEOUT = 3 * 15 * 1000;

    static {
        System.loadLibrary("common");
        System.loadLibrary("ip_soap_common");
        System.loadLibrary("ip_utilities");
        System.loadLibrary("ip_client_service_server");
        System.loadLibrary("ip_asterisk_service_client");
        System.loadLibrary("videojni");
    }

    private String soap_service_ip_address = "";
    private int soap_service_port = 0;
    private String soap_service_name = null;

    public final static String MSG_TYPE_TEXT = "Text";
    public final static String MSG_TYPE_FILE = "File";

    public final static String NETWORK_DATA = "networkcached";


    private Context mContext = null;
    public String mObjectID = null;
    public String mNameOrLocation = "";
    public String mMasterObjectID = null;
    private boolean mReady = false;
    private boolean firstPing = true;
    private Set<Integer> mRequestIndexer = new HashSet<Integer>();
    public int messageReceived = 0;

    public String MYTYPE = "Zendelix_Contact";
    public String[] PHONE_PROJECTION = new String[] {
            android.provider.ContactsContract.Data.DISPLAY_NAME };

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

    public int service_status = VD_STATUS_UNKNOWN;

    private boolean mNetworkConnected = false;
    private int mNetworkType = -1;
    private String mMacAddress = null;
    private boolean mUseRemoting = false;
    private boolean mRemotingEnabled = false;
    private boolean mRemotingConfigured = false;
    private String mRemotingLocalServer = null;
    private String mRemotingCN = null;
    private String mRemotingServer = null;
    private String tunAddress = null;
    private String tunGateway = null;
    private String vpnServerAddr = null;
    private int downloadRetry = 0;

    private static boolean isDeviceVisible(String device) {
        boolean ret = true;
        /* filter myself */
        if (device.contentEquals(mVService.mObjectID)) {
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

    public static VideoService getInstance() {
        if (mVService == null)
            mVService = new VideoService();
        return mVService;
    }

    public VideoService() {
        mVService = this;
    }

    protected boolean mWaitingSipUnregister = false;
    protected int mWaitingSipUnregisterCount = 0;

    protected synchronized boolean checkConnectionValidity() {
        logi("CheckSOAPConnectionTask/run", "check soap connection...");
        Date date = new Date();
        long now = date.getTime();
        boolean recentlyReceived = (now - mLastReceivedPingTimeMs) < RECEIVED_PING_TIMEOUT;
        logi("CheckSOAPConnectionTask/run", "Keep Alive is valid: " + recentlyReceived + "[" + now + " - " + mLastReceivedPingTimeMs + "]");

        if (!recentlyReceived) {
            if (mServiceInitializerThread != null && mServiceInitializerThread.getState() != Thread.State.TERMINATED) {
                // ServiceInitializer in execution...
            } else {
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
    public static final String VIDEOSERVICE_RESTART = "com.zensavik.intent.ACTION_SERVICERESTART";

    public static void createConnectionAlarm(Context ctx, long alarmTime) {
        Intent intent = new Intent(ctx, VideoService.class);
        intent.setAction(VIDEOSERVICE_RESTART);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, ALARM_AUTO_RECONNECT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
    }

    public static void cancelConnectionAlarm(Context ctx) {
        Intent intent = new Intent(ctx, VideoService.class);
        intent.setAction(VIDEOSERVICE_RESTART);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, ALARM_AUTO_RECONNECT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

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

    private void clearCachedNetworkData() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NETWORK_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear().apply();
    }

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

    private List<InetAddress> searchLocalIP(int preference)
    {
        Log.d(TAG, "searchLocalIP with mUseRemoting = " + mUseRemoting);

        List<InetAddress> addresses = new ArrayList<InetAddress>();
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                byte[] mac = intf.getHardwareAddress();
                Log.d(TAG, "NetworkInterface " + intf.getDisplayName() + ", mac: " + mac);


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

    @Override
    public void onDownloadResult(String result) {
        Log.d(TAG, "onDownloadResult: " + (result!=null?(result.length() > 30?result.substring(0,30).concat("[...]"):result):result));

        try {
            if (result == null) {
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
                JSONObject json = (JSONObject) jsonTokener.nextValue();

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

    public class LocalBinder extends Binder {
        public VideoService getService() {

            return VideoService.this;
        }
    }

    private Timer mCheckSOAPConnectionTimer = null;
    private int mRuntimeVersion = 0;

    private volatile Thread mServiceInitializerThread = null;

    boolean awake_from_push = false;

    private final Object mCheckNetworkValidLock = new Object();
    private final Object mShouldStartRemotingLock = new Object();
    private final Object mStopActiveConnectionLock = new Object();
    private final Object mJmdnsLock = new Object();

}
