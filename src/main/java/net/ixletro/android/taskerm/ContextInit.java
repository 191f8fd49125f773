package net.ixletro.android.taskerm;

import android.content.Context;

/**
 * Fills the statics that are read without a context.
 */
public class ContextInit {

    public static void initContextStatics(Context context, String caller) {
        // caches whether this is a stand-alone app, read by Kid.getForeignPackage()
        boolean foreign = Kid.isForeignPackage(context);
        TaskerLog.logDebug("Init", caller + ": foreign package " + foreign);
    }
}
