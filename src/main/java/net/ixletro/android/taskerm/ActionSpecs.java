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
    }

    public static String getActionName(int code) {
        return names.get(code, "Action " + code);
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
