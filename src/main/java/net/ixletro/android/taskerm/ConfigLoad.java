/*
 * Holds a load result: the loaded object and, on failure, its error text.
 */
package net.ixletro.android.taskerm;

/** What a config load brought in (a Task), and why it failed when it did. */
public class ConfigLoad {

    public final Object task;
    private final String error;

    public ConfigLoad(Object task, String error) {
        this.task = task;
        this.error = error;
    }

    /**
     * Success depends only on the error; task may be null either way.
     */
    public boolean isSuccess() {
        return error == null;
    }
}
