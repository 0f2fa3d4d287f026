package com.zensavik.vds_phone.services;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.DevicesContract;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zensavik.utils.DownloadAsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class VideoService extends Service
	implements OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback
{
	private boolean mTestMode = false;

	public static VideoService mVService = null;

	private String soap_service_ip_address = "";
	private Context mContext = null;
	private boolean mReady = false;
	private boolean firstPing = true;
	private String tunAddress;

	private static long mLastReceivedPingTimeMs;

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

	public void manageCommandMessage(String quitCommand, String[] originalCommandArgs)
	{
		if (quitCommand.equals("RECONFIGURE"))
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

			Intent intent = CommonDefs.getSipServiceIntent(60);
			intent.putExtra("old-object-id", oldId);
			intent.putExtra("new-object-id", newId);
			if (thirdId != null)
				intent.putExtra("third-id", thirdId);

			getInstance().startService(intent);
		}
		else if(quitCommand.equals("VIDEOCHANGE"))
		{
			Log.d("VideoService", "[pushTextMessageCallback] RECONFIGURE_VIDEO");

			String newId = originalCommandArgs[0];

			Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			intent.putExtra("command", 80);
			intent.putExtra("object-id", newId);

			getInstance().sendBroadcast(intent);

		}
		else if(quitCommand.equals("CALLPAUSE"))
		{
			String fromId = originalCommandArgs[0];
			String toId = originalCommandArgs[1];

			Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			intent.putExtra("command", 84);
			intent.putExtra("fromId", fromId);
			intent.putExtra("toId", toId);

			getInstance().sendBroadcast(intent);
		}
		else if(quitCommand.equals("CALLRESUME"))
		{
			String fromId = originalCommandArgs[0];
			String toId = originalCommandArgs[1];

			Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
			intent.putExtra("command", 85);
			intent.putExtra("fromId", fromId);
			intent.putExtra("toId", toId);

			getInstance().sendBroadcast(intent);
		}
		else
		{
			Log.d("VideoService", "manageCommandMessage: Unrecognized command: " + quitCommand);
		}
	}

	/*
	 * Special commands arrive as text messages of the form
	 * INFINITEPLAY-COMMAND@[command]@[param1]@...@[paramN]
	 */
	public static int pushTextMessageCallback(String uid, String message_value)
	{
		Log.d("VideoService", "[pushTextMessageCallback] TEXT Message from ["+ uid + "] with value [" + message_value +"]");

		if(message_value.startsWith("INFINITEPLAY-COMMAND"))
		{
			Log.d("VideoService", "[pushTextMessageCallback]message is special command!");
			String[] java_message_value = message_value.split("@");
			if (java_message_value.length <= 2)
			{
				Log.e("VideoService","bad command format");
				// looks bad since not enough params
				return 0;
			}

			String commandId = java_message_value[1];
			String originalCommandArgs[] = new String[java_message_value.length - 2];
			System.arraycopy(java_message_value, 2, originalCommandArgs, 0, java_message_value.length - 2);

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

	private static File fileInDirectory(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath))
			throw new IOException("file name outside of directory: " + name);
		return file;
	}

	private static String downloadBlobMessageData(Uri httpUri)
	{
		logi("downloadBlobMessageData", "Download blob, httpUri='" + httpUri.toString() + "'");

		try
		{
			URL url = new URL(httpUri.toString());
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

	private static String downloadAvatarImage(Uri httpUri)
	{
		logi("downloadAvatarImage", "Download avatar, httpUri='" + httpUri.toString() + "'");

		try
		{
			URL url = new URL(httpUri.toString());
			URLConnection connection = url.openConnection();
			connection.connect();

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

			out_file.setReadable(true, false);

			return path;
		}
		catch (Exception e)
		{
			loge("downloadAvatarImage", "error download blob: " + e.getMessage());
		}

		return null;
	}

	public static int pushBlobMessageCallback(String uid, String message_value)
	{
		logi("pushTextMessageCallback", "BLOB Message from ["+ uid + "] with value [" + message_value +"]");
		return 0;
	}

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

	public String getPushNotificationToken() {
		SharedPreferences pref = getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
		return pref.getString("push_token", null);
	}

	public void pingReceivedCallback() {
		logi("pingReceivedCallback", "pong");
		mLastReceivedPingTimeMs = new Date().getTime();
		if(firstPing) {
			firstPing = false;
			mReady = true;
			final VideoService vs = getInstance();
			String sip_password = vs.jniGetSipPassword();
			Intent sip_intent = CommonDefs.getSipServiceIntent(25);
			sip_intent.putExtra("sip_address", vs.soap_service_ip_address);
			sip_intent.putExtra("sip_secret", sip_password);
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
					intent.putExtra("command", 49);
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

	public static int getCallCameraShotCallback(String clientId, String path, long timestamp)
	{
		logi("getCallCameraShotCallback", "_path: '" + path + "'");

		if((path != null) && (!path.isEmpty()))
		{
			MediaScannerConnection.scanFile(mVService.mContext, new String[] {path}, null, null);

			Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
			intent.putExtra("command", 87);
			intent.putExtra("object_id", clientId);
			intent.putExtra("timestamp", timestamp);
			intent.putExtra("camera_shot_path", path);
			mVService.sendBroadcast(intent);
		}

		Log.i("VideoService", "getCallCameraShotCallback done");
		return 0;
	}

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

	public static int notifyVisibilityMasterModeOnlyCallback(int enabled)
	{
		logi("notifyVisibilityMasterModeOnlyCallback", "master mode only changed to " + enabled);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", 39);
		intent.putExtra("mode", enabled);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyDoctorModeCallback(int mode)
	{
		logi("notifyDoctorModeCallback", "doctor mode changed to " + mode);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", 40);
		intent.putExtra("mode", mode);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyReceptionModeCallback(int mode)
	{
		logi("notifyReceptionModeCallback", "reception mode changed to " + mode);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", 41);
		intent.putExtra("mode", mode);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifySOSModeCallback(int mode)
	{
		logi("notifySOSModeCallback", "SOS mode changed to " + mode);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", 42);
		intent.putExtra("mode", mode);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyCentralizedLanguageChangedCallback(String language)
	{
		logi("notifyCentralizedLanguageChangedCallback", "Centralized LANG changed to " + language);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", 69);
		intent.putExtra("language", language);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyChangeNeighbourCallStatusCallback(String object_id, String caller_name, String caller_address, int state)
	{
		logi("notifyChangeNeighbourCallStatusCallback", "neightbour call _object_id status changed to " + state);
		Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
		intent.putExtra("command", 43);
		intent.putExtra("object_id", object_id);
		intent.putExtra("caller_name", caller_name);
		intent.putExtra("caller_address", caller_address);
		intent.putExtra("status", state);
		mVService.mContext.sendBroadcast(intent);
		return 0;
	}

	public static int notifyChangeDeviceConnectionStatusCallback(String clientId, int status, Parcelable virtualExt, int type)
	{
		Log.d("VideoService", "notifyChangeDeviceConnectionStatusCallback: objectID = "+ clientId +", status = " + status + ", type = " + type);
		DeviceConfigurationChangedThread thread = new DeviceConfigurationChangedThread(clientId, virtualExt, type);
		thread.status = status;
		thread.start();
		return 0;
	}

	public static int notifyChangeDeviceConfigurationCallback(String clientId, Parcelable virtualExt, int type)
	{
		Log.d("VideoService", "notifyChangeDeviceConfigurationCallback: objectID = "+ clientId +", type = " + type);

		DeviceConfigurationChangedThread thread = new DeviceConfigurationChangedThread(clientId, virtualExt, type);
		thread.start();

		return 0;
	}

	public static int notifyChangeUserInfoCallback(String clientId)
	{
		logi("notifyChangeUserInfoCallback", "user info changed, id: " + clientId);
		if(VideoService.isDeviceVisible(clientId))
		{
			Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
			intent.putExtra("command", 44);
			intent.putExtra("object_id", clientId);
			mVService.mContext.sendBroadcast(intent);
		}
		return 0;
	}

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
						intent.putExtra("command", 4);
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

	public static int notifyNameOrLocationCallback(String nol)
	{
		logi("notifyNameOrLocationCallback", "mNameOrLocation changed to " + nol);
		mVService.mNameOrLocation = nol;
		return 0;
	}
}
