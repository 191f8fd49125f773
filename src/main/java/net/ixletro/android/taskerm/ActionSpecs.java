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
    public static final int TEST_MEDIA = 343;
    public static final int TEST_APP = 344;
    public static final int TEST_TEXT = 345;
    public static final int TEST_PHONE = 346;
    public static final int TEST_TASKER = 347;
    public static final int TEST_DISPLAY = 348;
    public static final int TEST_SYSTEM = 349;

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
        names.put(TEST_MEDIA, "Test Media");
        names.put(TEST_APP, "Test App");
        names.put(TEST_TEXT, "Test Variable");
        names.put(TEST_PHONE, "Test Phone");
        names.put(TEST_TASKER, "Test Tasker");
        names.put(TEST_DISPLAY, "Test Display");
        names.put(TEST_SYSTEM, "Test System");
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
