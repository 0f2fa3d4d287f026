package com.zensavik.vds_phone.services;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.vds_phone.launcher.DevicesContentProvider;
import java.util.ArrayList;

/**
 * Main Video service
 *
 */
public class VideoService extends Service implements OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback {

    private static final String TAG = "VideoService";

    /**
     * Static reference to the running instance, read directly from worker threads such as
     * DeviceConfigurationChangedThread.
     */
    public static VideoService mVService = null;

    // current user object id
    public String mObjectID = null;

    // master user object id
    public String mMasterObjectID = null;

    //===============================================================
    // Network receiver
    //===============================================================
    private boolean mReady = false;
    private int mNetworkType;
    private volatile Thread mServiceInitializerThread;

    class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "NetworkReceiver: " + intent.toString());
            Log.d(TAG, "NetworkReceiver: extras=" + intent.getExtras());

            // A missing extras bundle is not ignored; the event is handled as a regular network
            // change.
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                int type = extras.getInt("networkType");
                Log.d(TAG, "NetworkReceiver: type=" + type);

                // VPN changes are ignored
                if (type == ConnectivityManager.TYPE_VPN) {
                    Log.d(TAG, "NetworkReceiver: VPN network event, ignoring.");
                    return;
                }
            }

            // checkNetworkValid updates mNetworkType as a side effect, so the value must be read
            // before and after that call to detect a switch between network types.
            int oldNetworkType = mNetworkType;

            boolean isValidNetwork = checkNetworkValid();
            Log.d(TAG, "NetworkReceiver: network is valid=" + isValidNetwork + ", of type=" + mNetworkType);

            int newNetworkType = mNetworkType;

            // A previous type of -1 is never counted as a change, so the first valid network after
            // start goes on to initialization instead of tearing down a connection.
            boolean networkChanged = oldNetworkType != -1 && (oldNetworkType != newNetworkType);

            // Both losing the network and switching to another network type drop the active
            // connection; only a valid, unchanged network can start initialization.
            if (!isValidNetwork || networkChanged)
            {
                Log.d(TAG, "NetworkReceiver: " + (isValidNetwork ? "Network type changed" : "No active network!!"));
                stopActiveConnection();
            }
            else
            {
                // At most one initializer thread runs at a time; events that arrive while it is
                // alive are dropped rather than queued.
                if (mServiceInitializerThread != null && mServiceInitializerThread.isAlive()) {
                    Log.d(TAG, "NetworkReceiver: Skip network event because initializer thread is running!");
                } else {
                    if (!mReady) {
                        Log.d(TAG, "NetworkReceiver: Retry initialize service...");
                        // A new thread replaces the old reference, which makes stopWorking return
                        // true in any older ServiceInitializer still running.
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
         * 2 means the device is connected; any other value follows the disconnect path in run.
         */
        public int status = 2;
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
            // A null or empty object id, a missing service instance or a device that is not
            // visible ends the thread without any update or broadcast.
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
            // A positive device_type is used directly as an index into DeviceType.values(), so it
            // must match the enum's declaration order; 0 or a negative value means the type is
            // looked up by object id.
            if (device_type > 0) // >0 means the device type was given by the caller
                device_type_enum = CommonDefs.DeviceType.values()[device_type];
            else // otherwise perform a query to get the device type
                device_type_enum = DevicesContentProvider.getDeviceType(serviceCopy, object_id);

            if (device_type_enum == null) {
                Log.d(TAG, "Unknown device type.");
                return;
            }

            // in case of disconnected device, reset is_connected and is_configured and notify
            if (status != 2) {
                ContentValues cvResetFlags = new ContentValues();
                cvResetFlags.put("is_connected", 0);
                cvResetFlags.put("is_configured", 0);
                DevicesContentProvider.updateByObjectId(serviceCopy, object_id, cvResetFlags);

                if (VideoService.mVService != null) {
                    Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
                    intent.putExtra("command", 4);
                    intent.putExtra("object_id", object_id);
                    intent.putExtra("status", status);
                    VideoService.mVService.sendBroadcast(intent);
                }
                return;
            }

            // in case of connected device, perform some actions depending on the device type
            switch (device_type_enum) {

                case DT_RINGBELL: {
                    // When a device Parcelable was passed in, it is cast to the class for its
                    // type, so it must match device_type_enum or the cast throws
                    // ClassCastException; otherwise the configuration is fetched from the service.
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
                        if (object_id.contentEquals(serviceCopy.mMasterObjectID)) {
                            Log.d(TAG, "Hey, master has changed, we have to align with it again!");
                            serviceCopy.alignWithMaster(obj);
                            // After aligning with the master, command 12 for this user's own
                            // object id is handled in this thread, unlike the power-supply case,
                            // which sends it through startService.
                            Intent intent = CommonDefs.getBaseIntent(12);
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
                            Intent intent = CommonDefs.getBaseIntent(12);
                            intent.putExtra("object_id", serviceCopy.mObjectID);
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

            // Every connected-device path ends with a NOTIFY command 4 broadcast without a status
            // extra, including an unknown type or a failed configuration lookup.
            Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
            intent.putExtra("command", 4);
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
            Thread currentThread = Thread.currentThread();
            Log.d(TAG, "ServiceInitializer thread state: " + currentThread.getState());
            // Identity comparison with the volatile field: once the field points at a different
            // thread, or is null, this runner must stop.
            return !(mServiceInitializerThread == currentThread);
        }
    }

    private MediaPlayer mRingPlayer;

    /**
     * One listener handles prepare, completion and error for mRingPlayer; playback starts only
     * once preparation has finished.
     */
    private class RingtoneCallback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            logi("onError", "RingtonePlayer Error: " + what + " - " + extra);
            stopIncomingRingtone();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            logi("onCompletion", "RingtonePlayer::onCompletion");
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            logi("onPrepared", "RingtonePlayer::onPrepared");
            // Starts the field mRingPlayer rather than the mp argument, so the field must still
            // refer to the prepared player when this runs.
            mRingPlayer.start();
        }
    }

    //===============================================================
    // Public (static and local)
    //===============================================================

    public native int jniVideoSetSOSMode(boolean SOSMode);

    public native int jniVideoSetCentralizedMode(boolean centralizedMode);

    public native int jniVideoSetCentralizedLanguage(String location);

    public native int jniVideoSetCentralizedTimeMode(boolean centralizedTimeMode);

    public native int jniVideoSetCurrentTime(String currentTime);

    public native int jniVideoSetDoctorMode(boolean presence);

    public native int jniVideoSetReceptionMode(boolean mode);

    public native int jniVideoSetMicVolume(int level);

    public native int jniVideoSetUserAvailability(String objectId, int status, String message, int connectivity_status);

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

    public native int jniVideoSetUserFriendlyName(String objectId, String res);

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
