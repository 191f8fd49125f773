package com.fenvolia.taskerm.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenvolia.taskerm.util.TaskerUtils
import net.ixletro.android.taskerm.R

/**
 * A notification the app shows about itself (warnings, permission requests), as passed to a
 * notification callback: posted on the app's own channel under its tag, a tap opens intent.
 */
class TaskerNotification(
    private val context: Context,
    val tag: String,
    val title: String,
    val text: String,
    private val intent: Intent?
) {
    fun notify(id: Int) {
        val nm = getNotificationManager(context) ?: return
        val builder = Notification.Builder(context)
            .setSmallIcon(R.drawable.cust_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        if (areChannelsEnabled(context)) {
            NotificationChannelInfo(APP_CHANNEL, context.getString(R.string.app_name), "", NotificationManager.IMPORTANCE_DEFAULT,
                null, null, null, false, 1, false, null, true).createChannel(context)
            builder.setChannelId(APP_CHANNEL)
        }
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, TaskerUtils.getPendingIntentFlags(0, intent)))
        }
        nm.notify(tag, id, builder.build())
    }

    companion object {
        private const val APP_CHANNEL = "app_warnings"

        // The channel importance for a notification priority from -2 (min) to 2 (max).
        @JvmStatic
        fun importanceOf(priority: Int?): Int = when {
            priority == null -> NotificationManager.IMPORTANCE_DEFAULT
            priority <= -2 -> NotificationManager.IMPORTANCE_MIN
            priority == -1 -> NotificationManager.IMPORTANCE_LOW
            priority == 0 -> NotificationManager.IMPORTANCE_DEFAULT
            priority == 1 -> NotificationManager.IMPORTANCE_HIGH
            else -> NotificationManager.IMPORTANCE_MAX
        }

        // Whether user-made channels show a badge.
        @JvmStatic
        fun getUserChannelDefault(): Boolean = true

        @JvmStatic
        fun showWarning(context: Context, tag: String, title: String, text: String) =
            TaskerNotification(context, tag, title, text, null)
    }
}
