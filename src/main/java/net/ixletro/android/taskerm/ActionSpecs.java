package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * The one table of action codes: the dispatcher, the data file and the tests share it. Codes that
 * the code shows keep their values; the others have one unused number each.
 */
public class ActionSpecs {

    public static final int WAIT = 30;
    public static final int WAIT_UNTIL = 35;
    public static final int IF = 37;
    public static final int END_IF = 38;
    public static final int FOR = 39;
    public static final int END_FOR = 40;
    public static final int ELSE = 43;
    public static final int GOTO = 135;
    public static final int PERFORM_TASK = 137;
    public static final int VARIABLE_SET = 547;
    // system and device settings; on/off args take 0 off, 1 on, 2 toggle
    public static final int PREF_BLOCK = 95;
    public static final int PREF_SET = 97;
    public static final int PREF_REMOVE = 99;
    public static final int WIFI = 425;
    public static final int MOBILE_DATA = 433;
    public static final int RADIO = 732;
    public static final int WIFI_TETHER = 980;
    public static final int USB_TETHER = 981;
    public static final int BLUETOOTH = 982;
    public static final int MOBILE_DATA_APNDROID = 983;
    public static final int NETWORK_MODE = 984;
    public static final int WIMAX = 985;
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
    public static final int GET_LOCATION = 996;
    public static final int DEVICE_ADMIN = 997;
    public static final int QUICK_SETTING_TILE = 998;

    private static final SparseArray<String> names = new SparseArray<>();

    static {
        names.put(WAIT, "Wait");
        names.put(WAIT_UNTIL, "Wait Until");
        names.put(IF, "If");
        names.put(END_IF, "End If");
        names.put(FOR, "For");
        names.put(END_FOR, "End For");
        names.put(ELSE, "Else");
        names.put(GOTO, "Goto");
        names.put(PERFORM_TASK, "Perform Task");
        names.put(VARIABLE_SET, "Variable Set");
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
        names.put(SET_APP_PREF, "Set Tasker Pref");
        names.put(GET_LOCATION, "Get Location");
        names.put(DEVICE_ADMIN, "Device Admin");
        names.put(QUICK_SETTING_TILE, "Set Up Quick Setting");
    }

    public static String getActionName(int code) {
        return names.get(code, "Action " + code);
    }

    // Only actions in the table are available here.
    public static boolean isAvailable(int code) {
        return names.indexOfKey(code) >= 0;
    }

    /**
     * The platform's preferred network mode for a Network Mode option (0 2G only, 1 3G
     * preferred, 2 3G only) on a phone of this type (TelephonyManager.PHONE_TYPE_*).
     */
    public static int getNetworkModeValue(int option, int phoneType) {
        // RIL modes: GSM_ONLY 1, WCDMA_PREF 0, WCDMA_ONLY 2; CDMA_NO_EVDO 5, CDMA 4, EVDO_NO_CDMA 6
        int[] modes = (phoneType == 2) ? new int[]{5, 4, 6} : new int[]{1, 0, 2};
        return modes[Math.max(0, Math.min(option, 2))];
    }

    // Display Timeout's arg 3 asks for no timeout at all.
    public static boolean isInfiniteTimeout(Action action) {
        return action.getBoolArg(3).getLiteralValue() == 1;
    }

    // A running script waits, and its task is found, under the key of its script id.
    public static String getName(int scriptId) {
        return "JSI" + scriptId;
    }

    // Int args take any value unless a code sets a range.
    public static int getMinValue(int code, int argIndex) {
        return Integer.MIN_VALUE;
    }

    public static int getMaxValue(int code, int argIndex) {
        return Integer.MAX_VALUE;
    }

    // No int arg here is chosen from a labelled list.
    public static String[] getOptionLabels(Resources resources, int code, int argIndex, Action action) {
        return null;
    }

    // A plugin action waits for its result under a key made from the task's exe id.
    public static String getKey(long exeId) {
        return "Plugin" + exeId;
    }

    public static boolean isPluginKey(String key) {
        return key.startsWith("Plugin");
    }

    // The key the action would wait on, or null when it waits on none.
    public static String resolveWaitKey(Context context, Action action, Bundle vars, int exeId) {
        // one location fix at a time
        if (action.getCode() == GET_LOCATION) {
            return "Fix Group";
        }
        return null;
    }

    public static String getMenuWaitKey() {
        return "Menu Group";
    }

    public static String getPopupWaitKey() {
        return "Popup Group";
    }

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
}
