/*
 * Wraps the settings intent in an unbuilt TaskerNotification tagged notification_access, so
 * showing it again replaces the earlier one. Its show builds it on demand.
 */
package com.fenvolia.taskerm.notification

import android.content.Context
import android.content.Intent
import android.provider.Settings
import net.ixletro.android.taskerm.R

/**
 * Asks the user for notification policy access: a notification that opens the system's
 * notification access settings.
 */
class NotificationListenerSettingsAction(private val context: Context) {

    /**
     * NEW_TASK lets the settings screen start from a notification.
     */
    fun toNotification(): TaskerNotification = TaskerNotification(
        context,
        "notification_access",
        context.getString(R.string.notification_access_title),
        context.getString(R.string.notification_access_text),
        Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
