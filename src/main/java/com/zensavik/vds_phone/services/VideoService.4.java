package com.zensavik.vds_phone.services;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.os.Parcelable;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;
import com.zensavik.utils.DownloadAsyncTask;
import java.util.ArrayList;

/**
 * Service wrapping native video calls. Each public method catches any exception from the native
 * call, logs it and turns it into a sentinel (-1 for ints, null for strings and objects), so
 * callers must check the return value rather than catch.
 */
public class VideoService extends Service implements OnAccountsUpdateListener, DownloadAsyncTask.IDownloadResultCallback {
    /**
     * When true, the list, configuration-save and IP lookups skip the native layer and return
     * local data instead; other methods still call native code.
     */
    private boolean mTestMode = false;

    /**
     * Increased before each native desktop or controller save, even when that save then fails or
     * throws; it is never decreased.
     */
    private int mRuntimeVersion;
    /**
     * Read by getSOS and getAlarm as the object to query; when still null, null is passed to the
     * native call.
     */
    public String mObjectID = null;

    /** **************************************************************** */
    /** ** PUBLIC OPERATIONS *** */
    /** **************************************************************** */

    // -----------------------------------------------------
    // --------- CORE OPERATIONS
    // -----------------------------------------------------

    /** --- ping --- */
    public int ping() {
        int hPing;
        try {
            // The native return value is passed through unchanged; -1 only stands for a caught
            // exception when the native call itself never returns -1.
            hPing = jniVideoPing();
        } catch (Exception e) {
            loge("ping", "Error while Pinging: " + e.getMessage());
            e.printStackTrace();
            hPing = -1;
        }
        return hPing;
    }

    /** --- checkObjectId --- */
    public int checkObjectId(String objectId) {
        int hChekObjectId;
        try {
            hChekObjectId = jniVideoCheckObjectId(objectId);
        } catch (Exception e) {
            loge("checkObjectId", "Error while Checking ObjectID: " + e.getMessage());
            e.printStackTrace();
            hChekObjectId = -1;
        }
        return hChekObjectId;
    }

    /** --- removeObjectId --- */
    public int removeObjectId(String objectId) {
        int hRemObjectId;
        try {
            hRemObjectId = jniVideoRemoveObjectId(objectId);
        } catch (Exception e) {
            loge("removeObjectId", "Error while Removing ObjectID: " + e.getMessage());
            e.printStackTrace();
            hRemObjectId = -1;
        }
        return hRemObjectId;
    }

    /** --- getDeviceList --- */
    public ArrayList<Parcelable> getDeviceList() {
        // Result list; the three lists below are filled by the native call and merged into it in
        // the order ringbell, controller, power supply.
        ArrayList<Parcelable> outList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> outListRingbell = new ArrayList<Parcelable>();
        ArrayList<Parcelable> outListController = new ArrayList<Parcelable>();
        ArrayList<Parcelable> outListPowerSupply = new ArrayList<Parcelable>();

        int hResult;
        try {
            // Dummy entries go straight into outList while the per-type lists stay empty, so the
            // merge below adds nothing more and the size check only decides success.
            if (mTestMode) {
                outList = makeDummyList(CommonDefs.DeviceType.DT_ALL);
                hResult = outList.size();
            }
            else {
                hResult = jniVideoGetDeviceList(outListRingbell, outListController, outListPowerSupply);
            }
            // A native result of zero or below is treated as failure and gives null, so an empty
            // device set yields null rather than an empty list.
            if (hResult > 0) {
                if (outListRingbell.size() != 0) {
                    outList.addAll(outListRingbell);
                    for (int index = 0; index < outListRingbell.size(); index++) {
                        // The cast assumes the native layer only puts Ringbell objects in this
                        // list; any other type throws ClassCastException and the whole call
                        // returns null.
                        logi("getDeviceList", "Ringbell device " + index + " Object ID: [" + ((Ringbell) outListRingbell.get(index)).id + "]");
                    }
                }
                if (outListController.size() != 0) {
                    outList.addAll(outListController);
                    for (int index = 0; index < outListController.size(); index++) {
                        // Same assumption for Controller entries.
                        logi("getDeviceList", "Controller device " + index + " Object ID: [" + ((Controller) outListController.get(index)).id + "]");
                    }
                }
                if (outListPowerSupply.size() != 0) {
                    outList.addAll(outListPowerSupply);
                    for (int index = 0; index < outListPowerSupply.size(); index++) {
                        // Same assumption for PowerSupply entries.
                        logi("getDeviceList", "Power device " + index + " Object ID: [" + ((PowerSupply) outListPowerSupply.get(index)).id + "]");
                    }
                }
                logi("getDeviceList", "GetDeviceList returns [" + outList.size() + "] element(s)!");
            } else {
                loge("getDeviceList", "Error while Getting Device List: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getDeviceList", "Error while Getting Device List: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getDeviceListByType --- */
    public ArrayList<Parcelable> getDeviceListByType(CommonDefs.DeviceType deviceType) {
        ArrayList<Parcelable> outList = new ArrayList<Parcelable>();
        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyList(deviceType);
                hResult = outList.size();
            }
            else {
                logi("getDeviceListByType", "  --- --- Getting Device List By Type: " + deviceType);
                logi("getDeviceListByType", "  --- --- Getting Device List By Type ordinal(): " + deviceType.ordinal());
                // The enum ordinal is sent to native code, so reordering the DeviceType constants
                // changes which type is requested.
                hResult = jniVideoGetDeviceListByType(deviceType.ordinal(), outList);
            }
            if (hResult > 0) {
                logi("getDeviceListByType", "GetDeviceListByType returns [" + outList.size() + "] element(s)!");
            } else {
                logi("getDeviceListByType", "Error while Getting Device List By Type: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getDeviceListByType", "Error while Getting Device List By Type: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getFilteredDeviceListByType --- */
    public ArrayList<Parcelable> getFilteredDeviceListByType(String location, CommonDefs.DeviceType deviceType) {
        ArrayList<Parcelable> outList = new ArrayList<Parcelable>();
        ArrayList<Parcelable> tmpList1 = new ArrayList<Parcelable>();
        ArrayList<Parcelable> tmpList2 = new ArrayList<Parcelable>();
        ArrayList<Parcelable> tmpList3 = new ArrayList<Parcelable>();
        ArrayList<Parcelable> tmpList4 = new ArrayList<Parcelable>();
        ArrayList<Parcelable> tmpList5 = new ArrayList<Parcelable>();

        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyList(deviceType);
                hResult = outList.size();
            }
            else {
                logi("getFilteredDeviceListByType", "  --- --- Getting Filtered Device List By Type: " + deviceType);
                logi("getFilteredDeviceListByType", "  --- --- Getting Filtered Device List By Type ordinal(): " + deviceType.ordinal());
                // The native call fills up to five lists, but only the first non-empty one,
                // checked in order 1 to 5, is returned; entries in later lists are dropped. If all
                // five are empty, success still returns an empty list.
                hResult = jniVideoGetFilteredDeviceListByType(location, deviceType.ordinal(), tmpList1, tmpList2, tmpList3, tmpList4, tmpList5);
            }
            if (hResult > 0) {
                // In test mode outList already holds the dummy entries and these lists are empty,
                // so nothing is appended.
                if (tmpList1.size() != 0) {
                    outList.addAll(tmpList1);
                } else if (tmpList2.size() != 0) {
                    outList.addAll(tmpList2);
                } else if (tmpList3.size() != 0) {
                    outList.addAll(tmpList3);
                } else if (tmpList4.size() != 0) {
                    outList.addAll(tmpList4);
                } else if (tmpList5.size() != 0) {
                    outList.addAll(tmpList5);
                }
                logi("getFilteredDeviceListByType", "GetFilteredDeviceListByType returns [" + outList.size() + "] element(s)!");
            } else {
                loge("getFilteredDeviceListByType", "Error while Getting Filtered Device List By Type: " + hResult);
                outList = null;
            }
        } catch (Exception e) {
            loge("getFilteredDeviceListByType", "Error while Getting Filtered Device List By Type: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getPowerFunctionListByRingBell --- */
    public ArrayList<PowerFunction> getPowerFunctionListByRingBell(String oid) {
        // Unlike the other list getters, this one never returns null: on a non-positive result or
        // an exception it returns whatever the native call had added so far, possibly an empty
        // list. It has no test-mode path.
        ArrayList<PowerFunction> outList = new ArrayList<PowerFunction>();
        int hResult;
        try {
            hResult = jniVideoGetAllPowerFunctionsByRingBellOid(oid, outList);
            if (hResult > 0) {
                logi("getPowerFunctionListByRingBell", "GetPowerFunctionListByRingBell returns [" + outList.size() + "] element(s)!");
            } else {
                // Failure is logged at info level only and does not clear the list.
                logi("getPowerFunctionListByRingBell", "Error while Getting PowerFunction List By RingBell: " + hResult);
            }
        } catch (Exception e) {
            loge("getPowerFunctionListByRingBell", "Error while Getting PowerFunction List By RingBell: " + e.getMessage());
            e.printStackTrace();
        }
        logi("getPowerFunctionListByRingBell", "done");
        return outList;
    }

    /** --- getPowerFunctionActivationsListByController --- */
    public ArrayList<PowerFunction> getPowerFunctionActivationsListByController(String oid) {
        ArrayList<PowerFunction> outList = new ArrayList<PowerFunction>();
        int hResult;
        try {
            if (mTestMode) {
                // In test mode the dummy list comes from the controller oid and the native call is
                // skipped.
                outList = makeDummyFunctionList(oid);
                hResult = outList.size();
            }
            else {
                hResult = jniVideoGetFreePowerFunctionsByControllerOid(oid, outList);
            }
            if (hResult > 0) {
                logi("getPowerFunctionActivationsListByController", "GetPowerFunctionActivationsListByController returns [" + outList.size() + "] element(s)!");
            } else {
                logi("getPowerFunctionActivationsListByController", "Error while Getting PowerFunction Activations List By Controller: " + hResult);
                // A non-positive native result gives null, so a controller with no free functions
                // cannot be told apart from an error.
                outList = null;
            }
        } catch (Exception e) {
            loge("getPowerFunctionActivationsListByController",
                    "Error while Getting PowerFunction Activations List By Controller: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- getAllPowerFunctionsByController --- */
    public ArrayList<PowerFunction> getAllPowerFunctionsByController(String oid) {
        ArrayList<PowerFunction> outList = new ArrayList<PowerFunction>();
        int hResult;
        try {
            if (mTestMode) {
                outList = makeDummyFunctionList(oid);
                hResult = outList.size();
            }
            else {
                hResult = jniVideoGetAllPowerFunctionsByControllerOid(oid, outList);
            }
            if (hResult > 0) {
                logi("getAllPowerFunctionsByController", "GetAllPowerFunctionsByController returns [" + outList.size() + "] element(s)!");
            } else {
                loge("getAllPowerFunctionsByController", "Error while Getting All PowerFunction By Controller: " + hResult);
                // As in the free-function query, zero results become null.
                outList = null;
            }
        } catch (Exception e) {
            loge("getAllPowerFunctionsByController", "Error while Getting All PowerFunction By Controller: " + e.getMessage());
            e.printStackTrace();
            outList = null;
        }
        return outList;
    }

    /** --- setCurrentTime --- */
    public int setCurrentTime(String inCurrentTime) {
        int hResult;
        try {
            hResult = jniVideoSetCurrentTime(inCurrentTime);
        } catch (Exception e) {
            loge("setCurrentTime", "Error while Setting Current Time: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getCentralizedMode --- */
    public int getCentralizedMode() {
        int hCentralizedMode;
        try {
            hCentralizedMode = jniVideoGetCentralizedMode();
        } catch (Exception e) {
            loge("getCentralizedMode", "Error while Getting Centralized Mode: " + e.getMessage());
            e.printStackTrace();
            hCentralizedMode = -1;
        }
        return hCentralizedMode;
    }

    /** --- setCentralizedMode --- */
    public int setCentralizedMode(boolean inCentralizedMode) {
        int hResult;
        try {
            hResult = jniVideoSetCentralizedMode(inCentralizedMode);
        } catch (Exception e) {
            loge("setCentralizedMode", "Error while Setting Centralized Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getVisibilityMasterModeOnly --- */
    public int getVisibilityMasterModeOnly() {
        int hVisibilityMasterModeOnly;
        try {
            hVisibilityMasterModeOnly = jniVideoGetVisibilityMasterModeOnly();
        } catch (Exception e) {
            loge("getVisibilityMasterModeOnly", "Error while Getting VisibilityMasterModeOnly Mode: " + e.getMessage());
            e.printStackTrace();
            hVisibilityMasterModeOnly = -1;
        }
        return hVisibilityMasterModeOnly;
    }

    /** --- setVisibilityMasterModeOnly --- */
    public int setVisibilityMasterModeOnly(boolean inCentralizedMode) {
        int hResult;
        try {
            hResult = jniVideoSetVisibilityMasterModeOnly(inCentralizedMode);
        } catch (Exception e) {
            loge("setVisibilityMasterModeOnly", "Error while Setting VisibilityMasterModeOnly Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getDoctorMode --- */
    public int getDoctorMode() {
        int hDoctorMode;
        try {
            hDoctorMode = jniVideoGetDoctorMode();
        } catch (Exception e) {
            loge("getDoctorMode", "Error while Getting Doctor Mode: " + e.getMessage());
            e.printStackTrace();
            hDoctorMode = -1;
        }
        return hDoctorMode;
    }

    /** --- setDoctorMode --- */
    public int setDoctorMode(boolean inDoctorMode) {
        int hResult;
        try {
            hResult = jniVideoSetDoctorMode(inDoctorMode);
        } catch (Exception e) {
            loge("setDoctorMode", "Error while Setting Doctor Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getReceptionMode --- */
    public int getReceptionMode() {
        int hReceptionMode;
        try {
            hReceptionMode = jniVideoGetReceptionMode();
        } catch (Exception e) {
            loge("getReceptionMode", "Error while Getting Reception Mode: " + e.getMessage());
            e.printStackTrace();
            hReceptionMode = -1;
        }
        return hReceptionMode;
    }

    /** --- setReceptionMode --- */
    public int setReceptionMode(boolean inReceptionMode) {
        int hResult;
        try {
            hResult = jniVideoSetReceptionMode(inReceptionMode);
        } catch (Exception e) {
            loge("setReceptionMode", "Error while Setting Reception Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getSOSMode --- */
    public int getSOSMode() {
        int hSOSMode;
        try {
            hSOSMode = jniVideoGetSOSMode();
        } catch (Exception e) {
            loge("getSOSMode", "Error while Getting SOS Mode: " + e.getMessage());
            e.printStackTrace();
            hSOSMode = -1;
        }
        return hSOSMode;
    }

    /** --- setSOSMode --- */
    public int setSOSMode(boolean inSOSMode) {
        int hResult;
        try {
            hResult = jniVideoSetSOSMode(inSOSMode);
        } catch (Exception e) {
            loge("setSOSMode", "Error while Setting SOS Mode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getSOS --- */
    public int getSOS() {
        int hSOS;
        // Logs the object ID in use, which may be null, because the query depends on mObjectID
        // being set beforehand.
        logi("getSOS", "using mObjectID: '" + mObjectID + "'");
        try {
            hSOS = jniVideoGetSOS(mObjectID);
        } catch (Exception e) {
            loge("getSOS", "Error while Getting SOS: " + e.getMessage());
            e.printStackTrace();
            hSOS = -1;
        }
        return hSOS;
    }

    /** --- getAlarm --- */
    public int getAlarm() {
        int hAlarm;
        logi("getAlarm", "using mObjectID: '" + mObjectID + "'");
        try {
            hAlarm = jniVideoGetAlarm(mObjectID);
        } catch (Exception e) {
            loge("getAlarm", "Error while Getting Alarm: " + e.getMessage());
            e.printStackTrace();
            hAlarm = -1;
        }
        return hAlarm;
    }

    /** --- getCentralizedTimeMode --- */
    public int getCentralizedTimeMode() {
        int hCentralizedTimeMode;
        try {
            hCentralizedTimeMode = jniVideoGetCentralizedTimeMode();
        } catch (Exception e) {
            loge("getCentralizedTimeMode", "Error while Getting Centralized TimeMode: " + e.getMessage());
            e.printStackTrace();
            hCentralizedTimeMode = -1;
        }
        return hCentralizedTimeMode;
    }

    /** --- setCentralizedTimeMode --- */
    public int setCentralizedTimeMode(boolean inCentralizedTimeMode) {
        int hResult;
        try {
            hResult = jniVideoSetCentralizedTimeMode(inCentralizedTimeMode);
        } catch (Exception e) {
            loge("setCentralizedTimeMode", "Error while Setting Centralized TimeMode: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getCentralizedTime --- */
    public String getCentralizedTime() {
        String hCentralizedTime;
        try {
            hCentralizedTime = jniVideoGetCentralizedTime();
        } catch (Exception e) {
            loge("getCentralizedTime", "Error while Getting Centralized Time: " + e.getMessage());
            e.printStackTrace();
            // Null marks failure for string results; a null returned by the native layer looks the
            // same.
            hCentralizedTime = null;
        }
        return hCentralizedTime;
    }

    /** --- getCentralizedLanguage --- */
    public String getCentralizedLanguage() {
        String hCentralizedLanguage;
        try {
            hCentralizedLanguage = jniVideoGetCentralizedLanguage();
        } catch (Exception e) {
            loge("getCentralizedLanguage", "Error while Getting Centralized Language: " + e.getMessage());
            e.printStackTrace();
            hCentralizedLanguage = null;
        }
        return hCentralizedLanguage;
    }

    /** --- setCentralizedLanguage --- */
    public int setCentralizedLanguage(String inCentralizedLanguage) {
        int hResult;
        try {
            hResult = jniVideoSetCentralizedLanguage(inCentralizedLanguage);
        } catch (Exception e) {
            loge("setCentralizedLanguage", "Error while Setting Centralized Language: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getServerParameter --- */
    public String getServerParameter(int inCallerType, int inParameter) {
        String hResult;
        try {
            hResult = jniVideoGetServerParameter(inCallerType, inParameter);
        } catch (Exception e) {
            // The message includes both numeric keys, so a failed lookup can be traced to its
            // caller type and parameter.
            loge("getServerParameter", "Error while Getting ServerParameter [CallerType: " + inCallerType + " - Parameter: " + inParameter + "]: " + e.getMessage());
            e.printStackTrace();
            hResult = null;
        }
        return hResult;
    }

    /** --- setServerParameter --- */
    public int setServerParameter(int inCallerType, int inParameter, String inValue) {
        int hResult;
        try {
            hResult = jniVideoSetServerParameter(inCallerType, inParameter, inValue);
        } catch (Exception e) {
            loge("setServerParameter", "Error while Setting ServerParameter [CallerType: " + inCallerType + " - Parameter: " + inParameter + "]: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- callServerScript --- */
    public int callServerScript(String inCallerId, int inCommand, ArrayList inStrings) {
        int hResult;
        try {
            // inStrings is a raw ArrayList handed to native code unchecked; its element types are
            // not checked here.
            hResult = jniVideoCallServerScript(inCallerId, inCommand, inStrings);
        } catch (Exception e) {
            loge("callServerScript", "Error while Calling ServerScript [CallerID: " + inCallerId + " - Command: " + inCommand + "]: " + e.getMessage());
            e.printStackTrace();
            hResult = -1;
        }
        return hResult;
    }

    /** --- getSIPNodeIPAddressByObjectID --- */
    public String getSIPNodeIPAddressByObjectID(String inObjectID) {
        String hIpAddress;
        try {
            if (mTestMode) {
                // Fixed test-mode address; nothing is logged and native code is not called.
                hIpAddress = "192.168.1.145";
            }
            else {
                logi("getSIPNodeIPAddressByObjectID", "getSIPNodeIPAddressByObjectID() _oid = " + inObjectID);
                hIpAddress = jniVideoGetSIPNodeIPAddressByObjectID(inObjectID);
            }
        } catch (Exception e) {
            loge("getSIPNodeIPAddressByObjectID", "Error while Getting SIPNodeIPAddress By ObjectID: " + e.getMessage());
            e.printStackTrace();
            hIpAddress = null;
        }
        return hIpAddress;
    }

    /** --- getVideoUrisByObjectID --- */
    public ArrayList<String> getVideoUrisByObjectID(String inObjectID) {
        // Always returns a list, never null: it is empty in test mode or when the native call
        // throws, and on a native failure it keeps whatever entries were added before the failure.
        ArrayList<String> outList = new ArrayList<String>();
        try {
            // The native return value is ignored, so partial results cannot be told apart from
            // full ones.
            if (!mTestMode)
                jniVideoGetVideoUrisByObjectID(inObjectID, outList);
        } catch (Exception e) {
            loge("getVideoUrisByObjectID", "Error while Getting VideoUris By ObjectID: " + e.getMessage());
            e.printStackTrace();
        }
        return outList;
    }

    /** --- getRingBellConfiguration --- */
    public Ringbell getRingBellConfiguration(String inOid) {
        // Placeholder with an empty ID, filled in place by the native call; the configuration
        // getters treat only 0 as success, unlike the list getters, which need a positive count.
        Ringbell outRingbell = new Ringbell("");
        int hResult;

        try {
            hResult = jniVideoGetRingBellConfiguration(inOid, outRingbell);
            if (hResult == 0) {
                logi("getRingBellConfiguration", "GetRingBellConfiguration successful!");
                logi("getRingBellConfiguration", "*** MAPPING: " + outRingbell.mapping);
            } else {
                // Unlike the other methods, this uses Log.e directly with a fixed tag instead of
                // the loge helper.
                Log.e("VideoService", "Error while Getting RingBell Configuration: " + hResult);
                outRingbell = null;
            }
        } catch (Exception e) {
            // The exception path logs at info level, not error, and returns null.
            logi("getRingBellConfiguration", "Error while Getting RingBell Configuration: " + e.getMessage());
            e.printStackTrace();
            outRingbell = null;
        }
        return outRingbell;
    }

    /** --- setRingBellConfiguration --- */
    public int setRingBellConfiguration(String inOid, Ringbell inRingbell) {
        int hResult;
        // The test-mode branch sits outside the try, so a null inRingbell makes dump() throw to
        // the caller instead of returning -1.
        if (mTestMode) {
            logi("setRingBellConfiguration", "*** Saving Ringbell ***");
            inRingbell.dump();
            hResult = 0;
        }
        else {
            try {
                // No version bump here, unlike the desktop and controller saves.
                hResult = jniVideoSetRingBellConfiguration(inOid, inRingbell);
            } catch (Exception e) {
                loge("setRingBellConfiguration", "Error while Setting RingBell Configuration: " + e.getMessage());
                e.printStackTrace();
                hResult = -1;
            }
        }
        return hResult;
    }

    /** --- getDesktopConfiguration --- */
    public Desktop getDesktopConfiguration(String inOid) {
        // Filled in place by native code; null is returned unless the result is exactly 0.
        Desktop outDesktop = new Desktop("");
        int hResult;

        try {
            hResult = jniVideoGetDesktopConfiguration(inOid, outDesktop);
            if (hResult == 0) {
                logi("getDesktopConfiguration", "GetDesktopConfiguration successful!");
            } else {
                loge("getDesktopConfiguration", "Error while Getting Desktop Configuration: " + hResult);
                outDesktop = null;
            }
        } catch (Exception e) {
            loge("getDesktopConfiguration", "Error while Getting Desktop Configuration: " + e.getMessage());
            e.printStackTrace();
            outDesktop = null;
        }
        return outDesktop;
    }

    /** --- setDesktopConfiguration --- */
    public int setDesktopConfiguration(String inOid, Desktop inDesktop) {
        int hResult;
        // A null inDesktop in test mode throws out of this method, because dump() is called
        // outside the try.
        if (mTestMode) {
            logi("setDesktopConfiguration", "*** Saving Desktop ***");
            inDesktop.dump();
            hResult = 0;
        }
        else {
            try {
                // The version is increased before the native save, so it goes up even when the
                // save fails or throws.
                mRuntimeVersion += 1;
                hResult = jniVideoSetDesktopConfiguration(inOid, inDesktop);
            } catch (Exception e) {
                loge("setDesktopConfiguration", "Error while Setting Desktop Configuration: " + e.getMessage());
                e.printStackTrace();
                hResult = -1;
            }
        }
        return hResult;
    }

    /** --- getControllerConfiguration --- */
    public Controller getControllerConfiguration(String inOid) {
        // Same in-place fill pattern; only a result of 0 counts as success.
        Controller outController = new Controller("");
        int hResult;

        try {
            hResult = jniVideoGetControllerConfiguration(inOid, outController);
            if (hResult == 0) {
                logi("getControllerConfiguration", "GetControllerConfiguration successful!");
            } else {
                loge("getControllerConfiguration", "Error while Getting Controller Configuration: " + hResult);
                outController = null;
            }
        } catch (Exception e) {
            loge("getControllerConfiguration", "Error while Getting Controller Configuration: " + e.getMessage());
            e.printStackTrace();
            outController = null;
        }
        return outController;
    }

    /** --- getExtraDeviceConfiguration --- */
    public ExtraDevice getExtraDeviceConfiguration(String inOid) {
        // Same pattern; there is no matching setter or test-mode path for extra devices.
        ExtraDevice outExtraDevice = new ExtraDevice("");
        int hResult;

        try {
            hResult = jniVideoGetExtraDeviceConfiguration(inOid, outExtraDevice);
            if (hResult == 0) {
                logi("getExtraDeviceConfiguration", "GetExtraDeviceConfiguration successful!");
            } else {
                loge("getExtraDeviceConfiguration", "Error while Getting ExtraDevice Configuration: " + hResult);
                outExtraDevice = null;
            }
        } catch (Exception e) {
            loge("getExtraDeviceConfiguration", "Error while Getting ExtraDevice Configuration: " + e.getMessage());
            e.printStackTrace();
            outExtraDevice = null;
        }
        return outExtraDevice;
    }

    /** --- setControllerConfiguration --- */
    public int setControllerConfiguration(String inOid, Controller inController) {
        int hResult;
        // As with the other setters, test mode only dumps the object and reports 0 without saving.
        if (mTestMode) {
            logi("setControllerConfiguration", "*** Saving Controller ***");
            inController.dump();
            hResult = 0;
        }
        else {
            try {
                // Increased before the save is attempted, so failed saves still advance it.
                mRuntimeVersion += 1;
                hResult = jniVideoSetControllerConfiguration(inOid, inController);
            } catch (Exception e) {
                loge("setControllerConfiguration", "Error while Setting Controller Configuration: " + e.getMessage());
                e.printStackTrace();
                hResult = -1;
            }
        }
        return hResult;
    }

}
