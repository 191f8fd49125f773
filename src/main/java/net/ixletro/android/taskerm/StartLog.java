/*
 * Logs the package name and version code once per process: init sets a static flag under the class
 * lock, so repeated or concurrent calls, and log, which only delegates to init, add nothing.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

/**
 * Once per process, logs which component started the app first, with the package and version.
 */
public class StartLog {

    private static boolean done = false;

    public static synchronized void init(Context context, String tag) {
        if (!done) {
            done = true;
            TaskerLog.logInfo(tag, "started: " + context.getPackageName() + " version " + AppInfo.getVersionCode(context));
        }
    }

    public static void log(Context context, String tag) {
        init(context, tag);
    }
}
