/*
 * Holds the action code constants, a name table filled from them once in a static block, and
 * static lookups that callers use by code alone: display names, run-mode form fields, availability
 * and device support, int argument ranges and defaults, wait keys, and small per-action
 * conversions such as network modes, LED colours and vibration patterns. The names table drives
 * getCodes, getActionName, isAvailable, isSupported and codeFromName, so a constant with no entry
 * there is unknown to all five. Wait keys are plain strings built from fixed texts plus a script,
 * exe or shell id, and two calls that build the same text name the same wait.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import com.fenvolia.taskerm.action.display.ForceRotationAction;
import com.fenvolia.taskerm.action.system.AdbWifiAction;
import com.fenvolia.taskerm.action.system.DeviceAdminAction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.graphics.Color;
import com.fenvolia.taskerm.action.AbstractTaskerAction;
import com.fenvolia.taskerm.util.MinApiRequirements;
import com.fenvolia.taskerm.action.audio.ActionBaseDoNotDisturb;
import com.fenvolia.taskerm.action.audio.ActionBaseNotificationChannels;

/**
 * The one table of action codes: the dispatcher, the data file and the tests share it. Codes that
 * the code shows keep their values; the others have one unused number each.
 */
public class ActionSpecs {

    /**
     * Every code must be distinct: two constants with one value would make the later names.put
     * replace the earlier name, and lookups by code could no longer tell the two actions apart.
     */
    public static final int IMAGE_CROP = 189;
    public static final int IMAGE_FLIP = 190;
    public static final int IMAGE_ROTATE = 191;
    public static final int IMAGE_RESIZE = 193;
    public static final int LOAD_IMAGE = 1101;
    public static final int IMAGE_FILTER = 1102;
    public static final int SAVE_IMAGE = 1103;
    public static final int SET_WALLPAPER = 1104;
    public static final int TAKE_PHOTO = 1105;
    /**
     * The block codes are not in block order: Else is 43 while End If is 38 and End For is 40, so
     * no test on a range of codes can pick out the block actions.
     */
    public static final int WAIT = 30;
    public static final int WAIT_UNTIL = 35;
    public static final int IF = 37;
    public static final int END_IF = 38;
    public static final int FOR = 39;
    public static final int END_FOR = 40;
    public static final int ELSE = 43;
    public static final int GOTO = 135;
    public static final int PERFORM_TASK = 137;
    /**
     * Variable Set is the only code with run-mode form fields in editArgs, so it is the one action
     * the run form can fill.
     */
    public static final int VARIABLE_SET = 547;
    public static final int LAUNCH_APP = 20;
    public static final int APP_SETTINGS = 216;
    public static final int BROADCAST_URI = 332;
    public static final int LIST_APPS = 1020;
    public static final int SEND_INTENT = 1021;
    public static final int TESLA_LED = 1022;
    public static final int SLEEPBOT = 1023;
    public static final int GENTLE_ALARM = 1025;
    public static final int GO_HOME = 1026;
    public static final int OPEN_MAP = 1027;
    public static final int CONTACTS = 1028;
    public static final int WEB_SEARCH = 1029;
    public static final int RUN_LOG = 1030;
    public static final int SHOW_PREFS = 1031;
    public static final int EDIT_TASK = 1032;
    public static final int SET_ALARM = 1035;
    public static final int ALARM_CONTROL = 1036;
    public static final int SHOW_ALARMS = 1037;
    public static final int SET_TIMER = 1038;
    public static final int CALENDAR_INSERT = 1039;
    public static final int READ_PARAGRAPH = 416;
    public static final int LIST_FILES = 920;
    public static final int READ_FILE = 921;
    public static final int READ_LINE = 922;
    public static final int WRITE_FILE = 923;
    public static final int MOVE_FILE = 924;
    public static final int COPY_FILE = 925;
    public static final int DELETE_FILE = 926;
    public static final int CREATE_DIRECTORY = 927;
    public static final int COPY_DIRECTORY = 928;
    public static final int DELETE_DIRECTORY = 929;
    public static final int BASE64_ENCODE = 930;
    public static final int BASE64_DECODE = 931;
    public static final int ZIP = 932;
    public static final int UNZIP = 933;
    public static final int GZIP = 934;
    public static final int GUNZIP = 935;
    public static final int SQL_QUERY = 936;
    public static final int SHARE_FILE = 937;
    public static final int BROWSE_FILES = 938;
    public static final int SCAN_MEDIA = 939;
    public static final int VARIABLE_SUBTRACT = 890;
    public static final int VARIABLE_ADD = 900;
    public static final int VARIABLE_CLEAR = 901;
    public static final int VARIABLE_SPLIT = 902;
    public static final int VARIABLE_SET_SPLIT = 903;
    public static final int VARIABLE_JOIN = 904;
    public static final int VARIABLE_SECTION = 905;
    public static final int VARIABLE_SEARCH_REPLACE = 906;
    public static final int VARIABLE_RANDOMIZE = 907;
    public static final int VARIABLE_CONVERT = 908;
    public static final int ARRAY_SET_ITEM = 909;
    public static final int ARRAY_SET_ITEM_CLEAR = 910;
    public static final int ARRAY_PROCESS = 912;
    public static final int JAVA_FUNCTION = 913;
    public static final int JAVA_OBJECT = 914;
    public static final int TEST_NET = 341;
    public static final int TEST_FILE = 342;
    public static final int TEST_MEDIA = 343;
    public static final int TEST_APP = 344;
    public static final int TEST_TEXT = 345;
    public static final int TEST_PHONE = 346;
    public static final int TEST_TASKER = 347;
    public static final int TEST_DISPLAY = 348;
    public static final int TEST_SYSTEM = 349;
    public static final int PREF_BLOCK = 95;
    public static final int PREF_SET = 97;
    public static final int PREF_REMOVE = 99;
    public static final int WIFI = 425;
    /**
     * Listed in SECURE_SETTINGS_CODES, so isSupported rejects it on SDK 17 and later, whatever its
     * API requirement.
     */
    public static final int MOBILE_DATA = 433;
    public static final int RADIO = 732;
    public static final int WIFI_TETHER = 980;
    public static final int USB_TETHER = 981;
    public static final int BLUETOOTH = 982;
    public static final int MOBILE_DATA_APNDROID = 983;
    public static final int NETWORK_MODE = 984;
    public static final int WIMAX = 985;
    /**
     * One of five codes, along with Do Not Disturb, Notification Channels, Device Admin and ADB
     * Wifi, for which getTaskerAction returns an action object.
     */
    public static final int FORCE_ROTATION = 986;
    public static final int CAR_MODE = 987;
    public static final int NIGHT_MODE = 988;
    public static final int SET_LIGHT = 989;
    public static final int DISPLAY_TIMEOUT = 990;
    public static final int AUTO_SYNC = 991;
    public static final int CPU = 992;
    public static final int REBOOT = 993;
    public static final int SYSTEM_LOCK = 994;
    public static final int SET_APP_PREF = 995;
    /**
     * Every Get Location action resolves to the same wait key, "Fix Group", with no exe id in it.
     */
    public static final int GET_LOCATION = 996;
    /**
     * The action editor gives this code an AdminActionEdit helper, and it is the only code that
     * gets one.
     */
    public static final int DEVICE_ADMIN = 997;
    public static final int QUICK_SETTING_TILE = 998;
    public static final int SPEAKERPHONE = 254;
    public static final int VIBRATE_ON_RINGER = 256;
    public static final int VIBRATE_ON_NOTIFY = 258;
    public static final int BLUETOOTH_VOICE = 296;
    public static final int MICROPHONE_MUTE = 301;
    /**
     * Notify, Notify LED, Notify Vibrate and Notify Sound each have a priority argument that
     * getMinValue and getMaxValue limit to 1..5 and that getIntArgDefault sets to 3.
     */
    public static final int NOTIFY = 523;
    public static final int NOTIFY_LED = 525;
    public static final int NOTIFY_VIBRATE = 536;
    public static final int NOTIFY_SOUND = 538;
    public static final int SAY = 559;
    public static final int SAY_TO_FILE = 699;
    public static final int DO_NOT_DISTURB = 960;
    public static final int NOTIFICATION_CHANNELS = 961;
    public static final int NOTIFY_CANCEL = 962;
    public static final int VIBRATE = 963;
    public static final int BEEP = 964;
    public static final int MORSE = 965;
    public static final int RECORD_AUDIO = 967;
    public static final int MUSIC_PLAY = 968;
    public static final int MUSIC_PLAY_DIR = 969;
    public static final int MEDIA_CONTROL = 970;
    public static final int MUSIC_FORWARD = 971;
    public static final int MUSIC_BACK = 972;
    public static final int MEDIA_BUTTONS = 973;
    public static final int RINGTONE_SOUND = 974;
    public static final int MEDIA_VOLUME = 975;
    public static final int RINGER_MODE = 976;
    public static final int MUSIC_COMMAND = 977;
    public static final int COMPOSE_MMS = 111;
    public static final int ANSWER_CALL = 731;
    public static final int SILENCE_RINGER = 734;
    public static final int SEND_SMS = 1001;
    public static final int SEND_DATA_SMS = 1002;
    public static final int COMPOSE_SMS = 1003;
    public static final int COMPOSE_EMAIL = 1004;
    public static final int CALL = 1005;
    public static final int CALL_LOG = 1006;
    public static final int TAKE_CALL = 1007;
    public static final int WIDGET_ELEMENT_VISIBLE = 721;
    public static final int WIDGET_ELEMENT_TEXT = 740;
    public static final int WIDGET_ELEMENT_TEXT_SIZE = 741;
    public static final int WIDGET_ELEMENT_TEXT_COLOUR = 742;
    public static final int WIDGET_ELEMENT_ALPHA = 760;
    public static final int WIDGET_ELEMENT_IMAGE = 761;
    public static final int WIDGET_ELEMENT_GRADIENT = 762;
    public static final int WIDGET_ELEMENT_STATE = 793;
    public static final int WIDGET_ELEMENT_POSITION = 794;
    public static final int WIDGET_ELEMENT_SIZE = 795;
    public static final int CREATE_SCENE = 1040;
    public static final int SHOW_SCENE = 1041;
    public static final int HIDE_SCENE = 1042;
    public static final int DESTROY_SCENE = 1043;
    public static final int TEST_SCENE = 1044;
    public static final int SCENE_DIALOG = 1045;
    public static final int SHOW_OVERLAY_CODE = 1046;
    public static final int ELEMENT_CREATE = 1047;
    public static final int ELEMENT_DESTROY = 1048;
    public static final int ELEMENT_VISIBILITY = 1049;
    public static final int ELEMENT_MAP_CONTROL = 1050;
    public static final int ELEMENT_MAP_CONTROL_RETRY = 1052;
    public static final int ELEMENT_WEB_CONTROL = 1053;
    public static final int SET_WIDGET_STATE = 1054;
    public static final int HTTP_POST = 116;
    public static final int HTTP_HEAD = 117;
    public static final int HTTP_GET = 118;
    /**
     * Run Shell is the one built-in code besides Get Location that has a wait key, built per exe
     * id by getShellFlagName.
     */
    public static final int RUN_SHELL = 123;
    public static final int TYPE = 940;
    public static final int DPAD = 941;
    public static final int END_WAITS = 942;
    public static final int RUN_SL4A_SCRIPT = 943;
    public static final int ADB_WIFI = 944;
    public static final int MIDI_PLAY = 966;
    public static final int LOAD_CONFIG = 1080;
    public static final int EDIT_SCENE = 1081;
    public static final int WIDGETLOCKER = 1082;
    public static final int SEND_ACTION = 1083;
    public static final int QUERY_ACTION = 1084;
    public static final int QUICK_SETTING_ADD = 1060;
    public static final int QUICK_SETTING_REMOVE = 1061;
    public static final int TASK_SHORTCUTS = 1062;
    public static final int TIMER_WIDGET_CONTROL = 1063;
    public static final int TIMER_WIDGET_SET = 1064;
    public static final int WIDGET_ICON = 1065;
    public static final int STATUS_BAR = 1066;
    public static final int BT_DISCOVERABLE_TIMEOUT = 1067;
    public static final int MONITOR = 1068;
    public static final int PROFILE_STATUS = 1069;
    public static final int STOP_LOCATION = 1070;
    public static final int JAVASCRIPT = 129;
    public static final int NETWORK_ACCESS = 945;

    // SQL Query arg 0: Raw runs arg 4 as full SQL, Formatted builds a query from table, columns,
    // where and order by, TableURIFormatted asks a content URI.
    public enum QueryMode { Raw, Formatted, TableURIFormatted }

    /**
     * A SparseArray keeps its keys sorted, so keyAt and valueAt walk the codes in ascending order;
     * getCodes and codeFromName depend on that order.
     */
    private static final SparseArray<String> names = new SparseArray<>();

    static {
        // Each text here is what the run picker lists and what codeFromName matches, so editing a
        // name changes which text finds the code.
        names.put(WAIT, "Wait");
        names.put(IMAGE_CROP, "Crop Image");
        names.put(IMAGE_FLIP, "Flip Image");
        names.put(IMAGE_ROTATE, "Rotate Image");
        names.put(IMAGE_RESIZE, "Resize Image");
        names.put(LOAD_IMAGE, "Load Image");
        names.put(IMAGE_FILTER, "Filter Image");
        names.put(SAVE_IMAGE, "Save Image");
        names.put(SET_WALLPAPER, "Set Wallpaper");
        names.put(TAKE_PHOTO, "Take Photo");
        names.put(WAIT_UNTIL, "Wait Until");
        names.put(IF, "If");
        names.put(END_IF, "End If");
        names.put(FOR, "For");
        names.put(END_FOR, "End For");
        names.put(ELSE, "Else");
        names.put(GOTO, "Goto");
        names.put(PERFORM_TASK, "Perform Task");
        names.put(VARIABLE_SET, "Variable Set");
        names.put(LAUNCH_APP, "Launch App");
        names.put(APP_SETTINGS, "App Settings");
        names.put(BROADCAST_URI, "Broadcast URI");
        names.put(LIST_APPS, "List Apps");
        names.put(SEND_INTENT, "Send Intent");
        names.put(TESLA_LED, "TeslaLED");
        names.put(SLEEPBOT, "SleepBot");
        names.put(GENTLE_ALARM, "Gentle Alarm");
        names.put(GO_HOME, "Go Home");
        names.put(OPEN_MAP, "Open Map");
        names.put(CONTACTS, "Contacts");
        names.put(WEB_SEARCH, "Web Search");
        names.put(RUN_LOG, "Run Log");
        names.put(SHOW_PREFS, "Show Prefs");
        names.put(EDIT_TASK, "Edit Task");
        names.put(SET_ALARM, "Set Alarm");
        names.put(ALARM_CONTROL, "Alarm Control");
        names.put(SHOW_ALARMS, "Show Alarms");
        names.put(SET_TIMER, "Set Timer");
        names.put(CALENDAR_INSERT, "Calendar Insert");
        names.put(READ_PARAGRAPH, "Read Paragraph");
        names.put(LIST_FILES, "List Files");
        names.put(READ_FILE, "Read File");
        names.put(READ_LINE, "Read Line");
        names.put(WRITE_FILE, "Write File");
        // The code is MOVE_FILE but the name is "Move", so codeFromName("Move File") gives -1
        // while codeFromName("move") gives 924.
        names.put(MOVE_FILE, "Move");
        names.put(COPY_FILE, "Copy File");
        names.put(DELETE_FILE, "Delete File");
        names.put(CREATE_DIRECTORY, "Create Directory");
        names.put(COPY_DIRECTORY, "Copy Directory");
        names.put(DELETE_DIRECTORY, "Delete Directory");
        names.put(BASE64_ENCODE, "Base64 Encode");
        names.put(BASE64_DECODE, "Base64 Decode");
        names.put(ZIP, "Zip");
        names.put(UNZIP, "Unzip");
        names.put(GZIP, "GZip");
        names.put(GUNZIP, "GUnzip");
        names.put(SQL_QUERY, "SQL Query");
        names.put(SHARE_FILE, "Share File");
        names.put(BROWSE_FILES, "Browse Files");
        names.put(SCAN_MEDIA, "Scan Media");
        names.put(VARIABLE_SUBTRACT, "Variable Subtract");
        names.put(VARIABLE_ADD, "Variable Add");
        names.put(VARIABLE_CLEAR, "Variable Clear");
        names.put(VARIABLE_SPLIT, "Variable Split");
        names.put(VARIABLE_SET_SPLIT, "Variable Set Split");
        names.put(VARIABLE_JOIN, "Variable Join");
        names.put(VARIABLE_SECTION, "Variable Section");
        names.put(VARIABLE_SEARCH_REPLACE, "Variable Search Replace");
        names.put(VARIABLE_RANDOMIZE, "Variable Randomize");
        names.put(VARIABLE_CONVERT, "Variable Convert");
        names.put(ARRAY_SET_ITEM, "Array Set Item");
        names.put(ARRAY_SET_ITEM_CLEAR, "Array Set Item Clear");
        names.put(ARRAY_PROCESS, "Array Process");
        names.put(JAVA_FUNCTION, "Java Function");
        names.put(JAVA_OBJECT, "Java Object");
        names.put(TEST_NET, "Test Net");
        names.put(TEST_FILE, "Test File");
        names.put(TEST_MEDIA, "Test Media");
        names.put(TEST_APP, "Test App");
        // TEST_TEXT is named "Test Variable", so that is the text codeFromName matches for it.
        names.put(TEST_TEXT, "Test Variable");
        names.put(TEST_PHONE, "Test Phone");
        names.put(TEST_TASKER, "Test Tasker");
        names.put(TEST_DISPLAY, "Test Display");
        names.put(TEST_SYSTEM, "Test System");
        names.put(PREF_BLOCK, "Block Preference");
        names.put(PREF_SET, "Set Preference");
        names.put(PREF_REMOVE, "Remove Preference");
        names.put(WIFI, "Wifi");
        names.put(MOBILE_DATA, "Mobile Data");
        names.put(RADIO, "Radio");
        names.put(WIFI_TETHER, "Wifi Tether");
        names.put(USB_TETHER, "USB Tether");
        names.put(BLUETOOTH, "Bluetooth");
        names.put(MOBILE_DATA_APNDROID, "Mobile Data APNDroid");
        names.put(NETWORK_MODE, "Network Mode");
        names.put(WIMAX, "WiMAX");
        names.put(FORCE_ROTATION, "Force Rotation");
        names.put(CAR_MODE, "Car Mode");
        names.put(NIGHT_MODE, "Night Mode");
        names.put(SET_LIGHT, "Set Light");
        names.put(DISPLAY_TIMEOUT, "Display Timeout");
        names.put(AUTO_SYNC, "Auto-Sync");
        names.put(CPU, "CPU");
        names.put(REBOOT, "Reboot");
        names.put(SYSTEM_LOCK, "System Lock");
        // SET_APP_PREF's name text differs from the constant's name, so codeFromName("Set App
        // Pref") gives -1.
        names.put(SET_APP_PREF, "Set Tasker Pref");
        names.put(GET_LOCATION, "Get Location");
        names.put(DEVICE_ADMIN, "Device Admin");
        names.put(QUICK_SETTING_TILE, "Set Up Quick Setting");
        names.put(SPEAKERPHONE, "Speakerphone");
        names.put(VIBRATE_ON_RINGER, "Vibrate On Ringer");
        names.put(VIBRATE_ON_NOTIFY, "Vibrate On Notify");
        names.put(BLUETOOTH_VOICE, "Bluetooth Voice");
        names.put(MICROPHONE_MUTE, "Microphone Mute");
        names.put(NOTIFY, "Notify");
        names.put(NOTIFY_LED, "Notify LED");
        names.put(NOTIFY_VIBRATE, "Notify Vibrate");
        names.put(NOTIFY_SOUND, "Notify Sound");
        names.put(SAY, "Say");
        names.put(SAY_TO_FILE, "Say To File");
        names.put(DO_NOT_DISTURB, "Do Not Disturb");
        names.put(NOTIFICATION_CHANNELS, "Notification Channels");
        names.put(NOTIFY_CANCEL, "Notify Cancel");
        names.put(VIBRATE, "Vibrate");
        names.put(BEEP, "Beep");
        names.put(MORSE, "Morse");
        names.put(RECORD_AUDIO, "Record Audio");
        names.put(MUSIC_PLAY, "Music Play");
        names.put(MUSIC_PLAY_DIR, "Music Play Dir");
        names.put(MEDIA_CONTROL, "Media Control");
        // In the same way, MUSIC_FORWARD is named "Music Skip" and MEDIA_BUTTONS is named "Media
        // Button Events".
        names.put(MUSIC_FORWARD, "Music Skip");
        names.put(MUSIC_BACK, "Music Back");
        names.put(MEDIA_BUTTONS, "Media Button Events");
        names.put(RINGTONE_SOUND, "Ringtone Sound");
        names.put(MEDIA_VOLUME, "Media Volume");
        names.put(RINGER_MODE, "Ringer Mode");
        names.put(MUSIC_COMMAND, "Music Command");
        names.put(COMPOSE_MMS, "Compose MMS");
        names.put(ANSWER_CALL, "Answer Call");
        names.put(SILENCE_RINGER, "Silence Ringer");
        names.put(SEND_SMS, "Send SMS");
        names.put(SEND_DATA_SMS, "Send Data SMS");
        names.put(COMPOSE_SMS, "Compose SMS");
        names.put(COMPOSE_EMAIL, "Compose Email");
        names.put(CALL, "Call");
        names.put(CALL_LOG, "Call Log");
        names.put(TAKE_CALL, "Take Call");
        names.put(WIDGET_ELEMENT_VISIBLE, "Widget Element Visible");
        names.put(WIDGET_ELEMENT_TEXT, "Widget Element Text");
        names.put(WIDGET_ELEMENT_TEXT_SIZE, "Widget Element Text Size");
        names.put(WIDGET_ELEMENT_TEXT_COLOUR, "Widget Element Text Colour");
        names.put(WIDGET_ELEMENT_ALPHA, "Widget Element Alpha");
        names.put(WIDGET_ELEMENT_IMAGE, "Widget Element Image");
        names.put(WIDGET_ELEMENT_GRADIENT, "Widget Element Gradient");
        names.put(WIDGET_ELEMENT_STATE, "Widget Element State");
        names.put(WIDGET_ELEMENT_POSITION, "Widget Element Position");
        names.put(WIDGET_ELEMENT_SIZE, "Widget Element Size");
        names.put(CREATE_SCENE, "Create Scene");
        names.put(SHOW_SCENE, "Show Scene");
        names.put(HIDE_SCENE, "Hide Scene");
        names.put(DESTROY_SCENE, "Destroy Scene");
        names.put(TEST_SCENE, "Test Scene");
        names.put(SCENE_DIALOG, "Scene Dialog");
        names.put(SHOW_OVERLAY_CODE, "Show Overlay Code");
        names.put(ELEMENT_CREATE, "Element Create");
        names.put(ELEMENT_DESTROY, "Element Destroy");
        names.put(ELEMENT_VISIBILITY, "Element Visibility");
        names.put(ELEMENT_MAP_CONTROL, "Element Map Control");
        names.put(ELEMENT_MAP_CONTROL_RETRY, "Element Map Control Retry");
        names.put(ELEMENT_WEB_CONTROL, "Element Web Control");
        names.put(SET_WIDGET_STATE, "Set Widget State");
        names.put(HTTP_POST, "HTTP Post");
        names.put(HTTP_HEAD, "HTTP Head");
        names.put(HTTP_GET, "HTTP Get");
        names.put(RUN_SHELL, "Run Shell");
        names.put(TYPE, "Type");
        names.put(DPAD, "D-Pad");
        names.put(END_WAITS, "End Waits");
        names.put(RUN_SL4A_SCRIPT, "Run SL4A Script");
        names.put(ADB_WIFI, "ADB Wifi");
        names.put(MIDI_PLAY, "MIDI Play");
        names.put(LOAD_CONFIG, "Load Config");
        names.put(EDIT_SCENE, "Edit Scene");
        names.put(WIDGETLOCKER, "WidgetLocker");
        names.put(SEND_ACTION, "Send Action");
        names.put(QUERY_ACTION, "Query Action");
        names.put(QUICK_SETTING_ADD, "Custom Quick Setting Add");
        names.put(QUICK_SETTING_REMOVE, "Custom Quick Setting Remove");
        names.put(TASK_SHORTCUTS, "Set Task Shortcuts");
        names.put(TIMER_WIDGET_CONTROL, "Timer Widget Control");
        names.put(TIMER_WIDGET_SET, "Timer Widget Set");
        names.put(WIDGET_ICON, "Widget Icon");
        names.put(STATUS_BAR, "Status Bar");
        names.put(BT_DISCOVERABLE_TIMEOUT, "Bluetooth Discoverable Timeout");
        names.put(MONITOR, "Monitor");
        names.put(PROFILE_STATUS, "Profile Status");
        names.put(STOP_LOCATION, "Stop Location");
        names.put(JAVASCRIPT, "JavaScript");
        names.put(NETWORK_ACCESS, "Network Access");
    }

    // The text args the action editor asks for when it runs an action, by their names; the args
    // after them, and all of an action not listed, read as empty.
    private static final SparseArray<String[]> editArgs = new SparseArray<>();

    static {
        // The two names become the field hints, and the run form stores the fields as arg records
        // in this order, with the name first.
        editArgs.put(VARIABLE_SET, new String[]{"Name", "To"});
    }

    public static String[] getEditArgNames(int code) {
        // A miss gives a new empty array rather than null, so callers can loop over the result at
        // once.
        return editArgs.get(code, new String[0]);
    }

    // The codes in the table, in code order.
    public static int[] getCodes() {
        // Example: with only 20, 30 and 35 in names, this gives {20, 30, 35}, whatever order the
        // puts ran in.
        int[] codes = new int[names.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = names.keyAt(i);
        }
        return codes;
    }

    public static String getActionName(int code) {
        // Never null: an unknown code still gets a name, "Plugin " plus the code when
        // ConditionRegistry counts it as a plugin code, and otherwise "Action " plus the code,
        // such as "Action 5".
        return names.get(code, ConditionRegistry.isPluginCode(code) ? "Plugin " + code : "Action " + code);
    }

    // An action code in the table.
    public static boolean isAvailable(int code) {
        // Only codes put into names count, so a plugin code, which has no entry, is not available
        // here even though getActionName gives it a name.
        return names.get(code) != null;
    }

    // Codes that need the secure settings permission from Android 4.2 (API 17): mobile data is a
    // global setting there.
    private static final int[] SECURE_SETTINGS_CODES = {MOBILE_DATA};

    public static int[] secureSettingsCodes() {
        // Returns the array itself, not a copy, so a caller that writes into it changes what
        // isSupported checks from then on.
        return SECURE_SETTINGS_CODES;
    }

    // A code in the table that this device can run.
    public static boolean isSupported(int code) {
        // Example: Mobile Data on SDK 17 or later gives false at once; on SDK 16 it goes on to the
        // table and API checks like any other code.
        if (Utils.indexOf(code, SECURE_SETTINGS_CODES) != -1 && Build.VERSION.SDK_INT >= 17) {
            return false;
        }
        // isAvailable runs first and && stops there for codes not in the table, so
        // MinApiRequirements is asked only about listed codes.
        return isAvailable(code) && MinApiRequirements.getActions().forCode(code).isMet();
    }

    /**
     * Index 0 is null so that a stored 0 means no category; each entry's position is what a stored
     * arg value means, so reordering the entries changes the meaning of stored actions.
     */
    private static final String[] categories = {
            null,
            Intent.CATEGORY_DEFAULT,
            Intent.CATEGORY_LAUNCHER,
            Intent.CATEGORY_HOME,
            Intent.CATEGORY_BROWSABLE,
            Intent.CATEGORY_ALTERNATIVE,
            Intent.CATEGORY_SELECTED_ALTERNATIVE,
            Intent.CATEGORY_INFO,
            Intent.CATEGORY_PREFERENCE,
            Intent.CATEGORY_CAR_DOCK,
            Intent.CATEGORY_DESK_DOCK,
            Intent.CATEGORY_CAR_MODE
    };

    // The intent category Send Intent's category arg picks: 0 none, then as listed above.
    public static String categoryName(int index) {
        // Example: 2 gives Intent.CATEGORY_LAUNCHER and 11 gives the last entry, while -1 and 12
        // give null, just as 0 does.
        return (index >= 0 && index < categories.length) ? categories[index] : null;
    }

    // A running script waits, and its task is found, under the key of its script id.
    public static String getName(int scriptId) {
        // Example: script id 7 gives "JSI7"; a negative id keeps its sign, so -1 gives "JSI-1".
        return "JSI" + scriptId;
    }

    // Int args take any value unless a code sets a range.
    public static int getMinValue(int code, int argIndex) {
        // Example: Notify arg 5 may not go below 1, while Notify arg 4 and every arg of other
        // codes have no lower limit.
        return isNotifyPriorityArg(code, argIndex) ? 1 : Integer.MIN_VALUE;
    }

    public static int getMaxValue(int code, int argIndex) {
        // The upper limit follows the same test, so the only bounded range is 1..5, for the Notify
        // priority args.
        return isNotifyPriorityArg(code, argIndex) ? 5 : Integer.MAX_VALUE;
    }

    // No int arg here is chosen from a labelled list.
    public static String[] getOptionLabels(Resources resources, int code, int argIndex, Action action) {
        return null;
    }

    // A plugin action waits for its result under a key made from the task's exe id.
    public static String getKey(long exeId) {
        // Example: exe id 42 gives "Plugin42"; the id is a long here, so the text carries its full
        // value.
        return "Plugin" + exeId;
    }

    public static boolean isPluginKey(String key) {
        // Only a prefix is tested, so "Plugin42" and a bare "Plugin" both match; the key must not
        // be null, since startsWith on null throws NullPointerException.
        return key.startsWith("Plugin");
    }

    // The key the action would wait on, or null when it waits on none.
    public static String resolveWaitKey(Context context, Action action, Bundle vars, int exeId) {
        // Only the code and exeId choose the key; context and vars are not read.
        int code = action.getCode();
        switch (code) {
            case GET_LOCATION:
                // one location fix at a time
                return "Fix Group";
            // Shell runs get a key per exe id: exe id 3 gives "Shell3", so runs with different exe
            // ids never share a key.
            case RUN_SHELL:
                return getShellFlagName(exeId);
            default:
                // Every other built-in code gets null and so waits on nothing; a plugin code waits
                // under getKey of its exe id.
                return ConditionRegistry.isPluginCode(code) ? getKey(exeId) : null;
        }
    }

    /**
     * The fixed group keys carry no id, so all waits of one kind (a menu, a popup, a query and so
     * on) share one key.
     */
    public static String getMenuWaitKey() {
        return "Menu Group";
    }

    public static String getPopupWaitKey() {
        return "Popup Group";
    }

    /**
     * Its text differs from getPopupWaitKey's "Popup Group" and getPopupTaskWaitKey's "Popup Task
     * Group", so the three popup kinds never share a key.
     */
    public static String getHtmlPopupWaitKey() {
        return "HTML Popup Group";
    }

    public static String getPopupTaskWaitKey() {
        return "Popup Task Group";
    }

    public static String getQueryWaitKey() {
        return "Query Group";
    }

    public static String getEnterKeyWaitKey() {
        return "Enter Key Group";
    }
    // system and device settings; on/off args take 0 off, 1 on, 2 toggle

    /**
     * The platform's preferred network mode for a Network Mode option (0 2G only, 1 3G
     * preferred, 2 3G only) on a phone of this type (TelephonyManager.PHONE_TYPE_*).
     */
    public static int getNetworkModeValue(int option, int phoneType) {
        // RIL modes: GSM_ONLY 1, WCDMA_PREF 0, WCDMA_ONLY 2; CDMA_NO_EVDO 5, CDMA 4, EVDO_NO_CDMA 6
        int[] modes = (phoneType == 2) ? new int[]{5, 4, 6} : new int[]{1, 0, 2};
        // The option is clamped to 0..2 first. Example: option 1 on phone type 2 gives 4; option 7
        // becomes 2 and gives 2 on any other type; option -1 becomes 0 and gives 1 on those types.
        return modes[Math.max(0, Math.min(option, 2))];
    }

    // Display Timeout's arg 3 asks for no timeout at all.
    public static boolean isInfiniteTimeout(Action action) {
        // Only the literal counts: a text argument reads as 0 unless the text itself parses to 1,
        // so "%inf" gives false here even when it expands to 1.
        return action.getBoolArg(3).getLiteralValue() == 1;
    }

    // Audio Record formats (arg 4): file extension and MediaRecorder.OutputFormat.
    public static final String[] audioExtensions = {"3gp", "amr", "mp4", "awb"};
    /**
     * Read by the same index as audioExtensions, so both arrays must keep the same length and
     * order; arg value 2 pairs "mp4" with 2.
     */
    public static final int[] audioFormats = {1, 3, 2, 4};

    private static final int[] LED_COLOURS = {Color.RED, 0xFFFFA500, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.MAGENTA, Color.CYAN};

    // The newer-style action with this code, or null.
    public static AbstractTaskerAction<?, ?, ?> getTaskerAction(int code) {
        // Each call makes a new object, so nothing is shared between two uses; every code not
        // listed gives null.
        switch (code) {
            case DO_NOT_DISTURB:
                return new ActionBaseDoNotDisturb();
            case NOTIFICATION_CHANNELS:
                return new ActionBaseNotificationChannels();
            case FORCE_ROTATION:
                return new ForceRotationAction();
            case DEVICE_ADMIN:
                return new DeviceAdminAction();
            case ADB_WIFI:
                return new AdbWifiAction();
            default:
                return null;
        }
    }

    // The priority args of the Notify actions run from 1 (lowest) to 5, 3 by default.
    private static boolean isNotifyPriorityArg(int code, int argIndex) {
        // Example: Notify Vibrate with arg 5 and Notify LED with arg 6 are priority args, while
        // Notify LED with arg 5 is not.
        return ((code == NOTIFY || code == NOTIFY_VIBRATE || code == NOTIFY_SOUND) && argIndex == 5)
                || (code == NOTIFY_LED && argIndex == 6);
    }

    public static int getIntArgMin(int code, int argIndex) {
        // Gives the same result as getMinValue for every code and index.
        return getMinValue(code, argIndex);
    }

    // The value an int arg has when the user sets none.
    public static int getIntArgDefault(int code, int argIndex) {
        // Example: Notify Sound arg 5 left unset is 3, inside its 1..5 range; every other int arg
        // defaults to 0.
        return isNotifyPriorityArg(code, argIndex) ? 3 : 0;
    }

    // An index of the LED colour list (R.array.led_colours).
    public static int getLedColour(int index) {
        // The table has eight entries, so the index must be 0 to 7; any other index throws
        // ArrayIndexOutOfBoundsException.
        return LED_COLOURS[index];
    }

    /**
     * A vibration pattern "off,on,off,..." in ms, as Notification.setVibrate takes it. Items that
     * are not numbers are left out.
     */
    public static long[] parseVibratePattern(String pattern) {
        java.util.List<Long> values = new java.util.ArrayList<>();
        // Example: "0, 200,x,500" gives {0, 200, 500} and logs a warning for "x"; an empty string
        // gives an empty array, since its one empty item does not parse.
        for (String item : pattern.split(",")) {
            try {
                // trim lets spaces follow the commas; a value too large for a long also fails to
                // parse and is skipped with a warning.
                values.add(Long.parseLong(item.trim()));
            } catch (NumberFormatException e) {
                TaskerLog.logWarning("ActionSpecs", "vibrate pattern: not a number: " + item);
            }
        }
        // The values are copied into a primitive array only after parsing, since the count of good
        // items is not known until every item has been tried.
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
    // widget-builder elements, sent to the widget app

    // The scene that stands for an action's layout arg is named after the action.
    public static String getArgContextName(int code, int argIndex) {
        // argIndex is ignored, so every layout arg of one action maps to the same name. Example:
        // Scene Dialog gives "Scene Dialog".
        return getActionName(code);
    }

    // A scene without elements can't stand for a layout arg.
    public static ResultMessage checkSceneArg(Resources resources, int code, int argIndex, Scene scene) {
        // Null means the scene is accepted; the message names both the action and the scene.
        return scene.elements.isEmpty() ? new ResultMessage(getActionName(code) + ": scene " + scene.getName() + " has no elements") : null;
    }

    // A built-in layout by name, or null.
    public static Scene loadScene(Context context, String name) {
        // Only the default layout's name gives a scene, and each call makes a new one; any other
        // name gives null.
        return SceneLayouts.getDefaultName().equals(name) ? SceneLayouts.createDefault(context) : null;
    }

    /** The action's text args other than the layout show in the scene as %arg1, %arg2 (by index)... */
    public static void applySceneArgs(Context context, TaskerData data, Scene scene, Action action, int layoutIndex, Bundle vars) {
        // Args of type 1 are set under "%arg" plus their index. Example: with layoutIndex 0, arg 2
        // holding "%name" sets "%arg2" to its expansion, while arg 0 and args of other types are
        // skipped.
        for (int i = 0; i < action.getArgCount(); i++) {
            if (i != layoutIndex && action.getArgType(i) == 1)
                scene.setDisplayValue("%arg" + i, VariableUtil.replaceVariables(context, action.getStringArg(i).getValue(), vars));
        }
    }

    // A scene dialog waits on the scene its first arg names (or its default scene).
    public static String getSceneWaitKey(Context context, Action action, Bundle vars, int exeId) {
        // Example: arg 0 expanding to "Main" gives "Scene Group Main"; an empty expansion falls
        // back to the action's name, so a Scene Dialog action gives "Scene Group Scene Dialog".
        String name = VariableUtil.replaceVariables(context, action.getStringArg(0).getValue(), vars);
        return "Scene Group " + (name.length() == 0 ? getArgContextName(action.getCode(), 0) : name);
    }

    public static String getOverlayWaitKey() {
        // Uses the same prefix as getSceneWaitKey, so an overlay and a scene dialog that names the
        // default layout wait on one key.
        return "Scene Group " + SceneLayouts.getDefaultName();
    }

    // A Run Shell action waits for its shell run under this key; the id is the task's exe id.
    public static String getShellFlagName(int shellId) {
        // Takes an int, which is what resolveWaitKey passes; getKey takes the same kind of id as a
        // long.
        return "Shell" + shellId;
    }

    // The code of the action with this name (any case), or -1.
    public static int codeFromName(String name) {
        for (int i = 0; i < names.size(); i++) {
            // The first match in code order wins; a null name matches nothing, since
            // equalsIgnoreCase(null) is false, and so gives -1.
            if (names.valueAt(i).equalsIgnoreCase(name)) {
                return names.keyAt(i);
            }
        }
        return -1;
    }
}
