/*
 * Runs the phone's call screen: it takes call events and commands from the SIP and video services
 * as broadcasts, keeps one CallInfo per call in mCalls, and uses mCurrentObjectId to point at the
 * active call. Its handlers update the fragments (call buttons, contacts, held calls, tool
 * buttons, voicemail), the video surface and the fading status label. They send commands back to
 * the services as startService intents. Every status change goes through updateStatus and
 * setAppStatus, which also take and release the wake lock. onCreate registers the receivers and
 * starts both services, onStart and onResume act on the launch intent, and onDestroy unregisters
 * everything and, only after an explicit exit, stops the services.
 */
package com.zensavik.vds_phone;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.ContactInfo;
import com.zendelix.apps.vds_common_library.ContactManager;
import com.zendelix.apps.vds_common_library.InfoMessage;
import com.zensavik.utils.HtmlExt;
import com.zensavik.vds_phone.remoting.RemotingWizard;
import com.zensavik.vds_phone.services.OpenVPNService;
import com.zensavik.vds_phone.services.VideoService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, SensorEventListener, DialogInterface.OnClickListener
{
	public static final String ACTION_RELAUNCH_WIZARD = "infiniteplay.action.relaunch_wizard";
	public static final String CALL_CAMERA_SHOT_FILE_PREFIX = "CallCameraShot";

	/**
	 * When true, onCallEstablished hangs up the current call eight seconds after it connects.
	 * onStart forces it to false on "user" builds and otherwise restores it from the "robot_mode"
	 * preference.
	 */
	private boolean robot_mode = false;

	private static final String TAG = "ipCall";

	/**
	 * Serves as the filter action for ServiceStatusListener and as the action onResume sends to
	 * VideoService so that the service reports its status again.
	 */
	public static final String INTENT_SERVICESTATUS = "com.zensavik.intent.ACTION_SERVICESTATUS";
	// A signature permission (manifest): the receivers of the app's own call events and commands take them only from apps signed as this one.
	public static final String PERMISSION_BROADCAST = "com.zensavik.vds_phone.permission.BROADCAST";

	/**
	 * Transfer modes: performBlindTransfer and performAttendedTransfer set TM_BLIND or
	 * TM_ATTENDED. initiateCall then turns the next contact picked into a DTMF transfer instead of
	 * a new call, and CancelTransfer falls back to TM_NONE after TRANSFER_TIMEOUT.
	 */
	static final int TM_NONE = 0;
	static final int TM_BLIND = 1;
	static final int TM_ATTENDED = 2;

	/**
	 * Broadcast with a boolean "foreground" extra: true from onStart and false from onStop.
	 */
	public static final String ACTION_FOREGROUND_STATUS_CHANGED = "zendelix.intent.action.FOREGROUND_STATUS_CHANGED";

	/**
	 * Action of the missed-call notification's PendingIntent; onResume and onNewIntent both handle
	 * it by showing the registry and clearing the notification.
	 */
	private static final String ACTION_MISSED_CALL_SEEN = "zendelix.intent.action.MISSED_CALL_SEEN";

	public static final int STORAGE_PERMISSIONS = 222;

	/**
	 * Request codes for permission checks. onRequestPermissionsResult retries the call to
	 * pendingCallContact only for CODE_CALL_OUT; CODE_CALL_IN, used by handleCall, has no branch
	 * there.
	 */
	public static final int CODE_CALL_OUT = 111;
	public static final int CODE_CALL_IN = 112;

	/**
	 * Copies AudioManager's microphone-mute state after each toggle. onCallEstablished sets it to
	 * false, and resetUI toggles the microphone back on when it is still true.
	 */
	static boolean mMute;

	/**
	 * Name of the first account of the app's type (see checkForObjectID). It goes out as "sender"
	 * and inside command texts, and pause/resume commands whose toId differs from it are dropped.
	 */
	protected String mObjectID;
	/**
	 * Key in mCalls of the call now shown, or "" when none is active. objectIdIsValid is the test
	 * for "there is a current call", and most handlers compare event ids against it before they
	 * touch the UI.
	 */
	public String mCurrentObjectId = "";
	//
	public HashMap<String, CallInfo> mCalls = new HashMap<String, CallInfo>();

	/**
	 * Proximity sensor used by onSensorChanged to black out the screen during a call; the listener
	 * is registered in onResume.
	 */
	private Sensor mProximity;

	/**
	 * Inverse of the "pref_unavailable_state" preference. When false, onRinging still makes a
	 * ringing call current and writes history, but opens no panels and starts no video.
	 */
	private boolean mAvailable = true;

	/**
	 * Set by onNewIntent for actions it does not handle itself. The next onStart clears it and
	 * returns early, so the account, preferences and history timer are not set up again.
	 */
	private boolean mRecalledActivity = false;

	/**
	 * Audio mode saved in onCalling only when audio focus is granted, and restored by resetUI.
	 * Until then it holds 0, the value of AudioManager.MODE_NORMAL.
	 */
	private int mPreviousAudioMode;

	private boolean isRestarted = false;

	private IntentFilter mFilter = new IntentFilter(INTENT_SERVICESTATUS);

	/**
	 * Set just before finish() when the app must really exit. onDestroy then cancels the
	 * connection alarm, stops SipService and asks VideoService to unregister; without it the
	 * services keep running after the activity closes.
	 */
	private boolean mExplicitClosure = false;

	private SipStatusReceiver mStatusReceiver;
	private CallListener mCallReceiver;
	
	private ServiceStatusListener mServiceListener;
	private SensorManager mSensorManager;

	protected GestureDetector mDetector;

	/**
	 * Panel animation delays in milliseconds, passed to the fragments' openPanel and closePanel.
	 */
	private static final int CALL_BUTTONS_DELAY = 1000;
	private static final int CONTACTS_PANEL_DELAY = 800;

	private CoverFragment mCover;

	private CallButtonsFragment mCallButtons;
	private ToolButtonsFragment mToolButtons;
	ContactsFragment mContacts;
	HeldCallsFragment mHeldCalls;
	private VoicemailFragment mVoicemail;

	private VideoReceiver mVideo;

	/**
	 * Timer that runs CancelTransfer. initiateCall cancels it as soon as a transfer target is
	 * picked, and a second transfer request replaces it.
	 */
	Timer mTranferTimeout = null;
	/**
	 * Contact kept while call permissions are requested, so that onRequestPermissionsResult can
	 * run initiateCall again; it is cleared on denial.
	 */
	ContactInfo pendingCallContact;

	private String[] allPermissions = { //
			Manifest.permission.WRITE_EXTERNAL_STORAGE, //
			Manifest.permission.RECORD_AUDIO, //
			Manifest.permission.READ_CONTACTS, //
			Manifest.permission.WRITE_CONTACTS, //
			Manifest.permission.ACCESS_FINE_LOCATION //
	};

	/**
	 * 10 000 ms: if no contact is picked within ten seconds of a transfer request, the mode falls
	 * back to TM_NONE and the next pick places a normal call.
	 */
	static final int TRANSFER_TIMEOUT = (1000 * 10);

	int mTransferMode = TM_NONE;

	/**
	 * Message intent built by prepareTransferIntent. onCallEnded sends it only when the ended call
	 * is the current one, then clears it.
	 */
	Intent mTransferIntent = null;

	/**
	 * Bit values kept in mAppFlags. onStart sets both for an incoming-call launch, and
	 * checkForFinish closes the activity once EXIT_WHEN_CALL_END is set and no call remains.
	 */
	public static class AppFlags {
		public static final int APP_FLAG_RESUME_FROM_INCOMING_CALL = 1 << 0;
		public static final int APP_FLAG_EXIT_WHEN_CALL_END = 1 << 1;
	}

	/**
	 * Status codes kept in mAppStatus. inCall counts CALLING, INCOMING_CALL, RINGING,
	 * REMOTE_RINGING and CONNECTED as in a call, and setAppStatus maps some of them to taking or
	 * releasing the wake lock.
	 */
	public static class AppStatus {
		public static final int APP_STATUS_NULL = 0;
		public static final int APP_STATUS_SIP_PROFILE_REGISTERING = 100;
		public static final int APP_STATUS_SIP_PROFILE_REGISTERED = 200;
		public static final int APP_STATUS_SIP_PROFILE_ERROR = 300;
		public static final int APP_STATUS_BUSY = 400;
		public static final int APP_STATUS_ERROR = 500;
		public static final int APP_STATUS_READY = 600;
		public static final int APP_STATUS_CALL_ENDED = 700;
		public static final int APP_STATUS_INCLOMING_CALL_MISSED = 800;
		public static final int APP_STATUS_CALLING = 900;
		public static final int APP_STATUS_INCOMING_CALL = 1000;
		public static final int APP_STATUS_RINGING = 1050;
		public static final int APP_STATUS_REMOTE_RINGING = 1100;
		public static final int APP_STATUS_CONNECTED = 1200;
	}

	private int mAppFlags = 0;
	private int mAppStatus = AppStatus.APP_STATUS_NULL;
	/**
	 * Shows the "registered" label only once. onResume also sets it for an incoming-call launch,
	 * so a later registration broadcast does not overwrite the incoming-call label.
	 */
	private boolean mSipRegistered = false;

	private static final String KEY_SIPSTATUS = "key_status_sip";
	private static final String KEY_STATUS = null;

	private boolean incoming = false;
	/**
	 * True from ringing (incoming or remote) until the call is established or the UI is reset.
	 */
	private boolean isRinging = false;

	/**
	 * A fixed notification id, so each new missed call replaces the earlier notification and the
	 * text carries the count.
	 */
	private static final int NOTIFY_MISSED_CALL = 66;

	private NotificationManager mNM;
	/**
	 * Missed calls since the notification was last cleared; removeNotifyMissedCall sets it back to
	 * 0.
	 */
	public int missedCall = 0;

	/**
	 * Fades the status label from alpha 1 to 0 over one second after a three-second delay;
	 * updateStatus cancels and restarts it for every new message.
	 */
	private ObjectAnimator mStatusAnimator;
	private View mNoVideo;
	private View mLoadingVideoView;

	/**
	 * Days of history kept, as last read by repeatTask from "pref_history_time".
	 */
	private static long history_interval;
	/**
	 * 3 600 000 ms, so the history cleanup runs once an hour while the activity is started.
	 */
	private final static long INTERVAL = 3600000;
	private Timer registryTimer;
	private boolean historyEnable = true;

	/**
	 * Request codes for the account wizard and the remoting wizard, checked in onActivityResult.
	 */
	private static int NEW_ACCOUNT_REQUEST = 71;
	private static int REMOTING_REQUEST = 72;
	private boolean asked4remoting = false;
	private boolean accountWizard = false;
	private boolean remotingWizard = false;
	private boolean remotingOrNothing = false;

	/**
	 * Cancels any earlier timer first, so repeated onStart calls never leave two cleanup
	 * schedules. The first run comes 3 s after scheduling and the rest come every INTERVAL; onStop
	 * ends the timer.
	 */
	private void initTimer() {
		endTimer();
		registryTimer = new Timer();
		registryTimer.scheduleAtFixedRate(new repeatTask(), 3 * 1000, INTERVAL);
	}

	/**
	 * Runs on the Timer's thread, not the UI thread. When history is enabled it parses
	 * "pref_history_time" as a day count, so "30" leads to cleanRegistryList(30). A value that is
	 * not a whole number makes parseLong throw, which ends the Timer's thread, and later runs only
	 * resume once initTimer builds a new timer.
	 */
	private final class repeatTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "run registry Task CALLED");
			final SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
					| Context.MODE_MULTI_PROCESS);
			historyEnable = prefs.getBoolean("pref_history_state", true);
			if (historyEnable) {
				logi("repeatTask/run()", "check registry (pref_history_time)");
				String interval = prefs.getString("pref_history_time", null);
				logi("repeatTask/run()", String.format("pref_history_time: '%s'", interval));
				if (interval != null) {
					long days = Long.parseLong(interval);
					history_interval = days;
					mContacts.cleanRegistryList(days);
				}
			}
		}
	}

	/**
	 * cancel() leaves a Timer unusable, so the field is cleared and initTimer always builds a
	 * fresh one.
	 */
	private void endTimer() {
		if (registryTimer != null) {
			registryTimer.cancel();
			registryTimer.purge();
			registryTimer = null;
		}
	}

	/**
	 * onActivityResult clears remotingWizard when REMOTING_REQUEST returns, which lets a later
	 * status ask for the wizard again.
	 */
	private void startRemotingWizard() {
		// One remoting wizard at a time: status 5 can come twice (the service's answer to onResume).
		if (remotingWizard)
			return;
		remotingWizard = true;
		Intent intent = new Intent(this, RemotingWizard.class);
		startActivityForResult(intent, REMOTING_REQUEST);
	}

	/**
	 * Shown after the account wizard returns 1. "Attiva" enables remoting and goes to the remoting
	 * wizard when no "pref_remoting_cn" is stored, or straight to the VPN permission check when
	 * one is. Cancel exits the whole app through mExplicitClosure.
	 */
	private void askForEnablingRemoting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Attivare connessione remota?").setMessage(R.string.wiz_ask_remoting).setPositiveButton("Attiva",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
								| Context.MODE_MULTI_PROCESS);
						prefs.edit().putBoolean("pref_remoting_enable", true).commit();
						String wizCN = prefs.getString("pref_remoting_cn", null);
						di.dismiss();
						Log.d(TAG, "Remoting CN = " + wizCN);
						if (wizCN == null || wizCN.isEmpty())
							startRemotingWizard();
						else
							checkVpnPermissions();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						di.dismiss();
						mExplicitClosure = true;
						finish();
					}
				}).create().show();
	}

	private AlertDialog mDialog = null;

	/**
	 * The activity's own dialog listener: the positive button asks VideoService to restart, and
	 * any button clears mDialog.
	 */
	@Override
	public void onClick(DialogInterface di, int i) {
		di.dismiss();

		if (i == DialogInterface.BUTTON_POSITIVE) {
			Intent restart = new Intent("com.zensavik.intent.ACTION_SERVICERESTART");
			restart.setClassName(getApplicationContext(), VideoService.class.getCanonicalName());
			startService(restart);
		}
		mDialog = null;
	}

	/**
	 * Adds the CoverFragment only once; later calls only change its label. commitAllowingStateLoss
	 * lets a status broadcast that arrives after state was saved still change the UI without
	 * throwing.
	 */
	private void showCoverWithMessage(String msg) {
		if (mCover == null) {
			mCover = new CoverFragment();
			mCover.setLabel(msg);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			t.add(R.id.layout_main, mCover, "cover");
			t.commitAllowingStateLoss();
		} else
			mCover.setLabel(msg);
	}

	/**
	 * Clears mCover after removal so that the next showCoverWithMessage adds a new fragment.
	 */
	private void hideCover() {
		if (mCover != null) {
			Log.d(TAG, "Here should remove the CoverFragment");
			FragmentManager fm = getFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			t.remove(mCover);
			t.commitAllowingStateLoss();
			mCover = null;
		}
	}

	public String getObjectId() {
		return mObjectID;
	}

	/**
	 * Builds the master id from the first eight characters plus "00", so "123456789A" gives
	 * "1234567800". A null or empty id gives null, and an id shorter than eight characters makes
	 * substring throw.
	 */
	public String getMasterObjectId() {
		String masterId = null;

		if (mObjectID != null && !mObjectID.isEmpty()) {
			masterId = String.format("%s00", mObjectID.substring(0, 8));
		}
		return masterId;
	}

	private static void logi(String method, String message) {
		Log.i(TAG, "[" + method + "] " + message);
	}

	private static void loge(String method, String message) {
		Log.e(TAG, "[" + method + "] " + message);
	}

	/**
	 * A non-empty id counts as a call; "" is how the code marks "no current call".
	 */
	static boolean objectIdIsValid(String oid) {
		boolean result = false;
		try {
			result = ((oid != null) && !oid.isEmpty());
		} catch (Exception e) {
			loge("objectIdIsValid", "got an exception: " + e.getMessage());
		}
		logi("objectIdIsValid", "result: " + result);
		return result;
	}

	/**
	 * Registered in onCreate for call events and commands, with PERMISSION_BROADCAST required of
	 * senders. onNewIntent also calls onReceive directly. The COMMAND branch handles reconfigure,
	 * pause and resume messages from the video server; every other action is dispatched on its
	 * "event-type" extra.
	 */
	public class CallListener extends BroadcastReceiver {

		private static final String TAG = "CallListener";

		@Override
		public void onReceive(Context context, Intent intent) {
			/**
			 * VDS Utility Command intents, used when we are receiving a
			 * Call_Event without Peer informations.
			 */
			if (intent.getAction().contentEquals("com.zensavik.intent.action.COMMAND")) {
				int cmd = intent.getIntExtra("command", -1);
				switch (cmd) {
				// The mCalls entry keeps its original key while id and realId change. Later
				// lookups still find it, because searchCallInfo and searchCallInfoKey also match
				// on id and realId.
				case CommonDefs.CMD_VDS_RECONFIGURE_CALL: {
					// Re-configure the call with the correct URI, updating the
					// internal caches.
					String oldId = intent.getStringExtra("old-object-id");
					String currentId = intent.getStringExtra("new-object-id");
					String displayName = intent.getStringExtra("display-id");
					Log.d(TAG, "Reconfigure call: " + oldId + " - " + currentId + " - " + displayName);
					CallInfo ci = searchCallInfo(oldId);
					String key = searchCallInfoKey(oldId);
					if (ci == null) {
						Log.d(TAG, "Unable to find a CallInfo for " + oldId + ", ignore event.");
						break;
					}
					String display = null;
					if (displayName != null) {
						display = mContacts.getContactDisplayName(displayName);
					} else {
						display = mContacts.getContactDisplayName(currentId);
					}
					// An empty display name is stored as null, so that showNoVideoPanel and
					// notifyMissedCall fall back to the id.
					ci.display = (display == null || display.isEmpty()) ? null : display;
					ci.realId = currentId;
					ci.id = currentId;
					// RHELD is added onto a status by CALL_EVENT_HOLD, so subtracting it here
					// drops only the "paused by remote" part and keeps any local hold.
					if (ci.status >= CallInfo.RHELD) {
						ci.status = ci.status - CallInfo.RHELD;
					}
					if (displayName != null) {
						ci.id = displayName;
					}
					Log.d(TAG, "Found map key: " + key);
					// A reconfigured active call restarts video toward its new realId, and
					// entrance panels have their linked functions asked for again; a reconfigured
					// held call only has its label changed in the held list.
					if (MainActivity.objectIdIsValid(mCurrentObjectId) && mCurrentObjectId.contentEquals(key)) {
						Log.d(TAG, "Working on active call, mCurrentObjectId: " + mCurrentObjectId);
						if (MainActivity.isEntrancePanel(ci.realId)) {
							Log.i(TAG, "[onCallEstablished] ensure we are aligned with CMD_VDS_FUNCTION_BY_RINGBELL");
							askLinkedFunctions(ci.realId);
						}
						setupVideoStream(ci.realId);
					} else {
						mHeldCalls.update(key, ci.id);
					}
					break;
				}
				case CommonDefs.CMD_VDS_RECONFIGURE_VIDEO: {
					String objectId_relay = intent.getStringExtra("object-id");
					setupVideoStream(objectId_relay);
					break;
				}
				// Drops resumes meant for another device or for unknown calls. Video restarts only
				// when the resumed call is current and its status, after removing RHELD, is below
				// HELD.
				case CommonDefs.CMD_VDS_CALL_RESUME: {
					String fromId = intent.getStringExtra("fromId");
					String toId = intent.getStringExtra("toId");
					if (!toId.contentEquals(mObjectID)) {
						Log.d(TAG, "Event seems destined to other: " + toId + ", ignore event.");
						break;
					}
					String matchedKey = searchCallInfoKey(fromId);
					if (matchedKey == null) {
						Log.d(TAG, "Unable to find a CallInfo for " + fromId + ", ignore event.");
						break;
					}
					CallInfo callInfo = searchCallInfo(matchedKey);
					if (callInfo.status >= CallInfo.RHELD)
						callInfo.status -= CallInfo.RHELD;

					if (matchedKey.contentEquals(mCurrentObjectId) && callInfo.status < CallInfo.HELD)
						setupVideoStream(callInfo.realId);

					break;
				}
				// A paused current call is marked RHELD and swaps its video for the no-video
				// panel. A paused call that is not current only gets a new status when it is
				// already held here.
				case CommonDefs.CMD_VDS_CALL_PAUSE: {
					// VDS Video Server sent an event to find and manage correct
					// call window
					String fromId = intent.getStringExtra("fromId");
					String toId = intent.getStringExtra("toId");

					if (!toId.contentEquals(mObjectID)) {
						Log.d(TAG, "Event seems destined to other: " + toId + ", ignore event.");
						break;
					}

					String matchedKey = searchCallInfoKey(fromId);
					if (matchedKey == null) {
						Log.d(TAG, "Unable to find a CallInfo for " + fromId + ", ignore event.");
						break;
					}
					CallInfo callInfo = searchCallInfo(matchedKey);

					if (matchedKey.contentEquals(mCurrentObjectId)) {
						callInfo.status = CallInfo.RHELD;
						mVideo.showVideo(false);
						showNoVideoPanel();
					} else {
						if (callInfo.status >= CallInfo.HELD) {
							Log.d(TAG, "Adding pausedByRemote status to call");
							callInfo.status = 6;
						}
					}
					break;
				}
				default:
					break;
				}
			} else {
				// A missing "event-type" gives -1, which reaches the default case.
				int mtype = intent.getIntExtra("event-type", -1);
				Log.i(TAG, "/onReceive() action: '" + intent.getAction() + "'");
				Log.i(TAG, "/onReceive() event-type: " + mtype);
				// While the app is already in error status, further error events are dropped, so
				// one failure does not reset the UI several times.
				if (getAppStatus() == AppStatus.APP_STATUS_ERROR && mtype == SipService.CALL_EVENT_ERROR) {
					Log.i(TAG, "mStatus = APP_STATUS.ERROR && mtype = SipService.CALL_EVENT_ERROR!!! Skip event " + mtype);
					return;
				}
				switch (mtype) {
				/**
				 * When this kind of event is raised something went wrong with
				 * Call.
				 */
				case SipService.CALL_EVENT_ERROR: {
					// The failed call is removed from mCalls before the error is shown. Code -2
					// shows the server-error text; any other code shows the unknown-error text
					// with the number, as in "<text> (486)".
					Log.i(TAG, "/onReceive() manage CALL_EVENT_ERROR");
					int errorCode = intent.getIntExtra("errorCode", -1);
					String objectID = intent.getStringExtra("object-id");
					String errorMsg;
					String key = searchCallInfoKey(objectID);
					if (key != null) {
						mCalls.remove(key);
					}
					if (errorCode != -2)
						errorMsg = String.format("%s (%d)", getResources().getString(R.string.sip_error_message_UNKNOWN), errorCode);
					else
						errorMsg = getResources().getString(R.string.sip_error_message_SERVER_ERROR);
					logi("CallListener/onReceive()", String.format("got CALL_EVENT_ERROR, error code: %d, error message: '%s'", errorCode, errorMsg));
					onError(errorCode, errorMsg);
					break;
				}

				case SipService.CALL_EVENT_CALLING: {
					Log.i(TAG, "[onReceive] manage CALL_EVENT_CALLING");

					// Calling events are taken only while inCall() holds; initiateCall sets
					// APP_STATUS_CALLING before it asks SipService to dial, so outgoing calls pass
					// this check.
					if (!inCall()) {
						// skip event
						loge("CallListener/onReceive()", "ignore event becouse we are not in call mode");
						break;
					}

					String objectId = intent.getStringExtra("object-id");
					CallInfo ci = new CallInfo(objectId);
					String display = mContacts.getContactDisplayName(objectId);
					ci.display = (display == null || display.isEmpty()) ? null : display;
					mCalls.put(objectId, ci);
					onCalling(objectId);
					break;
				}
				case SipService.CALL_EVENT_RINGING: {
					Log.i(TAG, "/onReceive() manage CALL_EVENT_RINGING");
					String objectId = intent.getStringExtra("object-id");
					break;
				}

				case SipService.CALL_EVENT_RINGING_BACK: {
					Log.i(TAG, "[onReceive] manage CALL_EVENT_RINGING_BACK");
					String objectId = intent.getStringExtra("object-id");
					Log.i(TAG, "[onReceive] objectId: '" + objectId + "'");
					onRingingBack(objectId);
					break;
				}
				/**
				 * When this kind of event is raised call is connected.
				 */
				case SipService.CALL_EVENT_CONNECTED: {
					// mCurrentObjectId is set before onCallEstablished, which uses it for the
					// status label. A "real-peer" extra replaces realId, and realId is the id
					// video is set up toward.
					Log.i(TAG, "/onReceive() manage CALL_EVENT_CONNECTED");
					String realPeer = intent.getStringExtra("real-peer");
					String oid = intent.getStringExtra("object-id");

					mCurrentObjectId = oid;

					CallInfo ci = searchCallInfo(oid);
					if (realPeer != null)
						ci.realId = realPeer;
					onCallEstablished(oid, ci);
					break;
				}
				/**
				 * When this kind of event is raised the call is set on hold
				 * and the peer is notified with a CALLPAUSE message.
				 */
				case SipService.CALL_EVENT_HOLD: {
					// Marks the call HELD, adding HELD to RHELD when the peer had already paused
					// it. The peer then gets a CALLPAUSE text through CMD_VDS_SEND_MESSAGE, built
					// as the command prefix, this device's id and the peer's realId joined by "@".
					Log.i(TAG, "[onReceive] manage CALL_EVENT_HOLD");
					String objectId = intent.getStringExtra("object-id");
					String realPeer = intent.getStringExtra("real-peer");

					ArrayList<InfoMessage> messages = new ArrayList<InfoMessage>();
					Intent sendMessage = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_SEND_MESSAGE);

					InfoMessage im1 = new InfoMessage(Parcel.obtain());
					CallInfo callInfo = searchCallInfo(objectId);
					if (callInfo.status == CallInfo.RHELD) {
						callInfo.status += CallInfo.HELD;
					} else {
						callInfo.status = CallInfo.HELD;
					}
					im1.object_id = callInfo.realId;
					im1.display_name = callInfo.realId;
					im1.text = "INFINITEPLAY-COMMAND@CALLPAUSE@" + mObjectID + "@" + callInfo.realId;
					im1.type = "Text";

					messages.add(im1);
					sendMessage.putParcelableArrayListExtra("messagesInfoList", messages);
					sendMessage.putExtra("sender", mObjectID);
					startService(sendMessage);
					break;
				}
				// Tells the peer with a CALLRESUME text, takes the local HELD part out of the
				// status, then makes this call current and runs the normal connect path.
				case SipService.CALL_EVENT_RESUMED: {
					Log.i(TAG, "[onReceive] manage CALL_EVENT_RESUMED");
					String objectId = intent.getStringExtra("object-id");

					ArrayList<InfoMessage> messages = new ArrayList<InfoMessage>();
					Intent sendMessage = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_SEND_MESSAGE);

					InfoMessage im1 = new InfoMessage(Parcel.obtain());
					CallInfo callInfo = searchCallInfo(objectId);
					im1.object_id = callInfo.realId;
					im1.display_name = callInfo.realId;
					im1.text = "INFINITEPLAY-COMMAND@CALLRESUME@" + mObjectID + "@" + callInfo.realId;
					im1.type = "Text";

					messages.add(im1);
					if (callInfo.status >= CallInfo.HELD) {
						callInfo.status -= CallInfo.HELD;
					}
					sendMessage.putParcelableArrayListExtra("messagesInfoList", messages);
					sendMessage.putExtra("sender", mObjectID);
					startService(sendMessage);

					if (isEntrancePanel(callInfo.realId)) {
						Log.i(TAG, "[onCallEstablished] ensure we are aligned with CMD_VDS_FUNCTION_BY_RINGBELL");
						askLinkedFunctions(callInfo.realId);
					}

					mCurrentObjectId = objectId;
					onCallEstablished(objectId, callInfo);
					break;
				}
				// End events for ids with no CallInfo are ignored, so an end that was already
				// handled, or that belongs to another client, changes nothing.
				case SipService.CALL_EVENT_ENDED: {
					Log.i(TAG, "[onReceive] manage CALL_EVENT_ENDED");
					String objectId = intent.getStringExtra("object-id");
					String realPeer = intent.getStringExtra("real-peer");
					CallInfo ci = searchCallInfo(objectId);
					if (ci == null) {
						Log.d(TAG, "[SipService.CALL_EVENT_ENDED] Unable to find CallInfo for " + objectId + ", ignore event.");
						break;
					}
					onCallEnded(objectId);
					break;
				}
				// The record is removed by key before onCallBusy decides how much of the UI to
				// reset.
				case SipService.CALL_EVENT_BUSY: {
					Log.i(TAG, "[onReceive] manage CALL_EVENT_BUSY");
					String objectId = intent.getStringExtra("object-id");
					mCalls.remove(objectId);
					onCallBusy(objectId);
					break;
				}
				default: {
					Log.i(TAG, "/onReceive() manage default case");
					break;
				}
				}
			}
		}

		/**
		 * Asks for transient audio focus on the voice-call stream and saves the current audio mode
		 * only when focus is granted, so resetUI can restore it. Voicemail ids also get a
		 * VoicemailFragment in voicemail_slot. The status and mCurrentObjectId are set last.
		 */
		public void onCalling(String _objectId) {

			Log.d(TAG, "[onCalling] Calling " + _objectId);
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int audioFocus = audioManager.requestAudioFocus(MainActivity.this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Log.d(TAG, "Got Audiofocus: " + audioFocus);
			if (audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mPreviousAudioMode = audioManager.getMode();
			}
			boolean isVoicemail = _objectId.startsWith("VOICEMAIL");

			mContacts.closePanel();

			showCallButtonsPanel();
			if (isVoicemail) {
				mVoicemail = new VoicemailFragment();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.voicemail_slot, mVoicemail, "voicemailFragment");
				ft.commit();
			}
			updateStatus(_objectId, AppStatus.APP_STATUS_CALLING, null);
			mCurrentObjectId = _objectId;
		}

		/**
		 * Example: with one call in the held list and the busy call current, fullreset is false,
		 * so resetUI keeps the held list and contacts panel as they are.
		 */
		public void onCallBusy(String _objectId) {
			logi("CallListener/onCallBusy()", "Peer busy " + _objectId);
			updateStatus(_objectId, AppStatus.APP_STATUS_BUSY, null);
			stopVideo();

			boolean fullreset;

			fullreset = mHeldCalls.isEmpty() && (!MainActivity.objectIdIsValid(mCurrentObjectId) || _objectId.contentEquals(mCurrentObjectId));

			if (_objectId.equals(mCurrentObjectId)) {
				mCurrentObjectId = "";
			}

			resetUI(fullreset);
		}

		/**
		 * Turns on the speaker, switches to communication mode, clears mute and sets the in-call
		 * buttons, then takes the call out of the held list and shows CONNECTED for
		 * mCurrentObjectId.
		 */
		public void onCallEstablished(String _objectId, CallInfo _callInfo) {
			Log.d(TAG, "[onCallEstablished] Call connected (_objectId: '" + _objectId + "', isRinging: '" + isRinging + "').");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			int appStatus = getAppStatus();
			if (isRinging) {
				isRinging = false;
			}
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			mMute = false;
			mCallButtons.btn_mic.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_mic));

			mCallButtons.setButtons(true, true, false, false, true, true);
			mCallButtons.setSpeakerButton();
			mCallButtons.resetHold();

			mHeldCalls.remove(_objectId);
			Log.i(TAG, "[onCallEstablished] mCurrentObjectId is now " + mCurrentObjectId);
			updateStatus(mCurrentObjectId, AppStatus.APP_STATUS_CONNECTED, null);
			// Same prefix test as isEntrancePanel; for these ids video may already run from early
			// video at ringing time, and then it is not set up a second time.
			boolean isBell = _callInfo.realId.startsWith("B498") || _callInfo.realId.startsWith("B46698");
			boolean isMessage = _callInfo.realId.startsWith("VOICEMAIL");
			if (!isMessage) {
				// Video is set up only for statuses at or below HELD; voicemail calls never get
				// video.
				if (_callInfo.status <= CallInfo.HELD) {
					if (!(isBell && mVideo.isPlaying())) {
						setupVideoStream(_callInfo.realId);
					}
				} else {
					Log.d(TAG, "[onCallEstablished] CallInfo status not valid for streams setup: " + _callInfo);
				}
			}
			// Set to VOID only after the status check above, so later hold and pause arithmetic
			// starts from a clean value.
			_callInfo.status = CallInfo.VOID;
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
					| Context.MODE_MULTI_PROCESS);
			// The history row written as MISSED in onRinging or initiateCall is changed to
			// ACCEPTED here, using the last row for this id.
			boolean pref_history_state = prefs.getBoolean("pref_history_state", false);
			if (pref_history_state) {
				RegistryDBHelper db_handler = RegistryDBHelper.getInstance(MainActivity.this);
				db_handler.updateLastRowCallStatus(_objectId, RegistryInfo.CallStatus.ACCEPTED);

			}
			// Robot mode hangs up after 8000 ms, ticking each second; it hangs up whatever
			// mCurrentObjectId holds when the timer ends, not necessarily this call.
			if (robot_mode) {
				new CountDownTimer(8000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						hangupCall(mCurrentObjectId);

					}

				}.start();

			}
		}

		/**
		 * Ending takes one of three paths: voicemail (fragment removed), held or unanswered
		 * incoming calls (held list updated, missed notification), or the active call (pending
		 * transfer sent). Each path ends with checkForFinish.
		 */
		public void onCallEnded(String _objectId) {
			logi("onCallEnded", "call ended " + _objectId + " >>> ------------------- <<<");

			if (_objectId == null) {
				Log.w(TAG, "Null object id, do nothing.");
				return;
			}
			boolean fullreset = true;

			CallInfo ci = searchCallInfo(_objectId);

			if (ci == null) {
				Log.d(TAG, "[onCallEnded] Unable to find CallInfo for " + _objectId);
				return;
			}

			logi("onCallEnded", "manage current call end");

			updateStatus(_objectId, AppStatus.APP_STATUS_CALL_ENDED, null);

			boolean isVoiceMessage = ci.realId.startsWith("VOICEMAIL");
			boolean isBusyObjectCurrentCall = false;

			if (isVoiceMessage && mVoicemail != null) {
				try {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction t = fm.beginTransaction();
					t.remove(mVoicemail);
					t.commit();
				} catch (Exception e) {
					Log.d(TAG, "[onCallEnded] Exception removing mVoicemail: " + e.getMessage());
				} finally {
					mVoicemail = null;
				}
				mCalls.remove(_objectId);
				if (mCalls.isEmpty()) {
					resetUI(true);
				}
				checkForFinish();
			} else {
				if (ci.status >= CallInfo.HELD || ci.status == CallInfo.INCOMING) {
					Log.d(TAG, "Ending call result held or incoming and mCalls.size=" + mCalls.size());
					// An INCOMING status at the end means the call was never answered, so a
					// missed-call notification names the display name, or the id when there is
					// none.
					if (ci.status == CallInfo.INCOMING)
						notifyMissedCall(ci.display == null ? _objectId : ci.display);
					mHeldCalls.remove(_objectId);
					mCalls.remove(_objectId);
					if (mCalls.isEmpty()) {
						resetUI(true);
					}
					// A held or incoming call that was still current also clears the answer button
					// and the current id, then gets a partial reset.
					if (mCurrentObjectId.contentEquals(_objectId)) {
						mCallButtons.setAnswerButton(false);
						mCurrentObjectId = "";
						resetUI(false);
					}
					checkForFinish();
				} else {
					mCalls.remove(_objectId);
					Log.d(TAG, "Removed call: " + ci + ", mCalls.size=" + mCalls.size());

					// A prepared transfer goes out only when the call that ended is the current
					// one; the service then tells both parties to reconfigure toward each other.
					if (MainActivity.objectIdIsValid(mCurrentObjectId) && mCurrentObjectId.contentEquals(_objectId)) {
						if (mTransferIntent != null) {
							logi("onCallEnded", "send mTransferIntent");
							startService(mTransferIntent);
							mTransferMode = TM_NONE;
							mTransferIntent = null;
							mCurrentObjectId = "";
							isBusyObjectCurrentCall = true;
						}
					}

					mCurrentObjectId = "";
					logi("onCallEnded", "mCurrentObjectId: " + mCurrentObjectId);

					// With no calls left the reset is full. With calls left it is full only after
					// a transfer, so ending one of two calls without a transfer keeps the held
					// list.
					fullreset = !mCalls.isEmpty() ? isBusyObjectCurrentCall : true;
					resetUI(fullreset);
					checkForFinish();
				}
			}
		}

		/**
		 * Closes the activity only for an incoming-call launch (EXIT flag set) and only once no
		 * call records and no current call remain; both launch flags are cleared first.
		 */
		private void checkForFinish() {
			Log.d(TAG, "checkForFinish");
			if (MainActivity.this.testAppFlag(AppFlags.APP_FLAG_EXIT_WHEN_CALL_END) && mCalls.isEmpty()
					&& !MainActivity.objectIdIsValid(mCurrentObjectId)) {
				logi("onCallEnded", "call finish to exit from activity");
				MainActivity.this.clearAppFlag(AppFlags.APP_FLAG_EXIT_WHEN_CALL_END);
				MainActivity.this.clearAppFlag(AppFlags.APP_FLAG_RESUME_FROM_INCOMING_CALL);
				MainActivity.this.finish();
			}
		}

		/**
		 * When another call is already current, the new call only joins the held list as INCOMING.
		 * Otherwise it becomes current, and entrance panels also get linked functions and early
		 * video.
		 */
		public void onRinging(final String _objectId, final String callId) {
			Log.d(TAG, "[onRinging] call ringing for " + _objectId + ", mCurrentObjectId: '" + mCurrentObjectId + "'" + " >>> --------- <<<<");

			if (MainActivity.objectIdIsValid(mCurrentObjectId) && !mCurrentObjectId.contentEquals(_objectId)) {
				mHeldCalls.add(_objectId, CallInfo.INCOMING);
			} else {

				mCurrentObjectId = _objectId;
				isRinging = true;

				if (mAvailable) {
					mContacts.closePanel(CONTACTS_PANEL_DELAY);
					boolean isBellUri = isEntrancePanel(_objectId);
					Log.d(TAG, "[onRinging] isEntrancePanel: " + isBellUri);

					mCallButtons.setButtons(true, true, false, true, false, false);

					updateStatus(_objectId, AppStatus.APP_STATUS_INCOMING_CALL, null);
					mCallButtons.openPanel(CALL_BUTTONS_DELAY);

					// Enable BellPanel
					if (isBellUri) {
						Log.i(TAG, "[onRinging] Send new intent with command CMD_VDS_FUNCTION_BY_RINGBELL");

						// Ask for linked functions
						askLinkedFunctions(_objectId);
						// Init Video Stream
						Log.d(TAG, "EARLY VIDEO REQUEST !! \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0");
						setupVideoStream(_objectId);
					} else {
						showNoVideoPanel();
					}
				}
			}

			// History work runs on a new thread. The row is stored as MISSED and later changed to
			// ACCEPTED by onCallEstablished. A camera shot is asked for only with a call id and
			// "pref_history_use_image" on, using the same timestamp that CallCameraShotReceiver
			// later matches.
			new Thread(new Runnable() {
				@Override
				public void run() {
					currentTime = new Date();
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
					boolean pref_history_state = prefs.getBoolean("pref_history_state", false);
					if (pref_history_state) {
						String displayName = mContacts.getContactDisplayName(_objectId);
						String imageData = mContacts.getContactAvatar(_objectId);
						if (imageData == null)
							imageData = "";
						RegistryDBHelper.getInstance(MainActivity.this).addRow(_objectId, 0, RegistryInfo.CallStatus.MISSED,
								currentTime.getTime(), _objectId, displayName, imageData);
						mContacts.updateRegistryList(true);

						boolean pref_history_use_image = prefs.getBoolean("pref_history_use_image", false);

						if ((callId != null) && pref_history_use_image) {
							Intent sendMessage = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_GET_CALL_CAMERA_SHOT);
							sendMessage.putExtra("object_id", _objectId);
							sendMessage.putExtra("call_id", callId);
							sendMessage.putExtra("timestamp", currentTime.getTime());

							startService(sendMessage);
						}
					}
				}

			}).start();
		}

		/**
		 * Handles remote ringing on an outgoing call. The third setButtons flag is true only when
		 * the id is neither an entrance panel nor an existing contact. Voicemail ids get no
		 * no-video panel and no video.
		 */
		public void onRingingBack(String _objectId) {
			Log.d(TAG, "[onRingingBack] Call remote ringing " + _objectId);

			boolean isBellUri = _objectId.startsWith("B498") || _objectId.startsWith("B46698");

			ContactManager cm = new ContactManager(getApplicationContext());

			Log.d(TAG, "[onRingingBack] isEntrancePanel: " + isBellUri);
			if (isBellUri || cm.contactExists(_objectId)) {
				mCallButtons.setButtons(true, true, false, false, false, false);
			} else {
				mCallButtons.setButtons(true, true, true, false, false, false);
			}
			updateStatus(_objectId, AppStatus.APP_STATUS_REMOTE_RINGING, null);
			isRinging = true;

			if (!_objectId.startsWith("VOICEMAIL")) {
				showNoVideoPanel();

				if (isBellUri) {
					Log.i(TAG, "[onCallEstablished] Send new intent with command CMD_VDS_FUNCTION_BY_RINGBELL");

					// Ask for linked functions
					Intent askForLinkedFunctions = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FUNCTION_BY_RINGBELL);
					askForLinkedFunctions.putExtra("object_id", _objectId);
					startService(askForLinkedFunctions);
					// Init Video Stream
					Log.d(TAG, "EARLY VIDEO REQUEST !! \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0");
					setupVideoStream(_objectId);
				}
			}
		}

		/**
		 * A full reset happens only when no calls are held; the error label stays until resetUI
		 * switches the status back to READY.
		 */
		public void onError(int errorCode, String errorMsg) {
			Log.d(TAG, "SipAudioCall Error: " + errorMsg);
			updateStatus(null, AppStatus.APP_STATUS_ERROR, errorMsg);
			boolean empty = mHeldCalls.isEmpty();
			resetUI(empty);
			checkForFinish();
		}
	}

	private int getAppStatus() {
		logi("getAppStatus()", "mAppStatus value: '" + mAppStatus + "'");
		return mAppStatus;
	}

	/**
	 * The status set in updateStatus is the only input, so a call counts as running from CALLING
	 * until the status leaves the in-call codes.
	 */
	public boolean inCall() {

		boolean state = false;
		int appStatus = getAppStatus();
		switch (appStatus) {
		case AppStatus.APP_STATUS_CALLING:
		case AppStatus.APP_STATUS_INCOMING_CALL:
		case AppStatus.APP_STATUS_REMOTE_RINGING:
		case AppStatus.APP_STATUS_RINGING:
		case AppStatus.APP_STATUS_CONNECTED:
			state = true;
			break;
		}
		logi("inCall()", "result: " + state);
		return state;
	}

	/**
	 * Maps SIP registration states to status labels; a missing "statusID" extra reads as 1.
	 */
	private class SipStatusReceiver extends BroadcastReceiver {

		private static final String TAG = "SipStatusReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				loge("SipStatusReceiver.onReceive", "intent is null!");
				return;
			}
			if (intent.getAction().equals("zendelix.intent.action.SIP_STATUS_CHANGED")) {
				int sipStatus = intent.getIntExtra("statusID", 1);
				switch (sipStatus) {
				case SipService.SIP_STATUS_UNREGISTERED: {
					logi("SipStatusReceiver.onReceive", "Received 'SIP_STATUS_UNREGISTERED'");
					break;
				}
				case SipService.SIP_STATUS_REGISTERING: {
					logi("SipStatusReceiver.onReceive", "Received 'SIP_STATUS_REGISTERING'");
					updateStatus(null, AppStatus.APP_STATUS_SIP_PROFILE_REGISTERING, null);
					break;
				}
				case SipService.SIP_STATUS_REGISTERED: {
					logi("SipStatusReceiver.onReceive", "Received 'SIP_STATUS_REGISTERED'");
					// After the first registration, repeated broadcasts return early, so later
					// calls' labels are not replaced by "registered".
					if (mSipRegistered) {
						logi("SipStatusReceiver.onReceive", "skip updateStatus call");
						return;
					}
					updateStatus(null, AppStatus.APP_STATUS_SIP_PROFILE_REGISTERED, null);
					mSipRegistered = true;
					break;
				}
				case SipService.SIP_STATUS_ERROR_PARSING_PROFILE:
				case SipService.SIP_STATUS_ERROR_REGISTERING:
				case SipService.SIP_STATUS_ERROR_CONNECTION: {
					logi("SipStatusReceiver.onReceive", "Received 'SIP_STATUS_ERROR_*'");
					updateStatus(null, AppStatus.APP_STATUS_SIP_PROFILE_ERROR, null);
					break;
				}
				default: {
					logi("SipStatusReceiver.onReceive", "Received unknown sip status: " + sipStatus);
					break;
				}
				}
			}
		}

	}

	Date currentTime = null;

	boolean isTablet = false;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		logi("onCreate", "CREATE ZENSAVIK MAIN ACTYVITY ---savedInstance=" + savedInstance);
		// Test if we are on a tablet device
		isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Log.d(TAG, "DEVICE TYPE IS TABLET = " + isTablet);
		mCurrentObjectId = new String();
		mTransferMode = TM_NONE;
		mAppFlags = 0;

		// mWFlags lets the window show over the lock screen, dismiss the keyguard and turn the
		// screen on; it is set at declaration, so it is ready before onCreate runs.
		getWindow().addFlags(mWFlags);
		// Phones are held in portrait; a screenLayout size of large or bigger counts as a tablet
		// and keeps free rotation.
		if (!isTablet)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		logi("onCreate", "application status is: " + getAppStatus());

		setContentView(R.layout.activity_main);

		// The push token arrives asynchronously and is stored in "video_preferences" under
		// "push_token"; a failed task only logs a warning.
		try {
			FirebaseInstanceId.getInstance().getInstanceId()
					.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
						@Override
						public void onComplete(Task<InstanceIdResult> task) {
							if (!task.isSuccessful()) {
								Log.w(TAG, "getInstanceId failed", task.getException());
								return;
							}

							// Get new Instance ID token
							String token = task.getResult().getToken();

							// Multi-process mode is used for these preference files, which the
							// services also use.
							SharedPreferences prefs = getSharedPreferences("video_preferences", MODE_PRIVATE
									| Context.MODE_MULTI_PROCESS);
							prefs.edit().putString("push_token", token).apply();
							Log.d(TAG, String.format("Message token id: %s", token));
						}
					});
		} catch (Exception e) {
			Log.d(TAG, "Exception occurred getting FirebaseInstanceId: " + e.getMessage());
			Toast.makeText(this, "Unable to get Firebase data, push messages may not work properly", Toast.LENGTH_LONG).show();
		}

		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		mVideo = new VideoReceiver(this, surface);

		// CallButtonsFragment is created in code. The other fragments are looked up by tag, so
		// they must come from the activity_main layout, and later code uses them without null
		// checks.
		if (mCallButtons == null) {
			checkForCallButtons();
		}

		if (mToolButtons == null)
			mToolButtons = (ToolButtonsFragment) getFragmentManager().findFragmentByTag("ToolButtons");

		if (mContacts == null)
			mContacts = (ContactsFragment) getFragmentManager().findFragmentByTag("Contacts");

		if (mHeldCalls == null)
			mHeldCalls = (HeldCallsFragment) getFragmentManager().findFragmentByTag("HeldCalls");

		View sipLabel = findViewById(R.id.sipLabel);

		sipLabel.setAlpha(0.0f);

		// Animates the label's alpha from 1 to 0; the label starts fully transparent until
		// updateStatus sets alpha back to 1.
		mStatusAnimator = ObjectAnimator.ofFloat(sipLabel, "alpha", 1.0f, 0.0f);
		mStatusAnimator.setDuration(1000);
		mStatusAnimator.setStartDelay(3000);

		mDetector = new GestureDetector(this, new MyGestureListener());

		View v = findViewById(R.id.gesture);
		// Swipes are read only in landscape; in portrait the listener returns false and the touch
		// passes on.
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "onTouch");
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					return false;
				}
				return mDetector.onTouchEvent(event);
			}
		});

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Check IncomingRingtone value, if it is the first time set value to
		// default system ringtone.
		PreferenceManager.setDefaultValues(MainActivity.this, "sip_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS,
				R.xml.preferences, false);
		// Setting defaults only fills keys that are still missing, because readAgain is false.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences",
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// "Unset" marks a ringtone that was never chosen, and the first start stores the device
		// default there.
		if (prefs.getString("pref_incoming_ringtone", "Unset").contentEquals("Unset")) {
			// A device without a default ringtone (unset or silent) gets the silent value, as the ringtone setting stores it.
			Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
			String value = defaultRingtone != null ? defaultRingtone.toString() : "";
			prefs.edit().putString("pref_incoming_ringtone", value).commit();
		}
		// end ringtone value check

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on a device without a proximity sensor.
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// SipProfile Status Receiver configuration.
		IntentFilter filter = new IntentFilter("zendelix.intent.action.SIP_STATUS_CHANGED");
		// Registration status broadcasts are taken from any sender, unlike call events.
		mStatusReceiver = new SipStatusReceiver();
		registerReceiver(mStatusReceiver, filter);

		filter = new IntentFilter("com.zendelix.intent.action.CALL_EVENT");
		filter.addAction("com.zensavik.intent.action.COMMAND");
		mCallReceiver = new CallListener();
		// Call events and commands are accepted only from senders that hold PERMISSION_BROADCAST.
		registerReceiver(mCallReceiver, filter, PERMISSION_BROADCAST, null);

		filter = new IntentFilter(INTENT_SERVICESTATUS);
		mServiceListener = new ServiceStatusListener();
		registerReceiver(mServiceListener, filter);

		// Both services are started on every create, so they are running before onStart asks
		// SipService to check the SIP profile.
		Intent preStartVideoService = new Intent();
		Log.d(TAG, "Starting videoservice: " + VideoService.class.getCanonicalName());
		preStartVideoService.setClassName(getApplicationContext(), VideoService.class.getCanonicalName());
		startService(preStartVideoService);

		Intent preStartSipService = new Intent(Intent.ACTION_MAIN);
		Log.d(TAG, "Starting sipservice: " + SipService.class.getCanonicalName());
		preStartSipService.setClassName(getApplicationContext(), SipService.class.getCanonicalName());
		startService(preStartSipService);

		// The receiver is a singleton registered on the application context and outlives this
		// activity; the activity reference it holds is cleared in onDestroy.
		CallCameraShotReceiver.getInstance(MainActivity.this).setActivity(this);
	}

	/**
	 * Reacts to status reports from VideoService and OpenVPNService, sent as INTENT_SERVICESTATUS
	 * broadcasts with "service", "status" and "message" extras.
	 */
	class ServiceStatusListener extends BroadcastReceiver {

		public ServiceStatusListener() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ServiceStatusListener::onReceive ---");
			if (intent == null)
				return;

			// Manage status reported by service
			// type: {VideoService, OpenVPNService ...)
			// status: {0,1,2,3 ...}
			String service = null;
			if (intent.hasExtra("service"))
				service = intent.getStringExtra("service");

			Log.d(TAG, "ServiceStatusListener::onReceive from " + service);
			if (service.equals("VideoService")) {
				int status = -1;
				if (intent.hasExtra("status"))
					status = intent.getIntExtra("status", -1);
				String message = "";
				if (intent.hasExtra("message"))
					message = intent.getStringExtra("message");
				Log.d(TAG, "intent status: " + status);
				switch (status) {
				case VideoService.VD_STATUS_UNKNOWN:
				case VideoService.VD_STATUS_STARTED:
					showCoverWithMessage(message);
					break;
				case VideoService.VD_STATUS_CONNECTING:
					showCoverWithMessage(message);
					break;
				case VideoService.VD_STATUS_DISCOVERED:
					// The account wizard starts only once: accountWizard stays true until
					// onActivityResult sees NEW_ACCOUNT_REQUEST, and it starts only when no
					// account name is known yet.
					if (mObjectID == null && accountWizard == false) {
						accountWizard = true;
						Log.d(TAG, "Found a service, but we have no object-id yet.");
						hideCover();
						String server = intent.getStringExtra("server");
						Intent ai = new Intent(getApplicationContext(), AccountWizard.class);
						ai.putExtra("server", server);
						startActivityForResult(ai, NEW_ACCOUNT_REQUEST);
					} else {
						showCoverWithMessage(message);
					}
					break;
				case VideoService.VD_STATUS_NEEDREMOTING:
					checkVpnPermissions();
					break;
				// Once the service is connected or has failed, the cover goes away and storage and
				// location permissions are requested with code 232, whose result shows the startup
				// dialogs.
				case VideoService.VD_STATUS_CONNECTED:
				case VideoService.VD_STATUS_ERROR:
					hideCover();
					PermissionManager.checkRequiredPermissions(MainActivity.this, new String[] { //
							Manifest.permission.WRITE_EXTERNAL_STORAGE, //
							Manifest.permission.ACCESS_FINE_LOCATION }, 232);
					break;
				// The service asked for a full stop, so onDestroy also shuts the services down.
				case VideoService.VD_STATUS_RESTART:
					Log.d(TAG, "Terminatig app because requested from VideoService");
					mExplicitClosure = true;
					finish();
					break;
				default:
					Log.d(TAG, "Unmanaged status: " + status);
					break;
				}
			} else if (service.equals("OpenVPNService")) {
				int status = -1;
				if (intent.hasExtra("status"))
					status = intent.getIntExtra("status", -1);
				String message = "";
				if (intent.hasExtra("message"))
					message = intent.getStringExtra("message");
				switch (status) {
				// A missing VPN configuration starts the remoting wizard, which
				// startRemotingWizard guards against running twice.
				case OpenVPNService.VPNS_STATUS_CONFIG_NOT_FOUND:
					hideCover();
					startRemotingWizard();
					break;

				default:
					Log.d(TAG, "Unknown status " + status);
					break;
				}
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The outgoing call is retried only when every permission was granted; otherwise the
		// pending contact is dropped and a toast is shown.
		if (requestCode == CODE_CALL_OUT) {
			// For Initiate call
			if (grantResults.length > 0 && PermissionManager.checkAllGranted(grantResults)) {
				initiateCall(pendingCallContact);
			} else {
				Log.d(TAG, "Permission not granted, cannot call initiateCall");
				Toast.makeText(this, "Missing permission to complete operation", Toast.LENGTH_LONG).show();
				pendingCallContact = null;
			}
		} else if (requestCode == 232) {
			// For Startup permissions, just show next dialog
			DeviceSpecificOperations.showStartupDialogs(MainActivity.this);
		}
	}

	/**
	 * Turns horizontal swipes into opening and closing the tool buttons panel.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final String DEBUG_TAG = "Gestures";

		@Override
		public boolean onDown(MotionEvent event) {
			Log.d(DEBUG_TAG, "onDown: " + event.toString());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Example: x1 = 300 and x2 = 100 differ by 200, which is more than 20 px, and max
			// equals x1 (a right-to-left swipe), so the panel closes; 100 to 300 opens it.
			float x1 = e1.getX();
			float x2 = e2.getX();
			Log.d(DEBUG_TAG, "onFling: " + x1 + " - " + x2);
			float max = Math.max(x1, x2);
			float min = Math.min(x1, x2);
			if (max - min > 20) {
				if (max == x1) {
					mToolButtons.closePanel();
				} else {
					mToolButtons.openPanel();
				}
			}
			return true;
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		// The screen is blacked out only during a call.
		if (!inCall())
			return;

		float distance = event.values[0];

		Log.d(TAG, "onSensorChanged: " + distance + " [" + mProximity.getMaximumRange() + "]");

		// A reading below 0.5 counts as near. The black view is inflated into layout_main at most
		// once and removed again on any farther reading.
		if (distance < 0.5) {
			if (findViewById(R.id.blackview) == null) {
				ViewGroup rl = (ViewGroup) findViewById(R.id.layout_main);
				LayoutInflater inflater = getLayoutInflater();
				inflater.inflate(R.layout.black_view, rl, true);
			}
		} else {
			ViewGroup rl = (ViewGroup) findViewById(R.id.layout_main);
			rl.removeView(findViewById(R.id.blackview));
		}
	}

	/**
	 * Uses the first account of the type, or null when none exists; onStart stops early on null,
	 * and the account wizard path fills it later.
	 */
	protected String checkForObjectID() {
		String objectID = null;
		AccountManager am = AccountManager.get(this);

		Account[] accounts = am.getAccountsByType("com.zensavik.infiniteplay");
		if (accounts.length > 0) {
			objectID = accounts[0].name;
			String server = am.getUserData(accounts[0], "server");
			Log.d(TAG, "!!! Account user data: " + server);
		}
		return objectID;
	}

	/**
	 * The robot item is disabled on "user" builds; elsewhere it shows the current robot_mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		MenuItem robot_item = menu.findItem(R.id.menu_robot);
		if (robot_item != null) {
			if (Build.TYPE.equals("user")) {
				robot_item.setEnabled(false);
			} else
				robot_item.setChecked(robot_mode);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Echo cancellation is toggled by sending the item's new checked state to SipService as
		// the "EC" extra.
		case R.id.menu_echo: {
			item.setChecked(!item.isChecked());
			Intent manage = new Intent(getApplicationContext(), SipService.class);
			manage.setAction("zendelix.intent.action.LINPHONE_CMD");
			manage.putExtra("LINPHONE_CMD", true);
			manage.putExtra("EC", item.isChecked());
			startService(manage);
			break;
		}

		// The dialog's seek bar starts at the current voice-call volume. OK moves the stream one
		// step at a time toward the chosen level, capped at the stream maximum; from 5 to 2 that
		// is three lower steps.
		case R.id.audio_settings: {
			LayoutInflater lf = LayoutInflater.from(this);
			final View audioSettings = lf.inflate(R.layout.audio_settings, null);
			SeekBar spk = (SeekBar) audioSettings.findViewById(R.id.spk_seekbar);
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			spk.setProgress(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Audio Settings:").setView(audioSettings).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							// Step the voice call volume to the chosen level
							try {
								SeekBar seek = (SeekBar) audioSettings.findViewById(R.id.spk_seekbar);
								int value = seek.getProgress();

								AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
								Log.i(TAG, "Adjust STREAM_VOICE_CALL volume to: " + value);

								int maxLevel = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

								Log.i(TAG, "Max level for stream STREAM_VOICE_CALL: " + maxLevel);

								if (value > maxLevel) {
									value = maxLevel;
								}
								Log.i(TAG, "Normalized value: " + value);
								Log.i(TAG, "Current value: " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
								if (audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > value) {
									while (audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > value) {
										int level = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
										audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, 0);
										// The stream stops at its lowest level, which may be above the chosen one.
										if (audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == level)
											break;
									}
								} else if (audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < value) {
									while (audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < value) {
										audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, 0);
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "Error AudioSettings/onClick() error: " + e.getMessage());
							}
						}
					}).create().show();
			break;
		}

		case R.id.menu_settings: {
			startActivity(new Intent(this, SipSettings.class));
			break;
		}

		// Robot mode is saved to preferences so onStart can restore it on non-user builds.
		case R.id.menu_robot: {
			item.setChecked(!item.isChecked());

			robot_mode = item.isChecked();

			SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
					| Context.MODE_MULTI_PROCESS);
			prefs.edit().putBoolean("robot_mode", robot_mode).commit();

			break;
		}

		// Flips speakerphone and shows the new state on the menu item.
		case R.id.menu_speaker: {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			boolean orig = audio.isSpeakerphoneOn();
			audio.setSpeakerphoneOn(!orig);
			item.setChecked(!orig);
			break;
		}

		case R.id.menu_exit: {
			mExplicitClosure = true;
			finish();
			break;
		}

		default:
			break;
		}
		return true;
	}

	/**
	 * Reports foreground first, then, unless this start follows onNewIntent, re-reads the account
	 * and preferences. Without an account the history timer is not started.
	 */
	@Override
	public void onStart() {
		super.onStart();

		logi("onStart", "enter START -------------------------------- <<< mRecalledActivity=" + mRecalledActivity);

		broadcastForegroundStatusChanged(true);

		if (mRecalledActivity) {
			mRecalledActivity = false;
			return;
		}

		mObjectID = checkForObjectID();
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences",
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		mAvailable = !prefs.getBoolean("pref_unavailable_state", false);
		
		if (Build.TYPE.equals("user")) {
			robot_mode = false;
			prefs.edit().putBoolean("robot_mode", false).commit();
		} else {
			robot_mode = prefs.getBoolean("robot_mode", false);
		}

		Log.d(TAG, "Check for account existence...");
		if (mObjectID == null) {
			Log.d(TAG, "MISSING object-id");
			return;
		}

		boolean isRecalled = false;
		boolean isNewActivity = true;
		Intent it = getIntent();

		if (it != null) {
			// A launch from recents carries its old intent, so that intent is dropped to keep an
			// old incoming call from being handled again.
			isRecalled = (it.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
		}

		Log.d(TAG, "WARN!! intent is from history!");

		if (isRecalled) {
			resetIntent();
		}

		if (it != null && !isRecalled) {
			// An incoming-call launch sets INCOMING status only when no call is current, and sets
			// the flags that close the activity when the call ends; the call itself is handled in
			// onResume.
			if (it.getAction().contentEquals("zendelix.intent.action.INCOMING_CALL")) {
				logi("onStart", "intent action is VDS_INCOMING_CALL");
				if (!objectIdIsValid(mCurrentObjectId)) {
					setAppStatus(AppStatus.APP_STATUS_INCOMING_CALL);
				}
				setAppFlag(AppFlags.APP_FLAG_RESUME_FROM_INCOMING_CALL);
				setAppFlag(AppFlags.APP_FLAG_EXIT_WHEN_CALL_END);
				isNewActivity = false;
			}
		}

		// Only a normal launch asks SipService to check the SIP profile.
		if (isNewActivity) {
			Intent sipService = new Intent(getApplicationContext(), SipService.class);
			sipService.setAction("zendelix.intent.action.CHECK_SIP_PROFILE");
			startService(sipService);
		}

		initTimer();
	}

	/**
	 * Registers the proximity listener, restarts video for a connected call that is not playing,
	 * asks VideoService for its status and applies the video mode preference (1 on, 0 off). It
	 * then handles the launch intent once and clears it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		logi("onResume", "enter (appStatus: " + getAppStatus() + ")");

		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

		if (objectIdIsValid(mCurrentObjectId) && mAppStatus == AppStatus.APP_STATUS_CONNECTED) {
			if (!mVideo.isPlaying()) {
				Log.d(TAG, "We have a call running");
				String key = searchCallInfoKey(mCurrentObjectId);
				if (key != null) {
					CallInfo ci = searchCallInfo(key);
					setupVideoStream(ci.realId);
				}
			}
		}

		Intent manage;
		manage = new Intent(INTENT_SERVICESTATUS);
		manage.setClassName("com.zensavik.vds_phone", "com.zensavik.vds_phone.services.VideoService");
		startService(manage);

		SharedPreferences prefs = getSharedPreferences("sip_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		mAvailable = !prefs.getBoolean("pref_unavailable_state", false);

		boolean pref_videomode = prefs.getBoolean("pref_videomode", false);
		int mode;
		if (pref_videomode) {
			mode = 1;
		} else {
			mode = 0;
		}
		mVideo.setVideoMode(mode);
		// The keep-screen-on flag stays only while an incoming call is shown.
		if (mAppStatus != AppStatus.APP_STATUS_INCOMING_CALL)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent it = getIntent();
		if (it == null || it.getAction() == null) {
			Log.d(TAG, "Null intent or without action");
			return;
		}
		logi("onResume", "Activity intent is not null: '" + it + "'");
		final String action = it.getAction();
		logi("onResume", "action: '" + action + "'");
		// Marks registration as done so a later registered broadcast does not replace the
		// incoming-call label, then builds the ringing call from the intent extras.
		if (action.contentEquals("zendelix.intent.action.INCOMING_CALL")) {
			Log.d(TAG, "onResume: intent action is VDS_INCOMING_CALL, handleCall!");
			mSipRegistered = true;
			incoming = true;
			handleCall(true);
		} else if (action.contentEquals(ACTION_MISSED_CALL_SEEN)) {
			// MISSED status lasts only for this block; READY also releases the wake lock.
			setAppStatus(AppStatus.APP_STATUS_INCLOMING_CALL_MISSED);
			mContacts.showRegistry(true);
			removeNotifyMissedCall();
			setAppStatus(AppStatus.APP_STATUS_READY);
		} else if (action.equals("zensavik.intent.action.INPUT_EVENT")) {
			int command = it.getIntExtra("command", -100);
			Log.d(TAG, "Got ACTION_INPUT_EVENT (cmd: " + command + ")");
			if (command == CommonDefs.CMD_VDS_INPUT_EVENT) {
				int deviceId = it.getIntExtra("event_id", -100);
				managesInputEvent(deviceId);
			}
		} else {
			loge("onResume", "unknown action! (or default MAIN)");
			// Check if we were asked to fix server
			if (it.getBooleanExtra("serverRestart", false)) {
				Log.d(TAG, "Restart server as asked from intent");
				// Interrupt restart alarm
				VideoService.cancelConnectionAlarm(getApplicationContext());
				// Ask service restart
				Intent restart = new Intent("com.zensavik.intent.ACTION_SERVICERESTART");
				restart.setClassName(getApplicationContext(), VideoService.class.getCanonicalName());
				startService(restart);
			}
		}
		// Clearing the intent keeps the next onResume from handling the same action again.
		resetIntent();
	}

	@Override
	protected void onPause() {
		logi("onPause", "enter (appStatus: " + getAppStatus() + ")");
		super.onPause();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();

		// When the pause comes from the screen turning off, the proximity listener stays
		// registered.
		if (!isScreenOn) {
			Log.d(TAG, "SKIP ON PAUSE!!!!");
			return;
		}
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// The voicemail fragment is removed before super saves state, so it is not restored
		// without a call.
		FragmentManager fm = getFragmentManager();
		Fragment vm = fm.findFragmentByTag("voicemailFragment");
		if (vm != null) {
			Log.d(TAG, "Last chance to remove voicemail fragment!!!!");
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(vm);
			ft.commit();
		}

		super.onSaveInstanceState(savedInstanceState);

		Log.d(TAG, "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 Saving state");
		// Saves the status under KEY_SIPSTATUS; onCreate does not read it back.
		savedInstanceState.putInt(KEY_SIPSTATUS, getAppStatus());

	}

	@Override
	protected void onStop() {
		super.onStop();
		logi("onStop", "enter (appStatus: " + getAppStatus() + ")");
		// The wake lock and history timer are let go whenever the activity leaves the screen.
		releaseWakeLock();
		endTimer();
		broadcastForegroundStatusChanged(false);
	}

	public void setFullScreen(boolean _fs) {
		Log.d(TAG, "Switch full-screen: " + _fs);
		Window win = getWindow();
		// Full screen and locking while the screen is on are always switched together.
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
		if (_fs) {
			win.addFlags(flag);
		} else {
			win.clearFlags(flag);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logi("onDestroy", "enter");
		// Any running or held call is hung up with "ALL" before the receivers are unregistered.
		if (inCall() || !mHeldCalls.isEmpty()) {
			hangupAll();
		}
		unregisterReceiver(mStatusReceiver);
		unregisterReceiver(mCallReceiver);
		unregisterReceiver(mServiceListener);
		CallCameraShotReceiver.getInstance(this).setActivity(null);
		mStatusReceiver = null;
		mCallReceiver = null;
		mServiceListener = null;
		mVideo.doCleanUp();

		mCalls.clear();
		setAppStatus(AppStatus.APP_STATUS_NULL);

		// Check if we need to close services
		if (mExplicitClosure) {
			// Only an explicit exit shuts the services down: SipService is stopped directly, and
			// VideoService gets an unregister command.
			VideoService.cancelConnectionAlarm(getApplicationContext());
			// Ask service closure
			mExplicitClosure = false;
			Intent request = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_UNREGISTER);
			Intent intent;
			intent = new Intent(getApplicationContext(), SipService.class);

			Log.d(TAG, "Stopping SipService ...");
			stopService(intent);
			Log.d(TAG, "Stopping VideoService ...");
			startService(request);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		Log.d(TAG, "/onNewIntent()" + String.format("new intent with action '%s'", action));
		// onNewIntent runs before onResume, so storing the intent lets onResume handle the call
		// the same way as on a fresh launch.
		if (action.equals("zendelix.intent.action.INCOMING_CALL")) {
			Log.d(TAG, "Set new intent and let normal lifecycle do the work.");
			setIntent(intent);
		} else if (action.equals(ACTION_MISSED_CALL_SEEN)) {
			Log.d(TAG, "MainActivity recalled from notifications.");
			mContacts.showRegistry(true);
			removeNotifyMissedCall();
			setAppStatus(AppStatus.APP_STATUS_READY);
		} else if (action.equals("zensavik.intent.action.INPUT_EVENT")) {
			int command = intent.getIntExtra("command", -100);
			Log.d(TAG, "Got ACTION_INPUT_EVENT (cmd: " + command + ")");
			if (command == CommonDefs.CMD_VDS_INPUT_EVENT) {
				int deviceId = intent.getIntExtra("event_id", -100);
				managesInputEvent(deviceId);
			}
		} else if (action.equals("com.zendelix.intent.action.CALL_EVENT")) {
			Log.d(TAG, "Intent is a SIP-Event, try pass it to CallListener...");
			// The event is passed straight to the receiver, as though it had arrived as a
			// broadcast.
			mCallReceiver.onReceive(this, intent);
		} else {
			Log.d(TAG, "MainActivity recalled with Intent: " + intent.getAction());
			// Check if recalled from restart server button dialog
			if (intent.getBooleanExtra("serverRestart", false)) {
				Log.d(TAG, "Restart server as asked from intent");
				// Interrupt restart alarm
				VideoService.cancelConnectionAlarm(getApplicationContext());
				// Ask service restart
				Intent restart = new Intent("com.zensavik.intent.ACTION_SERVICERESTART");
				restart.setClassName(getApplicationContext(), VideoService.class.getCanonicalName());
				startService(restart);
				intent.removeExtra("serverRestart");
			}
			setIntent(intent);
			// The next onStart sees this flag and skips its setup.
			mRecalledActivity = true;
		}
	}

	/**
	 * Does nothing unless remoting is enabled. VpnService.prepare returns null when permission was
	 * already given; in that case the grant path of onActivityResult is run directly.
	 */
	public void checkVpnPermissions() {
		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
				| Context.MODE_MULTI_PROCESS);

		boolean pref_enabled = sharedPrefs.getBoolean("pref_remoting_enable", false);
		Log.d(TAG, "checkVpnPermissions - remoting enabled from prefs: " + pref_enabled);
		if (pref_enabled) {
			Intent intent = VpnService.prepare(getApplicationContext());
			if (intent != null) {
				Log.d(TAG, "Asking permission to use vpn ...");
				startActivityForResult(intent, OpenVPNService.VPN_ACCESS_REQUEST);
			} else {
				Log.d(TAG, "We already have vpn permission");
				onActivityResult(OpenVPNService.VPN_ACCESS_REQUEST, RESULT_OK, null);
			}
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		Log.d(TAG, "onActivityResult: " + request + " - " + result + " - " + data);
		super.onActivityResult(request, result, data);
		// Account wizard results: 0 exits the app, 1 asks whether to enable remoting, and -1
		// (RESULT_OK) reloads the account name.
		if (request == NEW_ACCOUNT_REQUEST) {
			accountWizard = false;
			if (result == 0) {
				Log.d(TAG, "Was not possible to have an account!!!");
				mExplicitClosure = true;
				finish();
			} else if (result == 1) {
				remotingOrNothing = true;
				askForEnablingRemoting();
			} else if (result == -1) {
				mObjectID = checkForObjectID();
			}
		} else if (request == REMOTING_REQUEST) {
			remotingWizard = false;
			// A finished remoting wizard restarts VideoService so it picks up the new
			// configuration; any other result exits the app.
			if (result == Activity.RESULT_OK) {
				// Ask service restart
				Log.d(TAG, "Remoting configured just now, restart app?");
				startService(new Intent("com.zensavik.intent.ACTION_SERVICERESTART").setClass(getApplicationContext(), VideoService.class));
			} else {
				Log.d(TAG, "Remoting wizard ended with problems");
				mExplicitClosure = true;
				finish();
			}
		} else if (request == OpenVPNService.VPN_ACCESS_REQUEST) {
			// A refused VPN permission turns remoting off in preferences, shows a warning, and
			// restarts VideoService when the warning is acknowledged.
			if (result != RESULT_OK) {
				// Disabling remoting in configuration, as we got no
				// permissions.
				SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
						| Context.MODE_MULTI_PROCESS);
				sharedPrefs.edit().putBoolean("pref_remoting_enable", false).apply();

				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle("Warning!").setMessage(R.string.rw_vpn_permission)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int i) {
								startService(new Intent("com.zensavik.intent.ACTION_SERVICERESTART").setClass(getApplicationContext(), VideoService.class));
							}
						}).create().show();
			} else {
				// With permission given, OpenVPNService is told to apply its configuration.
				Intent i = new Intent("infiniteplay.intent.action.vpn_conf");
				i.setClassName(getApplicationContext(), OpenVPNService.class.getCanonicalName());
				startService(i);
			}
		}
	}

	private void broadcastForegroundStatusChanged(boolean active) {
		Intent intent = new Intent(ACTION_FOREGROUND_STATUS_CHANGED);
		intent.putExtra("foreground", active);
		sendBroadcast(intent);
	}

	/**
	 * Creates and adds the call buttons fragment once; later calls return the same instance.
	 */
	private CallButtonsFragment checkForCallButtons() {
		if (mCallButtons == null) {
			mCallButtons = new CallButtonsFragment();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.layout_main, mCallButtons, "CallButtons");
			ft.commit();
		}
		return mCallButtons;
	}

	/**
	 * A ViewStub can be inflated only once and leaves the layout when inflated, so the inflated
	 * view is cached for later calls.
	 */
	private View checkForNoVideoPanel() {
		if (mNoVideo == null) {
			mNoVideo = ((ViewStub) findViewById(R.id.novideo_stub)).inflate();
		}
		return mNoVideo;
	}

	private void checkRemotingPrefs() {
		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
				| Context.MODE_MULTI_PROCESS);
		boolean enabled = sharedPrefs.getBoolean("pref_remoting_enable", false);
		boolean configured = sharedPrefs.getBoolean("pref_remoting_configured", false);
		String server = sharedPrefs.getString("pref_remoting_server", "");
		if (configured) {
			String profile = sharedPrefs.getString("pref_remoting_profile", "");
		}
	}

	private View inflateLoadingVideoPanel() {
		if (mLoadingVideoView == null) {
			mLoadingVideoView = ((ViewStub) findViewById(R.id.loadingvideo_stub)).inflate();
		}
		return mLoadingVideoView;
	}

	/**
	 * Sends "*2" to SipService as DTMF, then swaps the call buttons for the contacts panel so the
	 * user can pick the target; the pick must come within TRANSFER_TIMEOUT.
	 */
	void performAttendedTransfer() {
		mTransferMode = TM_ATTENDED;

		Intent im = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_SEND_DTMF_SEQUENCE);
		im.putExtra("sequence", "*2");
		startService(im);

		logi("onOptionsItemSelected", "#> close call buttons");
		mCallButtons.closePanel(100);
		logi("onOptionsItemSelected", "#> open contacts");
		mContacts.openPanel(200);

		if (mTranferTimeout != null)
			mTranferTimeout.cancel();
		mTranferTimeout = new Timer();
		mTranferTimeout.schedule(new CancelTransfer(), TRANSFER_TIMEOUT);
	}

	/**
	 * Only resets the mode; the contacts panel stays open and the next pick places a normal call.
	 */
	class CancelTransfer extends TimerTask {
		@Override
		public void run() {
			logi("CancelTransfer.run", "cancel transfer");
			mTransferMode = TM_NONE;
		}
	}

	/**
	 * Sends no DTMF yet; initiateCall later sends "#1" followed by the picked id.
	 */
	void performBlindTransfer() {
		mTransferMode = TM_BLIND;
		logi("onOptionsItemSelected", "#> close call buttons");
		mCallButtons.closePanel(10);
		logi("onOptionsItemSelected", "#> open contacts");
		mContacts.openPanel(15);

		if (mTranferTimeout != null)
			mTranferTimeout.cancel();
		mTranferTimeout = new Timer();
		mTranferTimeout.schedule(new CancelTransfer(), TRANSFER_TIMEOUT);
	}

	void showContactsPanel() {
		mCallButtons.closePanel(250);
		mContacts.openPanel(500);
	}

	void showCallButtonsPanel() {
		mContacts.closePanel(250);
		mCallButtons.openPanel(500);
	}

	void prepareTransferIntent(String af, String at) {
		mTransferIntent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_SEND_MESSAGE);
		ArrayList<InfoMessage> messages = new ArrayList<InfoMessage>();
		InfoMessage im1 = new InfoMessage(Parcel.obtain());
		im1.object_id = af;
		im1.display_name = af;
		im1.text = "INFINITEPLAY-COMMAND@RECONFIGURE@" + mObjectID + "@" + at;
		im1.type = "Text";

		messages.add(im1);
		logi("prepareTransferIntent", "im1 oid: <" + im1.object_id + ">");
		logi("prepareTransferIntent", "im1 text: <" + im1.text + ">");

		InfoMessage im2 = new InfoMessage(Parcel.obtain());
		im2.object_id = at;
		im2.display_name = at;
		im2.text = "INFINITEPLAY-COMMAND@RECONFIGURE@" + mObjectID + "@" + af;
		im2.type = "Text";

		messages.add(im2);
		logi("prepareTransferIntent", "im2 oid: <" + im2.object_id + ">");
		logi("prepareTransferIntent", "im2 text: <" + im2.text + ">");

		mTransferIntent.putParcelableArrayListExtra("messagesInfoList", messages);
		mTransferIntent.putExtra("sender", mObjectID);
	}

	/**
	 * Asks for call permissions first; when any are missing it stores the contact and returns, and
	 * onRequestPermissionsResult calls back here. A pick while a transfer mode is set transfers
	 * the current call instead of dialing.
	 */
	public void initiateCall(final ContactInfo contact) {
		int missing = PermissionManager.checkRequiredPermissions(this, PermissionManager.CALL_PERMISSIONS, CODE_CALL_OUT); 
		if (missing > 0) {
			pendingCallContact = contact;
			return;
		} else {
			if (pendingCallContact != null)
				pendingCallContact = null;
		}
		
		// Calling the id that is already current is refused.
		if (objectIdIsValid(mCurrentObjectId) && mCurrentObjectId.contentEquals(contact.id)) {
			loge("ipCall", "[initiateCall] calling same device!");
			return;
		}
		if (mTransferMode == TM_ATTENDED) {
			logi("initiateCall", "Perform Attended transfer");
			if (mTranferTimeout != null) {
				mTranferTimeout.cancel();
				mTranferTimeout = null;
			}

			Intent im = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_SEND_DTMF_SEQUENCE);
			im.putExtra("sequence", contact.id);
			startService(im);
			mContacts.closePanel(0);
			mCallButtons.openPanel(100);

			prepareTransferIntent(mCurrentObjectId, contact.id);
		} else if (mTransferMode == TM_BLIND) {
			logi("initiateCall", "Perform blind transfer");
			if (mTranferTimeout != null) {
				mTranferTimeout.cancel();
				mTranferTimeout = null;
			}

			Intent im = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_SEND_DTMF_SEQUENCE);
			im.putExtra("sequence", "#1" + contact.id);
			startService(im);
			mContacts.closePanel(0);
			mCallButtons.openPanel(100);

			prepareTransferIntent(mCurrentObjectId, contact.id);
		} else {

			logi("initiateCall", "Perform normal call for sipUri: " + contact.address);

			// Sets CALLING before anything else, so CallListener accepts the coming
			// CALL_EVENT_CALLING.
			updateStatus(contact.id, AppStatus.APP_STATUS_CALLING, null);
			if (objectIdIsValid(mCurrentObjectId)) {
				logi("initiateCall", "mCurrentObjectId is not empty, push to held calls!");
				// The current call is put on hold with timeout 30 and shown as held. Voicemail
				// returns "", which keeps it out of the held list.
				String heldId = holdCurrentCall(30);
				if (objectIdIsValid(heldId))
					mHeldCalls.add(heldId, CallInfo.HELD);
				mCurrentObjectId = "";
			}

			Intent baseIntent = new Intent(getApplicationContext(), SipService.class);
			baseIntent.setAction("zendelix.intent.action.MAKE_CALL");
			// An empty address falls back to the contact id as the SIP address.
			baseIntent.putExtra("sipAddress", contact.address.isEmpty() ? contact.id : contact.address);
			baseIntent.putExtra("objectId", contact.id);
			startService(baseIntent);

			// The outgoing history row is written as MISSED on a new thread; onCallEstablished
			// changes it to ACCEPTED if the call connects.
			new Thread(new Runnable() {
				@Override
				public void run() {
					currentTime = new Date();
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
					String displayName = mContacts.getContactDisplayName(contact.id);
					boolean pref_history_state = prefs.getBoolean("pref_history_state", false);
					if (pref_history_state) {
						RegistryDBHelper.getInstance(MainActivity.this).addRow(contact.id, 1, RegistryInfo.CallStatus.MISSED,
								currentTime.getTime(), contact.address, displayName, contact.avatar != null ? contact.avatar : "");
						mContacts.updateRegistryList(true);
					}
				}
			}).start();
		}
	}

	public void holdCall(String _objectId, int _timeout) {
		logi("holdCall", "send VDS_HOLD_CALL");
		// Video stops only when the call being held is the current one.
		if (_objectId.contentEquals(mCurrentObjectId)) {
			Log.d(TAG, "[holdCall] seeems we are stopping active call, stop video.");
			stopVideo();
		}
		Intent manage;

		manage = new Intent(getApplicationContext(), SipService.class);
		manage.putExtra("object-id", _objectId);
		manage.putExtra("timeout", _timeout);
		manage.setAction("zendelix.intent.action.HOLD_CALL");
		startService(manage);
	}

	/**
	 * Returns the id that was current, or "" when there was none. A voicemail call is hung up
	 * instead of held, and the method returns "".
	 */
	public String holdCurrentCall(int _timeout) {
		Intent manage;
		logi("holdCurrentCall", "send VDS_HOLD_CALL");

		String old_callId = mCurrentObjectId;

		if (objectIdIsValid(mCurrentObjectId)) {
			CallInfo ci = searchCallInfo(mCurrentObjectId);
			if (ci.realId.startsWith("VOICEMAIL")) {
				hangupCurrentCall();
				return "";
			}
			// An entrance panel's dynamic tools are removed before the hold.
			if (isEntrancePanel(ci.realId)) {
				mToolButtons.removeDynamicTools();
			}
			stopVideo();
			manage = new Intent(getApplicationContext(), SipService.class);
			manage.putExtra("object-id", mCurrentObjectId);
			manage.putExtra("timeout", _timeout);
			manage.setAction("zendelix.intent.action.HOLD_CALL");
			startService(manage);
			mCurrentObjectId = "";
		}

		return old_callId;
	}

	public void continueCall(String _objectId, int _timeout) {
		logi("continueCall", "send VDS_CONTINUE_CALL");
		Intent manage = new Intent(getApplicationContext(), SipService.class);
		manage.putExtra("object-id", _objectId);
		manage.putExtra("timeout", _timeout);
		manage.setAction("zendelix.intent.action.CONTINUE_CALL");
		startService(manage);
	}

	/**
	 * Sends the hangup to SipService; the UI is reset later by the ended event. Dynamic tools are
	 * removed at once when the call is the current one.
	 */
	public void hangupCall(String _objectId) {
		logi("hangupCall", "send VDS_HANGUP_CALL for" + _objectId);

		Intent manage = new Intent(getApplicationContext(), SipService.class);
		manage.putExtra("object-id", _objectId);
		manage.putExtra("from", "main");
		manage.setAction("zendelix.intent.action.HANGUP_CALL");
		startService(manage);

		if (_objectId.contentEquals(mCurrentObjectId)) {
			mToolButtons.removeDynamicTools();
		}

	}

	/**
	 * Only a current call that has a CallInfo record is hung up.
	 */
	public void hangupCurrentCall() {
		logi("hangupCurrentCall", "send VDS_HANGUP_CALL");

		if (objectIdIsValid(mCurrentObjectId)) {
			CallInfo info = searchCallInfo(mCurrentObjectId);
			if (info != null) {
				Intent manage = new Intent(getApplicationContext(), SipService.class);
				manage.putExtra("object-id", mCurrentObjectId);
				manage.putExtra("from", "main");
				manage.setAction("zendelix.intent.action.HANGUP_CALL");
				startService(manage);
			} else {
				Log.d(TAG, "[hangupCurrentCall] CallInfo not found for " + mCurrentObjectId);
			}
		}
	}

	/**
	 * "ALL" asks SipService to end every call, and the UI is fully reset without waiting for end
	 * events.
	 */
	public void hangupAll() {
		logi("hangupAll", "send VDS_HANGUP_CALL");

		Intent manage = new Intent(getApplicationContext(), SipService.class);
		manage.putExtra("object-id", "ALL");
		manage.putExtra("from", "main");
		manage.setAction("zendelix.intent.action.HANGUP_CALL");
		startService(manage);

		resetUI(true);
	}

	/**
	 * Answers a given call, possibly a held incoming one; unknown ids are ignored.
	 */
	public void answerCall(String objectId) {
		CallInfo ci = searchCallInfo(objectId);
		if (ci == null) {
			Log.d(TAG, "[answerCall] CallInfo not found for " + objectId);
			return;
		}
		mCallButtons.setButtons(true, true, false, false, true, true);

		Intent manage = new Intent(getApplicationContext(), SipService.class);
		manage.putExtra("object-id", objectId);
		manage.setAction("zendelix.intent.action.ANSWER_CALL");
		startService(manage);

		if (isEntrancePanel(ci.realId)) {
			askLinkedFunctions(objectId);
		}
	}

	/**
	 * Answers the current call without asking for linked functions, unlike answerCall.
	 */
	public void answerCurrentCall() {
		if (objectIdIsValid(mCurrentObjectId)) {
			CallInfo info = searchCallInfo(mCurrentObjectId);
			if (info == null) {
				Log.d(TAG, "[answerCurrentCall] CallInfo not found for " + mCurrentObjectId);
				return;
			}
			mCallButtons.setButtons(true, true, false, false, true, true);

			Intent manage = new Intent(getApplicationContext(), SipService.class);
			manage.putExtra("object-id", mCurrentObjectId);
			manage.setAction("zendelix.intent.action.ANSWER_CALL");
			startService(manage);
		}
	}

	/**
	 * Acts only on the current call's microphone; _callId is not read.
	 */
	public void toggleMute(String _callId) {
		toggleMuteFromCurrentCall();
	}

	/**
	 * Flips the system microphone mute, then reads it back into mMute, so the icon follows the
	 * real state even if the call did not take effect.
	 */
	public void toggleMuteFromCurrentCall() {
		Log.i(TAG, "toggleMuteFromCurrentCall (mCurrentObjectId" + mCurrentObjectId + ")");
		Log.d(TAG, "Start mute value is " + mMute);

		AudioManager amgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (amgr.isMicrophoneMute())
			amgr.setMicrophoneMute(false);
		else
			amgr.setMicrophoneMute(true);
		mMute = amgr.isMicrophoneMute();

		Log.d(TAG, "End mute value is " + mMute);

		if (!mMute)
			mCallButtons.btn_mic.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_mic));
		else
			mCallButtons.btn_mic.setImageDrawable(getResources().getDrawable(R.drawable.ic_call_mic_off));
	}

	public void keyClicked(View _v) {
		if (mVoicemail != null)
			mVoicemail.keyClicked(_v);
	}

	/**
	 * Shows the no-video panel with the current call's name and avatar. A missing CallInfo is
	 * replaced by a temporary one built from mCurrentObjectId, and a null display falls back to
	 * the id.
	 */
	public void showNoVideoPanel() {
		mNoVideo = checkForNoVideoPanel();
		if (mNoVideo.getVisibility() != View.VISIBLE)
			mNoVideo.setVisibility(View.VISIBLE);
		String contactId;
		CallInfo callInfo = searchCallInfo(mCurrentObjectId);
		if (callInfo == null) {
			Log.d(TAG, "[showNoVideoPanel] CallInfo not found for mCurrentObjectId: " + mCurrentObjectId);
			callInfo = new CallInfo(mCurrentObjectId);
		}
		contactId = mCurrentObjectId;
		logi("showNoVideoPanel()", String.format("contactId: '%s'", contactId));
		String displayName = (callInfo.display != null) ? callInfo.display : callInfo.id;
		String avatar = mContacts.getContactAvatar(callInfo.id);
		logi("showNoVideoPanel()", String.format("displayName: '%s'", displayName));
		TextView novideoText = (TextView) findViewById(R.id.novideo_text);
		// Names starting with "<span>" are shown as HTML.
		novideoText.setText(displayName.startsWith("<span>") ? HtmlExt.fromHtml(displayName) : displayName);
		ImageView novideoImage = (ImageView) findViewById(R.id.novideo_image);
		logi("showNoVideoPanel()", String.format("avatar: '%s'", avatar));
		// An avatar that Long.decode reads as a number, such as "1234", is looked up as a contact
		// photo id. Any other text, such as "/path/photo.jpg", throws and is loaded as a file path
		// instead.
		if (avatar != null && !avatar.isEmpty()) {
			try {
				novideoImage.setImageDrawable(getDrawableFromID(Long.decode(avatar)));
			} catch (Throwable t) {
				novideoImage.setImageDrawable(getDrawableFromPath(avatar));
			}
		} else {
			novideoImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar_default));
		}
	}

	/**
	 * Hidden as INVISIBLE here; stopVideo uses GONE.
	 */
	public void hideNoVideoPanel() {
		if (mNoVideo != null)
			mNoVideo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Once video starts loading, the app no longer counts as resumed from an incoming call.
	 */
	public void showLoadingVideoPanel() {
		logi("showLoadingVideoPanel()", "show loading video");
		if (mLoadingVideoView == null) {
			mLoadingVideoView = inflateLoadingVideoPanel();
		}
		if (mLoadingVideoView.getVisibility() != View.VISIBLE)
			mLoadingVideoView.setVisibility(View.VISIBLE);
		clearAppFlag(AppFlags.APP_FLAG_RESUME_FROM_INCOMING_CALL);
	}

	public void hideLoadingVideoPanel() {
		if (mLoadingVideoView != null && mLoadingVideoView.getVisibility() == View.VISIBLE) {
			mLoadingVideoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Falls back to the default avatar when the path is empty or the file cannot be decoded.
	 */
	Drawable getDrawableFromPath(String _path) {
		Drawable draw = null;
		if (_path != null && !_path.isEmpty()) {
			Bitmap bt = null;
			try {
				bt = BitmapFactory.decodeFile(_path);
			} catch (Exception e) {
				Log.e(TAG, ".getDrawableFromUri() error load photo: " + e.getMessage());
			}
			if (bt != null)
				draw = new BitmapDrawable(bt);
		}

		if (draw == null) {
			Log.e(TAG, ".getDrawableFromUri() --- SET DEFAULT AVATAR");
			draw = getResources().getDrawable(R.drawable.ic_avatar_default);
		}
		return draw;
	}

	/**
	 * Returns null when the query gives no cursor; an empty or null uri gives the default video
	 * avatar.
	 */
	private Drawable getDrawableFromUri(String _uri) {
		Drawable draw = null;
		if (_uri != null && !_uri.isEmpty()) {
			Uri uri = Uri.parse(_uri);
			Cursor cursor = getApplicationContext().getContentResolver().query(uri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					null, null, null);
			if (cursor == null) {
				return null;
			}
			Bitmap bt = null;
			try {
				if (cursor.moveToFirst()) {
					byte[] data = cursor.getBlob(0);
					if (data != null) {
						bt = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
					}
				}
			} finally {
				cursor.close();
			}
			draw = new BitmapDrawable(bt);
		} else {
			draw = getApplicationContext().getResources().getDrawable(R.drawable.ic_video_avatar_default);
		}
		return draw;
	}

	/**
	 * Selects Data rows whose data14 equals the id, which for photo rows is ContactsContract's
	 * Photo.PHOTO_FILE_ID, and decodes the first row's photo blob. A BitmapDrawable is returned
	 * even when no bitmap was decoded.
	 */
	Drawable getDrawableFromID(long id) {
		logi("getDrawableFromID()", "called with id '" + id + "'");
		BitmapDrawable draw = null;
		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, new String("data14 = ?"), new String[] { String.valueOf(id) }, null);
		Bitmap bt = null;
		if (cursor != null) {
			logi("getDrawableFromID()", "after first query there are " + cursor.getCount() + " rows");
			try {
				if (cursor.moveToFirst()) {
					byte[] data = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
					if (data != null) {
						logi("getDrawableFromID()", "data is not null, create bitmap!");
						bt = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
					} else {
						logi("getDrawableFromID()", "data is null, done!");
					}
				}
			} catch (Exception e) {
				loge("getDrawableFromID()", "error load photo: " + e.getMessage());
			}
			cursor.close();
		} else {
			loge("getDrawableFromID()", "cursor is null!");
		}
		if (bt != null) {
			logi("getDrawableFromID()", "bt is not null, height: " + bt.getHeight());
		} else {
			logi("getDrawableFromID()", "bt is null!!");
		}
		draw = new BitmapDrawable(bt);
		return draw;
	}

	// ---------------------------//-------------------------------
	// Management when call is established.
	// ----------------------------//--------------------------------
	void setupVideoStream(String objectId) {
		// Shows the video surface before the stream exists, then asks the service for the peer's
		// address by object id.
		Log.i(TAG, "setupVideoStream");
		mVideo.showVideo(true);
		Intent sendMessage = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_GET_IP_BY_OBJECT_ID);
		sendMessage.putExtra("object_id", objectId);
		startService(sendMessage);
	}

	/**
	 * Asks the service for the functions linked to an entrance panel's bell; used at ringing,
	 * answer, resume and reconfigure.
	 */
	public void askLinkedFunctions(String _objectId) {
		Log.i(TAG, "[askLinkedFunctions] Send new intent with command CMD_VDS_FUNCTION_BY_RINGBELL");
		Intent sendMessage = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FUNCTION_BY_RINGBELL);
		sendMessage.putExtra("object_id", _objectId);
		startService(sendMessage);
	}

	/**
	 * A null id returns false; otherwise only the two shown prefixes count.
	 */
	public static boolean isEntrancePanel(String _objectId) {
		if (_objectId == null)
			return false;
		else
			return _objectId.startsWith("B498") || _objectId.startsWith("B46698");
	}

	/**
	 * Also accepts an id that only matches a record's id or realId, as long as that record's key
	 * is the current call.
	 */
	public boolean isCurrentCall(String _callId) {
		if (_callId != null && mCurrentObjectId != null) {
			if (_callId.contentEquals(mCurrentObjectId))
				return true;
			String key = searchCallInfoKey(_callId);
			if (key != null) {
				if (key.contentEquals(mCurrentObjectId)) {
					Log.d(TAG, "[isCurrentCall] " + _callId + " match current active call");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tries a direct key lookup first, then scans for a record whose id or realId matches and
	 * returns the first match in HashMap order. A null finder throws in contentEquals when the map
	 * has entries.
	 */
	public CallInfo searchCallInfo(String finder) {
		CallInfo result = null;
		if (!mCalls.containsKey(finder)) {
			for (Map.Entry<String, CallInfo> entry : mCalls.entrySet()) {
				CallInfo s = entry.getValue();
				if (s.id.contentEquals(finder) || s.realId.contentEquals(finder)) {
					result = s;
					Log.d(TAG, "[searchCallInfo] deep match with " + result);
					break;
				}
			}
		} else {
			Log.d(TAG, "[searchCallInfo] returning key==id for " + finder);
			result = mCalls.get(finder);
		}
		return result;
	}

	/**
	 * Same matching as searchCallInfo but returns the map key; a null finder returns null.
	 */
	public String searchCallInfoKey(String finder) {
		Log.d(TAG, "[searchCallInfoKey] start for " + finder);
		String result = null;
		if (finder == null)
			return result;
		boolean keymatch = mCalls.containsKey(finder);
		if (keymatch) {
			return finder;
		} else {
			for (Map.Entry<String, CallInfo> entry : mCalls.entrySet()) {
				CallInfo s = entry.getValue();
				Log.d(TAG, "[searchCallInfoKey] evaluate: " + s);
				if (s.id.contentEquals(finder)) {
					result = entry.getKey();
					break;
				} else if (s.realId.contentEquals(finder)) {
					result = entry.getKey();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Created on first acquire and set back to null when released.
	 */
	PowerManager.WakeLock mWakeLock = null;

	/**
	 * Focus changes are only logged; the call audio is not paused or ducked.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d(TAG, "onAudioFocusChange: " + focusChange);
	}

	/**
	 * Counts missed calls: the first shows "Missed call from" with the name, and later ones show
	 * only the count, as in "Missed calls (3)".
	 */
	private void notifyMissedCall(String number) {
		logi(".notifyMissedCall", "enter (missedCall: " + missedCall + ")");
		missedCall++;
		Resources res = getResources();

		String text;

		if (missedCall > 1)
			text = String.format("Missed calls (%d)", missedCall);
		else
			text = "Missed call from " + number;

		Intent missedCallIntent = new Intent(getApplicationContext(), MainActivity.class);
		missedCallIntent.setAction(ACTION_MISSED_CALL_SEEN);
		// Tapping the notification reopens this activity with ACTION_MISSED_CALL_SEEN;
		// FLAG_UPDATE_CURRENT reuses the same PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(this, 0, missedCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification not = new Notification.Builder(this).setContentTitle(res.getString(R.string.noti_missed_call_title)).setContentText(text)
				.setSmallIcon(R.drawable.ic_notify_missed_call).setContentIntent(pi).getNotification();
		mNM.notify(NOTIFY_MISSED_CALL, not);
	}

	public void removeNotifyMissedCall() {
		logi(".removeNotifyMissedCall", "enter");
		// cancelAll removes every notification this app posted, not only the missed-call one, and
		// the count restarts at 0.
		mNM.cancelAll();
		missedCall = 0;
		logi(".removeNotifyMissedCall", "leave");
	}

	/**
	 * Saves the current call's id as a new contact with no other fields, then refreshes the
	 * contacts UI.
	 */
	public void createContact() {
		if (objectIdIsValid(mCurrentObjectId)) {
			ContactManager cm = new ContactManager(this);
			ContactInfo ci = new ContactInfo();
			ci.id = mCurrentObjectId;
			cm.addContact(ci);
			mContacts.updateControllers(true);
		}
	}

	/**
	 * Hides the no-video and loading panels and the video surface, without ending the call.
	 */
	void stopVideo() {
		Log.d(TAG, "stopVideo");
		if (mNoVideo != null)
			mNoVideo.setVisibility(View.GONE);
		mVideo.showVideo(false);
		hideLoadingVideoPanel();
	}

	/**
	 * Every reset stops video, unmutes, clears hold and dynamic tools, removes the black view and
	 * restores audio. Only a full reset also clears the current call, opens contacts, empties the
	 * held list and drops the voicemail fragment.
	 */
	void resetUI(boolean resetAll) {
		logi("resetUI", "resetAll: " + resetAll);
		if (isRinging) {
			isRinging = false;
		}
		stopVideo();

		if (resetAll) {
			mCurrentObjectId = "";
			mCallButtons.closePanel(100);
			mContacts.openPanel(800);
			mHeldCalls.reset();

			if (mVoicemail != null) {
				try {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction t = fm.beginTransaction();
					t.remove(mVoicemail);
					t.commit();
				} catch (Exception e) {
					Log.d(TAG, "Exception removing mVoicemail: " + e.getMessage());
				} finally {
					mVoicemail = null;
				}
			}
		}

		// Toggling again unmutes the microphone so the next call starts unmuted.
		if (mMute) {
			// RESET MUTE & Icon
			toggleMuteFromCurrentCall();
		}
		mCallButtons.resetHold();

		mToolButtons.removeDynamicTools();

		View v = findViewById(R.id.blackview);
		if (v != null) {
			ViewGroup rl = (ViewGroup) findViewById(R.id.layout_main);
			rl.removeView(v);
		}

		// Restores the mode saved in onCalling and gives up audio focus.
		AudioManager a = (AudioManager) getSystemService(AUDIO_SERVICE);
		a.setMode(mPreviousAudioMode);
		a.abandonAudioFocus(this);
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// An error status left over from the call is turned back into READY.
		if (getAppStatus() == AppStatus.APP_STATUS_ERROR) {
			updateStatus(null, AppStatus.APP_STATUS_READY, null);
		}
	}

	/**
	 * Uses the image at the given path as background, or the built-in background when the path is
	 * null or empty.
	 */
	private void setMyWallpaper(String wpname) {
		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.layout_main);
		if (wpname != null && !wpname.isEmpty()) {
			Drawable d = Drawable.createFromPath(wpname);
			mLayout.setBackgroundDrawable(d);
		} else {
			mLayout.setBackgroundResource(R.drawable.background);
		}
	}

	/**
	 * Handles the result of account creation: on success it stores the new account name and asks
	 * SipService to check the SIP profile. Any failure shows a dialog whose OK closes the
	 * activity.
	 */
	private class AccountCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			String error = "An error occurred during InfinitePlay Account creation.";
			try {
				Bundle result = future.getResult();
				Log.d(TAG, "Result bundle: " + result);
				// A bundle whose "booleanResult" is false still clears the error, so no dialog is
				// shown.
				if (result.getBoolean("booleanResult")) {
					mObjectID = result.getString("authAccount");
					Log.d(TAG, "Retrived new account ID, check sip registration...");
					Intent sipService = new Intent(getApplicationContext(), SipService.class);
					sipService.setAction("zendelix.intent.action.CHECK_SIP_PROFILE");
					startService(sipService);
				}
				error = null;
			} catch (OperationCanceledException e) {
				error = "InfinitePlay account creation incomplete or canceled.";
			} catch (AuthenticatorException e) {
				error = "InfinitePlay account type is missing, is ipLauncher apk installed?";
			} catch (IOException e) {
			}
			if (error != null) {
				new AlertDialog.Builder(MainActivity.this).setTitle("Missing InfinitePlay account!").setMessage(error)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int i) {
								di.dismiss();
								finish();
							}
						}).create().show();
			}
		}
	}

	/**
	 * Waits millis (2000 by default) and then resets the call UI on the UI thread, even when the
	 * wait is interrupted.
	 */
	private class ResetStatus extends Thread {
		protected long millis = 2000;

		public ResetStatus() {
		}

		public ResetStatus(long millis) {
			this.millis = millis;
		}

		@Override
		public void run() {
			try {
				sleep(millis);
			} catch (InterruptedException e) {
				Log.d(TAG, "Exception during Reset wait");
			} finally {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isRinging) {
							isRinging = false;
						}
						if (mVoicemail != null) {
							FragmentManager fm = getFragmentManager();
							FragmentTransaction t = fm.beginTransaction();
							t.remove(mVoicemail);
							t.commit();
							mVoicemail = null;
						}
						mCallButtons.closePanel(0);
						mContacts.openPanel(800);
						mToolButtons.removeDynamicTools();
						if (mNoVideo != null)
							mNoVideo.setVisibility(View.GONE);
						mVideo.showVideo(false);
						hideLoadingVideoPanel();

						// Update on Status only if error is uphold.
						if (getAppStatus() == AppStatus.APP_STATUS_ERROR) {
							Log.i(TAG, "/ResetStatus/run() *-* reset status! *-*");
							updateStatus(null, AppStatus.APP_STATUS_READY, null);
						}
					}
				});

			}
		}
	}

	private void managesInputEvent(int deviceId) {

	}

	/**
	 * Clears the intent before leaving, so a later start does not handle the old action.
	 */
	@Override
	public void onBackPressed() {
		resetIntent();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "!!! >>>>   onConfigurationChanged   <<<< !!!");
		if (mVideo != null) {
			mVideo.onConfigurationChanged(newConfig);
		}

		// Landscape turns on full screen; every other orientation turns it off.
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			setFullScreen(false);
		} else {
			setFullScreen(true);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "[onRestart]");
		isRestarted = true;
	}

	/**
	 * Flags are bit masks: with mAppFlags 3, clearAppFlag(1) leaves 2, and testAppFlag is true
	 * only when every bit asked for is set.
	 */
	public void setAppFlag(int flags) {
		mAppFlags |= flags;
		logi("setAppFlag", "mAppFlags changed to '" + mAppFlags + "'");
	}

	public void clearAppFlag(int flags) {
		mAppFlags &= ~flags;
		logi("setAppFlag", "mAppFlags changed to '" + mAppFlags + "'");
	}

	public boolean testAppFlag(int flags) {
		boolean ret = (mAppFlags & flags) == flags;
		logi("testAppFlag", "result of testing flag: " + flags + "'" + ret + "'");
		return ret;
	}

	/**
	 * Stores the status and manages the wake lock: it is released for ERROR, CALL_ENDED, READY and
	 * NULL, taken for CALLING and INCOMING_CALL, and left as it is for all other codes.
	 */
	private void setAppStatus(int status) {
		mAppStatus = status;
		logi("setAppStatus()", "mAppStatus changed to '" + status + "'");
		logi("setAppStatus()", "manageWakelock (> 900 lock)");
		switch (status) {
		case AppStatus.APP_STATUS_ERROR:
		case AppStatus.APP_STATUS_CALL_ENDED:
		case AppStatus.APP_STATUS_READY:
		case AppStatus.APP_STATUS_NULL:
			releaseWakeLock();
			break;
		case AppStatus.APP_STATUS_CALLING:
		case AppStatus.APP_STATUS_INCOMING_CALL:
			acquireWakeLock();
			break;
		default:
			Log.d(TAG, "dont change window flags...");
			break;
		}
	}

	/**
	 * Looks up the display name on the calling thread, then builds the label on the UI thread from
	 * mAppStatus as it is when the runnable runs. If two updates come close together, both
	 * runnables show the later status.
	 */
	public void updateStatus(final String _objectId, final int id, final String addMsg) {
		final String displayName;

		Log.d(TAG, "[updateStatus] _objectId: " + _objectId);
		Log.d(TAG, "[updateStatus] id: " + id);
		Log.d(TAG, "[updateStatus] addMsg: " + addMsg);

		if (_objectId != null) {
			displayName = mContacts.getContactDisplayName(_objectId);
		} else
			displayName = "";

		setAppStatus(id);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mStatusAnimator.isRunning()) {
					Log.d(TAG, "/updateStatus() Stop fading");
					mStatusAnimator.cancel();
				}
				String msg = null;
				switch (mAppStatus) {
				case AppStatus.APP_STATUS_SIP_PROFILE_REGISTERING:
					msg = getResources().getString(R.string.lab_sip_registering);
					break;
				case AppStatus.APP_STATUS_SIP_PROFILE_REGISTERED:
					msg = getResources().getString(R.string.lab_sip_registered);
					break;
				case AppStatus.APP_STATUS_SIP_PROFILE_ERROR:
					msg = getResources().getString(R.string.lab_sip_error);
					break;
				case AppStatus.APP_STATUS_READY:
					msg = getResources().getString(R.string.ready);
					break;
				case AppStatus.APP_STATUS_ERROR:
					msg = String.format("%s %s.", getResources().getString(R.string.sip_error_message_prefix), addMsg);
					break;
				case AppStatus.APP_STATUS_BUSY:
					msg = String.format("%s", getResources().getString(R.string.busy));
					break;
				case AppStatus.APP_STATUS_CALLING:
					msg = String.format("%s %s...", getResources().getString(R.string.calling),
							displayName.startsWith("<span>") ? HtmlExt.fromHtml(displayName) : displayName);
					break;
				case AppStatus.APP_STATUS_INCOMING_CALL:
					msg = String.format("%s %s", getResources().getString(R.string.incoming),
							displayName.startsWith("<span>") ? HtmlExt.fromHtml(displayName) : displayName);
					break;
				case AppStatus.APP_STATUS_REMOTE_RINGING:
					msg = String.format("%s %s", displayName.startsWith("<span>") ? HtmlExt.fromHtml(displayName) : displayName,
							getResources().getString(R.string.ringing));
					break;
				case AppStatus.APP_STATUS_CONNECTED:
					msg = String.format("%s %s", displayName.startsWith("<span>") ? HtmlExt.fromHtml(displayName) : displayName,
							getResources().getString(R.string.connected));
					break;
				case AppStatus.APP_STATUS_CALL_ENDED:
					msg = getResources().getString(R.string.ended);
					break;
				default:
					break;
				}
				logi("updateStatus()", "update sipLabel text with: '" + msg + "'");

				if (msg != null) {
					TextView label = (TextView) findViewById(R.id.sipLabel);
					label.setText(msg);
					// The label may already have faded, so it is made fully visible before the
					// fade restarts.
					if (label.getAlpha() < 1.0f) {
						label.setAlpha(1.0f);
					}

					Log.d(TAG, "/updateStatus() Restart fading");
					mStatusAnimator.start();
				} else
					loge("updateStatus()", "do not show _sipLabel_ becouse _msg_ is null!");
			}
		});

	}

	// -----------------------------------------------------------------------------------------
	// WAKE LOCK management and cpu usage optimization.
	// -----------------------------------------------------------------------------------------

	int mWFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

	/**
	 * Builds an INCOMING record from the activity intent's "object-id" and passes it to onRinging
	 * with the "call-id" extra. The permission check only asks; it does not wait for the answer.
	 */
	public void handleCall(boolean autoanswer) {
		Log.d(TAG, "entering handleCall");
		PermissionManager.checkRequiredPermissions(MainActivity.this, PermissionManager.CALL_PERMISSIONS, CODE_CALL_IN); 

		String objectId = getIntent().getStringExtra("object-id");
		
		CallInfo incoming = new CallInfo(objectId);
		incoming.status = CallInfo.INCOMING;
		String display = mContacts.getContactDisplayName(objectId);
		incoming.display = (display == null || display.isEmpty()) ? null : display;
		mCalls.put(objectId, incoming);
		String callId = getIntent().getStringExtra("call-id");
		mCallReceiver.onRinging(objectId, callId);
	}

	/**
	 * The lock is created once with FULL_WAKE_LOCK and ACQUIRE_CAUSES_WAKEUP, so taking it turns
	 * the screen on; isHeld keeps it from being taken twice.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			Log.d(TAG, "power wakelock is null, create a new one...");
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					String.format("%s:%s", TAG, "powerLock"));
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	/**
	 * Released and set to null, so the next acquire builds a new lock.
	 */
	private void releaseWakeLock() {
		logi("releaseWakeLock()", "mWakeLock: '" + mWakeLock + "'");
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * A null intent makes onResume return early, until onNewIntent stores a new one.
	 */
	private void resetIntent() {
		Log.d(TAG, "Resetting activity intent");
		setIntent(null);
	}

	/**
	 * Records when a call's camera shot is ready and attaches it to the history row; getInstance
	 * registers the single instance once, on the application context.
	 */
	private static class CallCameraShotReceiver extends BroadcastReceiver {

		private MainActivity mainActivity;

		private static CallCameraShotReceiver instance;

		public static CallCameraShotReceiver getInstance(Context context) {
			if (instance == null) {
				instance = new CallCameraShotReceiver();
				IntentFilter filter = new IntentFilter("com.zensavik.intent.action.NOTIFY");
				context.getApplicationContext().registerReceiver(instance, filter);
			}
			return instance;
		}

		public void setActivity(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.zensavik.intent.action.NOTIFY")) {
				int command = intent.getIntExtra("command", -1);
				// Stores the shot path on the history row that matches both object id and
				// timestamp, which is the row onRinging wrote. The visible registry list is
				// refreshed only when an activity is attached and not in a call.
				if (command == CommonDefs.CMD_VDS_CALL_CAMERA_SHOT_READY) {
					String objectId = intent.getStringExtra("object_id");
					long timestamp = intent.getLongExtra("timestamp", -1);
					String path = intent.getStringExtra("camera_shot_path");

					RegistryDBHelper db_handler = RegistryDBHelper.getInstance(context);
					db_handler.updateRowAvatar(objectId, timestamp, path);
					if (mainActivity != null && !mainActivity.inCall())
						mainActivity.mContacts.updateRegistryList(true);
					Log.d(TAG, "Call camera shot ready, path: " + path);
				}
			}

		}
	}

}
