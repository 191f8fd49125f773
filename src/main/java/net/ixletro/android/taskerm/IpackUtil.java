/*
 * Looks up drawables in other installed apps by name and posts or cancels notifications under
 * caller-chosen ids. iconResourceId turns a pack and a drawable name into an id, or into the -1
 * sentinel when either is missing. sendNotification and cancelNotification talk to the system
 * NotificationManager under the same id, so a later cancel or re-send with that id reaches the
 * same notification.
 */
package net.ixletro.android.taskerm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Icons from icon packs (other apps' drawables) on notifications. The service records which
 * notification ids carry a pack's icon (sendPackNotification), so they are cancelled here.
 */
public class IpackUtil {

    // The pack's drawable id for name, -1 when the pack or the drawable is missing.
    public static int iconResourceId(PackageManager pm, String packageName, String name) {
        try {
            // getIdentifier returns 0 when the pack has no drawable of that name, and 0 is mapped
            // to -1 so callers test a single failure value for both cases.
            int id = pm.getResourcesForApplication(packageName).getIdentifier(name, "drawable", packageName);
            return id == 0 ? -1 : id;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown by getResourcesForApplication when no app with that package name is
            // installed.
            TaskerLog.logWarning("Ipack", "no icon pack " + packageName);
            return -1;
        }
    }

    public static void sendNotification(Context context, String packageName, int id, Notification notification, String title, String text, PendingIntent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TaskerLog.logInfo("Ipack", "notify " + id + " with icon of " + packageName + ": " + title);
        // Posting again with an id already shown by this app replaces that notification instead of
        // adding a second one.
        nm.notify(id, notification);
    }

    public static void cancelNotification(Context context, String packageName, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
