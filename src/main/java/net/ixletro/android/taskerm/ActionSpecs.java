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
    public static final int HTTP_POST = 116;
    public static final int HTTP_HEAD = 117;
    public static final int HTTP_GET = 118;
    public static final int RUN_SHELL = 123;
    public static final int GOTO = 135;
    public static final int PERFORM_TASK = 137;
    public static final int VARIABLE_SET = 547;
    public static final int TYPE = 940;
    public static final int DPAD = 941;
    public static final int END_WAITS = 942;
    public static final int RUN_SL4A_SCRIPT = 943;
    public static final int ADB_WIFI = 944;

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
        names.put(HTTP_POST, "HTTP Post");
        names.put(HTTP_HEAD, "HTTP Head");
        names.put(HTTP_GET, "HTTP Get");
        names.put(RUN_SHELL, "Run Shell");
        names.put(TYPE, "Type");
        names.put(DPAD, "D-Pad");
        names.put(END_WAITS, "End Waits");
        names.put(RUN_SL4A_SCRIPT, "Run SL4A Script");
        names.put(ADB_WIFI, "ADB Wifi");
    }

    public static String getActionName(int code) {
        return names.get(code, ConditionRegistry.isPluginCode(code) ? "Plugin " + code : "Action " + code);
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

    // A Run Shell action waits for its shell run under this key; the id is the task's exe id.
    public static String getShellFlagName(int shellId) {
        return "Shell" + shellId;
    }

    // A newer-style (Kotlin) action waits under this key while it runs.
    public static String getExecuteActionKey(int exeId) {
        return "Action" + exeId;
    }

    // The key the action would wait on, or null when it waits on none.
    public static String resolveWaitKey(Context context, Action action, Bundle vars, int exeId) {
        int code = action.getCode();
        switch (code) {
            case RUN_SHELL:
                return getShellFlagName(exeId);
            case ADB_WIFI:
                return getExecuteActionKey(exeId);
            default:
                return ConditionRegistry.isPluginCode(code) ? getKey(exeId) : null;
        }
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
