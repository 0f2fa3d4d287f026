package com.zensavik.vds_phone.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import com.zensavik.utils.DownloadAsyncTask;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class VideoService extends Service implements OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback {

    private static String gInterruptReason = "";
    private String soap_service_ip_address = "";
    private int soap_service_port = 0;
    private String soap_service_name = null;

    private Context mContext = null;
    public String mObjectID = null;
    public String mMasterObjectID = null;
    private boolean firstPing = true;
    private Timer mCheckSOAPConnectionTimer;
    WifiManager.WifiLock mWFLock;
    private int mNetworkType;
    private String mMacAddress;
    private boolean mUseRemoting;
    private boolean mRemotingEnabled;
    private String mRemotingLocalServer;
    private String mRemotingCN;
    private String mRemotingServer;
    private String tunAddress;
    private int downloadRetry;
    private final Object mJmdnsLock;
    boolean awake_from_push;


    class ServiceInitializer implements Runnable {

        public void run() {
            long offset;
            int ret;

            cancelConnectionAlarm(getApplicationContext());

            Log.d("VideoService", "Starting ServiceInitializer on thread " + Thread.currentThread());

            checkAndResetTimer(mCheckSOAPConnectionTimer);
            mCheckSOAPConnectionTimer = null;

            soap_service_ip_address = "";
            soap_service_port = 0;

            notifyServiceRunning(1, "Searching for server ...");

            boolean needs_discovery = true;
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
            if (!checkNetworkValid()) {
                notifyServiceRunning(7, "Invalid network connection.");
                return;
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::1 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            List<InetAddress> localIPs;
            InetAddress localAddress = null;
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
                }
                downloadRetry = 0;
                DownloadAsyncTask dload = new DownloadAsyncTask(VideoService.this);
                gInterruptReason = "";
                dload.execute(String.format("https://%s/getmyserver.py?cn=%s", mRemotingServer.substring(8), mRemotingCN));
                // The download callback fills in the server address and port
                int retry = 0;
                try {
                    // The download callback is the only writer expected to fill address and port;
                    // this loop polls once a second and gives up after 10 tries (about 10
                    // seconds), routing the timeout through the same InterruptedException path as
                    // a real interrupt.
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
                    // An empty reason means the wait ended by timeout or an unexplained interrupt,
                    // so the user gets a retry prompt; a reason set elsewhere suppresses that
                    // notification.
                    if(gInterruptReason.isEmpty()) {
                        notifyServiceRunning(7, "Unable to connect, click here to retry.");
                    }
                    return;
                }
                if ((soap_service_name == null) && !mRemotingLocalServer.isEmpty()) { // If service name not set yet, use the configured local server
                    soap_service_name = mRemotingLocalServer.toUpperCase();
                }
                localIPs = null;
                needs_discovery = false;
            } else {
                localIPs = searchLocalIP(mNetworkType);
                if (localIPs.size() != 0) {
                    if (localIPs.size() == 1) {
                        localAddress = localIPs.get(0);
                    }
                } else {
                    if (mRemotingEnabled) {
                        Log.d("VideoService", "Unable to find a valid local IP, will try remoting");
                        needs_discovery = false;
                    } else {
                        notifyServiceRunning(7, "Unable to find a valid local IP and remoting is not enabled.");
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
                            String prefix_ = soap_service_ip_address.substring(0, soap_service_ip_address.lastIndexOf("."));
                            // localIPs is null on the remoting path, but that path never reaches
                            // here with a null localAddress only if the tun address resolved;
                            // otherwise iterating would fail.
                            for (InetAddress ip : localIPs) {
                                String my_ipaddr = ip.getHostAddress();
                                if (my_ipaddr.startsWith(prefix_)) {
                                    localAddress = ip;
                                    Log.d("VideoService", "Using my_ip as " + my_ipaddr);
                                    break;
                                }
                            }
                        }
                        needs_discovery = false;
                    }
                    mWFLock = wifi_manager.createWifiLock("WLock");
                    mWFLock.acquire();
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    if (!cached_config.isEmpty() && !cached_config.getBoolean("useWifi")) {
                        String eth_addr = cached_config.getString("ethAddr");
                        // localAddress is dereferenced here, so this branch relies on exactly one
                        // local IP having been found or the tun address having resolved.
                        if (eth_addr != null && eth_addr.equals(localAddress.getHostAddress())) {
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
                            needs_discovery = false;
                        }
                    }
                    break;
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
                notifyServiceRunning(1, "Using address: " + localAddress.getHostAddress());
            } else if (localIPs.size() > 1) {
                notifyServiceRunning(1, "Found multiple networks, checking ...");
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::4 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            // Discovery runs interface by interface; the first interface whose resolved service is
            // accepted wins and the loop stops.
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
                            // Creation and the background close in the finally block share
                            // mJmdnsLock so a new JmDNS instance is never built while a previous
                            // one is still shutting down.
                            jmdns = JmDNS.create(localAddress, "JmDNS-InfinitePlay");
                        }
                        Log.d("VideoService", "Trying discovery on " + addr);

                        final JmDNS jmDNS = jmdns;

                        ServiceListener listener = new ServiceListener() {
                            @Override
                            public void serviceResolved(ServiceEvent event) {
                                ServiceInfo info = event.getInfo();
                                Log.d("VideoService", "Resolved service with info: " + info);
                                si[0] = info;
                                String ek = info.getName().replace(":", "");
                                String current_ek = ek.toUpperCase();
                                // With no known server name any resolved service wakes the waiting
                                // thread; otherwise only the service whose name, without colons
                                // and upper-cased, matches the stored one does.
                                if ((soap_service_name == null) || soap_service_name.contentEquals(current_ek)) {
                                    synchronized (ServiceInitializer.this) {
                                        ServiceInitializer.this.notify();
                                    }
                                }
                            }

                            @Override
                            public void serviceRemoved(ServiceEvent event) {
                            }

                            @Override
                            public void serviceAdded(ServiceEvent event) {
                                Log.d("VideoService", "Added service with info: " + event.getInfo());
                                // Adding a service only announces it; requesting its info triggers
                                // serviceResolved with the address and port.
                                jmDNS.requestServiceInfo(event.getType(), event.getName());
                            }
                        };

                        try {
                            // The listener is registered while holding the monitor so a resolve
                            // that fires immediately cannot notify before wait begins; wait
                            // releases the monitor and times out after 7 seconds.
                            synchronized (ServiceInitializer.this) {
                                jmdns.addServiceListener("_x-ZAsteriskServerKA._tcp.local.", listener);
                                wait(7 * 1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        jmdns.removeServiceListener("_x-ZAsteriskServerKA._tcp.local.", listener);

                        // si holds the last service resolved, which may not be the one that woke
                        // the wait if several answered.
                        if (si[0] != null) {
                            String ek = si[0].getName().replace(":", "");
                            ek = ek.toUpperCase();
                            if (soap_service_name != null) {
                                Log.d("VideoService", "We already have a server name = " + soap_service_name + ", check with discovered list");
                                Log.d("VideoService", "check with " + si[0].getName());
                                if (soap_service_name.contentEquals(ek)) {
                                    found = true;
                                    soap_service_port = si[0].getPort();
                                    soap_service_ip_address = si[0].getHostAddresses()[0];
                                    notifyServiceRunning(3, "Service found: " + si[0].getName());
                                }
                                if (!found) {
                                    notifyServiceRunning(7, "Account unauthorized for discovered services.");
                                }
                            } else {
                                Log.d("VideoService", "Found service at " + si[0].getHostAddresses()[0] + ", port:" + si[0].getPort() + ", server:" + si[0].getServer());
                                // The first server found with no prior name becomes the stored
                                // name and, when an object ID exists, is written to the first
                                // account of that type so later runs only accept this server.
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
                                notifyServiceRunning(3, "Service found: " + soap_service_name);
                            }
                        } else {
                            Log.d("VideoService", "No service found with getServiceInfo!");
                            continue;
                        }

                    } catch (final IOException e) {
                        Log.d("VideoService", "Exception during jmdns creation: " + e.getMessage());
                    } finally {
                        if (jmdns != null) {
                            // Closing JmDNS can block, so it is done on a separate thread rather
                            // than delaying the next interface or the return.
                            final JmDNS fjmdns = jmdns;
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
                if (!found) {
                    Log.d("VideoService", "Finished discovery with no results! (thread: " + Thread.currentThread());
                    boolean remoting = shouldStartRemoting();
                    Log.d("VideoService", "shouldStartRemoting: " + remoting);
                    if(!remoting) {
                        long time_sec = checkReconnectionStatus();
                        if (time_sec > 0) {
                            notifyServiceRunning(7, "Server not found, will retry in " + time_sec + " seconds.");
                        } else {
                            notifyServiceRunning(7, "Server not found, click here to retry.");
                        }
                    }
                    return;
                }
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::5 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            if (!needs_discovery && !soap_service_ip_address.isEmpty()) {
                notifyServiceRunning(3, "Service retrieved: " + soap_service_ip_address + ":" + soap_service_port);
            }

            if (soap_service_port > 0 && !soap_service_ip_address.isEmpty()) {
                // We have a server to register against
                Log.d("VideoService", "jniVideoCreateEngine with: " + soap_service_ip_address + " - " + soap_service_port);
                // Without a MAC address a random UUID is generated once and kept in preferences,
                // so the engine always gets the same identifier across runs.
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
                shouldStartRemoting();
                return;
            }

            Log.d("VideoService", "ServiceInitializer::State::Check::6 " + stopWorking());
            if (stopWorking()) {
                return;
            }

            ret = jniVideoIsRunning();
            if(ret == 1) {
                // Polls every 2 seconds until the engine supplies an object ID; stopWorking turns
                // the wait into an early return.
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

            // The master ID is the first eight characters of the object ID followed by "00", e.g.
            // "ABCDEF1234" gives "ABCDEF1200"; an object ID shorter than eight characters throws.
            mMasterObjectID = String.format("%s00", mObjectID.substring(0, 8));

            // Timeouts are raised only around registration and reset to zero afterwards.
            jniVideoSetSoapTimeouts(20, 20, 20, 20);
            ret = jniVideoRegisterClient2(mObjectID);

            // -2 means the server lacks RegisterClient2, so the older call is tried; if that also
            // returns -2 it is handled as a failure below.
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

            if (ret == -3) {
                Log.d("ServiceInitializer.run", "Error starting client_Server instance");
                stopOpenVPNService();
                checkReconnectionStatus();
            } else if (ret == -1 || ret == -2) {
                stopOpenVPNService();
                // When the address came from the cache rather than discovery or remoting, a
                // failure likely means stale cached data, so it is cleared and a retry alarm is
                // set 2 seconds ahead.
                if(mUseRemoting || needs_discovery) {
                    long time_sec = checkReconnectionStatus();
                    if (time_sec > 0) {
                        notifyServiceRunning(7, "Registration failed, will retry in " + time_sec + " seconds.");
                    } else {
                        notifyServiceRunning(7, "Registration with server failed, click here to retry.");
                    }
                } else {
                    // Server address was not discovered: drop the cached data and retry shortly
                    clearCachedNetworkData();
                    offset = SystemClock.elapsedRealtime() + 2000;
                    createConnectionAlarm(getApplicationContext(), offset);
                    return;
                }
            } else if(ret == 0 || ret == 1 || ret == 2){
                firstPing = true;
                notifyServiceRunning(4, null);
                // A monitor checking the connection every 15 seconds starts after a successful
                // registration; firstPing is reset so the first check is treated as such.
                createMonitor(15 * 1000, 15 * 1000);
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
                        // The connection is only cached when a real BSSID is known, since the
                        // cache lookup keys on it.
                        if (!wifiInfo.getBSSID().equals("02:00:00:00:00:00")) {
                            save_data = true;
                        }
                    } else {
                        save_data = true;
                        // For ethernet the cache is keyed on the local address, which must match
                        // on the next run for the cached server to be reused.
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

}
