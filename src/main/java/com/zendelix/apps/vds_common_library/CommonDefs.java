/*
 * Shared constants and small lookup helpers for a system of ringbells, controllers, desktops and
 * power supplies. It holds the integer command codes and intent action strings passed between
 * apps, a table from each code to its printable name, enums for device kinds and controller input
 * events, numbered function ids, and display subtype tags. getBaseIntent and getSipServiceIntent
 * build explicit command intents aimed at two fixed service classes, with the command code as an
 * int extra. The three func2* methods map a function id to an icon, an icon resource id or a label
 * through matching switches, and each falls back to the generic function. All state is static, and
 * the two static blocks fill cmd_name and RingbellWithDisplay once, when the class is initialized
 * and before any caller can read them.
 */
package com.zendelix.apps.vds_common_library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field, method and nested enum here is static, so callers use the members as
 * CommonDefs.NAME and never need an instance.
 */
public class CommonDefs {
    /**
     * The static final String and int fields are compile-time constants, so javac copies their
     * values into each class that uses them. After changing a value, recompile every module that
     * depends on this library, or it will keep the old value.
     */
    final static public String ACCOUNT_TYPE = "com.zensavik.infiniteplay"; 
    /**
     * This is the action on the intents built by getBaseIntent and getSipServiceIntent. Action
     * matching compares strings exactly, so a receiving filter must use this value character for
     * character.
     */
    final static public String ACTION_VDS_COMMAND = "com.zensavik.intent.action.COMMAND";
    final static public String ACTION_VDS_MESSAGE = "com.zensavik.intent.action.MESSAGE"; 
    /**
     * The command codes travel as the int "command" extra. Each value must stay unique, because
     * cmd_name is keyed on them and a second put with the same key would replace the first name.
     * The values shown are 1 to 87 with gaps at 52–59, plus 90 and 200.
     */
    final static public int CMD_VDS_CALL_PAUSE = 84;
    final static public int CMD_VDS_CALL_RESUME = 85;
    final static public int CMD_VDS_GET_CALL_CAMERA_SHOT = 86;
    final static public int CMD_VDS_CALL_CAMERA_SHOT_READY = 87;
    final static public int CMD_VDS_UNREGISTER = 90;
    final static public int CMD_VDS_DEVICE_LIST = 4;
    final static public int CMD_VDS_RINGBELL_LIST = 1;
    final static public int CMD_VDS_SAVE_RINGBELL = 5;
    final static public int CMD_VDS_CONTROLLER_LIST = 2;
    final static public int CMD_VDS_POWERSUPPLY_LIST = 3;
    final static public int CMD_VDS_SEND_MESSAGE = 6;
    final static public int CMD_VDS_RECEIVE_TEXT_MESSAGE = 7;
    final static public int CMD_VDS_RECEIVE_BLOB_MESSAGE = 8;
    final static public int CMD_VDS_CHECK_OBJECTID = 9;
    final static public int CMD_VDS_SET_OBJECTID = 10;
    final static public int CMD_VDS_GET_OBJECTID = 11;
    final static public int CMD_VDS_FREEFUNCTION_LIST = 12;
    final static public int CMD_VDS_REMOVE_NOTIFY_MESSAGE = 13;
    final static public int CMD_VDS_SAVE_CONTROLLER = 14;
    final static public int CMD_VDS_SAVE_POWERSUPPLY = 15;
    final static public int CMD_VDS_MASTERMODE = 16;
    final static public int CMD_VDS_CENTRALIZED = 17;
    final static public int CMD_VDS_FRIENDLYNAME = 18;
    final static public int CMD_VDS_CONTROLLER_FILTER = 19;
    final static public int CMD_VDS_GET_FILTER = 20;
    final static public int CMD_VDS_GET_RINGBELL_CONF = 21;
    final static public int CMD_VDS_SOS_MODE = 22;
    final static public int CMD_VDS_INTERCOM_GROUPS = 23;
    final static public int CMD_VDS_GET_CONTACTS = 24;
    final static public int CMD_VDS_CHECK_SIPADDRESS = 25;
    final static public int CMD_VDS_UPDATE_AVATAR = 26;
    final static public int CMD_VDS_FUNCTION_BY_RINGBELL = 27;
    final static public int CMD_VDS_TOOL_COMMAND = 28;
    final static public int CMD_VDS_RECEPTION = 29;
    final static public int CMD_VDS_DOCTOR = 30;
    final static public int CMD_VDS_GET_RINGBELL_MAPPING = 31;
    final static public int CMD_VDS_GET_IP_BY_OBJECT_ID = 32;
    final static public int CMD_VDS_GET_CONTROLLER_CONF = 33;
    final static public int CMD_VDS_CONN_STATUS_CHANGE = 34;
    final static public int CMD_VDS_GET_RINGBELL_LIGHTS = 35;
    final static public int CMD_VDS_SAVE_RINGBELL_LIGHTS = 36;
    final static public int CMD_VDS_SET_MIC_VOLUME = 37;
    final static public int CMD_VDS_CONFIGURATION_CHANGE = 38;
    final static public int CMD_VDS_MASTER_MODE_ONLY_CHANGE = 39;
    final static public int CMD_VDS_DOCTOR_MODE_CHANGE = 40;
    final static public int CMD_VDS_RECEPTION_MODE_CHANGE = 41;
    final static public int CMD_VDS_SOS_MODE_CHANGE = 42;
    final static public int CMD_VDS_NEIGHBOUR_CALL_STATUS_CHANGE = 43;
    final static public int CMD_VDS_USER_INFO_CHANGE = 44;
    final static public int CMD_VDS_USER_INFO_FRIENDLY_NAME_CHANGE = 45;
    final static public int CMD_VDS_ACCOUNT_REMOVED = 46;
    final static public int CMD_VDS_GET_POWERSUPPLY_CONF = 47;
    final static public int CMD_VDS_SOAP_READY = 48;
    final static public int CMD_VDS_CONTACT_AVATAR_CHANGE = 49;
    final static public int CMD_VDS_SEND_DTMF_SEQUENCE = 50;
    final static public int CMD_VDS_CHANGE_AVAILABLE = 51;
    final static public int CMD_VDS_RECONFIGURE_CALL = 60;
    final static public int CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER = 61;
    final static public int CMD_VDS_INPUT_EVENT = 62;
    final static public int CMD_VDS_ACTIVATE_OUTPUT = 63;
    final static public int CMD_VDS_GET_SOS = 64;
    final static public int CMD_VDS_GET_ALARM = 65; 
    final static public int CMD_VDS_SET_TIME = 66;
    final static public int CMD_VDS_GET_CENTRALIZED_LANGUAGE = 67;
    final static public int CMD_VDS_SET_CENTRALIZED_LANGUAGE = 68;
    final static public int CMD_VDS_CENTRALIZED_LANGUAGE_CHANGED = 69;
    final static public int CMD_VDS_CHECK_SYSTEM_PASSWORD = 70;
    final static public int CMD_VDS_CHANGE_SYSTEM_PASSWORD = 71;
    final static public int CMD_VDS_ALLPOWERFUNCTIONS = 72;
    final static public int CMD_VDS_AUTOREPLY_CHANGED = 73;
    final static public int CMD_VDS_AUDIOCONFIG_GET = 74;
    final static public int CMD_VDS_AUDIOCONFIG_SET = 75;  
    final static public int CMD_VDS_SET_CENTRALIZED_TIME = 76;
    final static public int CMD_VDS_GET_CENTRALIZED_TIME = 77;
    final static public int CMD_VDS_GET_DESKTOP_LIST = 78;
    final static public int CMD_VDS_GET_DESKTOP_CONF = 79;
    final static public int CMD_VDS_RECONFIGURE_VIDEO = 80;
    final static public int CMD_VDS_MSGNOTIFY_ENABLED = 81;
    final static public int CMD_VDS_NOTIFY_DEVICE_ERROR = 82;
    final static public int CMD_VDS_GET_SOAP_SERVER_INFO = 83;
    
    /**
     * This code sits far from the others. It is still positive, so
     * getBaseIntent(CMD_VDS_CONNECTION_POLICY) attaches it as the "command" extra like any other
     * code.
     */
    final static public int CMD_VDS_CONNECTION_POLICY = 200;

    
    /**
     * These two actions have no "com." at the front, unlike ACTION_VDS_COMMAND. Because matching
     * is exact, a filter for one form never receives intents sent with the other.
     */
    final static public String ACTION_INPUT_EVENT = "zensavik.intent.action.INPUT_EVENT";
    final static public String ACTION_RECEIVED_MESSAGE = "zensavik.intent.action.RECEIVED_MESSAGE";
    
    // Command message strings
    static final public String COMMAND_MESSAGE_PREFIX = "INFINITEPLAY-COMMAND";
    /**
     * These are four distinct plain tokens, so a receiver can tell them apart with String.equals
     * once the prefix has been handled.
     */
    static final public String COMMAND_MESSAGE_RECONFIGURE_CALL = "RECONFIGURE";
    static final public String COMMAND_MESSAGE_RECONFIGURE_VIDEO = "VIDEOCHANGE";
    static final public String COMMAND_MESSAGE_CALL_RESUMED = "CALLRESUME";
    static final public String COMMAND_MESSAGE_CALL_PAUSED = "CALLPAUSE";
    
    // Asterisk message IDs
    public static final int TYPE_VOICEMAIL_MESSAGE = 1;
    
    // Asterisk Paths
    static final public String AST_VOICEMAIL_CONTEXT_PATH = "/opt/asterisk/var/spool/asterisk/voicemail/default/";
    static final public String AST_CUSTOM_MESSAGE_PATH = "/opt/asterisk/var/lib/asterisk/sounds/zensavik/";

/**
 * This table turns a command code into its constant name, for readable output such as logs.
 * HashMap.get returns null for a code that was never put, for example 55, and string concatenation
 * then prints "null". When a new CMD_VDS_ constant is added, add a put below as well, or its name
 * will come out as null.
 */
public static Map<Integer, String> cmd_name =
        new HashMap<Integer, String>();
static {
    // Fill name of commands
    cmd_name.put(CMD_VDS_RINGBELL_LIST, "CMD_VDS_RINGBELL_LIST");
    cmd_name.put(CMD_VDS_CONTROLLER_LIST, "CMD_VDS_CONTROLLER_LIST");
    cmd_name.put(CMD_VDS_POWERSUPPLY_LIST, "CMD_VDS_POWERSUPPLY_LIST");
    cmd_name.put(CMD_VDS_DEVICE_LIST, "CMD_VDS_DEVICE_LIST");
    cmd_name.put(CMD_VDS_SAVE_RINGBELL, "CMD_VDS_SAVE_RINGBELL");
    cmd_name.put(CMD_VDS_SEND_MESSAGE, "CMD_VDS_SEND_MESSAGE");
    cmd_name.put(CMD_VDS_RECEIVE_TEXT_MESSAGE, "CMD_VDS_RECEIVE_TEXT_MESSAGE");
    cmd_name.put(CMD_VDS_RECEIVE_BLOB_MESSAGE, "CMD_VDS_RECEIVE_BLOB_MESSAGE");
    cmd_name.put(CMD_VDS_CHECK_OBJECTID, "CMD_VDS_CHECK_OBJECTID");
    cmd_name.put(CMD_VDS_SET_OBJECTID, "CMD_VDS_SET_OBJECTID");
    cmd_name.put(CMD_VDS_GET_OBJECTID, "CMD_VDS_GET_OBJECTID");
    cmd_name.put(CMD_VDS_FREEFUNCTION_LIST, "CMD_VDS_FREEFUNCTION_LIST");
    cmd_name.put(CMD_VDS_REMOVE_NOTIFY_MESSAGE, "CMD_VDS_REMOVE_NOTIFY_MESSAGE");
    cmd_name.put(CMD_VDS_SAVE_CONTROLLER, "CMD_VDS_SAVE_CONTROLLER");
    cmd_name.put(CMD_VDS_SAVE_POWERSUPPLY, "CMD_VDS_SAVE_POWERSUPPLY");  
    cmd_name.put(CMD_VDS_MASTERMODE, "CMD_VDS_MASTERMODE");  
    cmd_name.put(CMD_VDS_CENTRALIZED, "CMD_VDS_CENTRALIZED");  
    cmd_name.put(CMD_VDS_FRIENDLYNAME, "CMD_VDS_FRIENDLYNAME");  
    cmd_name.put(CMD_VDS_CONTROLLER_FILTER, "CMD_VDS_CONTROLLER_FILTER");  
    cmd_name.put(CMD_VDS_GET_FILTER, "CMD_VDS_GET_FILTER");  
    cmd_name.put(CMD_VDS_GET_RINGBELL_CONF, "CMD_VDS_GET_RINGBELL_CONF");
    cmd_name.put(CMD_VDS_SOS_MODE, "CMD_VDS_SOS_MODE");
    cmd_name.put(CMD_VDS_INTERCOM_GROUPS, "CMD_VDS_INTERCOM_GROUPS");    
    cmd_name.put(CMD_VDS_GET_CONTACTS, "CMD_VDS_GET_CONTACTS");    
    cmd_name.put(CMD_VDS_CHECK_SIPADDRESS, "CMD_VDS_CHECK_SIPADDRESS");    
    cmd_name.put(CMD_VDS_UPDATE_AVATAR, "CMD_VDS_UPDATE_AVATAR");    
    cmd_name.put(CMD_VDS_FUNCTION_BY_RINGBELL, "CMD_VDS_FUNCTION_BY_RINGBELL");
    cmd_name.put(CMD_VDS_TOOL_COMMAND, "CMD_VDS_TOOL_COMMAND");
    cmd_name.put(CMD_VDS_RECEPTION, "CMD_VDS_RECEPTION");
    cmd_name.put(CMD_VDS_DOCTOR, "CMD_VDS_DOCTOR");
    cmd_name.put(CMD_VDS_GET_RINGBELL_MAPPING, "CMD_VDS_GET_RINGBELL_MAPPING");
    cmd_name.put(CMD_VDS_GET_IP_BY_OBJECT_ID, "CMD_VDS_GET_IP_BY_OBJECT_ID");
    cmd_name.put(CMD_VDS_GET_CONTROLLER_CONF, "CMD_VDS_GET_CONTROLLER_CONF");
    cmd_name.put(CMD_VDS_CONN_STATUS_CHANGE, "CMD_VDS_CONN_STATUS_CHANGE");
    cmd_name.put(CMD_VDS_GET_RINGBELL_LIGHTS, "CMD_VDS_GET_RINGBELL_LIGHTS");
    cmd_name.put(CMD_VDS_SAVE_RINGBELL_LIGHTS, "CMD_VDS_SAVE_RINGBELL_LIGHTS");
    cmd_name.put(CMD_VDS_SET_MIC_VOLUME, "CMD_VDS_SET_MIC_VOLUME");
    cmd_name.put(CMD_VDS_CONFIGURATION_CHANGE, "CMD_VDS_CONFIGURATION_CHANGE");
    cmd_name.put(CMD_VDS_MASTER_MODE_ONLY_CHANGE, "CMD_VDS_MASTER_MODE_ONLY_CHANGE");
    cmd_name.put(CMD_VDS_DOCTOR_MODE_CHANGE, "CMD_VDS_DOCTOR_MODE_CHANGE");
    cmd_name.put(CMD_VDS_RECEPTION_MODE_CHANGE, "CMD_VDS_RECEPTION_MODE_CHANGE");
    cmd_name.put(CMD_VDS_SOS_MODE_CHANGE, "CMD_VDS_SOS_MODE_CHANGE");
    cmd_name.put(CMD_VDS_NEIGHBOUR_CALL_STATUS_CHANGE, "CMD_VDS_NEIGHBOUR_CALL_STATUS_CHANGE");
    cmd_name.put(CMD_VDS_USER_INFO_CHANGE, "CMD_VDS_USER_INFO_CHANGE");    
    cmd_name.put(CMD_VDS_USER_INFO_FRIENDLY_NAME_CHANGE, "CMD_VDS_USER_INFO_FRIENDLY_NAME_CHANGE");    
    cmd_name.put(CMD_VDS_ACCOUNT_REMOVED, "CMD_VDS_ACCOUNT_REMOVED");   
    cmd_name.put(CMD_VDS_GET_POWERSUPPLY_CONF, "CMD_VDS_GET_POWERSUPPLY_CONF"); 
    cmd_name.put(CMD_VDS_SOAP_READY, "CMD_VDS_SOAP_READY");
    cmd_name.put(CMD_VDS_CONTACT_AVATAR_CHANGE, "CMD_VDS_CONTACT_AVATAR_CHANGE");
    cmd_name.put(CMD_VDS_SEND_DTMF_SEQUENCE, "CMD_VDS_SEND_DTMF_SEQUENCE"); 
    cmd_name.put(CMD_VDS_CHANGE_AVAILABLE, "CMD_VDS_CHANGE_AVAILABLE");
    cmd_name.put(CMD_VDS_RECONFIGURE_CALL, "CMD_VDS_RECONFIGURE_CALL");
    cmd_name.put(CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER, "CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER");
    cmd_name.put(CMD_VDS_INPUT_EVENT, "CMD_VDS_INPUT_EVENT");
    cmd_name.put(CMD_VDS_ACTIVATE_OUTPUT, "CMD_VDS_ACTIVATE_OUTPUT");
    cmd_name.put(CMD_VDS_GET_SOS, "CMD_VDS_GET_SOS");
    cmd_name.put(CMD_VDS_GET_ALARM, "CMD_VDS_GET_ALARM");
    cmd_name.put(CMD_VDS_SET_TIME, "CMD_VDS_SET_TIME");
    cmd_name.put(CMD_VDS_GET_CENTRALIZED_LANGUAGE, "CMD_VDS_GET_CENTRALIZED_LANGUAGE");
    cmd_name.put(CMD_VDS_SET_CENTRALIZED_LANGUAGE, "CMD_VDS_SET_CENTRALIZED_LANGUAGE");
    cmd_name.put(CMD_VDS_CENTRALIZED_LANGUAGE_CHANGED, "CMD_VDS_CENTRALIZED_LANGUAGE_CHANGED");
    cmd_name.put(CMD_VDS_CHECK_SYSTEM_PASSWORD, "CMD_VDS_CHECK_SYSTEM_PASSWORD");
    cmd_name.put(CMD_VDS_CHANGE_SYSTEM_PASSWORD, "CMD_VDS_CHANGE_SYSTEM_PASSWORD");
    cmd_name.put(CMD_VDS_ALLPOWERFUNCTIONS, "CMD_VDS_ALLPOWERFUNCTIONS");
    cmd_name.put(CMD_VDS_AUTOREPLY_CHANGED, "CMD_VDS_AUTOREPLY_CHANGED");
    cmd_name.put(CMD_VDS_AUDIOCONFIG_GET, "CMD_VDS_AUDIOCONFIG_GET");
    cmd_name.put(CMD_VDS_AUDIOCONFIG_SET, "CMD_VDS_AUDIOCONFIG_SET");
    cmd_name.put(CMD_VDS_SET_CENTRALIZED_TIME, "CMD_VDS_SET_CENTRALIZED_TIME");
    cmd_name.put(CMD_VDS_GET_CENTRALIZED_TIME, "CMD_VDS_GET_CENTRALIZED_TIME");
    cmd_name.put(CMD_VDS_GET_DESKTOP_LIST, "CMD_VDS_GET_DESKTOP_LIST");
    cmd_name.put(CMD_VDS_GET_DESKTOP_CONF, "CMD_VDS_GET_DESKTOP_CONF");
    cmd_name.put(CMD_VDS_RECONFIGURE_VIDEO, "CMD_VDS_RECONFIGURE_VIDEO");
    cmd_name.put(CMD_VDS_MSGNOTIFY_ENABLED, "CMD_VDS_MSGNOTIFY_ENABLED");
    cmd_name.put(CMD_VDS_NOTIFY_DEVICE_ERROR, "CMD_VDS_NOTIFY_DEVICE_ERROR");
    cmd_name.put(CMD_VDS_GET_SOAP_SERVER_INFO, "CMD_VDS_GET_SOAP_SERVER_INFO");
    // The call-control codes 84–87 are added last here, but their position does not change
    // lookups. Only the key value counts.
    cmd_name.put(CMD_VDS_CALL_PAUSE, "CMD_VDS_CALL_PAUSE");
    cmd_name.put(CMD_VDS_CALL_RESUME, "CMD_VDS_CALL_RESUME");
    cmd_name.put(CMD_VDS_GET_CALL_CAMERA_SHOT, "CMD_VDS_GET_CALL_CAMERA_SHOT");
    cmd_name.put(CMD_VDS_CALL_CAMERA_SHOT_READY, "CMD_VDS_CALL_CAMERA_SHOT_READY");
    cmd_name.put(CMD_VDS_UNREGISTER, "CMD_VDS_UNREGISTER");
 
    // The outlying code 200 gets an entry like the rest, so cmd_name.get(200) returns its name
    // rather than null.
    cmd_name.put(CMD_VDS_CONNECTION_POLICY, "CMD_VDS_CONNECTION_POLICY");
}
    // Intent actions
    final static public String ACTION_VDS_CONTACTS = "com.zensavik.intent.action.CONTACTS";
    /**
     * These intent actions follow the same exact-match rule as ACTION_VDS_COMMAND. Any filter that
     * reacts to them must repeat the strings verbatim.
     */
    final static public String ACTION_VDS_TOOLS = "com.zensavik.intent.action.TOOLS";
    final static public String ACTION_VDS_NOTIFY = "com.zensavik.intent.action.NOTIFY";    
    final static public String ACTION_VDS_NOTIFYSTATUS = "com.zensavik.intent.action.NOTIFYSTATUS";    
    // Display type
    final static public String SUBTYPE_ONE_BUTTON = "subtype_one_slot";
    final static public String SUBTYPE_TWO_BUTTON = "subtype_two_slot";
    final static public String SUBTYPE_THREE_BUTTON = "subtype_three_slot";
    final static public String SUBTYPE_FOUR_BUTTON = "subtype_four_slot";
    final static public String SUBTYPE_DISPLAY_320_240 = "subtype_display_320";
    final static public String SUBTYPE_DISPLAY_480_270 = "subtype_display_480";
    final static public String SUBTYPE_DISPLAY_BUTTONS = "subtype_display_buttons";
    final static public String SUBTYPE_MINI_ONE = "subtype_mini_one";
    final static public String SUBTYPE_MINI_TWO = "subtype_mini_two";
    
    // Intent categories
    final static public String CATEGORY_VDS_TOOLS = "com.zensavik.intent.category.TOOLS";
    final static public String CATEGORY_VDS_VIDEOPHONESYSTEM = "com.zendelix.intent.category.VIDEOPHONESYSTEM";
    final static public String CATEGORY_ZENDELIX_DOMOTICA = "com.zendelix.domotica.category.DOMOTICA";
    
    // For obtaining BaseIntent for videoservice
    static public Intent getBaseIntent(int command) {
        Intent intent = new Intent(CommonDefs.ACTION_VDS_COMMAND);
        intent.setClassName( 
                "com.zensavik.vds_phone", "com.zensavik.vds_phone.services.VideoService");
            // Only positive codes are attached. getBaseIntent(0) or a negative code returns an
            // intent with no "command" extra, and a receiver reading getIntExtra("command", d)
            // then gets its own default d.
            if (command > 0)
                intent.putExtra("command", command);
            return intent;
    }

    // For obtaining BaseIntent for SipService
    static public Intent getSipServiceIntent( int command) {
        // This works like getBaseIntent but targets the SipService class in the same package.
        Intent intent = new Intent(CommonDefs.ACTION_VDS_COMMAND);
        intent.setClassName(
                "com.zensavik.vds_phone", "com.zensavik.vds_phone.SipService");
            // For an explicit intent, Android delivers to the named component whatever the
            // categories are. The category is still carried along and can be read by the receiver
            // through getCategories().
            intent.addCategory(CATEGORY_VDS_VIDEOPHONESYSTEM);
            // The rule is the same as in getBaseIntent: zero or a negative command leaves the
            // extra out altogether, and no value is stored for it.
            if (command > 0)
                intent.putExtra("command", command);
            return intent;
    }
    // Ringbell Types
    static final public String DESKTOP_PREFIX = "99";
    static final public String RINGBELL_PREFIX = "B498";
    static final public String RINGBELL_PREFIX_OLD = "B46698";
    // Controller outputs
    static public int CONTROLLER_OUTOPUT_UNKNOWN = 0;
    static public int CONTROLLER_OUTPUT_RELAY_00 = 1;
    static public int CONTROLLER_OUTPUT_MODE_UNKNOWN = 0;
    static public int CONTROLLER_OUTPUT_MODE_ONESHOT = 1;
    /**
     * There are three distinct states, with UNKNOWN as 0.
     */
    static final public int DEVICE_CONNECTION_STATUS_UNKNOWN = 0;
    static final public int DEVICE_CONNECTION_STATUS_DISCONNECTED = 1;
    static final public int DEVICE_CONNECTION_STATUS_CONNECTED = 2;
    
    /**
     * ordinal() and values() follow declaration order, so DT_ALL has ordinal 0 and DT_EXTRA_DEVICE
     * has ordinal 10. Putting a new member in the middle moves the ordinal of every member after
     * it, so append instead.
     */
    public enum DeviceType {
        DT_ALL,
        DT_ASTERISK,
        DT_RINGBELL,
        DT_CONTROLLER_INTERNAL,
        DT_CONTROLLER_EXTERNAL,
        DT_FIREWALL,
        DT_FIREWALL_TO_CONTROLLER,
        DT_DESKTOP,
        DT_SMART_DEVICE,
        DT_POWER_SUPPLY_UNIT,
        DT_EXTRA_DEVICE
    };
    
    /**
     * UNKNOWN comes first with ordinal 0, followed by three ON/OFF pairs in a fixed order. The
     * ordering rule for DeviceType applies here too.
     */
    public enum ControllerInputEvent {    
        CONTROLLER_INPUT_EVENT_UNKNOWN,
        CONTROLLER_INPUT_EVENT_FP_ON,
        CONTROLLER_INPUT_EVENT_FP_OFF,
        CONTROLLER_INPUT_EVENT_AL_ON,
        CONTROLLER_INPUT_EVENT_AL_OFF,
        CONTROLLER_INPUT_EVENT_PB_ON,
        CONTROLLER_INPUT_EVENT_PB_OFF
    }; 

    // Function types
    public static final int FUNCTION_NONE = -1;
    public static final int FUNCTION_GENERIC = 0;
    public static final int FUNCTION_LOCK = 1;
    public static final int FUNCTION_DOOR = 2;
    public static final int FUNCTION_GATE = 3;
    public static final int FUNCTION_BARRIER = 4;
    public static final int FUNCTION_LAMP1 = 5;
    public static final int FUNCTION_LAMP2 = 6;
    public static final int FUNCTION_LIFT = 7;
    public static final int FUNCTION_GENERIC1 = 8;
    public static final int FUNCTION_GENERIC2 = 9;
    public static final int FUNCTION_GENERIC3 = 10;
    public static final int FUNCTION_LOCK1 = 11;
    public static final int FUNCTION_LOCK2 = 12;
    public static final int FUNCTION_LOCK3 = 13;
    public static final int FUNCTION_DOOR1 = 14;
    public static final int FUNCTION_DOOR2 = 15;
    public static final int FUNCTION_DOOR3 = 16;
    public static final int FUNCTION_GATE1 = 17;
    public static final int FUNCTION_GATE2 = 18;
    public static final int FUNCTION_GATE3 = 19;
    public static final int FUNCTION_BARRIER1 = 20;
    public static final int FUNCTION_BARRIER2 = 21;
    public static final int FUNCTION_BARRIER3 = 22;
    public static final int FUNCTION_LAMP11 = 23;
    public static final int FUNCTION_LAMP12 = 24;
    public static final int FUNCTION_LAMP13 = 25;
    public static final int FUNCTION_LAMP21 = 26;
    public static final int FUNCTION_LAMP22 = 27;
    public static final int FUNCTION_LAMP23 = 28;
    public static final int FUNCTION_LIFT1 = 29;
    public static final int FUNCTION_LIFT2 = 30;
    public static final int FUNCTION_LIFT3 = 31;
    public static final int FUNCTION_CALL = 32;

    /**
     * The entries are in ascending order, so index i holds id i−1, and an id's position is id+1.
     * For example, FUNCTION_LOCK1 (11) sits at index 12, and FUNCTION_CALL (32) is the last of the
     * 34 entries. It is Integer[] rather than int[], so Arrays.asList turns it into a
     * List<Integer>. The trailing comma after the last entry is allowed in a Java array
     * initializer.
     */
    public static final Integer[] FUNCTION_ARRAY = {
        FUNCTION_NONE,
        FUNCTION_GENERIC,
        FUNCTION_LOCK,
        FUNCTION_DOOR,
        FUNCTION_GATE,
        FUNCTION_BARRIER,
        FUNCTION_LAMP1,
        FUNCTION_LAMP2,
        FUNCTION_LIFT,
        FUNCTION_GENERIC1,
        FUNCTION_GENERIC2,
        FUNCTION_GENERIC3,
        FUNCTION_LOCK1,
        FUNCTION_LOCK2,
        FUNCTION_LOCK3,
        FUNCTION_DOOR1,
        FUNCTION_DOOR2,
        FUNCTION_DOOR3,
        FUNCTION_GATE1,
        FUNCTION_GATE2,
        FUNCTION_GATE3,
        FUNCTION_BARRIER1,
        FUNCTION_BARRIER2,
        FUNCTION_BARRIER3,
        FUNCTION_LAMP11,
        FUNCTION_LAMP12,
        FUNCTION_LAMP13,
        FUNCTION_LAMP21,
        FUNCTION_LAMP22,
        FUNCTION_LAMP23,
        FUNCTION_LIFT1,
        FUNCTION_LIFT2,
        FUNCTION_LIFT3,
        FUNCTION_CALL,
    };
    
    // Ringbell subtypes with a display
    public static final List<String> RingbellWithDisplay =
        new ArrayList<String>();
    static {
        // These three subtypes are what RingbellWithDisplay.contains matches on. The BUTTON and
        // MINI subtypes are never added, so contains returns false for them. The match is exact,
        // so a differently spelled tag is not recognized.
        RingbellWithDisplay.add(SUBTYPE_DISPLAY_480_270);
        RingbellWithDisplay.add(SUBTYPE_DISPLAY_320_240);
        RingbellWithDisplay.add(SUBTYPE_DISPLAY_BUTTONS);
    }
    
    /**
     * Each Point holds x as the width and y as the height, the same pairs that appear in the
     * SUBTYPE_DISPLAY_480_270 and SUBTYPE_DISPLAY_320_240 names.
     */
    public static final Point DISPLAY_480 = new Point(480,270);
    public static final Point DISPLAY_320 = new Point(320,240);
    
    
    /**
     * Looks up the icon for a function id through ctx's Resources. ctx must be non-null, because
     * getResources() is called before the switch. Every call is logged at info level with the id.
     * For example, 11 (FUNCTION_LOCK1) returns the key1 icon, and an id outside −1..32, such as
     * 40, falls through to the generic icon.
     */
    public static Drawable func2Drawable(int function, Context ctx) {
        Log.i ("CommonDefs::func2Drawable", "funcId: " + function);
        Resources res = ctx.getResources();

        // Switching on the FUNCTION_ fields is allowed because they are compile-time int
        // constants. Each case returns at once, so nothing falls through to the next case.
        switch (function) {
            case FUNCTION_NONE :
                return res.getDrawable(R.drawable.common_ic_tool_none);
            case FUNCTION_GENERIC:
                return res.getDrawable(R.drawable.common_ic_tool_generic);
            case FUNCTION_LOCK:
                return res.getDrawable(R.drawable.common_ic_tool_key);
            case FUNCTION_DOOR:
                return res.getDrawable(R.drawable.common_ic_tool_door);
            case FUNCTION_GATE:
                return res.getDrawable(R.drawable.common_ic_tool_auto);
            case FUNCTION_BARRIER:
                return res.getDrawable(R.drawable.common_ic_tool_barrier);
            case FUNCTION_LAMP1:
                return res.getDrawable(R.drawable.common_ic_tool_stairlight);
            case FUNCTION_LAMP2:
                return res.getDrawable(R.drawable.common_ic_tool_light);
            case FUNCTION_LIFT:
                return res.getDrawable(R.drawable.common_ic_tool_lift);
            case FUNCTION_GENERIC1:
                return res.getDrawable(R.drawable.common_ic_tool_generic1);
            case FUNCTION_GENERIC2:
                return res.getDrawable(R.drawable.common_ic_tool_generic2);
            case FUNCTION_GENERIC3:
                return res.getDrawable(R.drawable.common_ic_tool_generic3);
            case FUNCTION_LOCK1:
                return res.getDrawable(R.drawable.common_ic_tool_key1);
            case FUNCTION_LOCK2:
                return res.getDrawable(R.drawable.common_ic_tool_key2);
            case FUNCTION_LOCK3:
                return res.getDrawable(R.drawable.common_ic_tool_key3);
            case FUNCTION_DOOR1:
                return res.getDrawable(R.drawable.common_ic_tool_door1);
            case FUNCTION_DOOR2:
                return res.getDrawable(R.drawable.common_ic_tool_door2);
            case FUNCTION_DOOR3:
                return res.getDrawable(R.drawable.common_ic_tool_door3);
            case FUNCTION_GATE1:
                return res.getDrawable(R.drawable.common_ic_tool_auto1);
            case FUNCTION_GATE2:
                return res.getDrawable(R.drawable.common_ic_tool_auto2);
            case FUNCTION_GATE3:
                return res.getDrawable(R.drawable.common_ic_tool_auto3);
            case FUNCTION_BARRIER1:
                return res.getDrawable(R.drawable.common_ic_tool_barrier1);
            case FUNCTION_BARRIER2:
                return res.getDrawable(R.drawable.common_ic_tool_barrier2);
            case FUNCTION_BARRIER3:
                return res.getDrawable(R.drawable.common_ic_tool_barrier3);
            case FUNCTION_LAMP11:
                return res.getDrawable(R.drawable.common_ic_tool_stairlight1);
            case FUNCTION_LAMP12:
                return res.getDrawable(R.drawable.common_ic_tool_stairlight2);
            case FUNCTION_LAMP13:
                return res.getDrawable(R.drawable.common_ic_tool_stairlight3);
            case FUNCTION_LAMP21:
                return res.getDrawable(R.drawable.common_ic_tool_light1);
            case FUNCTION_LAMP22:
                return res.getDrawable(R.drawable.common_ic_tool_light2);
            case FUNCTION_LAMP23:
                return res.getDrawable(R.drawable.common_ic_tool_light3);
            case FUNCTION_LIFT1:
                return res.getDrawable(R.drawable.common_ic_tool_lift1);
            case FUNCTION_LIFT2:
                return res.getDrawable(R.drawable.common_ic_tool_lift2);
            case FUNCTION_LIFT3:
                return res.getDrawable(R.drawable.common_ic_tool_lift3);
            case FUNCTION_CALL:
                return res.getDrawable(R.drawable.common_ic_tool_call);
        }
        // Any id without a case, such as −2 or 33, gets the same icon as FUNCTION_GENERIC. A
        // caller cannot tell an unknown id from the generic function by its icon.
        return res.getDrawable(R.drawable.common_ic_tool_generic);

    }
    
    /**
     * Maps an id to the same drawables as func2Drawable, but returns the resource id rather than
     * loading it, so it needs no Context. The two switches must be kept identical when a function
     * is added. It logs under the tag "CommonDefs::func2Drawable", so filtering the log by that
     * tag shows calls to both methods.
     */
    public static int func2DrawableResource(int function) {
        Log.i ("CommonDefs::func2Drawable", "funcId: " + function);

        // Simple mapping
        switch (function) {
            // For example, −1 returns common_ic_tool_none and 32 returns common_ic_tool_call,
            // matching what func2Drawable loads for those ids.
            case FUNCTION_NONE :
                return R.drawable.common_ic_tool_none;
            case FUNCTION_GENERIC:
                return R.drawable.common_ic_tool_generic;
            case FUNCTION_LOCK:
                return R.drawable.common_ic_tool_key;
            case FUNCTION_DOOR:
                return R.drawable.common_ic_tool_door;
            case FUNCTION_GATE:
                return R.drawable.common_ic_tool_auto;
            case FUNCTION_BARRIER:
                return R.drawable.common_ic_tool_barrier;
            case FUNCTION_LAMP1:
                return R.drawable.common_ic_tool_stairlight;
            case FUNCTION_LAMP2:
                return R.drawable.common_ic_tool_light;
            case FUNCTION_LIFT:
                return R.drawable.common_ic_tool_lift;
            case FUNCTION_GENERIC1:
                return R.drawable.common_ic_tool_generic1;
            case FUNCTION_GENERIC2:
                return R.drawable.common_ic_tool_generic2;
            case FUNCTION_GENERIC3:
                return R.drawable.common_ic_tool_generic3;
            case FUNCTION_LOCK1:
                return R.drawable.common_ic_tool_key1;
            case FUNCTION_LOCK2:
                return R.drawable.common_ic_tool_key2;
            case FUNCTION_LOCK3:
                return R.drawable.common_ic_tool_key3;
            case FUNCTION_DOOR1:
                return R.drawable.common_ic_tool_door1;
            case FUNCTION_DOOR2:
                return R.drawable.common_ic_tool_door2;
            case FUNCTION_DOOR3:
                return R.drawable.common_ic_tool_door3;
            case FUNCTION_GATE1:
                return R.drawable.common_ic_tool_auto1;
            case FUNCTION_GATE2:
                return R.drawable.common_ic_tool_auto2;
            case FUNCTION_GATE3:
                return R.drawable.common_ic_tool_auto3;
            case FUNCTION_BARRIER1:
                return R.drawable.common_ic_tool_barrier1;
            case FUNCTION_BARRIER2:
                return R.drawable.common_ic_tool_barrier2;
            case FUNCTION_BARRIER3:
                return R.drawable.common_ic_tool_barrier3;
            case FUNCTION_LAMP11:
                return R.drawable.common_ic_tool_stairlight1;
            case FUNCTION_LAMP12:
                return R.drawable.common_ic_tool_stairlight2;
            case FUNCTION_LAMP13:
                return R.drawable.common_ic_tool_stairlight3;
            case FUNCTION_LAMP21:
                return R.drawable.common_ic_tool_light1;
            case FUNCTION_LAMP22:
                return R.drawable.common_ic_tool_light2;
            case FUNCTION_LAMP23:
                return R.drawable.common_ic_tool_light3;
            case FUNCTION_LIFT1:
                return R.drawable.common_ic_tool_lift1;
            case FUNCTION_LIFT2:
                return R.drawable.common_ic_tool_lift2;
            case FUNCTION_LIFT3:
                return R.drawable.common_ic_tool_lift3;
            case FUNCTION_CALL:
                return R.drawable.common_ic_tool_call;
        }
        // Default value
        return R.drawable.common_ic_tool_generic;

    }
    
    /**
     * Returns the localized label for a function id through ctx's Resources, so ctx must be
     * non-null. Unlike the two icon methods, it does not log. For example, FUNCTION_GATE2 (18)
     * returns the func_gate2 string.
     */
    public static String func2Label (int function, Context ctx) {
        Resources res = ctx.getResources();
        // The cases follow the same order and cover the same ids, −1 to 32, as the two icon
        // switches. A new function needs a case in all three methods.
        switch (function) {
            case FUNCTION_NONE :
                return res.getString(R.string.func_none);
            case FUNCTION_GENERIC:
                return res.getString(R.string.func_generic);
            case FUNCTION_LOCK:
                return res.getString(R.string.func_lock);
            case FUNCTION_DOOR:
                return res.getString(R.string.func_door);
            case FUNCTION_GATE:
                return res.getString(R.string.func_gate);
            case FUNCTION_BARRIER:
                return res.getString(R.string.func_barrier);
            case FUNCTION_LAMP1:
                return res.getString(R.string.func_lamp1);
            case FUNCTION_LAMP2:
                return res.getString(R.string.func_lamp2);
            case FUNCTION_LIFT:
                return res.getString(R.string.func_lift);
            case FUNCTION_GENERIC1:
                return res.getString(R.string.func_generic1);
            case FUNCTION_GENERIC2:
                return res.getString(R.string.func_generic2);
            case FUNCTION_GENERIC3:
                return res.getString(R.string.func_generic3);
            case FUNCTION_LOCK1:
                return res.getString(R.string.func_lock1);
            case FUNCTION_LOCK2:
                return res.getString(R.string.func_lock2);
            case FUNCTION_LOCK3:
                return res.getString(R.string.func_lock3);
            case FUNCTION_DOOR1:
                return res.getString(R.string.func_door1);
            case FUNCTION_DOOR2:
                return res.getString(R.string.func_door2);
            case FUNCTION_DOOR3:
                return res.getString(R.string.func_door3);
            case FUNCTION_GATE1:
                return res.getString(R.string.func_gate1);
            case FUNCTION_GATE2:
                return res.getString(R.string.func_gate2);
            case FUNCTION_GATE3:
                return res.getString(R.string.func_gate3);
            case FUNCTION_BARRIER1:
                return res.getString(R.string.func_barrier1);
            case FUNCTION_BARRIER2:
                return res.getString(R.string.func_barrier2);
            case FUNCTION_BARRIER3:
                return res.getString(R.string.func_barrier3);
            case FUNCTION_LAMP11:
                return res.getString(R.string.func_lamp11);
            case FUNCTION_LAMP12:
                return res.getString(R.string.func_lamp12);
            case FUNCTION_LAMP13:
                return res.getString(R.string.func_lamp13);
            case FUNCTION_LAMP21:
                return res.getString(R.string.func_lamp21);
            case FUNCTION_LAMP22:
                return res.getString(R.string.func_lamp22);
            case FUNCTION_LAMP23:
                return res.getString(R.string.func_lamp23);
            case FUNCTION_LIFT1:
                return res.getString(R.string.func_lift1);
            case FUNCTION_LIFT2:
                return res.getString(R.string.func_lift2);
            case FUNCTION_LIFT3:
                return res.getString(R.string.func_lift3);
            case FUNCTION_CALL:
                return res.getString(R.string.func_call);
        }
        // Default value
        return res.getString(R.string.func_generic);
    }
}
