/*
 * Posts, under the fixed ID, a notification leading to this app's overlay permission screen.
 * cancel removes it by the same ID without building anything.
 */
package com.fenvolia.taskerm.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.fenvolia.taskerm.util.AndroidVersions

/** Asks the user to let the app show overlays: tapping it opens the system's setting. */
class OverlayNotification(private val context: Context) {

    @Suppress("DEPRECATION")
    fun show() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val builder = if (AndroidVersions.isAtLeastApi26()) {
            // From API 26 the channel is created on every show; older versions use the
            // channel-less builder.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Permissions", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            Notification.Builder(context)
        }
        // The package: URI points the setting at this app.
        val settings = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // ID is both the notification id and the request code. With no tag given, cancel's ID-only
        // call matches it. Auto-cancel removes it once tapped.
        manager.notify(ID, builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("Allow display over other apps")
            .setContentText("Needed to show scenes as overlays")
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, ID, settings, PendingIntent.FLAG_IMMUTABLE))
            .build())
    }

    companion object {
        const val ID = 1046
        private const val CHANNEL_ID = "permissions"

        @JvmStatic
        fun cancel(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.cancel(ID)
        }
    }
}
