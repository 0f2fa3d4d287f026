package com.zensavik.vds_phone.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.DevicesContract;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.vds_phone.MainActivity;
import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.launcher.DevicesContentProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class VideoService extends Service implements OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback {

	public static VideoService mVService = null;
	private List<Intent> mRequestQueue;
	public int service_status;
	PowerManager.WakeLock mPowerLock;
	private Context mContext = null;
	private Timer mCheckSOAPConnectionTimer;
	private static long mLastReceivedPingTimeMs = 0;
	private Set<Integer> mRequestIndexer = new HashSet<Integer>();

	private NetworkReceiver mNetReceiver;
	private boolean mNetworkConnected;

	private boolean mUseRemoting;
	private boolean mRemotingConfigured;
	private boolean mRemotingEnabled;
	private String vpnServerAddr;
	private String tunAddress;
	private String tunGateway;
	private final Object mShouldStartRemotingLock;

	private final IBinder mBinder;
	private boolean mTestMode = false;

	public String mObjectID = null;
	public String mNameOrLocation = "";
	public String mMasterObjectID = null;
	private String soap_service_ip_address = "";
	private int soap_service_port = 0;
	private String soap_service_name = null;

	private NotificationManager mNM;
	private volatile Thread mServiceInitializerThread;
	boolean awake_from_push;

	private boolean shouldStartRemoting() {
		synchronized (mShouldStartRemotingLock) {
			Log.d("VideoService", "shouldStartRemoting");
			// Remoting is considered only when no direct server address and port are known, the
			// network is up and remoting is enabled; all four must hold.
			boolean shouldStart = this.soap_service_ip_address.isEmpty() && this.soap_service_port == 0 && this.mNetworkConnected && this.mRemotingEnabled;
			Log.d("VideoService", "shouldStartRemoting is " + shouldStart);
			if (shouldStart) {
				// Status 5 does more than notify: notifyServiceRunning may start the VPN service
				// from here.
				notifyServiceRunning(5, "Check for remoting ...");
			}

			return shouldStart;
		}
	}


	/**
	 * Copies the master's controller configuration onto this controller, then refreshes devices
	 * and users and drains the request queue. If the master configuration cannot be read (negative
	 * result), the local configuration is kept unchanged.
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
			// Adding the master to an empty list would turn it from "no filter" into a one-entry
			// filter, so the master is appended only when the master already lists controllers.
			if(myController.controllers.size() > 0) // the master is added only to a non-empty list
				myController.controllers.add(this.mMasterObjectID);
			Log.d("VideoService","alignWithMaster ==> controllerFilters aligned: "+myController.controllers.toString());

			myController.desktops = new ArrayList<String>(masterController.desktops);
			myController.extradevices = new ArrayList<String>(masterController.extradevices);
			myController.filters= new ArrayList<String>(masterController.filters);
			myController.functions=new ArrayList<String>(masterController.functions);
		// The local configuration is written back only when the master configuration was read.
		jniVideoSetControllerConfiguration(this.mObjectID, myController);
		}

		updateDevices(false);
		updateUsers();
		checkRequestQueue();
		Log.d("VideoService", "Finished alignWithMaster.");
	}

	/**
	 * Same alignment as above, but from a master configuration already in hand; it does not update
	 * users or drain the request queue, and it asks for a UI refresh.
	 */
	private synchronized void alignWithMaster(Controller masterController){
		Controller myController = new Controller(this.mObjectID);
		jniVideoGetControllerConfiguration(this.mObjectID, myController);
			myController.controllers = new ArrayList<String>(masterController.controllers);
			Log.d("VideoService","alignWithMaster ==> controllerFilters from master: "+myController.controllers.toString());
			// The membership test is a substring search on the list's text form, so an id that is
			// part of a longer listed id also counts as present and is not added again.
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
	 * Rebuilds the device table from scratch: it is reset first, then filled by type. Only
	 * controllers that pass isDeviceVisible are inserted; other types are inserted as returned.
	 */
	private synchronized void updateDevices(boolean shouldUpdateUI){
		ArrayList<Desktop> desktops = new ArrayList<Desktop>();
		ArrayList<Controller> controllers = new ArrayList<Controller>();
		ArrayList<ExtraDevice> extradevices = new ArrayList<ExtraDevice>();
		ArrayList<Ringbell> ringbells = new ArrayList<Ringbell>();
		ArrayList<PowerSupply> powersupplies = new ArrayList<PowerSupply>();
		// Reset runs before the queries, so readers can see an empty or partial table until the
		// inserts finish.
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

		// Command 4 tells listeners to reload the device list. It is sent whatever shouldUpdateUI
		// holds.
		Intent ui_refresh = new Intent("com.zensavik.intent.action.NOTIFY");
		ui_refresh.putExtra("command", 4);
		sendBroadcast(ui_refresh);


	}

	
	private void updateUsers() {

		SharedPreferences prefs = mContext.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
		long local_LastUpdateID = prefs.getLong("last_update_id", 0);		
		long remote_LastUpdateID  = getUserLastUpdateId();
		
		// Caps catch-up at the 21 newest update ids: with local 0 and remote 50, local becomes 29,
		// so ids 30 to 50 are fetched and older ones are skipped for good.
		if (remote_LastUpdateID - local_LastUpdateID > 20)local_LastUpdateID=remote_LastUpdateID-21;
		
	    logi("updateUsers","   local_LastUpdateID : "+local_LastUpdateID);
	    logi("updateUsers","  remote_LastUpdateID : "+remote_LastUpdateID);
		List<String> user_ids = new ArrayList<String>();

		// Ids are walked one by one from local+1 up to remote; the last id reached is stored even
		// if some of its avatar downloads failed, so failed ids are not retried.
		while(local_LastUpdateID < remote_LastUpdateID){
			local_LastUpdateID++;
			logi("updateUsers","exchange data for update with id: "+local_LastUpdateID);
			String usobjectID = getObjectIdForUpdate(local_LastUpdateID);
			logi("updateUsers","update usobjectID: '"+usobjectID+"'");


			// An empty object id means the update does not concern this device; an id already
			// handled in this pass is skipped so each user's avatar is downloaded at most once.
			if(usobjectID.isEmpty() || user_ids.contains(usobjectID)){
				logi("updateUsers", usobjectID+" already updated or not relevant to us");
				continue;
			}

			String avatarURL = String.format("http://%s/avatars/%s", this.soap_service_ip_address, usobjectID);
			logi("updateUsers","avatarURL: '" + avatarURL + "'");
			String avatar;
			try {
				avatar = downloadAvatarImage(Uri.parse(avatarURL));
				// The id is recorded before the empty check, so a user with no avatar still counts
				// as updated and still triggers the UI refresh below.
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
		// commit() writes synchronously, so the new checkpoint is on disk before the refresh
		// broadcast is sent.
		boolean b = prefs.edit().putLong("last_update_id", local_LastUpdateID).commit();
		logi("updateUsers", " preference updated: " + b);
		// The UI is told to reload only when at least one user was handled in this pass.
		if(user_ids.size()>0){
			Intent ui_refresh = new Intent("com.zensavik.intent.action.NOTIFY");
			ui_refresh.putExtra("command", 4);
			sendBroadcast(ui_refresh);
		}
		logi("updateUsers", "done");


	}

    /**
     * Keeps the SIP service alive while the connection is valid.
     */
    private class CheckSOAPConnectionTask extends TimerTask {

        /**
         * Runs on the timer thread. The keep-alive is sent only while checkConnectionValidity
         * reports the link as valid.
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
     * Test mode never starts the monitor. Only one timer exists at a time; later calls keep the
     * first timer and ignore the new delay and period.
     */
    private void createMonitor(long initialDelay, long period) {
		Log.d("VideoService", "createMonitor start ... ");
		if (mTestMode) {
			return;
		}
        if (mCheckSOAPConnectionTimer == null) {
            Log.d("VideoService", "mCheckSOAPConnectionTimer is null, create new one!");
            // Resets the last ping time, so the first validity check does not treat the missing
            // pings before the monitor started as a timeout.
            mLastReceivedPingTimeMs = new Date().getTime();
            mCheckSOAPConnectionTimer = new Timer("mCheckSOAPConnectionTimer");
            mCheckSOAPConnectionTimer.schedule(new CheckSOAPConnectionTask(), initialDelay, period);
        } else {
            Log.d("VideoService", "mCheckSOAPConnectionTimer is not null, skip allocation!");
        }
    }

    /**
     * Notification channels exist only on API 26 and above; on older releases the builder's
     * channel id is not used.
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
        // A partial wake lock keeps the CPU running with the screen off. It is held from onCreate
        // until onDestroy.
        mPowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoService:powerLock");
        mPowerLock.acquire();

		AccountManager accountManager = AccountManager.get(this);
		// The listener is removed in onDestroy; both calls must stay paired.
		accountManager.addOnAccountsUpdatedListener(this, null, false);
		if(this.mObjectID == null){
			Account[] accounts = accountManager.getAccountsByType("com.zensavik.infiniteplay");
			if(accounts.length>0) {
				this.mObjectID = accounts[0].name;
				this.soap_service_name = accountManager.getUserData(accounts[0], "server");
				// Colons are stripped from the stored server name, so a "host:port" value becomes
				// the host and port joined together.
				if(this.soap_service_name != null && this.soap_service_name.contains(":")){
					this.soap_service_name = this.soap_service_name.replace(":", "");
				}
				logi("onCreate", "WE have an account: " + this.mObjectID + " for server " + this.soap_service_name);
				getSelfFriendlyName();
				// Falls back to the account name when no friendly name was found.
				if(this.mNameOrLocation.isEmpty())
					this.mNameOrLocation = this.mObjectID;
			}
			else {
				logi("onCreate", "No account yet");
				clearCachedNetworkData();

			}
		}

        // A connectivity-change receiver registered at runtime. It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mNetReceiver = new NetworkReceiver();
        registerReceiver(mNetReceiver, filter);

    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("VideoService", "Destroying service - start");
		// The connection is stopped before the wake lock is released, so shutdown can finish while
		// the CPU is still held.
		stopActiveConnection();
		PowerManager.WakeLock powerLock = this.mPowerLock;
		if (powerLock != null) {
			try {
				// Errors from release, such as the lock no longer being held, are ignored so that
				// teardown goes on.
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
		// Id 70 is the notification id used for every status in notifyServiceRunning, including
		// the foreground one.
		mNM.cancel(70);
		Log.d("VideoService", "Destroying service - end");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	/**
	 * Maps a status code to a notification and then broadcasts the status. Code 0 leaves the
	 * foreground state, 4 enters it, and 7 leaves it while showing an ongoing error notice. Codes
	 * with no case (1, 8 and others) only broadcast.
	 */
	private void notifyServiceRunning(int service_status, String status) {
		// Writes through the static instance, so mVService must be set before this is called.
		mVService.service_status = service_status;
		Intent pushNotification = new Intent("com.zensavik.intent.ACTION_SERVICESTATUS");
		pushNotification.putExtra("service", "VideoService");
		pushNotification.putExtra("status", service_status);
		pushNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
		Notification notification;
		Log.d("VideoService", "notifyServiceRunning: " + service_status + " - " + status);
		switch (service_status) {
			case 0:
				stopForeground(false);
				break;
			case 2:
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
				notificationManagerCompat.notify(70, notification);
				break;
			case 3:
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
				notificationManagerCompat.notify(70, notification);
				break;
			case 4:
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
				// Only status 4 makes the service a foreground service.
				startForeground(70, notification);
				break;
			case 5:
				// prepare returns null when VPN consent has already been given. Otherwise the user
				// must grant it through an activity, so the notification opens MainActivity
				// instead.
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
					notificationManagerCompat.notify(70, notification);
					// Returns early, so no status broadcast is sent when the VPN starts directly.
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

					notificationManagerCompat.notify(70, notification);
				}

				break;
			case 6:
				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_off)
						.setContentText(status)
						.setTicker(status)
						.setPriority(-1)
						.setSilent(true)
						.build();
				notificationManagerCompat.notify(70, notification);
				break;
			case 7:
				if (status == null)
					status = "Service error.";
				stopForeground(false);
				Intent tradeIntent = new Intent(getApplicationContext(), MainActivity.class);
				tradeIntent.setAction("android.intent.action.MAIN");
				tradeIntent.addCategory("android.intent.category.LAUNCHER");
				tradeIntent.putExtra("serverRestart", true);
				tradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pIntent = PendingIntent.getActivity(mContext,0, tradeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification = new NotificationCompat.Builder(mContext, "videoservice")
						.setContentTitle("InfinitePlay")
						.setSmallIcon(R.drawable.ico_service_err)
						.setOngoing(true)
						.setContentText(status)
						.setTicker(status)
						.setContentIntent(pIntent)
						.setPriority(-1)
						.build();
				notificationManagerCompat.notify(70, notification);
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
		// Command 61 is always handled first, even when no requests are queued.
		Intent uiRefresh = new Intent();
		uiRefresh.putExtra("command", 61);
		uiRefresh.putExtra("object_id", this.mObjectID);
		handleCommand(uiRefresh);

		// A null queue means there is nothing to drain; the queue and index are set back to null
		// and cleared after each drain.
		if (mRequestQueue == null){
			return;
		}
		while(mRequestQueue.size() > 0){
			// Requests are handled in arrival order and removed one at a time, so a request queued
			// by handleCommand during the drain is also processed.
			handleCommand(mRequestQueue.remove(0));
		}
		mRequestIndexer.clear();
		mRequestQueue.clear();
		mRequestQueue = null;
		Log.d("VideoService", "Finished checkRequestQueue.");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			if(intent.hasExtra("command")){
				handleCommand(intent);
            }
			else if (intent.getAction() != null) {
				// A push wake-up sets the flag, which is cleared at once if the connection is
				// already valid; otherwise it stays set for later handling.
				if (intent.getAction().contentEquals("com.infiniteplay.android.action.AWAKE_FROM_PUSH_MESSAGE")) {
					Log.d("VideoService", "AWAKE_FROM_PUSH_MESSAGE");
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
					if (intent.hasExtra("infiniteplay.intent.extra.key_info") == true) {
						Log.d("VideoService", "Received remoting wizard finished");
						notifyServiceRunning(8, "Restarting app for changes to take effect");
						// The remoting wizard's result stops here; the restart is only announced
						// through status 8.
						return START_STICKY;
					}

					// The null check never fails because the field starts as "", so this depends
					// only on a non-zero port.
					if (this.soap_service_ip_address != null && this.soap_service_port != 0) {
						Log.d("VideoService", "Stop current connection!!");
						stopActiveConnection();
					}

					// VPN data from the remoting setup
					if (intent.getBooleanExtra("useRemoting", false) == true) {
						Log.d("VideoService", "Received data for VPN");
						this.mRemotingEnabled = true;
						this.mRemotingConfigured = true;
						this.mUseRemoting = true;
						tunAddress = intent.getStringExtra("vpnAddress");
						tunGateway = intent.getStringExtra("vpnGateway");
						vpnServerAddr= intent.getStringExtra("vpnServerAddr");
					} else if (intent.getBooleanExtra("checkReconnection", false)) {
						checkReconnectionStatus();
						return START_STICKY;
					}

					// A new initializer thread starts only if none exists or the previous one has
					// finished, so repeated restart requests do not run two at once.
					if (mServiceInitializerThread == null || mServiceInitializerThread.getState() == Thread.State.TERMINATED) {
						Log.d("VideoService", "onStartCommand: run ServiceInitializer!");
						mServiceInitializerThread = new Thread(new ServiceInitializer());
						mServiceInitializerThread.start();
					}
				}
			}
			else{
				checkConnectionValidity();
			}
		}
		else{
			// START_STICKY means the system may restart the service with a null intent; nothing is
			// redone in that case.
			Log.d("VideoService", "#############");
			Log.d("VideoService", "SERVICE RESTARTED WITHOUT INTENT (System restart?)");
			Log.d("VideoService", "#############");
		}
        return START_STICKY;
    }

}
