/*
 * A plain holder filled by the code that runs an action; task and taskName stay null unless that
 * code sets them.
 */
package net.ixletro.android.taskerm;

// What running an action gave: a result code, and for Perform Task the prepared child task.
public class ActionResult {

    public int code;
    public Task task = null;
    public String taskName = null;

    public ActionResult(int code) {
        this.code = code;
    }
}
