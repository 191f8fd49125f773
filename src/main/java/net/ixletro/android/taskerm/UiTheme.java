/*
 * Answers API-level questions, for the running SDK or a given one, and picks a drawable name for
 * notifications. The "_note" variant is chosen only when the app's resources contain it, because
 * getIdentifier returns 0 for a missing name.
 */
package net.ixletro.android.taskerm;

import android.os.Build;

public class UiTheme {

    public static boolean isSdkMaterial() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopOrLaterSdk(int sdk) {
        return sdk >= Build.VERSION_CODES.LOLLIPOP;
    }

    // The notification variant of a drawable (name + "_note") when the app has one, else name.
    public static String getNoteDrawableName(android.content.Context context, String name) {
        String note = name + "_note";
        return context.getResources().getIdentifier(note, "drawable", context.getPackageName()) != 0 ? note : name;
    }
}
