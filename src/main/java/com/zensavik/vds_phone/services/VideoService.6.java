package com.zensavik.vds_phone.services;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.DevicesContract;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.SipService;
import com.zensavik.vds_phone.launcher.DevicesContentProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;

public class VideoService extends Service implements OnAccountsUpdateListener,
		DownloadAsyncTask.IDownloadResultCallback{
	private final static String messageDownloadPath = Environment.getExternalStorageDirectory()
			+ "/Download/";


	/**
	 * Clears the message notification and resets the unread counter that notifyMessageReceived
	 * builds on.
	 */
	public void removeNotifymessageReceived() {
		mNM.cancel(66);
		messageReceived = 0;
	}

	/**
	 * Static entry point, so it reaches the service through the singleton. Event ids are compared
	 * against the enum ordinals, which means the caller must use the same enum order.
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
			intent.putExtra("command", 62);
			intent.putExtra("event_id", eventId);
			// NEW_TASK is required when starting an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mVService.mContext.startActivity(intent);
		} else {
			Log.e("VideoService", "unknown event " + eventId + "!");
		}
	}

	

	/**
	 * Falls back to the version "unknown" when the package info cannot be read, so a Controller is
	 * always returned.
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

		return (Object) ctrl;
	}

	/**
	 * Returns 0 at once. The countdown runs on its own thread. Each second, notification 44 is
	 * replaced with the remaining seconds. For example, a delay of 3 shows 3, 2, then 1. A delay
	 * of zero or less shows nothing.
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

	private static long mLastReceivedPingTimeMs = 0;

	/**
	 * Counts unread messages since the last removeNotifymessageReceived. With one message the
	 * notification names the sender and opens MessageDetails. With more it shows the count and
	 * opens MainActivity.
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
		// The broadcast goes out before a component is set, so any receiver for this action gets
		// it. The same intent object is then reused as the activity target.
		sendBroadcast(intent);

		if (messageReceived == 1) {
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

		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so tapping opens
		// the latest message target.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(
				VideoService.this)
				.setContentTitle(getString(R.string.noti_new_message_title))
				.setContentText(ticketText).setSmallIcon(R.drawable.message)
				.setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).getNotification();

		if (null != mNM && null != notification) {
			// Id 66 is shared with removeNotifymessageReceived. Each new message replaces the
			// earlier notification instead of stacking.
			mNM.notify(66, notification);
		} else {
			logi("notifyMessageReceived", "Notification is NULL");
		}

		startIncomingRingtone();
	}

	/**
	 * Turns a server-side blob name into a local file under the download folder and moves it
	 * there. The local name is the text after the last underscore. For example, "123_photo.jpg"
	 * becomes "photo.jpg".
	 */
	public String getBlobMessagePath(String filePathServer){
		String filePath = filePathServer;

		int pos = filePathServer.lastIndexOf("_");

		String fileName = null;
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


		// If that name is taken, the numbers 1 to 99 are tried in order. For example, "photo.jpg"
		// becomes "photo_1.jpg", then "photo_2.jpg". If all 99 are taken, fullPath stays null.
		String fullPath = messageDownloadPath + fileName;
		File exist = new File(fullPath);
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

		// Both the source and the chosen destination must resolve inside the download folder
		// before anything is moved. On failure this returns null and nothing is touched.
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
	 * Canonical paths resolve ".." segments and symbolic links, so a relative name cannot point
	 * outside the folder. The separator is appended so the folder itself and a sibling such as
	 * "/Download2" are both rejected.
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
	 * Exceptions are logged and not rethrown.
	 */
	private void copyStreamContent(OutputStream outs, InputStream in) {
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = (in.read(buffer))) != -1) {
				outs.write(buffer, 0, len);
			}
			outs.flush();
		} catch (Exception e) {
			loge("copyStreamContent", "error copyFileContent(): " + e.getMessage());
		}
	}

	/**
	 * Copies and then deletes the source. Copy errors are only logged, and both streams are closed
	 * whichever step failed.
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
	 * written under "friendly_name".
	 */
	private void setSelfFriendlyName (String name) {
		logi("setSelfFriendlyName", "######################## name: '" + name + "'");
		SharedPreferences setting = this.getSharedPreferences("sip_preferences",
				Context.MODE_MULTI_PROCESS);
		mNameOrLocation = setting.getString("pref_friendly", null);
		logi("setSelfFriendlyName", "previous name: '" + mNameOrLocation + "'");
		mNameOrLocation = name;
		setting.edit().putString("friendly_name", mNameOrLocation).commit();
	}

	/**
	 * Returns an empty string when nothing is stored.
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
		initiateMediaPlayer();

		mRingPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

		try {
			SharedPreferences settings = this.getSharedPreferences(
					"message_preferences", Context.MODE_MULTI_PROCESS);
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
	 * An existing player is stopped and reset, so a new data source can be set. A first call
	 * creates the player and registers the callbacks.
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
	private void notifyConfigurationError(int cause, String errorCodeString,
										  Bundle tempBundle) {
		String message = String.format(
				"Broadcast intent with values 'result'='%d', 'message'='%s'",
				cause, errorCodeString);
		logi("notifyConfigurationError", message);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFYSTATUS");
		intent.putExtra("result", cause);
		intent.putExtra("message", errorCodeString);
		if (null != tempBundle) {
			logi("notifyConfigurationError", "put 'command' Bundle=" + tempBundle);
			intent.putExtra("command", tempBundle);
		}

		sendBroadcast(intent);
	}

	private class RingtoneCallback implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

		/**
		 * Returning true marks the error as handled, so onCompletion is not called afterwards.
		 */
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
	 * Any account of this type whose name differs replaces the stored object id. With several such
	 * accounts, the last one in the array wins.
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
	 * Tears down the whole connection: timers, the initializer thread, VPN, the device table, the
	 * SIP service, the native engine and the Wi-Fi lock. The lock keeps two callers from running
	 * the teardown at the same time.
	 */
	protected void stopActiveConnection() {

		synchronized (mStopActiveConnectionLock) {
			Log.d("VideoService", "stopActiveConnection! thread: " + Thread.currentThread());

			mReady = false;
			mLastReceivedPingTimeMs = 0;

			checkAndResetTimer(mCheckSOAPConnectionTimer);
			mCheckSOAPConnectionTimer = null;

			// Only a thread that is blocked waiting is interrupted. A running thread is left to
			// finish and is then joined. The field is cleared before the join, so other code sees
			// no initializer while this one winds down.
			if (mServiceInitializerThread != null) {
				if (mServiceInitializerThread.getState() == Thread.State.WAITING ||
						mServiceInitializerThread.getState() == Thread.State.TIMED_WAITING) {
					Log.d("VideoService", "interrupt on ServiceInitializer ...");
					mServiceInitializerThread.interrupt();
				}

				Log.d("VideoService", "join on ServiceInitializer ...");
				Thread tmp = mServiceInitializerThread;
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

			// The timer is cancelled again after the join, so a timer set while the initializer
			// was finishing is also stopped.
			checkAndResetTimer(mCheckSOAPConnectionTimer);
			mCheckSOAPConnectionTimer = null;

			stopOpenVPNService();

			// Delete all previous devices!
			ContentResolver resolver = getContentResolver();
			// Empty selection, so every row in the devices table is removed.
			int cnt = resolver.delete(DevicesContract.CONTENT_URI, null, new String[] {});
			Log.d("VideoService", "Deleted " + cnt + " devices from DB");

			Intent intent_notify = new Intent(
					"com.zensavik.intent.action.NOTIFY");
			intent_notify.putExtra("command", 4);
			sendBroadcast(intent_notify);

			try {
				stopService(new Intent(getApplicationContext(), SipService.class));
				jniVideoDeleteEngine(null);
			} catch (Exception e) {
				Log.d("VideoService", "Exception deleting engine: " + e.getMessage());
			}
			notifyServiceRunning(7, "Service disconnected.");

			// Release only if still held; releasing a lock that is not held would throw.
			if (mWFLock != null && mWFLock.isHeld()) {
				mWFLock.release();
			}
			mWFLock = null;
		}
	}

	private boolean mRemotingEnabled = false;
	private String tunAddress = null;
	private String tunGateway = null;
	private String vpnServerAddr = null;
	private boolean mUseRemoting = false;

	/**
	 * Does nothing unless remoting is enabled. Otherwise it asks the VPN service to stop and
	 * clears the tunnel addresses.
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

	private Context mContext = null;

	private boolean mReady = false;

	public static VideoService mVService = null;

	private NotificationManager mNM;

	private MediaPlayer mRingPlayer;

	public String mNameOrLocation = "";
	public int messageReceived = 0;

	private Timer mCheckSOAPConnectionTimer;

	private final Object mStopActiveConnectionLock;
	private volatile Thread mServiceInitializerThread;

	WifiManager.WifiLock mWFLock;

	private ArrayList<Parcelable> makeDummyList(CommonDefs.DeviceType type) {
		ArrayList<Parcelable> list = new ArrayList<>();

		switch (type) {
			case DT_CONTROLLER_EXTERNAL:
			case DT_CONTROLLER_INTERNAL:
				logi("makeDummyList", "Making dummy Controller list.");
				for (int i = 1; i < 4; i ++) {
					// The id is built from zero-padded fields 2+3+3+2. For example, 1,0,0,1 gives
					// "0100000001".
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
					// The pad width equals the number of subtypes, here 4. For example, "B498"
					// with 1 gives "B4980001".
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
					// Each unit gets the same four functions, "Lock" and Aux1 to Aux3, both as
					// connectors and as inputs.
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
			// Concatenates ringbells, power supplies and controllers in that order.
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

	private ArrayList<PowerFunction> makeDummyFunctionList(String ctrlID) {
		ArrayList<PowerFunction> list = new ArrayList<>();
		String function[];
		// Function ids are taken by index. The three-name list uses only 1, 3 and 5.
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

	public native void jniVideoCreateEngine(String objectid, int level, String path, String logFileName);
	public native void jniVideoDeleteEngine(String objectid);
	public native int jniVideoGetSOS(String objectid);
	public native int jniVideoActivateOutput(int functionID, int enable,
                                             int duration);
	public native int jniVideoGetSOSMode();
	public native int jniVideoGetAlarm(String objectid);
	public native int jniVideoCheckObjectId( String objectid );
	public native int jniVideoGetDeviceListByType(int deviceType, Object outObjectIDs);
	public native int jniVideoGetDeviceList(Object outControllers,
											Object outRingbells, Object outPowerSuplly);
	public native int jniVideoGetFilteredDeviceListByType(String countryFilter, int deviceType,
														  Object outObjectIDs, Object outBuildings,
														  Object outFloors, Object outRooms,
														  Object outLocations);
	public native int jniVideoGetCallCameraShot( String controllerIpaddress, String objectid, long millis );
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
	public native String jniVideoGetObjectIdForUpdate( long wait );
	public native String jniVideoGetSIPNodeIPAddressByObjectID( String objectid );
	public native int jniVideoCheckSystemPassword(String password);
	public native int jniVideoChangeSystemPassword(String oldPass, String newPass);
	public native String jniGetSipPassword();
	public native int jniVideoCallServerScript(String cmd, int retry, ArrayList<String> localObjectIDs);

}
