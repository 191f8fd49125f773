/*
 * Static getters and setters over the app's default preferences, each call fetching them through
 * Utils.getDefaultPrefs and reading one key with a fixed default. Quick setting tiles are stored
 * flat: putTile joins "tile", the slot number and the field name into one key, so slot 2's label
 * lives under "tile2Label", and getTileValue reads any field back as text. Launcher shortcuts use
 * "shortcut" plus the slot in the same way. Writes go through apply(), which updates the in-memory
 * preferences at once and writes to disk in the background.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in the default preferences.
 */
public class Settings {

    // keep the screen receiver on so a clock alarm can re-arm the wait alarm with the screen off
    public static boolean isClockAlarmWhenOff(Context context) {
        return Utils.getDefaultPrefs(context).getBoolean("clockAlarmWhenOff", false);
    }

    // shut the speech engine down through the helper rather than dropping it
    public static boolean useHelperTtsShutdown(Context context) {
        // Defaults to true, unlike the other switches here, so the helper is used until the user
        // turns it off.
        return Utils.getDefaultPrefs(context).getBoolean("helperTtsShutdown", true);
    }

    public static boolean isMFnEnabled(Context context, SharedPreferences prefs) {
        return prefs.getBoolean("mFn", false);
    }

    public static boolean isMSi(SharedPreferences prefs) {
        return prefs.getBoolean("mSi", false);
    }

    // The app's preferences in the editor, opened at page (a tab index); fromService starts it in a new task.
    public static Intent createOpenPrefsIntent(Context context, boolean fromService, int page) {
        // The page travels as an extra for Main to pick its tab; FLAG_ACTIVITY_NEW_TASK is needed
        // because Android won't start an activity from a non-activity context, such as a service,
        // without it.
        Intent intent = new Intent(context, Main.class).putExtra(Main.EXTRA_PREFS_PAGE, page);
        if (fromService) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    // Save memory: engines such as text to speech are shut down when not in use.
    public static boolean isSaveMemory(Context context) {
        return Utils.getDefaultPrefs(context).getBoolean("saveMemory", false);
    }

    // Quick setting tile slots: each value under "tile<slot><key>".
    private static void putTile(Context context, int slot, String key, String value) {
        Utils.getDefaultPrefs(context).edit().putString("tile" + slot + key, value).apply();
    }

    // A tile slot's value (key as stored: Task, Label, State, ...), null when unset.
    public static String getTileValue(Context context, int slot, String key) {
        // Every field comes back as text, State included, since setTileState saved it as a decimal
        // string, so callers parse it back.
        return Utils.getDefaultPrefs(context).getString("tile" + slot + key, null);
    }

    public static void setTileTask(Context context, int slot, String task) {
        putTile(context, slot, "Task", task);
    }

    public static void setTileLongClickTask(Context context, int slot, String task) {
        putTile(context, slot, "LongClickTask", task);
    }

    public static void setTileDoubleClickTask(Context context, int slot, String task) {
        putTile(context, slot, "DoubleClickTask", task);
    }

    public static void setTileSubtitle(Context context, int slot, String text) {
        putTile(context, slot, "Subtitle", text);
    }

    public static void setTileContentDescription(Context context, int slot, String text) {
        putTile(context, slot, "ContentDescription", text);
    }

    public static void setTileStateDescription(Context context, int slot, String text) {
        putTile(context, slot, "StateDescription", text);
    }

    public static void setTileExtraText(Context context, int slot, String text) {
        putTile(context, slot, "ExtraText", text);
    }

    public static void setTileLabel(Context context, int slot, String label) {
        putTile(context, slot, "Label", label);
    }

    public static void setTileIcon(Context context, int slot, String icon) {
        putTile(context, slot, "Icon", icon);
    }

    public static void setTileStatusText(Context context, int slot, String text) {
        putTile(context, slot, "StatusText", text);
    }

    public static void setTileState(Context context, int slot, int state) {
        // The int is kept as a string so all tile fields share one type: state 2 is stored as "2".
        putTile(context, slot, "State", Integer.toString(state));
    }

    // The task that set the tile up: its id, priority and project.
    public static void setTileSourceTask(Context context, int slot, Integer taskId, Integer priority, Integer project) {
        // Packed as comma-joined text: id 12, priority 5 and project 3 give "12,5,3"; a null part
        // is written as the word null by string concatenation.
        putTile(context, slot, "Source", taskId + "," + priority + "," + project);
    }

    // The task a launcher shortcut slot runs; empty clears the slot.
    public static void setShortcutTask(Context context, int slot, String task) {
        // Empty text is stored as given rather than removing the key; getShortcutTask returns null
        // only for a slot never written.
        Utils.getDefaultPrefs(context).edit().putString("shortcut" + slot, task).apply();
    }

    public static String getShortcutTask(Context context, int slot) {
        return Utils.getDefaultPrefs(context).getString("shortcut" + slot, null);
    }
}
