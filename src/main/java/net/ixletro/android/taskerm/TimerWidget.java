/*
 * Draws countdown timer widgets from per-widget state in the "timerwidget" preferences file, under
 * keys prefixed by the widget id: left, started and icon. onUpdate redraws every id the system
 * passes, and show reads that state, builds the RemoteViews and pushes them to the widget. A
 * started value of 0 means paused, so the chronometer is frozen; otherwise it ticks toward started
 * plus left. actionFromIndex turns a stored number into a TimerAction.
 */
package net.ixletro.android.taskerm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

/**
 * A home screen countdown timer. Each widget keeps its set time, what is left of it and, while it
 * runs, when it started (preferences "timerwidget<id>..."); the view counts down by itself.
 */
public class TimerWidget extends AppWidgetProvider {

    // What the timer widget action does, by its arg 1 (the enum's position).
    public enum TimerAction { Start, Pause, Reset, SetTime }

    // Null for an index out of range.
    public static TimerAction actionFromIndex(int index) {
        TimerAction[] actions = TimerAction.values();
        return (index >= 0 && index < actions.length) ? actions[index] : null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            show(context, id);
        }
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("timerwidget", Context.MODE_PRIVATE);
    }

    // The widget's view from its state: a running timer counts down from its start.
    static void show(Context context, int id) {
        SharedPreferences s = state(context);
        long left = s.getLong(id + "left", 0);
        long started = s.getLong(id + "started", 0);
        boolean running = started != 0;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.timer_widget);
        // The base is the moment the countdown ends, on the elapsedRealtime clock. With started
        // 1000 and left 60000 the base is 61000, so at elapsedRealtime 31000 it shows 0:30. While
        // paused the base is now plus left and ticking is off, so the display holds at left.
        views.setChronometer(R.id.timer, (running ? started : SystemClock.elapsedRealtime()) + left, null, running);
        // Countdown mode exists only from API 24; below that the chronometer keeps its default of
        // counting up.
        if (Build.VERSION.SDK_INT >= 24) {
            views.setChronometerCountDown(R.id.timer, true);
        }
        ActionArgIcon icon = new ActionArgIcon(s.getString(id + "icon", ""));
        if (icon.isFile()) {
            views.setImageViewBitmap(R.id.timer_icon, icon.loadBitmap(context, 128, 128, "timerWidget"));
        } else if (icon.isResourceId() && icon.getResId(context) != 0) {
            views.setImageViewResource(R.id.timer_icon, icon.getResId(context));
        }
        AppWidgetManager.getInstance(context).updateAppWidget(id, views);
    }
}
