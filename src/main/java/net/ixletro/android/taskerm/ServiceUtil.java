/*
 * Wraps system service lookup so a failure is logged instead of thrown. Also sends media key
 * events, either to one app or to the system's active media session.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

public class ServiceUtil {

    /**
     * The system service called name, or null (logged under tag with the caller's label) when the
     * context has none.
     */
    public static Object getServiceOrLog(Context context, String name, String tag, String caller) {
        Object service = null;
        try {
            // A lookup that throws is logged and treated as no service.
            service = context.getSystemService(name);
        } catch (Exception e) {
            TaskerLog.logErrorThrowable(tag, caller + ": getSystemService " + name, e);
        }
        // A lookup that throws therefore logs both an error and this warning.
        if (service == null) {
            TaskerLog.logWarning(tag, caller + ": no service " + name);
        }
        return service;
    }

    public static Object getService(Context context, String name, String tag, String caller) {
        // Same as getServiceOrLog, including the null result.
        return getServiceOrLog(context, name, tag, caller);
    }

    public static Object getSystemService(Context context, String name, String tag, String caller) {
        return getServiceOrLog(context, name, tag, caller);
    }

    /**
     * A media key event (action: KeyEvent.ACTION_DOWN or ACTION_UP): broadcast to targetPackage
     * when given, else to the system's current media session.
     */
    public static void sendMediaKey(Context context, String targetPackage, long downTime, long eventTime, int action, int keyCode, int repeat) {
        android.view.KeyEvent event = new android.view.KeyEvent(downTime, eventTime, action, keyCode, repeat);
        if (targetPackage != null) {
            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON);
            intent.setPackage(targetPackage);
            intent.putExtra(android.content.Intent.EXTRA_KEY_EVENT, event);
            // Sent ordered with no receiver permission, so the target's receivers get it one at a
            // time.
            context.sendOrderedBroadcast(intent, null);
        } else {
            // With no target package the key goes through AudioManager. If that service is
            // missing, the event is dropped after the warning.
            android.media.AudioManager am = (android.media.AudioManager) getServiceOrLog(context, Context.AUDIO_SERVICE, "SU", "sendMediaKey");
            if (am != null) {
                am.dispatchMediaKeyEvent(event);
            }
        }
    }
}
