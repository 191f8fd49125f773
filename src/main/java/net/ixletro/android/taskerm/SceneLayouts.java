/*
 * Supplies the names of the built-in scenes and builds the default code overlay, a 600 by 200
 * scene with one text element whose text is %bpar.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import org.json.JSONException;
import org.json.JSONObject;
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

    public static String getDefaultName() {
        return "Code Overlay";
    }

    // Shows the code the overlay carries (%bpar).
    public static Scene createDefault(Context context) {
        try {
            // The name is spliced into the JSON text unescaped, so it must stay free of quotes and
            // backslashes for the text to parse.
            return new Scene(ActionData.fromJson(new JSONObject("{\"name\": \"" + getDefaultName()
                    + "\", \"width\": 600, \"height\": 200, \"elements\": [{\"type\": \"text\", \"name\": \"Code\", \"text\": \"%bpar\"}]}")));
        } catch (JSONException e) {
            // A parse failure can only come from this fixed text, so it is rethrown unchecked
            // rather than passed to callers.
            throw new IllegalStateException(e);
        }
    }
}
