/*
 * Holds only the ReplaceFormat callback, which maps a variable's name and value to its replacement
 * text.
 */
package net.ixletro.android.taskerm;

/** How a variable's value is written into text in place of its reference. */
public class TextReplacer {

    public interface ReplaceFormat {
        String format(String name, String value);
    }
}
