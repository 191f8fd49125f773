/*
 * Controls the profile monitor service through static helpers that start it with intents. Enabled
 * state lives in the default preferences under monitorEnabled, which is true when never set. Every
 * start command checks that flag plus a stop extra and stops the service when either says so.
 * Otherwise it returns START_STICKY, so the system keeps it running. Static volatile flags record
 * Wi-Fi and media state that other threads clear.
 */
package net.ixletro.android.taskerm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The profile monitor. Its on/off state is kept in the default preferences; when off, the
 * execute service rejects unpaused tasks.
 */
public class MonitorService extends Service {

    private static final String TAG = "M";
    private static final String PREF_ENABLED = "monitorEnabled";
    private static final String EXTRA_EVENT_TYPE = "eventType";
    private static final String EXTRA_STOP = "stop";
    // 9995 is the start event sent by Kid.
    private static final int EVENT_PERIODIC = 9996;

    private static final String EXTRA_PREF = "pref";
    // 9987 asks the monitor to re-read one of its preferences.
    private static final int EVENT_PREF = 9987;

    // set while the monitor keeps Wi-Fi on for a check; an action that turns it on takes over
    private static volatile boolean keepWifiOn = false;
    /**
     * Stays 0 until a time is stored, and while it is 0 the elapsed time since disable equals the
     * whole current epoch time in milliseconds.
     */
    private static volatile long lastWifiDisableTime = 0;
    // set while the monitor holds Bluetooth media for a check
    private static volatile boolean mediaHeld = false;

    public static void clearKeepWifiOn(String caller) {
        // Logs only when the flag was actually set, but clears it either way.
        if (keepWifiOn) {
            Log.i(TAG, caller + ": clear keep wifi on");
        }
        keepWifiOn = false;
    }

    public static long getMillisSinceWifiDisable() {
        return System.currentTimeMillis() - lastWifiDisableTime;
    }

    public static void clearMediaHeld() {
        mediaHeld = false;
    }

    // Turns the monitor on or off and sends it an event to act on that.
    public static void restart(Context context, boolean enable) {
        setEnabled(context, enable);
        // The preference is written first so the service reads the new state. apply updates the
        // in-memory preferences at once, so disabling delivers an event with stop set, while
        // enabling starts the service running.
        sendPeriodicEvent(context, !enable);
    }

    public static void sendPrefMessage(Context context, String key) {
        Intent intent = new Intent(context, MonitorService.class);
        intent.putExtra(EXTRA_EVENT_TYPE, EVENT_PREF);
        intent.putExtra(EXTRA_PREF, key);
        // The preference key travels in EXTRA_PREF with event type EVENT_PREF.
        dispatchIntent(context, intent);
    }

    public static void sendIntent(Context context, Intent intent) {
        dispatchIntent(context, intent);
    }

    @SuppressWarnings("deprecation")
    public static boolean isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ENABLED, true);
    }

    @SuppressWarnings("deprecation")
    public static void setEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ENABLED, enabled).apply();
    }

    /**
     * With stop set the monitor stops itself on receiving the event, as it is not needed.
     */
    public static void sendPeriodicEvent(Context context, boolean stop) {
        Intent intent = new Intent(context, MonitorService.class);
        intent.putExtra(EXTRA_EVENT_TYPE, EVENT_PERIODIC);
        intent.putExtra(EXTRA_STOP, stop);
        dispatchIntent(context, intent);
    }

    public static void dispatchIntent(Context context, Intent intent) {
        try {
            // startService can throw, for example the IllegalStateException that newer Android
            // versions raise for a start from the background. Such an event is logged and lost
            // instead of crashing the caller.
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "dispatchIntent: " + e);
        }
    }

    /**
     * A child task's priority is this base plus its offset; the base is the caller's priority.
     */
    public static int basePriority(int priority) {
        // Returns the caller's priority unchanged.
        return priority;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, which is treated as event type
        // -1 with no stop request.
        int eventType = (intent == null) ? -1 : intent.getIntExtra(EXTRA_EVENT_TYPE, -1);
        Log.i(TAG, "event " + eventType + " start " + startId);
        // Either condition stops the service, and START_NOT_STICKY keeps the system from
        // restarting it afterwards.
        if (!isEnabled(this) || (intent != null && intent.getBooleanExtra(EXTRA_STOP, false))) {
            Log.i(TAG, "disabled or not needed, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients only start this service and never bind to it.
        return null;
    }
}
