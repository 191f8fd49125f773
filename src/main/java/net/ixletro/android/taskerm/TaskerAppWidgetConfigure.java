/*
 * Drives the timer widgets through the values TimerWidget.state keeps for each widget, all in
 * milliseconds: "set" is the chosen length, "left" the time left, and "started" the
 * elapsed-realtime value of the last start, 0 while stopped. parseIds turns a comma list, or an
 * empty one, into widget ids. applyConfig then changes those values for each id, and reconfigure
 * stores an icon for each id. Both commit before calling TimerWidget.show for the widget.
 */
package net.ixletro.android.taskerm;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/** Changes the app's timer widgets: their timers and their icon. */
public class TaskerAppWidgetConfigure {

    /**
     * Applies the action to the widgets whose ids are listed (comma separated; empty for all).
     * SetTime takes {seconds, minutes, hours, days}. False for a bad id or no widget.
     */
    public static boolean applyConfig(Context context, TimerWidget.TimerAction action, String widgetIds, int[] time) {
        int[] ids = parseIds(context, widgetIds);
        if (action == null || ids == null) {
            return false;
        }
        // Time since boot, so a wall-clock change doesn't move running timers; one value serves
        // every widget in the loop.
        long now = SystemClock.elapsedRealtime();
        SharedPreferences s = TimerWidget.state(context);
        for (int id : ids) {
            long left = s.getLong(id + "left", 0);
            long started = s.getLong(id + "started", 0);
            SharedPreferences.Editor e = s.edit();
            // Start on a running timer and Pause on a stopped one change nothing, but the widget
            // is still shown again.
            if (action == TimerWidget.TimerAction.Start && started == 0) {
                e.putLong(id + "started", now);
            } else if (action == TimerWidget.TimerAction.Pause && started != 0) {
                // The elapsed time comes off what was left, never going below 0. Example: left
                // 60000, started 1000 and now 31000 give left 30000.
                e.putLong(id + "left", Math.max(0, left - (now - started))).putLong(id + "started", 0);
            } else if (action == TimerWidget.TimerAction.Reset) {
                e.putLong(id + "left", s.getLong(id + "set", 0)).putLong(id + "started", 0);
            } else if (action == TimerWidget.TimerAction.SetTime) {
                // Example: {30, 2, 1, 0} gives ((0*24+1)*60+2)*60+30 = 3750 seconds, which is
                // 3750000 ms. The 24L makes the whole sum long.
                long ms = (((time[3] * 24L + time[2]) * 60 + time[1]) * 60 + time[0]) * 1000;
                // A running timer restarts from now with the new length; a stopped one stays
                // stopped.
                e.putLong(id + "set", ms).putLong(id + "left", ms).putLong(id + "started", started == 0 ? 0 : now);
            }
            // commit writes synchronously, so the new values are stored before show is called.
            e.commit();
            TimerWidget.show(context, id);
        }
        return true;
    }

    // Shows the icon on the listed widgets (null or empty for all).
    public static boolean reconfigure(Context context, String logPrefix, String widgetIds, ActionArgIcon icon) {
        int[] ids = parseIds(context, widgetIds);
        if (ids == null) {
            TaskerLog.logError("TAWC", logPrefix + ": no such timer widget");
            return false;
        }
        for (int id : ids) {
            TimerWidget.state(context).edit().putString(id + "icon", icon.getValue()).commit();
            TimerWidget.show(context, id);
        }
        return true;
    }

    // Null when an id isn't a number or there is no widget.
    private static int[] parseIds(Context context, String widgetIds) {
        if (widgetIds == null || widgetIds.trim().isEmpty()) {
            // Empty means every widget of the TimerWidget provider; with none placed the result is
            // null.
            int[] all = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TimerWidget.class));
            return (all == null || all.length == 0) ? null : all;
        }
        String[] parts = widgetIds.split(",");
        int[] ids = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                // Spaces around ids are trimmed, so " 3, 7" gives {3, 7}. One bad part, such as
                // the x in "3,x", fails the whole list.
                ids[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            TaskerLog.logError("TAWC", "bad widget id in " + widgetIds);
            return null;
        }
        return ids;
    }
}
