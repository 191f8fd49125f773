/*
 * Decides whether an alarm should be an alarm clock and sets alarms on an AlarmManager. shouldWake
 * gives the asClock flag that a caller can pass to setAlarm. setAlarm still checks that alarm
 * clocks are available, sets an exact alarm otherwise, and falls back to an inexact one when the
 * exact alarm is refused with a SecurityException.
 */
package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

/**
 * Timed alarms. With the screen off and the clock-alarm setting on, an alarm is set as an alarm
 * clock so it still fires on time while the device is idle.
 */
public class TimeCondition {

    public static boolean shouldWake(Context context, boolean screenOn) {
        return !screenOn && AlarmReflection.Clock.isAvailable() && Settings.isClockAlarmWhenOff(context);
    }

    public static void setAlarm(AlarmManager am, int type, long time, PendingIntent intent, boolean asClock, String tag) {
        try {
            if (asClock && AlarmReflection.Clock.isAvailable())
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(time, null), intent);
            else
                am.setExact(type, time, intent);
            Log.i("E", tag + ": alarm at " + time + (asClock ? " (clock)" : ""));
        } catch (SecurityException e) {
            // Exact alarms need permission on newer Android; fall back to an inexact one.
            Log.w("E", tag + ": exact alarm refused, setting inexact: " + e.getMessage());
            am.set(type, time, intent);
        }
    }
}
