/*
 * Holds the alarm operations and two lookups by action code: the settings screens that actions
 * open and the names of the system settings they change. Both maps are filled once when the class
 * loads and are shared after that.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.SparseArray;
import java.util.Set;

/** The clock alarm operations and the system settings screens that actions open. */
public class ServiceNotification {

    // What the alarm action does, by its arg 0 (the enum's position).
    public enum AlarmAction {
        /**
         * Arg 0 is stored as a position, so reordering or inserting constants changes what saved
         * actions do.
         */
        SnoozeCurrent,
        DisableCurrentOrNext,
        DisableByTime,
        DisableByLabel,
        DisableAll
    }

    private static final SparseArray<String> settingsActions = new SparseArray<>();
    private static final SparseArray<String> settingNames = new SparseArray<>();

    static {
        // App Settings: app details; the app list when no package is given
        settingsActions.put(ActionSpecs.APP_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS);
        settingNames.put(808, "screen_brightness_mode");
        settingNames.put(ActionSpecs.DISPLAY_TIMEOUT, "screen_off_timeout");
        settingNames.put(ActionSpecs.BT_DISCOVERABLE_TIMEOUT, "bluetooth_discoverability_timeout");
    }

    // Action code to the settings intent action (or component class) it opens.
    public static SparseArray<String> getSettingsActionMap() {
        // The shared map itself is returned, so a change made by a caller is seen everywhere.
        return settingsActions;
    }

    // A screen of the system settings app, by class name.
    public static Intent getComponentIntent(String className) {
        // Targets the system settings app's package with an explicit class name.
        return new Intent(Intent.ACTION_MAIN).setClassName("com.android.settings", className);
    }

    /**
     * The text of the wait while an accessibility action waits for the service; it names the
     * action and the run (its execution id and pending ids), so each waiting run has its own.
     */
    public static String buildAccessibilityNotification(Context context, Action action, Set<Integer> pendingIds, int exeId) {
        // Example: exeId 5 with pending ids 3 and 4 gives the action name followed by " 5 [3, 4]",
        // with the set printed in its own order.
        return "Accessibility: " + action.getName() + " " + exeId + " " + pendingIds;
    }

    public static String getSettingName(int id) {
        // Null for a code with no entry.
        return settingNames.get(id);
    }
}
