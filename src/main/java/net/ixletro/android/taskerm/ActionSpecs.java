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
    // widget-builder elements, sent to the widget app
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

    // The scene that stands for an action's layout arg is named after the action.
    public static String getArgContextName(int code, int argIndex) {
        return getActionName(code);
    }

    // A scene without elements can't stand for a layout arg.
    public static ResultMessage checkSceneArg(Resources resources, int code, int argIndex, Scene scene) {
        return scene.elements.isEmpty() ? new ResultMessage(getActionName(code) + ": scene " + scene.getName() + " has no elements") : null;
    }

    // A built-in layout by name, or null.
    public static Scene loadScene(Context context, String name) {
        return SceneLayouts.getDefaultName().equals(name) ? SceneLayouts.createDefault(context) : null;
    }

    /** The action's text args other than the layout show in the scene as %arg1, %arg2 (by index)... */
    public static void applySceneArgs(Context context, TaskerData data, Scene scene, Action action, int layoutIndex, Bundle vars) {
        for (int i = 0; i < action.getArgCount(); i++) {
            if (i != layoutIndex && action.getArgType(i) == 1)
                scene.setDisplayValue("%arg" + i, VariableUtil.replaceVariables(context, action.getStringArg(i).getValue(), vars));
        }
    }

    // A scene dialog waits on the scene its first arg names (or its default scene).
    public static String getSceneWaitKey(Context context, Action action, Bundle vars, int exeId) {
        String name = VariableUtil.replaceVariables(context, action.getStringArg(0).getValue(), vars);
        return "Scene Group " + (name.length() == 0 ? getArgContextName(action.getCode(), 0) : name);
    }

    public static String getOverlayWaitKey() {
        return "Scene Group " + SceneLayouts.getDefaultName();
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
