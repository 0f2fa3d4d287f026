/*
 * Drives a side panel that lists callable devices and contacts in four tabs (reception desktops,
 * controllers, ringbells and a call registry) and slides in and out by animating its x position.
 * Three device lists are reloaded from the DevicesContract provider, and every loaded entry is
 * also put into mContactsMap, which the registry, click and lookup code use to resolve an object
 * id to a ContactInfo. The registry is rebuilt by an AsyncTask from RegistryDBHelper rows and
 * enriched with names and avatars from that map. Broadcasts from the service switch the reception
 * mode and trigger reloads, and mContextView decides which posted adapter actually reaches the
 * ListView. The owning MainActivity, set in onAttach, is needed by almost every method, so calls
 * are only valid between onAttach and onDetach.
 */
package com.zensavik.vds_phone;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.ContactInfo;
import com.zendelix.apps.vds_common_library.DevicesContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private final static String TAG = "ContactsFragment";
    private final static boolean mDebugEnabled = true;

    /**
     * Both log helpers prefix the message with a bracketed header naming the caller, and log only
     * while mDebugEnabled is true.
     */
    private static void logi(String hdr, String msg) {
        if (mDebugEnabled) Log.i(TAG, String.format("[%s] %s", hdr, msg));
    }

    private static void loge(String hdr, String msg) {
        if (mDebugEnabled) Log.e(TAG, String.format("[%s] %s", hdr, msg));
    }

    /**
     * Column names of the registry database rows, read through the cursors returned by
     * RegistryDBHelper.getAllRows in RegistryTask, checkRegistryList and cleanRegistryList.
     */
    private static final String REGISTRY_CONTACT_ID = "contact_id";
    private static final String REGISTRY_CALL_DIRECTION = "call_direction";
    private static final String REGISTRY_CALL_STATUS = "call_status";
    private static final String REGISTRY_TIMESTAMP = "timestamp";
    private static final String REGISTRY_SIPADDRESS = "sip_address";
    private static final String REGISTRY_DISPLAY_NAME = "display_name";
    private static final String REGISTRY_AVATAR = "avatar";

    private final long waitTimeout = 5000; //in milliseconds

    /**
     * Label written on every SIP address row that addContact inserts into the platform contacts.
     */
    public String MYTYPE = "Zendelix_Contact";
    /**
     * Columns requested from ContactsContract.Data by checkContactPresence; DATA4 is the column
     * where addContact stores the contact's SIP name.
     */
    public String[] PHONE_PROJECTION = new String[]{
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.SipAddress.TYPE,
                ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
                ContactsContract.Data.DATA4,
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
    };

    /**
     * Static, so it is shared by every instance of the fragment; onResume sets mWaiting whenever
     * it is still negative.
     */
    private static int mRuntimeVersion = -1;

    /**
     * Installed only by openPanel(long) and closePanel(long); it completes a delayed opening and
     * then undoes the one-off delay and listener so later plain animations start at once.
     */
    private class myAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationEnd(Animator animation) {
            logi("onAnimationEnd", "call");

            // An opening started by openPanel(long) leaves isOpen false until the slide finishes;
            // this is where the panel is finally marked open.
            if (isOpening) {
                isOpening = false;
                isOpen = true;
            }

            // Resetting the delay and dropping the listener keeps one delayed call from affecting
            // later animations on the shared ViewPropertyAnimator.
            mAnim.setStartDelay(0);
            mAnim.setListener(null);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            logi("onAnimationEnd", "call");
        }

        @Override
        public void onAnimationCancel(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }

    }

    /**
     * Shows the exchange button only while the owner activity reports a transfer mode other than
     * TM_NONE; with no attached activity nothing changes.
     */
    private void setCloseVisiblity() {
        Log.d(TAG, "setCloseVisiblity");

        MainActivity activity = mOwner;

        if (activity == null) {
            return;
        }

        if (activity.mTransferMode != MainActivity.TM_NONE) {
            mBtnExng.setVisibility(View.VISIBLE);
        } else {
            mBtnExng.setVisibility(View.GONE);
        }
    }

    /**
     * Handles three broadcast actions registered in onCreate: CONTACTS and COMMAND carry the
     * current reception flag or a readiness signal, and NOTIFY reports mode changes, device list
     * reloads and avatar changes.
     */
    public class CommandReceiver extends BroadcastReceiver {
        private static final String TAG = "CommandReceiver.";

        @Override
        public void onReceive(Context context, Intent intent) {
            logi("CommandReceiver.onReceive", "enter");

            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            logi("CommandReceiver.onReceive", "action: '" + action + "'");

            // A missing "command" extra reads as 0, which matches none of the handled cases here.
            if (action.equals("com.zensavik.intent.action.CONTACTS")) {

                int cmd = intent.getIntExtra("command", 0);

                logi("CommandReceiver.onReceive", "cmd: '" + CommonDefs.cmd_name.get(cmd) + "'");

                switch (cmd) {
                    case CommonDefs.CMD_VDS_RECEPTION:
                        boolean reception = intent.getBooleanExtra("value", false);

                        logi("CommandReceiver.onReceive", "reception mode: '" + reception);

                        // The boolean extra is mapped onto the two reception constants; false
                        // gives RM_DISABLED and true gives RM_ENABLED.
                        setReceptionMode(!reception ? RM_DISABLED : RM_ENABLED);

                        // This path only ever shows the reception button; hiding it is left to the
                        // NOTIFY mode change below.
                        if (reception) {
                            mBtnReception.setVisibility(View.VISIBLE);
                        }

                        // The reception flag picks the first tab only while no tab has been chosen
                        // yet, so a tab the user already opened is left as it is.
                        if (mContextView == CONTEXT_VIEW.UNKNOWN) {
                            if (reception) {
                                showReception(true);
                            } else {
                                showContacts(true);
                            }
                        }
                        break;
                }

            } else if (action.equals("com.zensavik.intent.action.NOTIFY")) {
                // NOTIFY carries its own command codes for mode changes, device list reloads and
                // avatar changes.
                int command = intent.getIntExtra("command", 0);

                logi("CommandReceiver/onReceive()", "Got command " + command + ": '" + CommonDefs.cmd_name.get(command) + "'");

                switch (command) {
                    case CommonDefs.CMD_VDS_RECEPTION_MODE_CHANGE:
                        int mode = intent.getIntExtra("mode", 0);

                        logi("CommandReceiver.onReceive", "reception mode: '" + mode);

                        // Here the mode is an int: 0 means disabled and any other value means
                        // enabled, so 1 and 5 both give RM_ENABLED.
                        if (mode == 0) {
                            setReceptionMode(RM_DISABLED);
                        } else {
                            setReceptionMode(RM_ENABLED);
                        }

                        mBtnReception.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);

                        // Turning reception off while its tab is showing moves the panel to
                        // contacts; with no tab chosen yet, showDefault picks one from the new
                        // mode.
                        if (mode == 0
                        && mContextView == CONTEXT_VIEW.RECEPTION) {
                            showContacts(true);
                        } else if (mContextView == CONTEXT_VIEW.UNKNOWN) {
                            showDefault(true);
                        }
                        break;
                    // The map is emptied first so that ids of devices no longer in the provider
                    // are dropped; each forced reload then puts the current entries back.
                    case CommonDefs.CMD_VDS_DEVICE_LIST:
                        mContactsMap.clear();

                        updateDesktops(true);
                        updateControllers(true);
                        updateRingbells(true);
                        updateRegistryList(true);
                        break;
                    // The id and path are only logged; the lists that show avatars are reloaded
                    // with force so that they read the new avatar from the provider and the
                    // registry database.
                    case CommonDefs.CMD_VDS_CONTACT_AVATAR_CHANGE:
                        String id = intent.getStringExtra("object_id");
                        String path = intent.getStringExtra("path");

                        logi("CommandReceiver.onReceive()", "manage command 'CMD_VDS_CONTACT_AVATAR_CHANGE'");
                        logi("CommandReceiver.onReceive()", "  object_id : '" + id + "'");
                        logi("CommandReceiver.onReceive()", "       path : '" + path + "'");

                        updateDesktops(true);
                        updateControllers(true);
                        updateRegistryList(true);
                        break;
                }

            } else if (action.equals("com.zensavik.intent.action.COMMAND")) {

                // COMMAND reuses the reception handling of the CONTACTS action and adds the
                // readiness signal from the SOAP layer.
                int cmd = intent.getIntExtra("command", 0);

                switch (cmd) {
                    case CommonDefs.CMD_VDS_SOAP_READY:
                        logi("CommandReceiver/onReceive", "manage CMD_VDS_SOAP_READY");

                        // Once the SOAP layer is ready, the service is asked for the contacts of
                        // this device, identified by the owner's object id.
                        Intent get_history = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_GET_CONTACTS);

                        get_history.putExtra("objectID", mOwner.mObjectID);
                        getActivity().startService(get_history);

                        // Marks that a contacts reply is now pending.
                        mWaiting = true;
                        // falls through
                    default:
                        loge("CommandReceiver/onReceive", "command unknown");
                        break;
                    case CommonDefs.CMD_VDS_RECEPTION:
                        boolean reception = intent.getBooleanExtra("value", false);

                        logi("CommandReceiver.onReceive", "reception mode: '" + reception);

                        setReceptionMode(!reception ? RM_DISABLED : RM_ENABLED);

                        if (reception) {
                            mBtnReception.setVisibility(View.VISIBLE);
                        }

                        // As for the CONTACTS action, the flag chooses a tab only while
                        // mContextView is still UNKNOWN.
                        if (mContextView == CONTEXT_VIEW.UNKNOWN) {
                            if (reception) {
                                showReception(true);
                            } else {
                                showContacts(true);
                            }
                        }
                        break;
                }
            }
        }

    }

    /**
     * Which tab the panel shows; UNKNOWN lasts from onCreate until the first show call, and the
     * posted adapter updates compare against it.
     */
    public enum CONTEXT_VIEW {
        UNKNOWN,
        RECEPTION,
        CONTACTS,
        RINGBELLS,
        REGISTRY,
    }

    /**
     * Reception mode values; RM_NULL means no mode has been received yet, and only RM_ENABLED
     * makes showDefault and openPanel choose the reception tab.
     */
    private static final int RM_NULL     = 0;
    private static final int RM_ENABLED  = 10;
    private static final int RM_DISABLED = 20;

    /**
     * Static, so the mode received by one fragment instance is seen by any later instance in the
     * same process.
     */
    private static int mReceptionMode = RM_NULL;

    private void setReceptionMode(int mode) {
        mReceptionMode = mode;

        logi("setReceptionMode", "mReceptionMode is now: '" + receptionModeToString(mode) + "'");
    }

    /**
     * Maps a reception mode to its constant's name for logging; any other value gives "(unknown)".
     */
    static String receptionModeToString(int mode) {
        String result;

        switch (mode) {
            case RM_NULL: result     = "RM_NULL";     break;
            case RM_ENABLED: result  = "RM_ENABLED";  break;
            case RM_DISABLED: result = "RM_DISABLED"; break;
            default: result = "(unknown)"; break;
        }

        return result;
    }

    private int getReceptionMode() {
        logi("setReceptionMode", "mReceptionMode: '" + receptionModeToString(mReceptionMode) + "'");

        return mReceptionMode;
    }

    /**
     * The panel state: isOpen is its resting state, and isOpening is true only during a delayed
     * opening started by openPanel(long).
     */
    private boolean isOpen = true, isOpening = false;
    /**
     * The panel's x when open and when closed; set by the first layout pass and recomputed on
     * configuration changes.
     */
    public float startingX = 0, endingX = 0;
    private View mView;
    private int mWidth;
    private ViewPropertyAnimator mAnim;
    private ImageView mBtnContacts, mBtnRegistry, mBtnExng, mBtnReception, mBtnRingbells;
    private TextView mTitle;
    private ListView mListView;
    /**
     * The three device lists are created lazily by their update methods and then cleared and
     * refilled in place, so an adapter built earlier keeps the same list object.
     */
    private ArrayList<ContactInfo> mDesktopList = null;
    private ArrayList<ContactInfo> mControllerList = null;
    private ArrayList<ContactInfo> mRingbellList = null;
    /**
     * Object id to ContactInfo for every entry loaded into the three lists plus the voicemail
     * entry; a later put with the same id replaces the earlier one.
     */
    private HashMap<String, ContactInfo> mContactsMap = new HashMap<String, ContactInfo>();

    private Integer clickedContactPos = null;
    /**
     * Rebuilt by RegistryTask and read by the lookups, onItemClick and the adapter; list positions
     * line up with registry rows in the order the database returned them.
     */
    private ArrayList<RegistryInfo> registry_summary = null;
    /**
     * The running registry task, if any; updateRegistryList cancels it before starting a new one
     * and onPostExecute clears it.
     */
    private RegistryTask registry_task = null;

    /**
     * Request code compared in onActivityResult.
     */
    private int myRequestCode = 10;
    private long resumeTimestamp = 0;

    /**
     * Reads all registry rows off the UI thread, fills in missing display names and current
     * avatars, writes changed rows back, and hands the result to the ListView when the registry
     * tab is showing.
     */
    private class RegistryTask extends AsyncTask<Boolean, Void, Void> {

        protected Void doInBackground(Boolean... params) {
            boolean force = params[0];

            long timestamp = System.currentTimeMillis();

            logi("updateRegistryList (AsyncTask.doInBackground)", "begin create registry_summary (timestamp: " + timestamp + " ms)");

            // Without force the rows are reread only when there is no summary or it is empty.
            boolean run = registry_summary == null || registry_summary.isEmpty() || force;

            if (run) {
                logi("RegistryTask", "create");
                // A fresh list replaces the field at once, so lookups made while the loop runs
                // scan only the rows added so far.
                registry_summary = new ArrayList<RegistryInfo>();

                RegistryDBHelper regDB = RegistryDBHelper.getInstance(getActivity());
                Cursor result = null;

                try {
                    result = regDB.getAllRows();
                } catch (Exception e) {
                    loge("updateRegistryList (AsyncTask.doInBackground)", "error query database: " + e.getMessage());
                }

                // A failed query leaves result null; the summary then stays empty and
                // onPostExecute shows an empty registry.
                if (result != null) {
                    if (result.getCount() > 0) {
                        logi("updateRegistryList (AsyncTask.doInBackground)", "got " + result.getCount() + " rows");

                        try {
                            // Indexes are resolved once before the loop; a missing column gives -1
                            // and the read that follows throws, which ends the loop through the
                            // catch below.
                            int ID = result.getColumnIndex(REGISTRY_CONTACT_ID);
                            int DIR = result.getColumnIndex(REGISTRY_CALL_DIRECTION);
                            int STATUS = result.getColumnIndex(REGISTRY_CALL_STATUS);
                            int DATE = result.getColumnIndex(REGISTRY_TIMESTAMP);
                            int ADDR = result.getColumnIndex(REGISTRY_SIPADDRESS);
                            int NAME = result.getColumnIndex(REGISTRY_DISPLAY_NAME);
                            int AVAT = result.getColumnIndex(REGISTRY_AVATAR);

                            while (result.moveToNext()) {
                                RegistryInfo objRegInfo = new RegistryInfo();

                                objRegInfo.id = result.getString(ID);
                                objRegInfo.callDirection = result.getInt(DIR);
                                objRegInfo.callStatus = RegistryInfo.CallStatus.fromInt(result.getInt(STATUS));
                                // The stored millisecond timestamp is turned into display text
                                // such as "Today 14:05" by getRegistryDate.
                                objRegInfo.date = getRegistryDate(result.getLong(DATE));

                                objRegInfo.sipAddress = result.getString(ADDR);
                                objRegInfo.displayName = result.getString(NAME);
                                objRegInfo.avatar = result.getString(AVAT);

                                // Rows without an id or SIP address are neither written back nor
                                // shown.
                                if (objRegInfo.id == null || objRegInfo.sipAddress == null) {
                                    Log.e(TAG, "bad id or address, skip entry");
                                    continue;
                                }

                                // getContactDisplayName falls back to the id itself, so a row with
                                // a non-empty id and no stored name gets the id as its name and is
                                // saved.
                                String displayName = getContactDisplayName(objRegInfo.id);
                                String avatar = getContactAvatar(objRegInfo.id);

                                boolean save = false;

                                if (objRegInfo.displayName == null && displayName != null) {
                                    objRegInfo.displayName = displayName;
                                    save = true;
                                }

                                // A non-empty avatar from the contacts map, or from an earlier row
                                // with the same id, replaces the stored one and forces a write
                                // even when it is unchanged.
                                if (avatar != null && !avatar.isEmpty()) {
                                    logi("updateRegistryList", String.format("Update registry avatar from '%s' to '%s'", objRegInfo.avatar, avatar));

                                    objRegInfo.avatar = avatar;
                                    save = true;
                                }

                                if (save) {
                                    RegistryDBHelper.getInstance(getActivity()).updateRows(objRegInfo.id, objRegInfo.sipAddress, objRegInfo.displayName, objRegInfo.avatar);
                                }

                                // Rows are added in cursor order, which is the order onItemClick
                                // indexes by position.
                                registry_summary.add(objRegInfo);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "(updateRegistryList) we got an exception: " + e.getMessage());
                        }
                    } else {
                        logi("updateRegistryList (AsyncTask.doInBackground)", "no rows available");
                    }

                    result.close();
                }

                long timeEnd = System.currentTimeMillis();

                logi("updateRegistryList (AsyncTask.doInBackground)", "done create registry_smmary (timestamp: " + timeEnd + " ms)");
                logi("updateRegistryList (AsyncTask.doInBackground)", "total time: " + (timeEnd-timestamp) + " ms)");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            logi("onPostExecute", "ready");

            if (mContextView == CONTEXT_VIEW.REGISTRY) {
                final Activity owner = getActivity();

                if (owner != null) {
                    RegistryAdapter adapter;

                    if (registry_summary != null) {
                        adapter = new RegistryAdapter(owner.getApplicationContext(), registry_summary);
                    } else {
                        adapter = new RegistryAdapter(owner.getApplicationContext(), new ArrayList<RegistryInfo>());
                    }

                    Log.d(TAG, "Setting registry adapter");

                    mListView.setAdapter(adapter);
                }
            }

            // Clearing the field lets the next updateRegistryList start without cancelling a
            // finished task.
            registry_task = null;
        }
    }

    public ContactsFragment() {
    }

    /**
     * Registers the broadcast receiver for the three actions through the owner, which onAttach has
     * already set because the platform attaches a fragment before creating it; onDestroy
     * unregisters it.
     */
    @Override
		public void onCreate(Bundle savedInstanceState) {
        logi("onCreate", "enter");

        super.onCreate(savedInstanceState);

        mReceiver = new CommandReceiver();

        mFilter = new IntentFilter("com.zensavik.intent.action.CONTACTS");
        mFilter.addAction("com.zensavik.intent.action.NOTIFY");
        mFilter.addAction("com.zensavik.intent.action.COMMAND");

        mOwner.registerReceiver(mReceiver, mFilter);

        // No tab is chosen until a reception message, onResume or a button click picks one.
        mContextView = CONTEXT_VIEW.UNKNOWN;

        logi("onCreate", "leave");
    }

    /**
     * Inflates the panel, wires the five tab buttons and the list to this fragment, and waits for
     * the first layout to learn the panel's open and closed positions.
     */
    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.contact_list_fragment, container, false);

        // A one-shot layout listener: the panel's width and x are only known once layout is done,
        // and a closePanel call made earlier is replayed here.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        logi("onGlobalLayout", "finished layout, doClosePanel=" + doClosePanel);
                        mWidth = mView.getWidth();
                        int minScreenDp = getResources().getConfiguration().screenWidthDp;
                        logi("onGlobalLayout", "configuration screen width = " +minScreenDp);

                        ViewTreeObserver obs = mView.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);

                        // Closed means shifted right by the panel's own width; with x = 600 and
                        // width = 400 the panel slides to 1000.
                        startingX = mView.getX();
                        endingX = startingX + mWidth;

                        // After this, closePanel animates directly instead of deferring through
                        // doClosePanel.
                        layoutDone = true;

                        Log.d(TAG, "Fragment coords: " + startingX + " - " + endingX);

                        if (doClosePanel) {
                            closePanel();
                        }
                        doClosePanel = false;
                    }
                }
        );

        // One animator is shared by every open and close call, so a new target replaces any
        // running animation of the x property.
        mAnim = mView.animate();

        mAnim.setDuration(500);
        mBtnContacts = (ImageView) mView.findViewById(R.id.btn_contacts);
        mBtnRegistry = (ImageView) mView.findViewById(R.id.btn_registry);
        mBtnExng = (ImageView) mView.findViewById(R.id.btn_exng);
        mBtnReception = (ImageView) mView.findViewById(R.id.btn_reception);
        // The reception tab stays hidden until a message reports reception as enabled.
        mBtnReception.setVisibility(View.GONE);
        mBtnRingbells = (ImageView) mView.findViewById(R.id.btn_ringbells);

        mBtnContacts.setOnClickListener(this);
        mBtnRegistry.setOnClickListener(this);
        mBtnExng.setOnClickListener(this);
        mBtnReception.setOnClickListener(this);
        mBtnRingbells.setOnClickListener(this);

        mTitle = (TextView) mView.findViewById(R.id.contact_title);

        mListView = (ListView) mView.findViewById(R.id.contact_list);
        mListView.setOnItemClickListener(this);

        return mView;
    }

    /**
     * Recomputes both panel positions from the new display width, so the panel sits against the
     * right edge whatever its old x was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, ">>>>>>>>>>>>>>> CONFIGURATION CHANGED!!!!! isOpening=" + isOpening);
        Point size = new Point();
        mOwner.getWindowManager().getDefaultDisplay().getSize(size);
        Log.d(TAG, "Current width: " + size);
        Log.d(TAG, "Current x of Contacts: " + mView.getX());

        // With a display 1280 wide and a panel 400 wide, open x becomes 880 and closed x becomes
        // 1380, a further 100 past the right edge.
        endingX = size.x+100;
        startingX = size.x-mWidth;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        // Only the bottom margin is set, taken from a dimension resource that can differ per
        // configuration.
        layoutParams.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.contact_fragment_mBottom));

        // A panel that is opening or closed is moved to its new target; a panel that is already
        // open is not moved here.
        if(isOpening) {
            mAnim.x(startingX);
        } else if(!isOpen) {
            Log.d(TAG, "Forcing re-closing panel position: " + endingX);
            mAnim.x(endingX);
        }

        mView.setLayoutParams(layoutParams);
    }

    /**
     * Keeps the attaching activity as MainActivity; the cast throws if the host is any other
     * activity.
     */
    @SuppressWarnings("deprecation")
		@Override
    public void onAttach(Activity activity) {
        logi("onAttach", "enter");

        super.onAttach(activity);
        mOwner = (MainActivity) activity;
    }

    /**
     * Drops the owner reference; after this any method that reads mOwner must not be called.
     */
    @Override
		public void onDetach() {
        Log.d(TAG, "[onDetach]");

        super.onDetach();

        mOwner = null;
    }

    private CONTEXT_VIEW mContextView = CONTEXT_VIEW.UNKNOWN;

    /**
     * Refreshes everything on each resume: the exchange button, the reception mode asked from the
     * service, and all four lists with force.
     */
    @Override
    public void onResume() {
        super.onResume();

        logi("onResume", "enter");
        logi("onResume", "           mReady : " + mReady);
        logi("onResume", "         mWaiting : " + mWaiting);
        logi("onResume", "configuration screen width = " + getResources().getConfiguration().screenWidthDp);

        setCloseVisiblity();

        resumeTimestamp = System.currentTimeMillis();

        logi("onCreateView", "send intent with command CMD_VDS_RECEPTION");

        // The "get" mode asks the service for the current reception state, which comes back as a
        // CMD_VDS_RECEPTION broadcast handled by the receiver.
        Intent getReception = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_RECEPTION);

        getReception.putExtra("mode", "get");
        mOwner.startService(getReception);

        // Forced reloads so that device changes made while paused appear.
        updateDesktops(true);
        updateControllers(true);
        updateRingbells(true);

        updateRegistryList(true);

        // The history stays when shown for a missed call (MainActivity shows it before this runs).
        if (mContextView != CONTEXT_VIEW.REGISTRY)
            showDefault(true);

        mReady = true;

        if (mRuntimeVersion < 0) {
            mWaiting = true;
        }

        logi("onResume()", "leave");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unregisters the receiver from the activity and empties the shared map and the three lists
     * that the update methods created.
     */
    @Override
		public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(mReceiver);

        mContactsMap.clear();
        mRingbellList.clear();
        mControllerList.clear();
        mDesktopList.clear();

        logi("ContactsFragment.onDestroy()", "destroy ContactsFragment instance");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Slides the panel to its open x and redraws the current tab without forcing a reload; an
     * already open panel is left alone.
     */
    public void openPanel() {
        logi("openPanel", "isOpen: " + isOpen);

        if (isOpen) {
            return;
        }

        // During a delayed opening isOpen stays false until myAnimatorListener sees the end of the
        // slide.
        if (!isOpening) {
            isOpen = true;
        }

        mAnim.x(startingX);

        logi("openPanel()", "Update GUI (mContextView: '" + mContextView + "')");

        setCloseVisiblity();

        // The tab is redrawn without force, so each show call returns at once if its tab is
        // already current, and only an UNKNOWN view gets its tab chosen and loaded.
        switch (mContextView) {
            case CONTACTS:
                showContacts(false);
                break;

            case REGISTRY:
                showRegistry(false);
                break;

            case RECEPTION:
                showReception(false);
                break;

            case RINGBELLS:
                showRingbells(false);
                break;

            // With no tab chosen, an enabled reception mode picks reception; RM_NULL and
            // RM_DISABLED both pick contacts.
            default:
                if (getReceptionMode() == RM_ENABLED) {
                    showReception(false);
                } else {
                    showContacts(false);
                }
                break;
        }
    }

    /**
     * Opens after the given delay in milliseconds; isOpening keeps the panel counted as not open
     * until the listener runs at the end.
     */
    public void openPanel(long delay) {
        mAnim.setStartDelay(delay);

        // A new listener per call; it clears the delay and removes itself when the animation ends.
        mAnim.setListener(new myAnimatorListener());

        isOpening = true;
        openPanel();
    }

    /**
     * doClosePanel holds a close request made before the first layout, which the layout listener
     * then carries out.
     */
    private boolean layoutDone = false, doClosePanel = false;

    /**
     * Slides the panel to its closed x; if the panel is not open, any delayed opening is cancelled
     * and the panel stays where it is.
     */
    public void closePanel()
    {
        logi("closePanel()", "enter (isOpen: " + isOpen + ")");

        if (!isOpen) {
            if (isOpening) {
                mAnim.cancel();
                isOpening = false;
            }

            logi("closePanel", "skipping because isOpening");
            return;
        }

        // Before the first layout, with a coordinate still at 0, the request is deferred instead
        // of animating to an unknown x.
        if(!layoutDone && (startingX == 0 || endingX == 0)) {
            doClosePanel = true;

            logi("closePanel", "skipping because !layoutDone");
            return;
        }

        isOpen  = false;
        mAnim.x(endingX);
    }

    /**
     * Closes after the given delay in milliseconds, using the same one-off listener as
     * openPanel(long).
     */
    public void closePanel(long delay) {
        mAnim.setStartDelay(delay);

        mAnim.setListener(new myAnimatorListener());
        closePanel();
    }

    /**
     * Resolves an id to a name from the contacts map, then from the registry summary, and finally
     * falls back to the id; null or empty ids give null.
     */
    public String getContactDisplayName(String objectID) {
        Log.d(TAG, "[getContactDisplayName] find displayName for contact with id " + objectID);

        String result = null;

        if (objectID == null || objectID.isEmpty()) {
            Log.d(TAG, "Invalid object id requested: " + objectID);
            return null;
        }

        // A map entry whose name is null does not stop the search; the registry summary is tried
        // next.
        if (mContactsMap.containsKey(objectID)) {
            result = mContactsMap.get(objectID).displayName;
        }

        // Linear scan stopping at the first entry with the same id; an entry that throws, for
        // example one with a null id, is logged and skipped.
        if (result == null && registry_summary != null) {
            for (int counter = 0; counter < registry_summary.size(); counter += 1) {
                try {
                    RegistryInfo reg_obj = registry_summary.get(counter);

                    if (reg_obj.id.contentEquals(objectID)) {
                        result = reg_obj.displayName;
                        break;
                    }
                } catch (Exception e) {
                    loge("getContactDisplayName()", "got an exception while processing RegistryInfo at index " + counter);
                }
            }
        }

        // With no name anywhere, the id is returned, so "D7" unknown to both sources gives "D7".
        if (result == null) {
            result = objectID;
        }

        Log.i(TAG, "getContactDisplayName() " + String.format("result: '%s'", result));

        return result;
    }

    /**
     * Resolves an id to an avatar from the contacts map, then from the registry summary; null or
     * empty ids and ids found in neither give null.
     */
    public String getContactAvatar(String objectID) {
        logi("getContactAvatar()", String.format("find avatar for contact with id '%s'", objectID));

        String result = null;
        boolean found = false;

        if (objectID == null || objectID.isEmpty()) {
            Log.d(TAG, "Invalid objectId requested: " + objectID);
            return null;
        }

        // A map entry ends the search even when its avatar is null.
        if (mContactsMap.containsKey(objectID)) {
            result = mContactsMap.get(objectID).avatar;
            found = true;
        }

        // Only the first registry entry with the same id counts; if its avatar is null the
        // exception is caught and scanning continues with later entries.
        if (!found && registry_summary != null) {
            for (int counter = 0; counter < registry_summary.size(); counter += 1) {
                try {
                    logi("getContactDisplayName()", String.format("process RegistryInfo with id '%s'", registry_summary.get(counter).id));

                    if (registry_summary.get(counter).id.contentEquals(objectID)) {
                        String avatar = registry_summary.get(counter).avatar;

                        // An avatar containing "CallCameraShot" is not returned; the scan stops at
                        // that entry with a null result.
                        if (!avatar.contains("CallCameraShot")) {
                            result = avatar;
                            found = true;
                        }
                        break;
                    }
                } catch (Exception e) {
                    loge("getContactDisplayName()", "got an exception while processing RegistryInfo at index " + counter);
                    continue;
                }
            }
        }


        if (!found) {
            loge("getContactAvatar()", "avatar not found for id '" + objectID);
        }

        loge("getContactAvatar()", "result: '" + result + "'");

        return result;
    }

    /**
     * Reloads the reception desktop list from the provider and posts an adapter that is set only
     * if the reception tab is current when the post runs.
     */
    synchronized void updateDesktops(boolean force) {
        logi("updateDesktops", "call (force: " + force + ")");

        // Without force, a list that already has entries is kept and only the adapter is posted
        // again.
        boolean update = (mDesktopList == null || mDesktopList.isEmpty() || force);

        if (update) {
            // Each device list uses the provider's base URI plus its own path: desktops here,
            // contacts for controllers, ringbells for ringbells.
            Uri uri = Uri.parse(DevicesContract.CONTENT_URI + "/desktops");
            Cursor cursor = mOwner.getContentResolver().query(uri, null, null, null, null);

            // The list is cleared in place rather than replaced, so adapters made earlier share
            // this object and see the new rows.
            if (mDesktopList == null) {
                mDesktopList = new ArrayList<ContactInfo>();
            }

            mDesktopList.clear();

            if(cursor != null && cursor.getCount() > 0) {

                while(cursor.moveToNext()) {
                    ContactInfo contact = new ContactInfo();

                    contact.id = cursor.getString(cursor.getColumnIndex("object_id"));
                    // The stored type is an ordinal of CommonDefs.DeviceType; a value outside its
                    // range throws here.
                    contact.type = CommonDefs.DeviceType.values()[cursor.getInt(cursor.getColumnIndex("type"))];

                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String dpName = cursor.getString(cursor.getColumnIndex("display_name"));

                    // Name choice: display_name if set and not just the id, else description, else
                    // the id; a row with id "D1", display_name "D1" and description "Hall" is
                    // named "Hall".
                    if (dpName != null && !dpName.isEmpty() && !dpName.contentEquals(contact.id)) {
                        contact.displayName = dpName;
                    } else if(description != null && !description.isEmpty()) {
                        contact.displayName = description;
                    } else {
                        contact.displayName = contact.id;
                    }

                    contact.address = cursor.getString(cursor.getColumnIndex("sipuri"));
                    contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));

                    // Only the value 1 counts as true for both flags; 0 and any other value give
                    // false.
                    if (cursor.getInt(cursor.getColumnIndex("is_connected")) == 1) {
                        contact.is_connected = true;
                    } else {
                        contact.is_connected = false;
                    }

                    if (cursor.getInt(cursor.getColumnIndex("is_configured")) == 1) {
                        contact.is_configuration_valid = true;
                    } else {
                        contact.is_configuration_valid = false;
                    }

                    logi("updateDesktops", "add controller with id '" + contact.id + "'");

                    mDesktopList.add(contact);

                    // Every loaded desktop also becomes reachable through getContact, onItemClick
                    // and the name and avatar lookups.
                    mContactsMap.put(contact.id, contact);
                }

                cursor.close();
            }
        } else {
            logi("updateDesktops", "do not update desktop list");
        }

        logi("updateDesktops", "mContextView: " + mContextView);

        // Posting queues the adapter change on the list's UI thread, after any tab switch made in
        // the same pass.
        mListView.post(new Runnable() {

            // The adapter is built when the post is made, on the calling thread, and holds the
            // list object itself.
            final ContactAdapter adapter = new ContactAdapter(mOwner, mDesktopList);

            @Override
            public void run() {
                if (mContextView == CONTEXT_VIEW.RECEPTION) {
                    mListView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Reloads the controller list with a voicemail entry at its head and posts an adapter that is
     * set only if the contacts tab is current when the post runs.
     */
    synchronized void updateControllers(boolean force) {
        logi("updateControllers", "call (force: " + force + ")");

        // Without force, a list that already has entries is kept; showContacts(false),
        // onActivityResult and updateRegistryList rely on this to avoid requerying.
        boolean update = (mControllerList == null || mControllerList.isEmpty() || force);

        if (update) {
            Uri uri = Uri.parse(DevicesContract.CONTENT_URI + "/contacts");
            Cursor cursor = mOwner.getContentResolver().query(uri, null, null, null, null);

            if (mControllerList == null) {
                mControllerList = new ArrayList<ContactInfo>();
            }

            // The voicemail entry is added even when the query fails or returns no rows, so the
            // list always has at least that one entry after a reload.
            mControllerList.clear();

            {
                // voicemail entry heads the controller list
                ContactInfo contact = new ContactInfo();

                // The voicemail id is "VOICEMAIL" plus the master object id; its address is empty
                // and it is always marked connected and configured.
                contact.id = "VOICEMAIL" + mOwner.getMasterObjectId();
                contact.sipName = contact.id;
                contact.address = "";
                contact.displayName = getResources().getString(R.string.menu_voicemail);
                contact.is_connected = true;
                contact.is_configuration_valid = true;

                mControllerList.add(contact);
                mContactsMap.put(contact.id, contact);

            }

            // Provider rows follow the voicemail entry, with the same name choice and flag reading
            // as the desktop list.
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext()) {
                    ContactInfo contact = new ContactInfo();

                    contact.id =        cursor.getString(cursor.getColumnIndex("object_id"));
                    contact.type =      CommonDefs.DeviceType.values()[cursor.getInt(cursor.getColumnIndex("type"))];

                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String dpName = cursor.getString(cursor.getColumnIndex("display_name"));

                    if(dpName != null && !dpName.isEmpty() && !dpName.contentEquals(contact.id)) {
                        contact.displayName = dpName;
                    } else if (description != null && !description.isEmpty()) {
                        contact.displayName = description;
                    } else {
                        contact.displayName = contact.id;
                    }

                    contact.address =   cursor.getString(cursor.getColumnIndex("sipuri"));
                    contact.avatar =    cursor.getString(cursor.getColumnIndex("avatar"));

                    if (cursor.getInt(cursor.getColumnIndex("is_connected")) == 1) {
                        contact.is_connected = true;
                    } else {
                        contact.is_connected = false;
                    }

                    if (cursor.getInt(cursor.getColumnIndex("is_configured")) == 1) {
                        contact.is_configuration_valid = true;
                    } else {
                        contact.is_configuration_valid = false;
                    }

                    logi("onCreateView", "add controller with id '" + contact.id + "'");

                    mControllerList.add(contact);

                    mContactsMap.put(contact.id, contact);
                }
            }

            // Unlike the desktop and ringbell loaders, the cursor is closed here whenever it is
            // not null.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            logi("updateControllers", "do not update controller list");
        }

        logi("updateControllers", "mContextView: " + mContextView);

        // The adapter is set only while the contacts tab is current; other tabs keep their own
        // adapter.
        mListView.post(new Runnable()
        {
            final ContactAdapter adapter = new ContactAdapter(mOwner, mControllerList);

            @Override
            public void run()
            {
                if (mContextView == CONTEXT_VIEW.CONTACTS) {
                    mListView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Reloads the ringbell list the same way as the desktop list and posts an adapter that is set
     * only if the ringbells tab is current when the post runs.
     */
    synchronized void updateRingbells(boolean force) {
        logi("updateRingbells", "call (force: " + force + ")");

        boolean update = (mRingbellList == null || mRingbellList.isEmpty() || force);

        if (update) {
            // Ringbell rows come from the ringbells path of the same provider.
            Uri uri = Uri.parse(DevicesContract.CONTENT_URI + "/ringbells");
            Cursor cursor = mOwner.getContentResolver().query(uri, null, null, null, null);

            if (mRingbellList == null) {
                mRingbellList = new ArrayList<ContactInfo>();
            }

            mRingbellList.clear();

            if(cursor != null && cursor.getCount() > 0) {

                while(cursor.moveToNext()) {
                    ContactInfo contact = new ContactInfo();

                    contact.id = cursor.getString(cursor.getColumnIndex("object_id"));
                    contact.type = CommonDefs.DeviceType.values()[cursor.getInt(cursor.getColumnIndex("type"))];

                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String dpName = cursor.getString(cursor.getColumnIndex("display_name"));

                    if(dpName != null && !dpName.isEmpty() && !dpName.contentEquals(contact.id)) {
                        contact.displayName = dpName;
                    } else if(description != null && !description.isEmpty()) {
                        contact.displayName = description;
                    } else {
                        contact.displayName = contact.id;
                    }

                    contact.address = cursor.getString(cursor.getColumnIndex("sipuri"));
                    contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));

                    if (cursor.getInt(cursor.getColumnIndex("is_connected")) == 1) {
                        contact.is_connected = true;
                    } else {
                        contact.is_connected = false;
                    }

                    if (cursor.getInt(cursor.getColumnIndex("is_configured")) == 1) {
                        contact.is_configuration_valid = true;
                    } else {
                        contact.is_configuration_valid = false;
                    }

                    logi("onCreateView", "add controller with id '" + contact.id + "'");

                    mRingbellList.add(contact);

                    mContactsMap.put(contact.id, contact);
                }

                cursor.close();
            }
        } else {
            logi("updateRingbells", "do not update ringbell list");
        }

        logi("updateRingbells", "mContextView: " + mContextView);

        // Like the other loaders, the adapter wraps the list object that is refilled in place.
        mListView.post(new Runnable() {
            final ContactAdapter adapter = new ContactAdapter(mOwner, mRingbellList);

            @Override
            public void run() {
                if (mContextView == CONTEXT_VIEW.RINGBELLS) {
                    mListView.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Starts a new RegistryTask and makes sure the controller and ringbell lists exist, since the
     * registry task resolves names and avatars through the contacts map they fill.
     */
    public synchronized void updateRegistryList(boolean force) {
        logi("updateRegistryList", "Called" );

        // Posted to the UI thread; with force false those lists are requeried only if empty,
        // otherwise just their adapters are posted again.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateControllers(false);
                    updateRingbells(false);
                }
            });
        }

        // cancel(false) does not interrupt a running query, but a cancelled AsyncTask does not
        // reach onPostExecute, so only the newest task sets the adapter.
        if (registry_task != null) {
            registry_task.cancel(false);
            registry_task = null;
        }

        // The force flag is passed on to doInBackground, which without it rebuilds only a missing
        // or empty summary.
        registry_task = new RegistryTask();
        registry_task.execute(force);
    }

    // Syncs registry rows with the controller list: updates changed names/addresses, drops unknown contacts.
    private void checkRegistryList() {
        // Reads every registry row and compares it with the controller list loaded in memory.
        logi("checkRegistryList", "CALLED");

        RegistryDBHelper regDB = null;
        Cursor result = null;

        try {
            regDB = RegistryDBHelper.getInstance(getActivity());
            result = regDB.getAllRows();
        } catch (Exception e) {
            Log.e(TAG, "(checkRegistryList) we got an exception: " + " + " + e.getMessage());
        }

        if (result != null) {
            if (result.getCount() > 0) {
                String objectID, displayName, address;
                boolean found;

                while(result.moveToNext()) {
                    objectID = result.getString(result.getColumnIndex(REGISTRY_CONTACT_ID));
                    displayName = result.getString(result.getColumnIndex(REGISTRY_DISPLAY_NAME));
                    address = result.getString(result.getColumnIndex(REGISTRY_SIPADDRESS));

                    found = false;

                    // Rows with an empty contact id are always kept.
                    if (objectID.contentEquals("")) {
                        found = true;
                    } else if (mControllerList != null) {
                        for (int counter = 0; counter < mControllerList.size(); counter += 1) {
                            ContactInfo record = mControllerList.get(counter);

                            if (record.id.contentEquals(objectID)) {
                                String name = record.getDisplayName(getActivity().getString(R.string.unknown_name));

                                if(!name.contentEquals(displayName) || !record.address.contentEquals(address)) {
                                    RegistryDBHelper.getInstance(getActivity()).updateRows(objectID, record.address, record.getDisplayName(getActivity().getString(R.string.unknown_name)), record.avatar);
                                }

                                found = true;
                            }
                        }
                    } else {
                        // With no controller list at all, every row with a non-empty id is
                        // deleted.
                        RegistryDBHelper.getInstance(getActivity()).deleteContactRows(objectID);
                    }

                    if (!found) {
                        RegistryDBHelper.getInstance(getActivity()).deleteContactRows(objectID);
                    }
                }
            }
            result.close();
        }
    }

    /**
     * Formats a registry time relative to now; same year and month with a day difference of 0
     * gives "Today HH:mm" and 1 gives "Yesterday HH:mm".
     */
    private String getRegistryDate(long timestamp) {
        Date today = new Date();
        Date registryDate = new Date(timestamp);
        String dateString = "";

        // The deprecated Date getters give year, month and day of month in the device's time zone;
        // entries from another month always get the full date.
        if (today.getYear() == registryDate.getYear() && today.getMonth() == registryDate.getMonth()) {
            // On the 15th, an entry from the 14th at 21:05 shows "Yesterday 21:05"; one from the
            // 10th shows the "dd-MM-yyyy HH:mm" form; a later day in the same month gives a
            // negative difference and also the full form.
            switch (today.getDate() - registryDate.getDate()) {
                case 0:
                    dateString = "Today ".concat(new SimpleDateFormat("HH:mm").format(registryDate));
                    break;

                case 1:
                    dateString = "Yesterday ".concat(new SimpleDateFormat("HH:mm").format(registryDate));
                    break;

                default:
                    dateString = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(registryDate);
                    logi("getRegistryDate", "date = " + dateString);
                    break;
            }

        } else {
            dateString = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(registryDate);
        }

        return dateString;
    }

    /**
     * Removes registry rows older than the given age in milliseconds and refreshes the registry
     * when rows were removed.
     */
    public void cleanRegistryList(long timestamp) {
        logi("cleanRegistryList()", "call with timestamp=" + timestamp);

        // a negative time means don't delete any entry.
        if (timestamp < 0)
            return;

        Date today = new Date();
        RegistryDBHelper regDB = null;
        Cursor result = null;
        boolean update_list = false;

        try {
            regDB = RegistryDBHelper.getInstance(getActivity());

            // deleteExceedingRows runs first, whatever the age limit; a positive count of deleted
            // rows marks the list for refresh.
            int res = regDB.deleteExceedingRows();

            if (res > 0) {
                update_list = true;
            } else {
                update_list = false;
            }

            // The remaining rows are reread to test each one's age.
            result = regDB.getAllRows();

            if (result != null) {
                if (result.getCount() > 0) {
                    logi("cleanRegistryList()", "query result in " + result.getCount() + " rows");

                    long registryDate;

                    while (result.moveToNext()) {
                        registryDate = result.getLong(result.getColumnIndex(REGISTRY_TIMESTAMP));

                        logi("cleanRegistryList()", "process row with timestamp=" + registryDate);

                        // A row is deleted when its age is at least the limit: with a limit of
                        // 86400000 a row 90000000 ms old goes, and a limit of 0 removes every row
                        // whose time is not in the future.
                        boolean remove = (today.getTime() - registryDate) >= timestamp;

                        if (remove) {
                            logi("cleanRegistryList()", "delete row");

                            // A row is identified by contact id, call direction and timestamp
                            // together.
                            res = regDB.deleteRow(
                                    result.getString(result.getColumnIndex(REGISTRY_CONTACT_ID))    ,
                                    result.getInt(result.getColumnIndex(REGISTRY_CALL_DIRECTION))   ,
                                    result.getLong(result.getColumnIndex(REGISTRY_TIMESTAMP)));

                            if (res > 0) {
                                update_list = true;
                            } else {
                                update_list = false;
                            }
                        }
                    }
                }

                result.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "(cleanRegistryList) we got an exception: " + e.getMessage());
        }

        // A forced refresh rebuilds the summary even if it already has entries.
        if (update_list) {
            updateRegistryList(true);
        }
    }

    /**
     * Starts a call to the tapped entry; device tabs read it straight from the adapter, and the
     * registry tab maps the position through registry_summary to a contact in the shared map.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mContextView) {
            case CONTACTS:
            case RINGBELLS:
            case RECEPTION: {
                // The device tabs' adapters hold ContactInfo items, so the cast matches the
                // adapter that the current tab set.
                ContactInfo contact = (ContactInfo) mListView.getAdapter().getItem(position);

                mOwner.initiateCall(contact);

                break;
            }

            case REGISTRY:
                // The position is checked against the summary size because the summary can be
                // replaced or shorter than the adapter shown.
                if (registry_summary != null && registry_summary.size() > position) {
                    RegistryInfo reg_obj = registry_summary.get(position);
                    ContactInfo contact = null;

                    if (reg_obj != null) {
                        // Only registry entries whose id is in mContactsMap can be called; others
                        // are logged and ignored.
                        contact = getContact(reg_obj.id);
                    }

                    if (contact == null) {
                        Log.e(TAG, "Bad contact info!");
                    } else {
                        mOwner.initiateCall(contact);
                    }
                }

                break;

            case UNKNOWN:
                break;
        }
    }

    /**
     * Only the request code 10 is handled, and only a cancelled result starts the refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == myRequestCode) {
            logi("onActivityResult", "CALLED");
            // A cancelled result refreshes controllers only if their list is empty, reconciles the
            // registry with them, and clears the owner's intent.
            if (resultCode == Activity.RESULT_CANCELED) {
                updateControllers(false);
                checkRegistryList();
                mOwner.setIntent(null);
            }
        }
    }

    /**
     * Reports whether the platform contacts already hold a custom-type SIP address row with this
     * SIP name in DATA4 and this address.
     */
    public Boolean checkContactPresence(String contactSipName, String sipAddress) {
        logi("checkContactPresence","CALLED");

        boolean existContact = false;

        // The three conditions match the values addContact writes: DATA4 set to the SIP name, the
        // SIP address mimetype and TYPE_CUSTOM.
        String sipSelection = ContactsContract.Data.DATA4 + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.CommonDataKinds.SipAddress.TYPE + " = ? ";

        // The arguments fill the three placeholders in order; the custom type is passed as its
        // decimal string.
        String sipArgs[] = {   contactSipName,
                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM),
        };

        ContentResolver cr = mOwner.getContentResolver();

        Cursor peopleSip = cr.query(ContactsContract.Data.CONTENT_URI, PHONE_PROJECTION, sipSelection, sipArgs, null);

        // Rows with the same SIP name but another address do not count; the first row whose
        // address matches ends the loop.
        if (peopleSip.getCount() > 0) {
            while(peopleSip.moveToNext()) {
                String existDisplayName = peopleSip.getString(peopleSip.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                logi("checkContactPresence", "existDisplayName = " + existDisplayName);
                String existAddress = peopleSip.getString(peopleSip.getColumnIndex(ContactsContract.Data.DATA1));
                logi("checkContactPresence", "existAddress = " + existAddress);
                logi("checkContactPresence", "address = " + sipAddress);

                if ((existAddress != null && existAddress.contentEquals(sipAddress))) {
                    existContact = true;
                    break;
                }
            }
            peopleSip.close();
        }

        return existContact;

    }

    /**
     * Adds a platform contact with a display name and a custom SIP address, then reloads
     * controllers and updates registry rows for this address and name.
     */
    @SuppressWarnings("deprecation")
    public void addContact(String contactSipName, String sipAddress) {
        logi("addContact", "CALLED");

        // The operations go in one batch so that the name and address rows can point back to the
        // raw contact created by the first insert.
        ContentResolver resolver = mOwner.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Insert a new profile, building the row piece by piece
        int iStartIndex = ops.size();

        // The raw contact is created under a fixed account type and account name.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "account@mail.example")
                .build());

        // Put contact name
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, iStartIndex)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactSipName)
                .build());

        // Put contact sip address
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, iStartIndex)
                .withValue(ContactsContract.CommonDataKinds.SipAddress.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM)
                .withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, MYTYPE)
                .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, sipAddress)
                .withValue(ContactsContract.Data.DATA4, contactSipName)
                .build());

        // On failure the exception message is shown in a toast; the reload and registry update
        // below still run.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mOwner.getApplicationContext(), "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // The forced reload brings in the new contact so that getSipID can find its id just below.
        updateControllers(true);

        logi("addContact","contactSipName = " + contactSipName);
        logi("addContact","sipAddress = " + sipAddress);
        logi("addContact","sipID = " + getSipID(contactSipName, sipAddress));

        // should update registry list
        RegistryDBHelper.getInstance(getActivity()).updateRowID(getSipID(contactSipName, sipAddress), sipAddress, contactSipName);
    }

    // return sipID of mControllerList list given sipName and sipAddress
    public String getSipID(String sipName, String sipAddress) {
        // Returns the id of the controller whose display name and address both match; with several
        // matches the last one wins, and with no list or no match the result is "".
        String result = "";

        // An empty list returns at once; after any reload, though, the list holds at least the
        // voicemail entry.
        if(mControllerList == null
        || mControllerList.size() == 0) {
            return result;
        }

        // if contact is in mControllerList list
        for (int i = 0; i < mControllerList.size(); i++) {
            final ContactInfo record = mControllerList.get(i);

            // The name is compared as shown, with the unknown-name string used where a controller
            // has none.
            if (record.getDisplayName(getActivity().getString(R.string.unknown_name)).contentEquals(sipName)
             && record.address.contentEquals(sipAddress)) {
                result = record.id;
            }
        }

        return result;
    }

    /**
     * Looks an id up in the shared contacts map only; ids that are empty or not loaded give null,
     * and a null id throws.
     */
    public ContactInfo getContact(String objectID) {
        if(objectID.contentEquals("")) {
            return null;
        }

        ContactInfo contact = null;

        if (mContactsMap.containsKey(objectID)) {
            contact = mContactsMap.get(objectID);
        }

        if (contact == null) {
            loge("getContact()", "contact not found (id: '" + objectID + "')");
        }

        return contact;
    }

    /**
     * Chooses reception when the mode is RM_ENABLED and contacts otherwise, including while no
     * mode has been received.
     */
    private boolean showDefault(boolean force) {
        if (getReceptionMode() == RM_ENABLED) {
            return showReception(force);
        } else {
            return showContacts(force);
        }
    }

    /**
     * Switches to the contacts tab and reloads controllers; without force an already current tab
     * is left alone and false is returned.
     */
    private boolean showContacts(boolean force) {
        logi("showContacts", "showContacts("+force+")");

        if (mContextView == CONTEXT_VIEW.CONTACTS && !force) {
            // nothing to do
            logi("showContacts", "returning without doing nothing");
            return false;
        }

        // The view is set before the reload so that the adapter posted by updateControllers passes
        // its tab check.
        mContextView = CONTEXT_VIEW.CONTACTS;

        mTitle.setText(R.string.lab_contacts);

        // The active tab gets the "on" background and image level 1, while the other four get the
        // dark background and level 2.
        mBtnContacts.setBackgroundResource(R.drawable.tab_dx_on);
        mBtnContacts.setImageLevel(1);

        ImageView[] views = {mBtnReception, mBtnRegistry, mBtnExng, mBtnRingbells};

        for (ImageView b : views) {
            b.setBackgroundResource(R.drawable.tab_dx_dark);
            b.setImageLevel(2);
        }

        // With force false an already filled controller list is reused and only its adapter is
        // posted again.
        updateControllers(force);

        return true;
    }

    /**
     * Switches to the registry tab, starts a registry refresh and clears the missed-call
     * notification; without force an already current tab returns false.
     */
    public boolean showRegistry(boolean force) {
        if (mContextView == CONTEXT_VIEW.REGISTRY && !force) {
            return false;
        }

        mContextView = CONTEXT_VIEW.REGISTRY;

        mTitle.setText(R.string.lab_registry);

        mBtnRegistry.setBackgroundResource(R.drawable.tab_dx_on);
        mBtnRegistry.setImageLevel(1);

        ImageView[] views = {mBtnReception, mBtnContacts, mBtnRingbells, mBtnExng};

        for (ImageView b : views) {
            b.setBackgroundResource(R.drawable.tab_dx_dark);
            b.setImageLevel(2);
        }

        // Without force the task keeps the existing summary unless it is missing or empty, and its
        // onPostExecute sets the adapter because the view is now REGISTRY.
        updateRegistryList(false);

        // Opening the registry counts as seeing missed calls, so the owner's notification is
        // removed when any are pending.
        if (mOwner.missedCall > 0) {
            mOwner.removeNotifyMissedCall();
        }

        return true;
    }

    /**
     * Switches to the reception tab and reloads desktops; without force an already current tab
     * returns false.
     */
    private boolean showReception(boolean force) {
        if (mContextView == CONTEXT_VIEW.RECEPTION && !force) {
            // nothing to do
            return false;
        }

        mContextView = CONTEXT_VIEW.RECEPTION;

        mTitle.setText(R.string.lab_reception);

        mBtnReception.setBackgroundResource(R.drawable.tab_dx_on);
        mBtnReception.setImageLevel(1);

        ImageView[] views = {mBtnContacts, mBtnRegistry, mBtnRingbells, mBtnExng};

        for (ImageView b : views) {
            b.setBackgroundResource(R.drawable.tab_dx_dark);
            b.setImageLevel(2);
        }

        // Its posted adapter passes the tab check because mContextView was set to RECEPTION above.
        updateDesktops(force);

        return true;
    }

    /**
     * Switches to the ringbells tab and reloads ringbells; without force an already current tab
     * returns false.
     */
    private boolean showRingbells(boolean force) {
        if (mContextView == CONTEXT_VIEW.RINGBELLS && !force) {
            // nothing to do
            return false;
        }

        logi("showRingbells", "call");

        mContextView = CONTEXT_VIEW.RINGBELLS;

        mTitle.setText(R.string.lab_ringbells);

        mBtnRingbells.setBackgroundResource(R.drawable.tab_dx_on);
        mBtnRingbells.setImageLevel(1);

        ImageView[] views = {mBtnReception, mBtnContacts, mBtnRegistry, mBtnExng};

        for (ImageView b : views) {
            b.setBackgroundResource(R.drawable.tab_dx_dark);
            b.setImageLevel(2);
        }

        // With force false an already filled ringbell list is reused and only its adapter is
        // posted.
        updateRingbells(force);

        return true;
    }

    /**
     * The four tab buttons switch tabs without forcing a reload; the exchange button asks the
     * owner to show its call buttons panel.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_contacts:
                showContacts(false);
                break;

            case R.id.btn_registry:
                showRegistry(false);
                break;

            case R.id.btn_exng:
                mOwner.showCallButtonsPanel();
                break;

            case R.id.btn_reception:
                showReception(false);
                break;

            case R.id.btn_ringbells:
                showRingbells(false);
                break;

            default:
                break;
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; the receiver, the loaders and the call actions all
     * go through it.
     */
    private MainActivity mOwner;

    /**
     * mReady turns true at the end of onResume; mWaiting is set when a contacts request is sent or
     * while mRuntimeVersion is negative.
     */
    private boolean mReady = false;
    private boolean mWaiting = false;
    /**
     * Created in onCreate, registered with the owner there and unregistered in onDestroy.
     */
    private IntentFilter mFilter;
    private CommandReceiver mReceiver;
}
