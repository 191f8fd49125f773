/*
 * Thin lookups of string and string-array resources through the given Context.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

public class ResourceUtil {

    // The string with resource id res, formatted with args when there are any.
    public static String getString(Context context, int res, Object... args) {
        // With no args the unformatted call is used, so a '%' in the text is never run through the
        // formatter.
        if (args == null || args.length == 0) {
            return context.getString(res);
        }
        return context.getString(res, args);
    }

    public static String getFormattedString(Context context, int res, Object... args) {
        // Identical to getString, argument handling included.
        return getString(context, res, args);
    }

    public static String[] getStringArray(Context context, int res) {
        return context.getResources().getStringArray(res);
    }
}
