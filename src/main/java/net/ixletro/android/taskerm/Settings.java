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
}
