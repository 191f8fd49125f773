/*
 * Holds one message text. Showing it writes the text to the error log under the caller's sub-tag;
 * nothing appears on screen.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

/** A problem found in an action's args, reported to the log. */
public class ResultMessage {

    private final String text;

    public ResultMessage(String text) {
        this.text = text;
    }

    public void show(Context context, String subTag) {
        TaskerLog.logError(subTag, text);
    }
}
