package net.ixletro.android.taskerm;

/**
 * Names of the built-in scenes.
 */
public class SceneLayouts {

    public static String getMenuSceneName() {
        return "Menu";
    }

    public static String getPopupSceneName() {
        return "Popup";
    }

    public static String getHtmlPopupSceneName() {
        return "HTML Popup";
    }

    public static String getPopupTaskButtonsSceneName() {
        return "Popup Task Buttons";
    }

    public static String getVariableQuerySceneName() {
        return "Variable Query";
    }

    public static String getEnterKeySceneName() {
        return "Enter Key";
    }

    // The placeholder icon of scene layouts, which stands for no icon.
    public static String getIconResourceName() {
        return "cust_no_icon";
    }
}
