/*
 * Holds the preference file names, preference keys and package name that other classes use to read
 * and write the same stored values.
 */
package net.ixletro.android.taskerm;

public class AppConstants {

    // the app's private preferences file that the preference actions edit
    public static final String PREFS_FILE = "diversions";

    // the full app, which hosts the event components a stand-alone app can't
    public static class Component {
        /**
         * The same string as this code's own package, as getCodePackage reports it.
         */
        public static final String NAME = "net.ixletro.android.taskerm";
    }

    // default-preference keys of the first and latest run times
    public static class TimePrefs {
        public static final String FIRST_RUN = "firstRunTime";
        public static final String LAST_RUN = "lastRunTime";
    }

    // preferences that map notification ids to icon packs, and notification titles to ids
    public static final String STRING_PREFS_NAME = "notifyPacks";
    public static final String INT_PREFS_NAME = "notifyIds";
}
