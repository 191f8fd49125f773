/*
 * Schedules a one-shot RTC_WAKEUP alarm that broadcasts the execute service's always-on intent
 * after a delay in milliseconds. setIn is the only entry point and keeps no state of its own.
 */
package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Wakes the execute service again after a delay, through the always-on receiver. Each call
 * replaces the previous pending one.
 */
public class Alarms {

    // 0 is the wait alarm's request code; this alarm must not replace it.
    private static final int REQUEST_CODE = 1;

    public static void setIn(Context context, long ms) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null)
            return;
        Intent intent = ExecuteService.buildAlwaysOnIntent(context);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, this returns the same
        // PendingIntent as any earlier call. am.set then moves the alarm rather than adding a
        // second one. FLAG_IMMUTABLE is only added on API 23 and later.
        PendingIntent pi = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags);
        // The target is wall-clock time, so setIn(context, 60000) fires about a minute from now
        // and wakes the device if it sleeps.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, pi);
    }
}
