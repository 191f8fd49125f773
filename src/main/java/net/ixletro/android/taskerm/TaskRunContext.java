/*
 * Carries the running task to expression evaluation; the reference never changes.
 */
package net.ixletro.android.taskerm;

// The running task, handed to expression evaluation.
public class TaskRunContext {

    public final Task task;

    public TaskRunContext(Task task) {
        this.task = task;
    }
}
