/*
 * Runs as a sticky Android service that owns the SIP wrapper, keeps its registration going and
 * turns intent actions from other components into call operations, status replies and
 * notifications. onCreate reads the preferences, builds the notification channel and ringtone
 * player, gets the wrapper through startSipManager and registers two receivers; onStartCommand
 * then dispatches on the intent action. Calls are tracked in mCallMap by object id, and the
 * wrapper's call objects are matched back to those entries by equals. Registration needs
 * SIP_SERVER_DOMAIN, an object id and the secret; the domain and secret arrive with
 * CMD_VDS_CHECK_SIPADDRESS commands, which a one-shot timer also requests 30 seconds after the
 * wrapper starts if it is still unregistered. Ringing is bounded by a countdown that closes all
 * calls when it runs out.
 */
package com.zensavik.vds_phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zensavik.utils.DTMFConverter;
import com.zensavik.vds_phone.launcher.DevicesContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also listens to account changes, so that an account of the expected type appearing later starts
 * the wrapper if needed and retries registration.
 */
public class SipService extends Service implements OnAccountsUpdateListener {

    /**
     * Every preference read and write in this class opens this file with MODE_MULTI_PROCESS, so
     * values written by other processes are read again.
     */
    public static final String SIP_PREFERENCE_NAME = "sip_preferences";
    public static final String VDS_ACTION_COMMAND = "zendelix.intent.action.CATEGORY_COMMAND";
    /**
     * Actions matched by onStartCommand; the three *_CHECKED actions are sent back by tapping the
     * notifications built below.
     */
    public static final String VDS_REGISTER_SIP_PROFILE = "zendelix.intent.action.REGISTER_SIP_PROFILE";
    public static final String VDS_INCOMING_CALL = "zendelix.intent.action.INCOMING_CALL";
    public static final String VDS_ENDED_CALL = "zendelix.intent.action.ENDED_CALL";
    public static final String VDS_MAKE_CALL = "zendelix.intent.action.MAKE_CALL";
    public static final String VDS_SIP_UNAVAILABLE_CHECKED = "zendelix.intent.action.NOTIFY_SIP_CHECKED";
    public static final String VDS_REGISTRATION_ERROR_CHECKED = "zendelix.intent.action.NOTIFY_SIPERROR_CHECKED";
    public static final String VDS_PROFILE_ERROR_CHECKED = "zendelix.intent.action.NOTIFY_PROFILE_ERROR_CHECKED";
    public static final String VDS_HANGUP_CALL = "zendelix.intent.action.HANGUP_CALL";
    public static final String VDS_CONTINUE_CALL = "zendelix.intent.action.CONTINUE_CALL";
    public static final String VDS_HOLD_CALL = "zendelix.intent.action.HOLD_CALL";
    public static final String VDS_ANSWER_CALL = "zendelix.intent.action.ANSWER_CALL";
    public static final String VDS_DOCTORMODE_ACTIVATE = "com.zensavik.intent.action.ACTION_ON_OFF";
    public static final String VDS_CHECK_SIP_PROFILE = "zendelix.intent.action.CHECK_SIP_PROFILE";
    public static final String VDS_UNREGISTER_SIP = "infiniteplay.intent.action.UNREGISTER_SIP";

    /**
     * Used in both directions: onStartCommand accepts it as a status request, and the reply
     * broadcasts carry a "status" label and the numeric "statusID".
     */
    public static final String SIP_STATUS_ACTION = "zendelix.intent.action.SIP_STATUS_CHANGED";
    /**
     * Carries an "event-type" extra with one of the CALL_EVENT_* codes; SipEventReceiver listens
     * for it and broadcastError sends it.
     */
    public static final String SIP_EVENT_ACTION = "com.zendelix.intent.action.CALL_EVENT";
    public static final String SIP_EXTRA_CALL_ID = "X-InfinitePlay-callId";
    public static final String SIP_EXTRA_PEER = "X-InfinitePlay-peer";

    /**
     * SipEventReceiver reads a missing "event-type" as -1, so such an intent is handled like
     * CALL_EVENT_ERROR.
     */
    public static final int CALL_EVENT_ERROR = -1;
    public static final int CALL_EVENT_CALLING = 1;
    public static final int CALL_EVENT_RINGING = 2;
    public static final int CALL_EVENT_RINGING_BACK = 3;
    public static final int CALL_EVENT_CONNECTED = 4;
    public static final int CALL_EVENT_HOLD = 5;
    public static final int CALL_EVENT_RESUMED = 6;
    public static final int CALL_EVENT_ENDED = 7;
    public static final int CALL_EVENT_BUSY = 8;

    /**
     * getStatusString has its own label for codes 1 to 3 only; codes 4 to 6 all fall to the shared
     * error label.
     */
    public static final int SIP_STATUS_UNREGISTERED = 1;
    public static final int SIP_STATUS_REGISTERING = 2;
    public static final int SIP_STATUS_REGISTERED = 3;
    public static final int SIP_STATUS_ERROR_PARSING_PROFILE = 4;
    public static final int SIP_STATUS_ERROR_REGISTERING = 5;
    public static final int SIP_STATUS_ERROR_CONNECTION = 6;

    private static final String TAG = "SipService";
    /**
     * Notification ids; NOTIFY_SIP_PROFILE_MISSING is used both by the missing-profile notice and
     * by notifySipUnavailable, so either one replaces the other.
     */
    private static final int NOTIFY_SIP_PROFILE_MISSING = 64;
    private static final int NOTIFY_SIP_REGISTER_FAILED = 65;
    private static final int NOTIFY_INCOMING_CALL = 67;

    /**
     * Static and null until setServerAddress runs; initializeLocalProfile returns early while it
     * is null, and VDS_MAKE_CALL builds bare ids into URIs with it.
     */
    public static String SIP_SERVER_DOMAIN;
    /**
     * Static, so it keeps its value across service instances in the same process; set by an
     * ACTION_MAIN start and by ForegroundStatusReceiver, and read when an incoming call arrives on
     * Android Q or later.
     */
    private static boolean sMainActivityIsInForeground;

    /**
     * The channel id given to every notification builder here; the channel itself is created in
     * onCreate only on Android O or later.
     */
    private final String channelID = "sipservice";
    private final String channelName = "voip events";
    private final String channelDesc = "SIP messages from ipCall app";
    /**
     * Returned by every onStartCommand call; START_STICKY lets the system restart the service with
     * a null intent, which is handled at the top of onStartCommand.
     */
    private int startMode = START_STICKY; // how to behave when started again or killed

    /**
     * Null before startSipManager, when getInstance returns null, and after onDestroy; several
     * handlers below call it without a null check, so they depend on it having been created.
     */
    private SipWrapper sip_manager = null;
    private boolean gotServerDomain = false;
    /**
     * Holds the one-shot registration check timer so onDestroy can cancel it.
     */
    private Timer checkRegister = null;
    /**
     * Cached account name used as the SIP username; filled in onCreate and replaced by
     * onAccountsUpdated, but not by setObjectID.
     */
    private String mObjectID;
    private NotificationManager mNM;
    private SipEventReceiver mSipEventReceiver;
    private ForegroundStatusReceiver mForegroundStatusReceiver;
    /**
     * Seconds of ringing allowed before RingtoneTimeout closes all calls, ten more than the
     * LinphoneBinder timeout; it is multiplied by 1000 when the countdown is built.
     */
    private int MAX_RINGING_SECONDS = LinphoneBinder.INCOMING_TIMEOUT_SECS + 10;
    private RingtonePlayer mRingtonePlayer;
    /**
     * At most one countdown is kept: it is cancelled before a new one starts and cleared when a
     * call ends, connects, is busy or fails.
     */
    private RingtoneTimeout mRingTimeout;

    /**
     * management of calls: object id -> CallInfo reference
     */
    HashMap<String, CallInfo> mCallMap = new HashMap<>();
    /**
     * Last known registration status; setSipStatus changes it and broadcasts, and
     * VDS_CHECK_SIP_PROFILE brings it in line with the wrapper before reporting.
     */
    public int sip_status = SIP_STATUS_UNREGISTERED;
    /**
     * Set from the "sip_secret" extra of CMD_VDS_CHECK_SIPADDRESS; while it is empty or null
     * initializeLocalProfile posts the missing-profile notice instead of registering.
     */
    private String mSipSecret = "";
    /**
     * Effective flag: onCreate sets it only when both stored "doctor_mode" and "doctor_active" are
     * true; VDS_DOCTORMODE_ACTIVATE sets it directly, while CMD_VDS_DOCTOR_MODE_CHANGE can only
     * clear it.
     */
    private boolean mDoctorMode = false;

    public SipService() {
    }

    /**
     * Returns null when the wrapper reports no call; otherwise scans mCallMap for the entry whose
     * stored call equals the wrapper's current call, and still returns null if none matches.
     * Expects sip_manager to be set.
     */
    CallInfo getCurrentCall() {
        CallInfo info = null;
        if (sip_manager.isInCall()) {
            Object call = sip_manager.getCurrentCall();
            for (String objectID : mCallMap.keySet()) {
                CallInfo candidate = mCallMap.get(objectID);
                if (candidate.sip_call.equals(call)) {
                    info = candidate;
                    break;
                }
            }
        }
        Log.i(TAG, "[getCurrentCall] result: "+info);
        return info;
    }

    /**
     * Looks the id up as a map key first; if that misses, it scans for a reconfigured entry whose
     * current objectId equals the id, because reconfigureCall keeps entries under their old key.
     * Example: after reconfiguring "A" to "B", searchCall("B") misses the key and finds the entry
     * stored under "A".
     */
    CallInfo searchCall(String id) {
        Log.i(TAG, "(searchCall) object id: "+id);
        CallInfo info = mCallMap.get(id);
        if (info == null) {
            for (String objectID : mCallMap.keySet()) {
                CallInfo candidate = mCallMap.get(objectID);
                if (candidate.reconfigured && candidate.objectId.contentEquals(id)) {
                    info = candidate;
                    break;
                }
            }
        }
        Log.i(TAG, "[searchCall] result: "+info);
        return info;
    }

    /**
     * Matches by call-object equality instead of key; sip_call must be non-null because its
     * hashCode is logged first.
     */
    CallInfo searchCall(Object sip_call) {
        Log.i(TAG, "(searchCall) object hash: "+ sip_call.hashCode());
        CallInfo info = null;
        for (String objectID : mCallMap.keySet()) {
            CallInfo candidate = mCallMap.get(objectID);
            if (sip_call.equals(candidate.sip_call)) {
                info = candidate;
                break;
            }
        }
        Log.i(TAG, "[searchCall] result: "+info);
        return info;
    }

    /**
     * Always stores a fresh CallInfo, so reusing an object id replaces the earlier entry and
     * resets its reconfigured flag; returns the map size after the insert, for example 2 after a
     * second distinct id.
     */
    int addOrUpdateCall(String objectId, Object sip_call) {
        CallInfo info = new CallInfo();
        info.objectId = objectId;
        info.sip_call = sip_call;
        mCallMap.put(objectId, info);
        Log.d(TAG, "addOrUpdateCall: mCallMap.size = " + mCallMap.size());
        return mCallMap.size();
    }

    /**
     * Returns 0 when searchCall finds an entry and -1 otherwise; the entry gets the new id and the
     * reconfigured flag but stays under currentId, so lookups by either id keep working. If
     * currentId matched only through the reconfigured fallback, the put adds a second key for the
     * same entry.
     */
    int reconfigureCall(String currentId, String newId, Object sip_call) {
        int result = -1;
        CallInfo info = searchCall(currentId);

        if (info != null) {
            Log.d(TAG, "Changing info to map object " + currentId);
            info.reconfigured = true;
            info.objectId = newId;
            mCallMap.put(currentId, info);
            result = 0;
        }

        return result;
    }

    /**
     * Removes by map key only, so a reconfigured call must be removed with its old id; returns
     * null when nothing was stored under that key.
     */
    CallInfo removeCall(String objectId, boolean timed_out) {
        CallInfo info = mCallMap.remove(objectId);
        Log.d(TAG, "removeCall removing: " + info);
        Log.d(TAG, "removeCall: mCallMap.size = " + mCallMap.size());
        return info;
    }

    /**
     * Creates one high-importance channel without badges; below Android O channels do not exist
     * and the method does nothing.
     */
    private void createNotificationChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
            channel.setDescription(channelDesc);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Creating SipService");

        // A null handler delivers account callbacks on the main thread, and false means
        // onAccountsUpdated is not called at once with the current accounts.
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, false);

        SharedPreferences p = getSharedPreferences(SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(mNM);
        mRingtonePlayer = new RingtonePlayer();

        // Read before startSipManager so an account that already exists can be used as username by
        // the first registration attempt.
        mObjectID = getObjectID();
        boolean doctorMode = p.getBoolean("doctor_mode", false);
        boolean doctorAvailable = p.getBoolean("doctor_active", false);
        // Doctor mode is active only when the user setting and the availability flag are both
        // stored as true.
        mDoctorMode = doctorMode && doctorAvailable;

        if (sip_manager == null) {
            startSipManager();
        }

        // Both receivers registered here must be unregistered in onDestroy, otherwise the
        // registration outlives the service.
        IntentFilter filter = new IntentFilter(SIP_EVENT_ACTION);
        mSipEventReceiver = new SipEventReceiver();
        registerReceiver(mSipEventReceiver, filter);

        IntentFilter isf = new IntentFilter("zendelix.intent.action.FOREGROUND_STATUS_CHANGED");
        mForegroundStatusReceiver = new ForegroundStatusReceiver();
        registerReceiver(mForegroundStatusReceiver, isf);
    }

    /**
     * Does nothing when a wrapper already exists; a null instance posts the unavailable notice,
     * while a successful one schedules a single registration check after 30 000 ms.
     */
    private void startSipManager() {
        if (sip_manager == null) {
            Log.d(TAG, "Creating LinphoneCore...");

            sip_manager = LinphoneBinder.getInstance(this);
            if (sip_manager == null) {
                Log.d(TAG, "Unable to instantiate SipManager");
                notifySipUnavailable();
            } else {
                checkRegister = new Timer("SipRegChecker");
                checkRegister.schedule(new RegistrationChecker(), 30 * 1000);
            }
        }
    }

    /**
     * Sends a SIP_EVENT_ACTION with event-type -1 plus a code and message; this service's own
     * SipEventReceiver also gets it and stops any incoming ringing. Handlers here use code -69
     * when no matching call is found.
     */
    void broadcastError(String msg, int type){
        Intent errorEvent = new Intent(SIP_EVENT_ACTION);
        errorEvent.putExtra("event-type", CALL_EVENT_ERROR);
        errorEvent.putExtra("errorCode", type);
        errorEvent.putExtra("errorMessage", msg);
        sendBroadcast(errorEvent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or action is how a START_STICKY restart arrives, so registration is simply
        // attempted again.
        if (intent == null || intent.getAction() == null) {
            // service was restarted by system
            Log.d(TAG, "Seems SipService was restarted by System");
            initializeLocalProfile();
        } else {
            Log.d(TAG, "onStartCommand with intent " + intent.getAction());
            // An intent with this extra is handled before its action is looked at; it only passes
            // the "EC" boolean, default false, to the wrapper.
            if (intent.hasExtra("LINPHONE_CMD")) {
                boolean enableEC = intent.getBooleanExtra("EC", false);
                sip_manager.enableEC(enableEC);
            } else {
                String intent_action = intent.getAction();
                // Keep-alive: a missing wrapper is created and registered; an existing one is
                // probed by querying both states, and an exception from either query is taken as
                // the signal to rebuild it.
                if (intent_action.contentEquals("com.infiniteplay.android.action.KEEP_ALIVE_FROM_VIDEOSERVICE")) {
                    Log.d(TAG, "KEEP_ALIVE_FROM_VIDEOSERVICE");
                    if (sip_manager == null) {
                        Log.d(TAG, "sip_manager is null, initialize it");
                        startSipManager();
                        initializeLocalProfile();
                    } else {
                        boolean restartedSipManager = false;
                        try {
                            SipWrapper.SipGlobalState globalState = sip_manager.getGlobalState();
                            SipWrapper.SipRegistrationState registrationState = sip_manager.getRegistrationState();

                            Log.d(TAG, "Retrieved sip current states: global=" + globalState + ", registration=" + registrationState);
                        } catch (Exception e) {
                            Log.d(TAG, "Exception occurred querying sip_manager state: " + e.getMessage());
                            restartedSipManager = true;
                        }
                        if (restartedSipManager) {
                            // sip manager needs to be restarted
                            sip_manager.release();
                            sip_manager = null;

                            startSipManager();
                            initializeLocalProfile();
                        }
                    }
                } else if (intent_action.contentEquals(Intent.ACTION_MAIN)) {
                    Log.d(TAG, "Started by MainActivity");
                    // Marks the activity as foreground so incoming calls start it directly instead
                    // of through a notification.
                    sMainActivityIsInForeground = true;
                } else if (intent_action.contentEquals(VDS_CHECK_SIP_PROFILE)) {
                    // Both flags are false when the wrapper is missing, which sends the request to
                    // initializeLocalProfile instead of answering with a status broadcast.
                    boolean isRegistered = sip_manager != null && sip_manager.isRegistered();
                    boolean isRegistering = sip_manager != null && sip_manager.isRegistering();
                    if (sip_manager != null && (isRegistered || isRegistering)) {
                        // Only moves the local status toward what the wrapper reports; an error
                        // status stays when the wrapper is neither registered nor registering,
                        // since that path never reaches here.
                        if (isRegistering && sip_status != SIP_STATUS_REGISTERING)
                            sip_status = SIP_STATUS_REGISTERING; // registration in progress

                        if (isRegistered && sip_status != SIP_STATUS_REGISTERED)
                            sip_status = SIP_STATUS_REGISTERED;

                        Intent i = new Intent(SIP_STATUS_ACTION);
                        i.putExtra("status", getStatusString());
                        i.putExtra("statusID", sip_status);
                        Log.d(TAG, "Status = " + getStatusString());
                        sendBroadcast(i);
                    } else {
                        initializeLocalProfile();
                    }
                } else if (intent_action.contentEquals(VDS_REGISTER_SIP_PROFILE)) {
                    // not implemented
                    Log.d(TAG, "Called VDS_REGISTER_SIP_PROFILE, but empty implementation!!!!");
                } else if (intent_action.contentEquals(SIP_STATUS_ACTION)) {
                    // Replies with the stored status without asking the wrapper, unlike
                    // VDS_CHECK_SIP_PROFILE.
                    Intent i = new Intent(SIP_STATUS_ACTION);
                    i.putExtra("status", getStatusString());
                    i.putExtra("statusID", sip_status);
                    Log.d(TAG, "Status = " + getStatusString());
                    sendBroadcast(i);
                } else if (intent_action.contentEquals(VDS_INCOMING_CALL)) {
                    // The "object-id" extra must be present, because startsWith is called on it
                    // without a null check.
                    String caller = intent.getStringExtra("object-id");
                    Log.d(TAG, "Check if a RingbellType is calling... [" + caller + "]");
                    // While doctor mode is on, calls from object ids starting with either prefix
                    // are rejected by handing a hangup intent marked from "main" back to
                    // onStartCommand, so the hangup branch accepts it.
                    if ((caller.startsWith("B498") || caller.startsWith("B46698")) && mDoctorMode) {
                        Log.d(TAG, "Closing call because mDoctorMode: " + mDoctorMode);
                        Intent decline = new Intent(getApplicationContext(), SipService.class);
                        decline.putExtra("object-id", caller);
                        decline.putExtra("from", "main");
                        decline.setAction(SipService.VDS_HANGUP_CALL);
                        // Calling onStartCommand directly runs the hangup now on this thread
                        // instead of queuing a new start; startMode only fills the startId
                        // parameter.
                        onStartCommand(decline, 0, startMode);
                    } else {
                        String sip_call_id = intent.getStringExtra("call-id");
                        Log.d(TAG, "Starting ipCall activity .... ");
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.setAction(VDS_INCOMING_CALL);
                        i.putExtra("event-type", CALL_EVENT_RINGING);
                        i.putExtra("object-id", caller);
                        i.putExtra("call-id", sip_call_id);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Android Q and later limit activity starts from the background, so when
                        // the activity is not in front the call is shown as a full-screen
                        // notification carrying the same intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !sMainActivityIsInForeground) {
                            Log.d(TAG, "Starting as notify");
                            notifyIncomingCall(caller, i);
                        } else {
                            Log.d(TAG, "Starting via intent");
                            startActivity(i);
                        }

                        // The ringtone starts on both paths, including when a notification is
                        // shown instead of the activity.
                        mRingtonePlayer.startIncomingRingtone(this, false);

                        // Any earlier countdown is cancelled so that only one can close calls;
                        // with MAX_RINGING_SECONDS of 40, for example, the new one runs 40 000 ms
                        // and ticks every second.
                        if (mRingTimeout != null) mRingTimeout.cancel();
                        mRingTimeout = new RingtoneTimeout(MAX_RINGING_SECONDS * 1000, RingtoneTimeout.DEFAULT_INTERVAL);
                        mRingTimeout.start();
                    }

                } else if (intent_action.contentEquals(VDS_ENDED_CALL)) {
                    // Forwards the ended call to MainActivity, passing "real-peer" only when
                    // present, then removes the incoming-call notice, the ring countdown and the
                    // ringtone.
                    Intent bye = new Intent(getApplicationContext(), MainActivity.class);
                    bye.setAction(SIP_EVENT_ACTION);
                    bye.putExtra("event-type", CALL_EVENT_ENDED);
                    bye.putExtra("object-id", intent.getStringExtra("object-id"));

                    if (intent.hasExtra("real-peer"))
                        bye.putExtra("real-peer", intent.getStringExtra("real-peer"));

                    bye.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(bye);
                    mNM.cancel(NOTIFY_INCOMING_CALL);
                    if (mRingTimeout != null) {
                        mRingTimeout.cancel();
                        mRingTimeout = null;
                    }
                    mRingtonePlayer.stopIncomingRingtone();
                } else if (intent_action.contentEquals(VDS_MAKE_CALL)) {
                    String sip_address = intent.getStringExtra("sipAddress");
                    String objectId = intent.getStringExtra("objectId");
                    Object call = null;

                    // An address that begins with "sip:" is dialled unchanged; anything else is
                    // treated as an object id and wrapped, so "X1" with domain "D" becomes
                    // "sip:X1@D". The "sipAddress" extra must be present.
                    if (sip_address.indexOf("sip:") == 0) {
                        Log.i(TAG, "found address '" + sip_address + "', call as is");
                        call = sip_manager.makeCall(sip_address);
                    } else {
                        Log.d(TAG, "!!WARN - calling using only objectID, because no sipUri found!");
                        sip_address = "sip:" + sip_address + "@" + SIP_SERVER_DOMAIN;
                        call = sip_manager.makeCall(sip_address);
                    }

                    // Only a call the wrapper actually returned is recorded, under the requested
                    // object id, so later hold, resume, answer and hangup requests can find it.
                    if (call != null) {
                        Log.d(TAG, "placed call for " + objectId);
                        addOrUpdateCall(objectId, call);
                    }
                } else if (intent_action.contentEquals(VDS_HOLD_CALL)) {
                    String objectId = intent.getStringExtra("object-id");
                    int timeout = intent.getIntExtra("timeout", 30);
                    Log.i(TAG, "[VDS_HOLD_CALL] object-id: "+objectId);
                    Log.i(TAG, "[VDS_HOLD_CALL] timeout: "+timeout);
                    // An unknown id is answered with an error broadcast, code -69, instead of a
                    // wrapper call.
                    CallInfo info = searchCall(objectId);
                    if (info != null) {
                        boolean ok = sip_manager.holdCall(info.sip_call);
                        Log.i(TAG, "[VDS_HOLD_CALL] call hold successfully: "+ok);
                    }
                    else {
                        Log.e(TAG, "call not found: "+objectId);
                        broadcastError("Call not found "+objectId, -69);
                    }
                } else if (intent_action.contentEquals(VDS_CONTINUE_CALL)) {
                    String objectId = intent.getStringExtra("object-id");
                    int timeout = intent.getIntExtra("timeout", 30);
                    Log.i(TAG, "[VDS_CONTINUE_CALL] object-id: "+objectId);
                    Log.i(TAG, "[VDS_CONTINUE_CALL] timeout: "+timeout);
                    CallInfo info = searchCall(objectId);
                    if (info != null) {
                        // For ids with either prefix, a common-library command carrying the object
                        // id is started as a service before the call is resumed.
                        if (objectId.startsWith("B498") || objectId.startsWith("B46698")) {
                            // start decode
                            Intent decode = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FUNCTION_BY_RINGBELL);
                            decode.putExtra("object_id", objectId);
                            startService(decode);
                        }
                        boolean ok = sip_manager.resumeCall(info.sip_call);
                        Log.i(TAG, "[VDS_CONTINUE_CALL] call continue successfully: "+ok);
                    }
                    else {
                        Log.e(TAG, "call not found: "+objectId);
                        broadcastError("Call not found "+objectId, -69);
                    }
                } else if (intent_action.contentEquals(VDS_HANGUP_CALL)) {
                    String callId = intent.getStringExtra("object-id");
                    String from = intent.getStringExtra("from");
                    Log.i(TAG, "[VDS_HANGUP_CALL] object-id: "+callId +", from "+from);
                    // Hangups are acted on only when "from" is "main"; intents from other senders,
                    // or with no "from", do nothing. The call entry stays in mCallMap here.
                    if (from != null && from.contentEquals("main")) {
                        // The literal id "ALL" closes every call in the wrapper instead of looking
                        // up one entry.
                        if (callId.contentEquals("ALL")) {
                            sip_manager.closeAllCalls();
                        } else {
                            CallInfo info = searchCall(callId);
                            if (info != null) {
                                sip_manager.closeCall(info.sip_call);
                            }
                            else {
                                Log.e(TAG, "call not found: "+callId);
                                broadcastError("Call not found "+callId, -69);
                            }
                        }
                    }
                } else if (intent_action.contentEquals(VDS_ANSWER_CALL)) {
                    // Answers only a call already recorded under this object id or reconfigured to
                    // it.
                    String objectId = intent.getStringExtra("object-id");
                    CallInfo info = searchCall(objectId);
                    if (info != null) {
                        sip_manager.answerCall(info.sip_call);
                    }
                    else {
                        Log.e(TAG, "call not found: "+objectId);
                        broadcastError("Call not found "+objectId, -69);
                    }

                } else if (intent_action.contentEquals(VDS_DOCTORMODE_ACTIVATE)) {
                    // Stores the availability flag and applies it directly, without reading the
                    // stored "doctor_mode" setting that onCreate also requires.
                    boolean doctor_mode = intent.getBooleanExtra("doctor_active", false);
                    SharedPreferences p = getSharedPreferences(SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);

                    p.edit().putBoolean("doctor_active", doctor_mode).apply();
                    mDoctorMode = doctor_mode;
                } else if (intent_action.contentEquals("com.zensavik.intent.action.COMMAND")) {
                    // A missing "command" extra gives 0, which lands in the case that only logs
                    // the registration state.
                    int cmd = intent.getIntExtra("command", 0);
                    Log.d(TAG, "Received command " + cmd + " = " + CommonDefs.cmd_name.get(cmd));
                    switch (cmd) {
                        case CommonDefs.CMD_VDS_DOCTOR_MODE_CHANGE:
                            // doctor mode setting
                            SharedPreferences p = getSharedPreferences(SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);

                            // The preference is written only when the value changes, with commit
                            // so it is stored before returning; switching on does not set
                            // mDoctorMode, switching off clears it at once.
                            boolean ondb = p.getBoolean("doctor_mode", false);
                            boolean becomesActive = intent.getBooleanExtra("doctor_mode", false);
                            if (becomesActive != ondb) {
                                p.edit().putBoolean("doctor_mode", becomesActive).commit();
                                if (!becomesActive) {
                                    mDoctorMode = false;
                                }
                            }
                            break;
                        case 0:
                            Log.d(TAG, "Check sip status: " + sip_manager.isRegistered());
                            break;
                        case CommonDefs.CMD_VDS_GET_FILTER:
                            // reply with the stored controller filter
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<String> filter = getControllerFilter();
                                    Intent update = new Intent("com.zensavik.intent.action.COMMAND");
                                    update.putExtra("command", CommonDefs.CMD_VDS_GET_FILTER);
                                    update.putStringArrayListExtra("result", (ArrayList<String>) filter);
                                    sendBroadcast(update);
                                }
                            }).start();
                            break;
                        case CommonDefs.CMD_VDS_CHECK_SIPADDRESS:
                            // sip server configuration updated
                            String nuaddress = intent.getStringExtra("sip_address");
                            String nupwd = intent.getStringExtra("sip_secret");
                            String natAddress = intent.getStringExtra("is_remoting");
                            if (natAddress != null && sip_manager != null) {
                                ((LinphoneBinder)sip_manager).setNatAddress(natAddress);
                            }
                            mSipSecret = nupwd;
                            // setServerAddress runs on a worker thread, so this handler returns
                            // before the domain is stored and registration is tried.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    setServerAddress(nuaddress, nupwd);
                                }
                            }).start();
                            break;
                        case CommonDefs.CMD_VDS_SEND_DTMF_SEQUENCE:
                            // Tones go only to the call the wrapper reports as current and that is
                            // recorded in mCallMap; otherwise an error broadcast answers the
                            // request.
                            final CallInfo info = getCurrentCall();
                            if (info == null) {
                                Log.d(TAG, "Asked for DTMF, but no valid SipAudioCall exists.");
                                broadcastError("not in call", -69);
                            } else {
                                final String str_seq = intent.getStringExtra("sequence");
                                Log.i(TAG, "[CMD_VDS_SEND_DTMF_SEQUENCE] sequence: <"+str_seq+">");
                                // The string is parsed into tone codes sent in order on a worker
                                // thread with 100 ms between them, skipping codes outside 0 to 15;
                                // three codes go out at about 0, 100 and 200 ms.
                                final int[] seq = DTMFConverter.DTMFparse(str_seq);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for(int i=0; i<seq.length; i++) {
                                            if (i > 0) {
                                                // add a sleep between sending tones
                                                try {
                                                    Thread.sleep(100L);
                                                } catch (InterruptedException e) {}
                                            }
                                            int tone = seq[i];
                                            if (tone>=0 && tone<=15) {
                                                Log.i(TAG, "[CMD_VDS_SEND_DTMF_SEQUENCE] send tone: "+tone);

                                                // A LinphoneBinder wrapper gets the character at the
                                                // same index of the original string rather than the
                                                // code, so this relies on the parsed array lining up
                                                // with the characters.
                                                if (sip_manager instanceof LinphoneBinder) {
                                                    sip_manager.sendDtmf(str_seq.charAt(i));
                                                }
                                                else
                                                    sip_manager.sendDtmf(tone);
                                            }
                                        }
                                    }
                                }).start();
                            }
                            break;
                        case CommonDefs.CMD_VDS_RECONFIGURE_CALL:
                            Log.d(TAG, "[CMD_VDS_RECONFIGURE_CALL] update call");
                            String oldObjectId = intent.getStringExtra("old-object-id");
                            String newObjectId = intent.getStringExtra("new-object-id");
                            String displayId = intent.getStringExtra("third-id");
                            Log.d(TAG, "[CMD_VDS_RECONFIGURE_CALL] oldId: "+ oldObjectId);
                            Log.d(TAG, "[CMD_VDS_RECONFIGURE_CALL] newId: "+ newObjectId);
                            // A result of 0 is confirmed by broadcasting both ids, plus the
                            // "third-id" extra renamed "display-id" when present; -1 means no
                            // entry matched the old id.
                            int result = reconfigureCall(oldObjectId, newObjectId, null);
                            if (result == 0) {
                                Log.d(TAG, "Reconfigured call with id " + oldObjectId + ": " + result);
                                Intent confirm = new Intent("com.zensavik.intent.action.COMMAND");
                                confirm.putExtra("command", CommonDefs.CMD_VDS_RECONFIGURE_CALL);
                                confirm.putExtra("old-object-id", oldObjectId);
                                confirm.putExtra("new-object-id", newObjectId);
                                if (displayId!=null) {
                                    confirm.putExtra("display-id", displayId);
                                }
                                sendBroadcast(confirm);
                            } else {
                                Log.e(TAG, "[CMD_VDS_RECONFIGURE_CALL] no call found!!!");
                                broadcastError("not in call", -69);
                            }
                            break;
                        case CommonDefs.CMD_VDS_GET_OBJECTID:
                            // reply with the current object id
                            String id = getObjectID();
                            Intent replyId = new Intent("com.zensavik.intent.action.COMMAND");
                            replyId.putExtra("command", CommonDefs.CMD_VDS_GET_OBJECTID);
                            replyId.putExtra("value", id);
                            sendBroadcast(replyId);
                            break;
                        case CommonDefs.CMD_VDS_SET_OBJECTID:
                            // set object id and send pass it back
                            setObjectID(intent.getStringExtra("value"));

                            Intent verify = new Intent(intent);
                            sendBroadcast(verify);
                            break;
                        case CommonDefs.CMD_VDS_ACCOUNT_REMOVED:
                            Log.d(TAG, "[CMD_VDS_ACCOUNT_REMOVED] Account removed, clear registration");
                            String objID = intent.getStringExtra("object_id");
                            // Removes the wrapper profile for that id and stops the service, which
                            // runs onDestroy and its cleanup.
                            sip_manager.removeProfile(objID);
                            stopSelf();
                            break;
                        default:
                            break;
                    }

                } else if (intent.getAction().equals(
                        Intent.CATEGORY_APP_CONTACTS)) {
                    Log.i(TAG, "onStartCommand [CATEGORY_APP_CONTACTS] ##########");
                } else if (intent.getAction().equals(VDS_SIP_UNAVAILABLE_CHECKED)) {
                    // Tapping the unavailable or missing-profile notice only dismisses it.
                    mNM.cancel(NOTIFY_SIP_PROFILE_MISSING);
                } else if (intent.getAction().equals(VDS_REGISTRATION_ERROR_CHECKED)) {
                    // Tapping the registration error notice dismisses it and opens MainActivity as
                    // a new task.
                    mNM.cancel(NOTIFY_SIP_REGISTER_FAILED);
                    Intent open = new Intent(getApplicationContext(), MainActivity.class);
                    open.setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(open);
                } else if (intent.getAction().equals(VDS_PROFILE_ERROR_CHECKED)) {
                    mNM.cancel(NOTIFY_SIP_PROFILE_MISSING);
                }
            }
        }

        return startMode;
    }

    /**
     * Tears down in reverse of onCreate: account listener, timer, wrapper, notifications,
     * receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called");

        AccountManager.get(this).removeOnAccountsUpdatedListener(this);

        if (checkRegister != null) {
            // cancel stops the pending check and purge drops it from the queue, so a destroyed
            // service does not fire a registration request.
            checkRegister.cancel();
            checkRegister.purge();
            checkRegister = null;
        }
        try {
            // Wrapped in try because the wrapper can be null or fail while releasing; either
            // exception is only logged so the rest of the cleanup still runs.
            sip_manager.release();
        }catch (Exception e) {
            Log.d(TAG, "Exception during releasing sip_manager, " + e.getMessage());
        }

        mNM.cancel(NOTIFY_SIP_PROFILE_MISSING);
        mNM.cancel(NOTIFY_SIP_REGISTER_FAILED);
        mNM.cancel(NOTIFY_INCOMING_CALL);
        sip_manager = null;

        unregisterReceiver(mSipEventReceiver);
        unregisterReceiver(mForegroundStatusReceiver);
    }

    public void closeLocalProfile() {
    }

    /**
     * Only started through intents; returning null means clients cannot bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String getStatusString() {
        String ret;

        switch (sip_status) {
            case SIP_STATUS_UNREGISTERED:
                ret = getResources().getString(R.string.lab_sip_unregistered);
                break;
            case SIP_STATUS_REGISTERING:
                ret = getResources().getString(R.string.lab_sip_registering);
                break;
            case SIP_STATUS_REGISTERED:
                ret = getResources().getString(R.string.lab_sip_registered);
                break;
            default:
                ret = getResources().getString(R.string.lab_sip_error);
        }
        return ret;
    }

    /**
     * Stores and broadcasts the status, then updates notifications: an error or unregistered
     * status posts the registration failure notice, registered clears both SIP notices, any other
     * status only broadcasts.
     */
    public void setSipStatus(int status) {
        sip_status = status;
        Intent i = new Intent(SIP_STATUS_ACTION);
        i.putExtra("status", getStatusString());
        i.putExtra("statusID", sip_status);
        sendBroadcast(i);

        switch (status) {
            case SIP_STATUS_ERROR_REGISTERING:
                notifySipRegisterError();
                break;
            case SIP_STATUS_REGISTERED:
                mNM.cancel(NOTIFY_SIP_PROFILE_MISSING);
                mNM.cancel(NOTIFY_SIP_REGISTER_FAILED);
                break;
            case SIP_STATUS_UNREGISTERED:
                notifySipRegisterError();
                break;
        }
    }

    /**
     * Saves the id as both account name and password entries, and the domain only once it is
     * known; mObjectID is not changed.
     */
    private void setObjectID(String objectID) {
        Log.d(TAG, "Called setObjectID with: " + objectID);
        SharedPreferences p = getSharedPreferences(SipService.SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = p.edit();

        edit.putString("pref_accountname", objectID);
        edit.putString("pref_accountpwd", objectID);
        if (SIP_SERVER_DOMAIN!=null) {
            edit.putString("pref_sipdomain", SIP_SERVER_DOMAIN);
        }

        edit.apply();
    }

    /**
     * Returns the name of the first account of that type, or null when there is none.
     */
    public String getObjectID() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zensavik.infiniteplay");
        String result = null;
        if (accounts.length > 0) {
            result = accounts[0].name;
        }
        Log.d(TAG, "Called getObjectID, returning: " + result);
        return result; // just the first
    }

    /**
     * Needs a non-null address because equals is called on it; the static domain is replaced only
     * when it differs. Registration is tried only when the wrapper exists and is neither
     * registered nor registering.
     */
    private void setServerAddress(String address, String user_secret) {
        if (!address.equals(SIP_SERVER_DOMAIN)) {
            Log.d(TAG, "Setting Sip domain to " + address);
            SIP_SERVER_DOMAIN = address;
            gotServerDomain = true;
        }
        Log.d(TAG, "  ### Set SIP_SERVER_DOMAIN = " + address);
        mSipSecret = user_secret;
        if (sip_manager != null) {
            boolean isRegistered = sip_manager.isRegistered();
            if (!isRegistered && !sip_manager.isRegistering())
                initializeLocalProfile();
        }
    }

    /**
     * Stored under "friendly_name"; the getter returns an empty string when it was never set.
     */
    private void setFriendlyName(String name) {
        Log.i(TAG, "setFriendlyName: " + name);
        SharedPreferences p = getSharedPreferences(SipService.SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        p.edit().putString("friendly_name", name).apply();
    }

    public String getFriendlyName() {
        SharedPreferences p = getSharedPreferences(SipService.SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        return p.getString("friendly_name", "");
    }

    /**
     * Stored as a set, so duplicates and order are lost: ["a", "b", "a"] comes back as two entries
     * in no fixed order.
     */
    private void setControllerFilter(ArrayList<String> filter) {
        Log.d(TAG, "Setting a filter of " + filter.size());
        SharedPreferences p = getSharedPreferences(SipService.SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        p.edit().putStringSet("filter", new HashSet<String>(filter)).apply();
    }

    /**
     * Returns a new list built from the stored set, empty when no filter was saved.
     */
    public List<String> getControllerFilter() {
        SharedPreferences p = getSharedPreferences(SipService.SIP_PREFERENCE_NAME, Context.MODE_MULTI_PROCESS);
        Set<String> hset = p.getStringSet("filter", new HashSet<String>());
        return new ArrayList<String>(hset);
    }

    /**
     * Runs a chain of early returns: no wrapper, registration in progress, already registered, or
     * no domain yet; only then does it build credentials.
     */
    public void initializeLocalProfile() {
        Log.d(TAG, "initializeLocalProfile");
        if (sip_manager == null) {
            Log.d(TAG, "Sip manager not initialized yet!!!");
            return;
        }

        try {
            SipWrapper.SipRegistrationState regState = sip_manager.getRegistrationState();
            if (regState ==  SipWrapper.SipRegistrationState.SRS_PROGRESS) {
                Log.d(TAG, "SipManager is already registering, skip this call");
                return;
            }
        }catch (Exception e) {
            // A failed state query is only logged, and the method goes on to the registered check.
            Log.d(TAG, "Exception checking registration state from initializeLocalProfile: " + e.getMessage());
        }

        if (sip_manager.isRegistered()) {
            Log.d(TAG, "SipManager seems already registered with server, do nothing here.");
            return;
        }

        String domain = SIP_SERVER_DOMAIN;
        if (domain == null) {
            Log.d(TAG, "Domain not found, wait for registration checker ...");
            return;
        }

        Log.d(TAG, "domain: " + domain);

        // Prefers the cached object id and falls back to the account lookup, turning null into an
        // empty string so the emptiness check below covers it.
        String username = mObjectID == null ? getObjectID(): mObjectID;
        if (username == null)
            username = "";

        String password = mSipSecret == null ? "": mSipSecret;
        Log.d(TAG, "username: " + username);
        Log.d(TAG, "password: " + (password.isEmpty() ? "" : "****"));

        // Any empty username, domain or password posts the missing-profile notice instead of
        // registering; tapping it starts this service with VDS_PROFILE_ERROR_CHECKED, which
        // cancels it.
        if (username.isEmpty() || domain.isEmpty() || password.isEmpty()) {
            Log.d(TAG, "No data available to build a sip profile!!");

            // login does not seems to be complete, notify the user
            Resources res = getResources();
            Intent done = new Intent(getApplicationContext(), SipService.class);
            done.setAction(VDS_PROFILE_ERROR_CHECKED);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, done, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = new NotificationCompat.Builder(this, channelID)
                    .setContentTitle(res.getString(R.string.noti_missing_profile_title))
                    .setContentText(res.getString(R.string.noti_missing_profile_text))
                    .setSmallIcon(R.drawable.ic_notify)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .build();

            Log.d(TAG, "Try notifying user about missing profile...");
            NotificationManagerCompat.from(this).notify(NOTIFY_SIP_PROFILE_MISSING, n);
        } else {
            registerProfile(username, password, domain);
        }
    }

    /**
     * Hands the credentials to the wrapper's addProfile.
     */
    public void registerProfile(String username, String password, String domain) {
        sip_manager.addProfile(username, password, domain);
    }

    /**
     * Tapping this notice starts the service with VDS_REGISTRATION_ERROR_CHECKED, which dismisses
     * it and opens MainActivity. Its PendingIntent uses request code 0 like the others, but the
     * different action keeps them apart.
     */
    private void notifySipRegisterError() {
        Resources res = getResources();

        Intent retry = new Intent(getApplicationContext(), SipService.class);
        retry.setAction(VDS_REGISTRATION_ERROR_CHECKED);
        PendingIntent pending = PendingIntent.getService(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, channelID)
                .setContentTitle(res.getString(R.string.noti_sip_register_error_title))
                .setContentText(res.getString(R.string.noti_sip_register_error_text))
                .setSmallIcon(R.drawable.ic_notify_nosip)
                .setContentIntent(pending)
                .build();

        NotificationManagerCompat.from(this).notify(NOTIFY_SIP_REGISTER_FAILED, n);
    }

    /**
     * Shares the NOTIFY_SIP_PROFILE_MISSING id, so VDS_SIP_UNAVAILABLE_CHECKED and
     * VDS_PROFILE_ERROR_CHECKED both cancel it.
     */
    private void notifySipUnavailable() {
        Intent done = new Intent(getApplicationContext(), SipService.class);
        done.setAction(VDS_SIP_UNAVAILABLE_CHECKED);
        PendingIntent pending = PendingIntent.getService(this, 0, done, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, channelID)
                .setContentTitle("SIP not available")
                .setContentText("This device seems not have sip support.")
                .setSmallIcon(R.drawable.ic_notify_nosip)
                .setContentIntent(pending)
                .build();

        NotificationManagerCompat.from(this).notify(NOTIFY_SIP_PROFILE_MISSING, n);
    }

    /**
     * The full-screen intent opens MainActivity with the ringing details; dismissing the notice
     * fires a hangup marked from "main", so swiping it away rejects the call.
     */
    private void notifyIncomingCall(String from, Intent main_intent) {
        Intent decline = new Intent(VDS_HANGUP_CALL);
        decline.setClass(this, SipService.class);
        decline.putExtra("object-id", from);
        decline.putExtra("from", "main");

        PendingIntent pending_intent = PendingIntent.getActivity(this, 0, main_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pending_dismiss_intent = PendingIntent.getService(this, 0, decline, PendingIntent.FLAG_UPDATE_CURRENT);

        // The title is the caller's display name from DevicesContentProvider; auto-cancel removes
        // the notice once it is tapped.
        Notification n = new NotificationCompat.Builder(this, channelID)
            .setContentTitle(DevicesContentProvider.getDeviceDisplayName(this, from))
            .setContentText(getString(R.string.noti_incoming_call_text))
            .setSmallIcon(R.drawable.ic_call_in)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setFullScreenIntent(pending_intent, true)
            .setDeleteIntent(pending_dismiss_intent)
            .build();

            NotificationManagerCompat.from(this).notify(NOTIFY_INCOMING_CALL, n);
    }

    /**
     * Each account of the expected type replaces mObjectID, so the last one in the array wins, and
     * registration is tried once per such account.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Log.d(TAG, "Check account changes...");
        for (Account account : accounts) {
            if (account.type.equals("com.zensavik.infiniteplay")) {
                Log.d(TAG, "Found new account");
                mObjectID = account.name;
                if (sip_manager == null) {
                    startSipManager();
                }
                initializeLocalProfile();
            }
        }
    }

    /**
     * Runs once on the timer thread; it reads the wrapper's isRegistered field directly and, while
     * unregistered, asks for a CMD_VDS_CHECK_SIPADDRESS command so that the domain and secret are
     * supplied.
     */
    class RegistrationChecker extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "RegistrationChecker start");

            if (sip_manager != null && !sip_manager.isRegistered) {
                Intent reg = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_CHECK_SIPADDRESS);
                startService(reg);
            }
            Log.i(TAG, "RegistrationChecker exiting.");
        }
    } // end RegistrationChecker

    /**
     * Countdown from incoming-call handling: it logs each tick and, on finish, stops the ringtone
     * and closes every call in the wrapper.
     */
    private class RingtoneTimeout extends CountDownTimer {
        private static final long DEFAULT_TIME = 30 * 1000;
        private static final long DEFAULT_INTERVAL = 1000;

        public RingtoneTimeout(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mRingtonePlayer.stopIncomingRingtone();
            sip_manager.closeAllCalls();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds left, so 12 500 ms logs as 12.
            Log.d(TAG, "Closing call in " + millisUntilFinished / 1000 + " seconds...");
        }
    }

    /**
     * Registered in onCreate; a missing "foreground" extra counts as background, which makes
     * incoming calls on Q or later use the notification.
     */
    private class ForegroundStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("zendelix.intent.action.FOREGROUND_STATUS_CHANGED")) {
                sMainActivityIsInForeground = intent.getBooleanExtra("foreground", false);
            }
        }
    }

    /**
     * Starts the ringback tone for callers not starting with "VOICEMAIL", and ends the ring
     * countdown and incoming ringtone on error, busy or connected events, including this service's
     * own broadcastError.
     */
    private class SipEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(SipService.SIP_EVENT_ACTION)) {
                String caller = intent.getStringExtra("object-id");

                int event = intent.getIntExtra("event-type", -1);

                switch (event) {
                    case CALL_EVENT_RINGING_BACK:
                        if (caller != null && !caller.startsWith("VOICEMAIL")) {
                            mRingtonePlayer.startRingBackTone(context);
                        }
                        break;
                    case CALL_EVENT_ERROR:
                    case CALL_EVENT_BUSY:
                    case CALL_EVENT_CONNECTED:
                        if (mRingTimeout != null) {
                            mRingTimeout.cancel();
                            mRingTimeout = null;
                        }
                        mRingtonePlayer.stopIncomingRingtone();
                        break;
                }
            }
        }
    }

    /**
     * Entry of mCallMap: objectId is the call's current id and may differ from its map key after
     * reconfiguration, sip_call is the wrapper's call object compared with equals, and
     * reconfigured enables the fallback lookup in searchCall.
     */
    public class CallInfo {
        public String objectId = null;
        public Object sip_call  = null;
        public boolean reconfigured = false;
    }
}
