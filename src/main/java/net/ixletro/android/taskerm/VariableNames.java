/*
 * Sorts variable keys into numbers and names, and turns an array item such as "%arr(3)" into the
 * element name "%arr3". It matches items with VariableUtil.REFERENCE. Whole numbers, plain names
 * and "(#)" counts pass through unchanged.
 */
package net.ixletro.android.taskerm;

import java.util.regex.Matcher;

public class VariableNames {

    /** A key that is a number ("12" or "%12") rather than a name; its value is an int. */
    public static boolean isNumeric(String key) {
        // The leading '%' is optional, so "12" and "%12" both count, while "%a1" does not, because
        // the whole key must be digits.
        return key.matches("%?\\d+");
    }

    /**
     * An item of a range in the form the range pattern accepts: "%arr(3)" gives "%arr3". Whole
     * numbers, names and "(#)" counts stay as they are; anything else, "%arr()" included (not
     * one value), gives null.
     */
    public static String resolveFirstItem(String item) {
        String trimmed = item.trim();
        // A signed whole number such as "-4" is returned before the reference pattern is tried,
        // since that pattern would reject it.
        if (trimmed.matches("-?\\d+")) {
            return trimmed;
        }
        Matcher m = VariableUtil.REFERENCE.matcher(trimmed);
        if (!m.matches()) {
            return null;
        }
        String index = m.group(2);
        if (index == null || index.equals("#")) {
            return trimmed;
        }
        // Group 2 may match zero digits, so "%arr()" arrives here with an empty index and gives
        // null. Digits are kept as written, so "%arr(03)" gives "%arr03".
        return index.length() == 0 ? null : m.group(1) + index;
    }
}
