/*
 * Reads and sets the system interruption filter through NotificationManager on Android 6 and
 * later. Values passed around here are the raw INTERRUPTION_FILTER_* constants, and modeName turns
 * them into short words for the log.
 */
package net.ixletro.android.taskerm;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Do Not Disturb through the system's interruption filter (NotificationManager.INTERRUPTION_FILTER_*).
 */
public class DoNotDisturb {

    public static boolean isSupported() {
        // M is API 23, the level that added the interruption filter calls and notification policy
        // access.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAvailable() {
        return isSupported();
    }

    public static int getCurrentMode(Context context) {
        // Returns the raw filter constant, not a mode index; fromDndMode maps one to the other.
        return getFilter(context);
    }

    public static int getFilter(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification manager, the filter reads as INTERRUPTION_FILTER_UNKNOWN.
        return nm == null ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN : nm.getCurrentInterruptionFilter();
    }

    // Without notification policy access the filter stays as it is; that is logged.
    public static void setFilter(Context context, int filter) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            TaskerLog.logWarning("DND", "no notification manager");
            return;
        }
        try {
            nm.setInterruptionFilter(filter);
        } catch (SecurityException e) {
            // A SecurityException is taken to mean that policy access is missing; the message
            // names the filter that was asked for.
            TaskerLog.logWarning("DND", "set filter " + modeName(filter) + ": no policy access");
        }
    }

    // Whether the app may change the filter to mode.
    public static boolean hasPolicyAccess(Context context, int mode) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The answer comes only from isNotificationPolicyAccessGranted.
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    public static String modeName(int mode) {
        // Any value other than the four filters, including INTERRUPTION_FILTER_UNKNOWN, gives
        // "unknown".
        switch (mode) {
            case NotificationManager.INTERRUPTION_FILTER_ALL:
                return "all";
            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                return "priority";
            case NotificationManager.INTERRUPTION_FILTER_NONE:
                return "none";
            case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                return "alarms";
            default:
                return "unknown";
        }
    }
}
