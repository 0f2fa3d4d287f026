package com.zensavik.vds_phone.services;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.InfoMessage;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.utils.DownloadAsyncTask;
import com.zensavik.utils.HtmlExt;
import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.launcher.DevicesContentProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Background service that turns command intents into native engine calls and sends the results
 * back as broadcasts. Most branches do the native call on a new worker thread, so handleCommand
 * returns at once and callers must listen for the reply broadcast rather than expect a result in
 * place.
 */
public class VideoService extends Service implements OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback
{
    public static final String CALL_CAMERA_SHOTS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            + "/InfinitePlay/";

    private List<Intent> mRequestQueue;

    private boolean mTestMode = false;

    private String soap_service_ip_address = "";

    private Context mContext = null;

    public String mObjectID = null;

    private boolean mReady = false;
    private Set<Integer> mRequestIndexer = new HashSet<Integer>();

    private Timer mCheckSOAPConnectionTimer;

    private boolean mUseRemoting;

    /**
     * Dispatches one command intent by its integer "command" extra (0 when missing). Before the
     * service is ready, only a few commands run; the others are queued, and 0 is dropped. Once
     * ready, each known command runs its own branch and unknown commands do nothing.
     */
    private void handleCommand(Intent intent)
    {
        int cmd = intent.getIntExtra("command", 0);
        Log.d("VideoService", "handleCommand: " + CommonDefs.cmd_name.get(cmd) + " with mReady=" + mReady);
        // Command 90 is checked before the readiness gate, so the engine can be deleted and the
        // service stopped even when it never became ready.
        if (cmd == 90)
        {
            jniVideoDeleteEngine(mObjectID);
            stopSelf();
            return;
        }
        if (!mReady)
        {
            // A missing or zero command is dropped without queuing while the service is not ready.
            if (cmd != 0)
            {
                // Commands 6, 9, 46 and 200 skip the queue and fall through to the switch even
                // while mReady is false.
                if(cmd == 6
                        ||
                        cmd == 9
                        ||
                        cmd == 46
                        ||
                        cmd == 200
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
                    // mRequestIndexer keeps at most one queued intent per command value. A second
                    // intent with the same command is dropped, so the earliest one wins and later
                    // extras are lost.
                    if(mRequestIndexer.add(cmd))
                    {
                    	mRequestQueue.add(intent);
                    }
                    Log.d("VideoService", "mRequestQueue has now " + mRequestQueue.size() + " elements");
                    // The queue is capped by evicting the oldest entry once it grows past five.
                    // The evicted command is also removed from the indexer so that command can be
                    // queued again.
                    if (mRequestQueue.size() > 5)
                    {
                        // The size check runs after the add, so the queue can briefly hold six
                        // entries. It holds at most five when this method returns.
                        Intent removed = mRequestQueue.remove(0);
                        int removedCmd = removed.getIntExtra("command", 0);
                        mRequestIndexer.remove(removedCmd);
                    }
                    return;
                }
            }
            else
            {
                return;
            }
        }
        logi("handleCommand", "cmd = " + CommonDefs.cmd_name.get(cmd));
        switch (cmd)
        {
            case 1:
            {
                Log.i("VideoService", ".handleCommand manage command CMD_VDS_RINGBELL_LIST");
                // The device query runs off the calling thread. A null result becomes an empty
                // list, so listeners always get a "list" extra.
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
                        intent.putExtra("command", 1);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Broadcasting ringbell list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case 51:
            {
                boolean available = intent.getBooleanExtra("available", true);
                boolean vmail = intent.getBooleanExtra("voicemail", false);
                // These getIntExtra and getStringExtra calls read values but discard them, so
                // "type" and "out_path" have no effect on this command.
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
                // Availability goes to the native layer as 1 when available and 2 when not, and
                // voicemail as 1 or 0. The availability extra defaults to true when it is absent.
                int result = jniVideoSetUserAvailability(mObjectID,
                        available ? 1 : 2, path, vmail ? 1 : 0);
                Intent broadcast = new Intent("com.zensavik.intent.action.CHANGE_AVAILABLE_STATE");
                broadcast.putExtra("command", 51);
                broadcast.putExtra("result", result);
                sendBroadcast(broadcast);
                break;
            }

            case 61:
            {
                String tempId = "";
                if(intent.hasExtra("object_id"))
                {
                    tempId = intent.getStringExtra("object_id");
                }
                // Without a non-empty "object_id" nothing is queried and no broadcast is sent, so
                // a listener waiting for command 61 gets no reply.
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
			                intent.putExtra("command", 61);
			                intent.putParcelableArrayListExtra("list", list);
                            logi("handleCommand", "Returning ALLPOWERFUNCTIONS_BY_CONTROLLER with elements " + list.size());
                            sendBroadcast(intent);
                        }
                    });
                    t.start();
                }
                break;
            }

            case 2:
            {
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ArrayList<Parcelable> list = getDeviceListByType(CommonDefs.DeviceType.DT_CONTROLLER_INTERNAL);
                        ArrayList<Parcelable> external = getDeviceListByType(CommonDefs.DeviceType.DT_CONTROLLER_EXTERNAL);
                        ArrayList<Parcelable> extra = getDeviceListByType(CommonDefs.DeviceType.DT_EXTRA_DEVICE);
                        // The controller list merges internal and external controllers into
                        // "list", and any null source is skipped. Extra devices are sent
                        // separately under "extra-list", which can be null.
                        ArrayList mergedArray = new ArrayList();
                        if(list != null)
                        {
                            mergedArray.addAll(list);
                        }
                        if(external != null)
                        {
                            mergedArray.addAll(external);
                        }
                        // This block repeats the external check and addAll, so each external
                        // controller appears twice in "list". Listeners that count or index this
                        // list see those duplicates.
                        if(external != null)
                        {
                            mergedArray.addAll(external);
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", 2);
                        intent.putParcelableArrayListExtra("list", mergedArray);
                        intent.putParcelableArrayListExtra("extra-list", extra);
                        logi("handleCommand", "Broadcasting controller list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case 13:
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

            case 3:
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
                        intent.putExtra("command", 3);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Broadcasting power supply list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case 78:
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
                        intent.putExtra("command", 78);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Broadcasting desktop list");
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }
            case 63:
            {
                // Unlike most branches, the output activation runs synchronously on the calling
                // thread. Its result is only logged, and nothing is broadcast.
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
            case 64:
                logi("handleCommand", "CMD_VDS_GET_SOS");
                logi("handleCommand", "CMD_VDS_GET_SOS getSOS() => " + getSOS());
                break;

            case 65:
                logi("handleCommand", "CMD_VDS_GET_ALARM");
                logi("handleCommand", "CMD_VDS_GET_ALARM getAlarm() => " + getAlarm());
                break;

            case 66:
            {
                String value = intent.getStringExtra("value");
                Log.i("VideoService", "CMD_VDS_SET_TIME (value: " + value + ")");

                final String val = value;
                // run() is called here instead of start(), so setCurrentTime executes on the
                // calling thread and handleCommand blocks until it returns.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        int res = setCurrentTime(val);
                        Log.i("VideoService", "back from 'setCurrentTime'; result: " + res);
                    }
                }).run();
                break;
            }

            case 67:
            {
                // getCentralizedLanguage is called on the calling thread, and the broadcast goes
                // out before the switch breaks.
                String language = getCentralizedLanguage();

                logi("handleCommand", "Broadcasting centralized language");
                Intent intent1 = new Intent("com.zensavik.intent.action.COMMAND");
                intent1.putExtra("command", 67);
                intent1.putExtra("language", language);
                sendBroadcast(intent1);

                break;
            }

            case 68:
            {
                int result_set_centralized_language = setCentralizedLanguage(intent.getStringExtra("language"));
                // A result of 0 means success here; any other value selects the failure text.
                // notifyConfigurationError gets the raw code together with that message.
                notifyConfigurationError(result_set_centralized_language, result_set_centralized_language == 0 ?
                        getString(R.string.cmd_vds_set_centralized_language_success)
                        : getString(R.string.cmd_vds_set_centralized_language_failure), null);

                break;
            }

            case 21:
            {
                final String reqId = intent.getStringExtra("object_id");
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        final Ringbell ringbellConfiguration = getRingBellConfiguration(reqId);
                        // If no configuration comes back, nothing is broadcast, so a caller
                        // waiting for command 21 gets no reply.
                        if (ringbellConfiguration == null) return;
                        HashMap<String, String> mapping = ringbellConfiguration.mapping;
                        if (mapping == null) mapping = new HashMap<String, String>();

                        Bundle bundle = new Bundle();
                        // In test mode a fixed four-entry mapping is broadcast instead of the
                        // stored one. The key "3" maps to an empty string.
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
                        intent.putExtra("command", 21);
                        intent.putExtra("item", ringbellConfiguration);
                        intent.putExtra("mapping", bundle);
                        sendBroadcast(intent);
                    }
                }).start();
                break;
            }

            case 32:
            {
                final String objectId = intent.getStringExtra("object_id");
                Thread tIP = new Thread(new Runnable()
                {
                    public void run()
                    {

                        logi("handleCommand", "CMD_VDS_GET_IP_BY_OBJECT_ID objId: " + objectId);

                        String ip_addr;
                        ArrayList<String> list = getVideoUrisByObjectID(objectId);
                        Log.i("VideoService", "getVideoUrisByObjectID returns a list of " + (list == null ? 0 : list.size()) + " element(s)");
                        // When video URIs exist, "value" is an empty string and the URIs go in
                        // "videoUris". Otherwise "value" holds the SIP node address and the
                        // "videoUris" extra is omitted.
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
                        intent.putExtra("command", 32);
                        intent.putExtra("value", ip_addr);
                        intent.putExtra("object_id", objectId);
                        // The current mUseRemoting flag is read on the worker thread when the
                        // reply is built.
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

            case 25:
            {
                // Reads the SIP password from the native layer and forwards it with
                // soap_service_ip_address to the SIP service as command 25.
                String myPsw = jniGetSipPassword();
                Intent sipConfigIt = CommonDefs.getSipServiceIntent(25);
                sipConfigIt.putExtra("sip_address", soap_service_ip_address);
                sipConfigIt.putExtra("sip_secret", myPsw);
                startService(sipConfigIt);
                break;
            }

            case 37:
            {
                // -1 serves as the "missing extra" sentinel. A caller that really passes -1 is
                // treated as an error, and the mic volume is not set.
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

            case 18:
            {
                final String type = intent.getStringExtra("mode");
                // "mode" must be present. A missing extra makes type null, and equals would then
                // throw on the calling thread. Modes other than get and set are ignored.
                if (type.equals("get"))
                {
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            String name = getUserFriendlyName(mObjectID);
                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", 18);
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

                            // A value that starts with a span tag is turned into plain text for
                            // the message only. The raw value is still what gets stored.
                            String link = val.startsWith("<span>")
                                    ? HtmlExt.fromHtml(val).toString()
                                    : val;
                            String displayValue = getString(result != 0
                                    ? R.string.cmd_vds_friendlyname_failure
                                    : R.string.cmd_vds_friendlyname_success);
                            // For example, a success with the name "Door" shows the success string
                            // followed by ": Door".
                            displayValue = String.format("%s: %s", displayValue, link);
                            notifyConfigurationError(result, displayValue, bundle);
                        }
                    });
                    t.start();
                }
                break;
            }

            case 26:
            {
                String avatarUrl = intent.getStringExtra("value");
                // The avatar update runs on the calling thread. Like the other setters, a nonzero
                // return selects the failure message.
                int avatar_ret = updateUserAvatar(mObjectID, avatarUrl);
                notifyConfigurationError(avatar_ret, String.format("%s: '%s'",
                        getString(avatar_ret != 0 ? R.string.cmd_vds_update_avatar_failure : R.string.cmd_vds_update_avatar_success), avatarUrl),
                        null);
                break;
            }

            case 9:
            {
                final String idtodel = intent.getStringExtra("value");
                Thread t1 = new Thread(new Runnable()
                {
                    public void run()
                    {
                        Log.d("VideoService", "CHECK Object-ID: " + idtodel);
                        int result = jniVideoCheckObjectId(idtodel);
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", 9);
                        intent.putExtra("result", result);
                        sendBroadcast(intent);
                    }
                });
                t1.start();
                break;
            }

            case 47:
            {
                final String powersupply_id = intent.getStringExtra("object_id");
                Thread tgps = new Thread(new Runnable()
                {
                    public void run()
                    {
                        final PowerSupply pwr_suppl_conf = getPowerSupplyUnitConfiguration(powersupply_id);
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", 47);
                        intent.putExtra("item", pwr_suppl_conf);
                        sendBroadcast(intent);
                    }
                });
                tgps.start();
                break;
            }

            case 15:
            {
                final ArrayList pslist = intent
                        .getParcelableArrayListExtra("items");
                Thread tsps = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Each unit is saved on its own, and the dependent lists are refreshed
                        // once per unit.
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
                            // The refresh intent has no "object_id" at this point, so command 12
                            // queries with an empty controller id.
                            intent.putExtra("command", 12);
                            handleCommand(intent);
                            intent.putExtra("command", 61);
                            // The object_id added for 61 is still on the intent when 72 runs, but
                            // 72 does not read it.
                            intent.putExtra("object_id", mObjectID);
                            handleCommand(intent);
                            intent.putExtra("command", 72);
                            handleCommand(intent);
                        }
                    }
                });
                tsps.start();
                break;
            }
            case 29:
            {
                logi("handleCommand", "manage command CMD_VDS_RECEPTION");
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
                            // A negative result means failure. No broadcast is sent in that case;
                            // otherwise any nonzero value is reported as true.
                            if (res >= 0)
                            {
                                Intent intent = new Intent(
                                        "com.zensavik.intent.action.COMMAND");
                                intent.putExtra("command",
                                        29);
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

            case 22:
            {
                String cmdSosType = intent.getStringExtra("mode");
                if (cmdSosType.equals("get")) {
                    Thread t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            int sosRes = getSOSMode();
                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", 22);
                            // SOS mode is reported as on only for a strictly positive result, so
                            // negative error codes read as off.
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
            case 70:
            {
                String password_check = intent.getStringExtra("password");
                // The password check runs on the calling thread, and its raw result is broadcast
                // without interpretation.
                final int result_check = jniVideoCheckSystemPassword(password_check);

                Intent broadcast_check = new Intent("com.zensavik.intent.action.COMMAND");
                broadcast_check.putExtra("command", 70);
                broadcast_check.putExtra("result", result_check);
                sendBroadcast(broadcast_check);

                break;
            }
            case 71:
            {
                String oldPassword = intent.getStringExtra("old_password");
                String newPassword = intent.getStringExtra("new_password");

                Log.i("VideoService", "Change system password");

                // If either password is missing, the native call is skipped and -1 is reported as
                // the failure.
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
            case 31:
            {
                final String rId = intent.getStringExtra("object_id");
                new Thread(new Runnable() {
                    public void run() {
                        Ringbell config = getRingBellConfiguration(rId);
                        // Unlike command 21, this reads config.mapping without a null check, so a
                        // missing configuration throws on the worker thread and nothing is
                        // broadcast.
                        HashMap<String, String> mapping = config.mapping;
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
                                // Null mapping values become empty strings here, while command 21
                                // passes them through unchanged.
                                bundle.putString(key, mapping.get(key) == null ? "" : mapping.get(key));
                            }
                        }

                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", 31);
                        intent.putExtra("mapping", bundle);
                        intent.putExtra("object_id", rId);
                        sendBroadcast(intent);
                    }
                }).start();
                break;
            }

            case 6: {
                final String sender = intent.getStringExtra("sender");
                logi("handleCommand", "sender = '" + sender + "'");
                final ArrayList messagesInfoList = intent.getParcelableArrayListExtra("messagesInfoList");
                Thread tDoubleVpn = new Thread(new Runnable() {
                    public void run() {
                        // An empty or null message list produces no broadcast at all.
                        if (messagesInfoList != null && messagesInfoList.size() > 0) {
                            for (int i = 0; i < messagesInfoList.size(); ++i) {
                                InfoMessage messageInfo = (InfoMessage) messagesInfoList.get(i);

                                logi("handleCommand", "object_id = '" + ((InfoMessage) messagesInfoList.get(i)).object_id + "'");
                                logi("handleCommand", "display_name = '" + ((InfoMessage) messagesInfoList.get(i)).display_name + "'");
                                logi("handleCommand", "text = '" + ((InfoMessage) messagesInfoList.get(i)).text + "'");
                                logi("handleCommand", "type = '" + ((InfoMessage) messagesInfoList.get(i)).type + "'");

                                // Only the type "Text" is sent as text. Every other type,
                                // including null-safe mismatches, goes down the blob path with the
                                // same text field.
                                if (((InfoMessage) messagesInfoList.get(i)).type.contentEquals("Text")) {
                                    messageInfo.result = sendTextMessage(sender, ((InfoMessage) messagesInfoList.get(i)).object_id, ((InfoMessage) messagesInfoList.get(i)).text);
                                } else {
                                    messageInfo.result = sendBlobMessage(sender, ((InfoMessage) messagesInfoList.get(i)).object_id, ((InfoMessage) messagesInfoList.get(i)).text);
                                }

                                String title = DevicesContentProvider.getDeviceDisplayName(VideoService.this, ((InfoMessage) messagesInfoList.get(i)).object_id);
                                String displayResult = getString(messageInfo.result != 0 ?
                                                R.string.cmd_vds_send_message_failure : R.string.cmd_vds_send_message_success);
                                displayResult = String.format("%s: %s", displayResult, title);
                                notifyConfigurationError(messageInfo.result, displayResult, null);
                                // The result of each send is written back into its InfoMessage,
                                // and the whole list is broadcast once all sends are done.
                                messagesInfoList.set(i, messageInfo);
                            }

                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", 6);
                            intent.putParcelableArrayListExtra("messagesInfoList", messagesInfoList);
                            Log.d("VideoService", "Broadcasting result of sendTextMessage");

                            sendBroadcast(intent);
                        }
                    }
                });
                tDoubleVpn.start();
                break;
            }
            case 46:
            {

                String tid = intent.getStringExtra("object_id");
                final String id_to_remove = tid;
                Thread tDel = new Thread(new Runnable() {
                    public void run() {
                        // The object id is removed and the service then stops, whatever the result
                        // code. The intent built after it is never used.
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
            case 5:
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
                            // The code passed along is result + result, so it is 0 only on success
                            // and twice the native value otherwise.
                            notifyConfigurationError(result + result, displayResult, null);
                        }
                    }
                });
                tSD.start();
                break;
            }
            case 14:
            {
                logi("handleCommand", "manage command [CMD_VDS_SAVE_CONTROLLER]");
                final Controller c_config = (Controller) intent
                        .getParcelableExtra("item");
                // c_config is read on the calling thread. A missing "item" extra throws here,
                // before any preference or package change happens.
                final ArrayList controllerFilter = (ArrayList) c_config.controllers;
                final boolean doctor_mode = intent .getBooleanExtra("doctor_mode", false);
                final boolean autoreply = intent.getBooleanExtra("autoreply", false);
                
                PackageManager pm = getPackageManager();
                // Doctor mode enables the companion package, and turning it off disables it. Flag
                // 0 is passed, so no kill-app flag is requested.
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
                    		// The settings go to multi-process preferences so other processes can
                    		// read them back. Command 33 reads doctor_mode and autoreply from the
                    		// same file.
                    		SharedPreferences prefs = mContext.getSharedPreferences("video_preferences", Context.MODE_MULTI_PROCESS);
                        	SharedPreferences.Editor editor = prefs.edit();   	
                        	logi("handleCommand", "[CMD_VDS_SAVE_CONTROLLER] controllerFilter: " + String.valueOf(controllerFilter));
                        	// A null controller list removes the stored filter instead of storing
                        	// an empty set.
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
                    	
                        // The native save still runs if the preference write failed, since that
                        // exception is caught and only logged.
                        final int res = setControllerConfiguration(c_config.id, c_config);
                        Log.i("VideoService", "setControllerConfiguration => " + res);
                        String title = DevicesContentProvider.getDeviceDisplayName(VideoService.this, c_config.id);                        
                        String displayResult = getString(res != 0 ?
                                R.string.cmd_vds_save_controller_failure : R.string.cmd_vds_save_controller_success);
                        displayResult = String.format("%s: %s", displayResult, title);
                        notifyConfigurationError(res, displayResult, null);
                        // After a controller is saved, the device lists are refreshed.
                        updateDevices(true);
                    }
                }).start();
                break;
            }

            case 33:
            {
                final Bundle keys = intent.getExtras();
                Thread tCC = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String configKey;
                            // Without an "object_id", this device's own configuration is
                            // requested.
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
                            // These toString calls throw if a collection is null. The catch block
                            // then logs the error, and no broadcast is sent.
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  filters->'" + req_config.filters.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  functions->'" + req_config.functions.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  controller_filter->'" + req_config.controllers.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  desktop filters->'" + req_config.desktops.toString() + "'");
                            logi("handleCommand", "  -#- CMD_VDS_GET_CONTROLLER_CONF  intercomGroups->'" + req_config.intercomGroups.toString() + "'");

                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", 33);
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
            case 79: {

                final Bundle desktop_keys = intent.getExtras();
                Thread tDS = new Thread(new Runnable() {

                    public void run() {
                        try {
                            String desktop_key = desktop_keys.getString("object_id");
                            logi("handleCommand", "[CMD_VDS_GET_DESKTOP_CONF] Call getDesktopConfiguration with object_id='" + desktop_key + "'");
                            final Desktop desktop_config = getDesktopConfiguration(desktop_key);

                            Intent intent = new Intent(
                                    "com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command",
                                    79);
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

            case 30: {
                final String type = intent.getStringExtra("mode");
                if(type.equals("get")){
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            int doctorRes = getDoctorMode();
                            Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                            intent.putExtra("command", 30);
                            // Doctor mode is reported as on only for a strictly positive result.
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
            case 16: {
                final String masterMode = intent.getStringExtra("mode");
                if(masterMode.equals("get")){
                    Thread t = new Thread(new Runnable() {
                        public void run() {

                            int masterModeRes = getVisibilityMasterModeOnly();
                            logi("handleCommand","Result getVisibilityMasterModeOnly(): "
                                    + masterModeRes);

                            // A negative result means failure and sends no broadcast. Any other
                            // nonzero value is reported as true.
                            if (masterModeRes >= 0) {
                                Intent intent = new Intent(
                                        "com.zensavik.intent.action.COMMAND");
                                intent.putExtra("command",
                                        16);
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
            case 4:
            {
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // The refresh goes through the static instance rather than this object.
                        VideoService.getInstance().updateDevices(true);
                    }
                });
                t.start();
                break;
            }

            case 72:
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // An empty controller id asks for the power functions of all controllers.
                        ArrayList list = getAllPowerFunctionsByController("");
                        if (list == null)
                        {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        intent.putExtra("command", 72);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Returning ALLPOWERFUNCTIONS with elements " + list.size());
                        sendBroadcast(intent);
                    }
                }).start();
                break;

            case 12: {
                String tId = "";
                if (intent.hasExtra("object_id")) {
                    tId = intent.getStringExtra("object_id");
                }
                final String oId = tId;

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        ArrayList list = getPowerFunctionActivationsListByController(oId);
                        if (list == null) {
                            list = new ArrayList<Parcelable>();
                        }
                        Intent intent = new Intent("com.zensavik.intent.action.COMMAND");
                        // The reply carries "object_id" only when a non-empty id was requested.
                        if (oId != null && !oId.isEmpty()) {
                            intent.putExtra("object_id", oId);
                        }
                        intent.putExtra("command", 12);
                        intent.putParcelableArrayListExtra("list", list);
                        logi("handleCommand", "Returning FREEFUNCTION_LIST with elements " + list.size());
                        sendBroadcast(intent);
                    }
                });
                t.start();
                break;
            }

            case 27: {
                final String rb_id = intent.getStringExtra("object_id");
                final boolean doctorActive = intent.getBooleanExtra("doctor_active", false);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        logi("handleCommand", "call getPowerFunctionListByRingBell with object id <" + rb_id + ">");
                        final ArrayList list = getPowerFunctionListByRingBell(rb_id);
                        // list.size() is called before any null check, so a null result ends the
                        // thread with an exception before anything is sent.
                        logi("handleCommand", "back from  getPowerFunctionListByRingBell with a list of " + list.size() + " elements");
                        // In doctor mode, only the first function with code 1 is triggered, and no
                        // list is broadcast. If none has code 1, nothing happens.
                        if(doctorActive) {
                            // doctor mode: open the lock right away instead of offering the functions
                            for(Iterator i = list.iterator(); i.hasNext(); ) {
                                PowerFunction pf = (PowerFunction)i.next();
                                if(pf.function == 1) {
                                    Log.d("VideoService", "!DOCTOR_MODE ACTIVE: automatic opening lock");
                                    sendCommandMessage(mObjectID, pf.powerId, pf.position, "");
                                    break;
                                }
                            }
                        } else {
                            Intent intent = new Intent("com.zensavik.intent.action.TOOLS");
                            intent.putExtra("command", 27);
                            intent.putParcelableArrayListExtra("list", list);
                            intent.putExtra("object-id",rb_id);
                            sendBroadcast(intent);
                        }
                    }
                });
                t.start();
                break;
            }

            case 28: {
                final PowerFunction pf = (PowerFunction) intent.getParcelableExtra("function");
                // Both the function and the local object id are required. If either is missing,
                // the command is dropped after logging.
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

            case 82:
                // -1 is the default error code when the "error" extra is missing. A nonzero native
                // result is only logged.
                if (jniVideoNotifyDeviceError(intent.getStringExtra("from"),
                        intent.getStringExtra("to"), intent.getIntExtra("error", -1)) != 0)
                {
                    Log.e("VideoService", "error jniVideoNotifyDeviceError");
                }
                break;

            case 86:
            {
                final String shotObjectId = intent.getStringExtra("object_id");
                final String callId = intent.getStringExtra("call_id");
                final long timestamp = intent.getLongExtra("timestamp", -1L);
                // All three extras are required. A timestamp of -1 counts as missing.
                if (shotObjectId != null && callId != null && timestamp != -1L)
                {
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            // give the call some time before taking the camera shot
                            try
                            {
                                // The shot is taken about 10 seconds (10000 ms) after the command.
                                // An interrupt during the wait cancels it.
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
                                // mkdir creates only the last path segment, so the parent Pictures
                                // directory must already exist. The native call runs whether or
                                // not creation succeeded.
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

            case 200:
            {
                boolean retry = intent.getBooleanExtra("retry", false);
                Log.d("VideoService", "auto reconnect: " + retry);
                if (retry)
                {
                    // The delay extra is in seconds and defaults to 10. For example, 10 becomes
                    // 10000 ms, used as both the first delay and the period.
                    long delay = intent.getLongExtra("delay", 10L) * 1000L;
                    createMonitor(delay, delay);
                }
                else
                {
                    // Turning auto-reconnect off cancels the timer and drops the reference so it
                    // can be created again later.
                    checkAndResetTimer(mCheckSOAPConnectionTimer);
                    mCheckSOAPConnectionTimer = null;
                }
                break;
            }
        }
    }
}
