/*
 * Tells a structure access, whose name has a '.' or '[' after its leading '%', from a plain
 * variable name.
 */
package net.ixletro.android.taskerm;

public class VariableUtils {

    /** True for a structure access such as "%json.name" or "%json[0]": a '.' or '[' after the '%'. */
    public static boolean isStructuredName(String name) {
        if (name == null || !name.startsWith("%")) {
            return false;
        }
        // The search starts at index 1, past the '%': "%a.b" gives true, while "a.b" has already
        // given false above.
        return name.indexOf('.', 1) != -1 || name.indexOf('[', 1) != -1;
    }
}
