/*
 * Wraps one text argument with no parsing; getValue returns it exactly as stored, null included.
 */
package net.ixletro.android.taskerm;

// A text argument, kept as entered: variables in it are expanded by the caller.
public class ActionArgString {

    private final String value;

    public ActionArgString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
