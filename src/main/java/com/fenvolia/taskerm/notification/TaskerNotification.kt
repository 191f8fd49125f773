package com.fenvolia.taskerm.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.fenvolia.taskerm.util.AndroidVersions

/**
 * A notification the app shows; also passed to a notification callback. Set its parts, build,
 * then show. The id names it, so showing one with the same id again replaces it.
 */
class TaskerNotification(private val context: Context) {

    private var id = "tasker"
    private var title: CharSequence = ""
    private var text: CharSequence = ""
    private var action: InstallAppAction? = null
    private var channel = NotificationChannelInfo("general", "General", "General notifications.")
    private var notification: Notification? = null

    fun setId(id: String) = apply { this.id = id }

    fun setTitle(resId: Int) = apply { title = context.getString(resId) }

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setText(resId: Int, vararg args: Any?) = apply { text = context.getString(resId, *args) }

    fun setText(text: CharSequence) = apply { this.text = text }

    fun setAction(action: InstallAppAction) = apply { this.action = action }

    fun setChannel(channel: NotificationChannelInfo) = apply { this.channel = channel }

    fun build() = apply {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        @Suppress("DEPRECATION")
        val builder = if (AndroidVersions.isAtLeastApi26()) {
            if (manager.getNotificationChannel(channel.id) == null) {
                manager.createNotificationChannel(NotificationChannel(channel.id, channel.name, NotificationManager.IMPORTANCE_DEFAULT).also { it.description = channel.description })
            }
            Notification.Builder(context, channel.id)
        } else Notification.Builder(context)
        builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(title).setContentText(text).setAutoCancel(true)
        action?.let { builder.setContentIntent(it.pendingIntent) }
        notification = builder.build()
    }

    fun show() {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, 0, notification ?: build().notification)
    }
}
