package net.ixletro.android.taskerm;

import android.content.Context;
import java.io.File;

/**
 * Fills the statics that are read without a context.
 */
public class ContextInit {

    public static void initContextStatics(Context context, String caller) {
        // caches whether this is a stand-alone app, read by Kid.getForeignPackage()
        boolean foreign = Kid.isForeignPackage(context);
        TaskerLog.logDebug("Init", caller + ": foreign package " + foreign);
    }

    private static Boolean rooted = null;

    /**
     * Whether an executable "su" is on the PATH; looked up once.
     */
    public static synchronized boolean isRootedCached(Context context, boolean log) {
        if (rooted == null) {
            rooted = false;
            String path = System.getenv("PATH");
            for (String dir : (path == null ? "" : path).split(":")) {
                if (!dir.isEmpty() && new File(dir, "su").canExecute()) {
                    rooted = true;
                }
            }
        }
        if (log) {
            TaskerLog.logInfo("Init", "rooted: " + rooted);
        }
        return rooted;
    }
}
