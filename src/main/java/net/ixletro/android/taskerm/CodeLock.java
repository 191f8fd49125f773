/*
 * Reads the codeLock flag from the default preferences; it is off when never stored.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

/** The app's code lock: with it on, locked tasks can't be opened in the editor. */
public class CodeLock {

    public static boolean isEnabled(Context context) {
        return Utils.getDefaultPrefs(context).getBoolean("codeLock", false);
    }
}
