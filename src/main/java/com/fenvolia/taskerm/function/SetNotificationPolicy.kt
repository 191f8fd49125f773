/*
 * Turns the user's Do Not Disturb choices into a comma-separated flags text and back, and applies
 * it as the NotificationManager's policy; getInputFromFlags reads the fields by index in the order
 * getFlagsString writes them.
 */
package com.fenvolia.taskerm.function

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.fenvolia.taskerm.notification.getNotificationManager

/**
 * Sets the notification policy Do Not Disturb's priority mode uses. Its flags text is
 * "categories,call senders,message senders,suppressed effects" (Policy values).
 */
class SetNotificationPolicy(
    private val categories: Int,
    private val callSenders: Int,
    private val messageSenders: Int,
    private val suppressedEffects: Int
) {
    @TargetApi(Build.VERSION_CODES.P)
    fun set(context: Context) {
        // Nothing happens when getNotificationManager gives null.
        getNotificationManager(context)?.notificationPolicy =
            NotificationManager.Policy(categories, callSenders, messageSenders, suppressedEffects)
    }

    companion object {
        /**
         * Senders None leave their category out; any other senders let it in. Repeat callers add
         * their own category.
         */
        fun getFlagsString(
            callers: DoNotDisturbSenders,
            messageSenders: DoNotDisturbSenders,
            categories: List<DoNotDisturbCategory>,
            suppressedEffects: List<DoNotDisturbSuppressedEffect>,
            repeatCallers: Boolean
        ): String {
            var categoryFlags = categories.fold(0) { flags, it -> flags or it.id }
            // This runs after the listed categories, so the senders decide: e.g. Calls listed with
            // callers None ends cleared, and Calls not listed with callers Contacts ends set.
            categoryFlags = withCategory(categoryFlags, DoNotDisturbCategory.Calls, callers != DoNotDisturbSenders.None)
            categoryFlags = withCategory(categoryFlags, DoNotDisturbCategory.Messages, messageSenders != DoNotDisturbSenders.None)
            // Likewise, RepeatCallers follows only the flag, whether or not it was listed.
            categoryFlags = withCategory(categoryFlags, DoNotDisturbCategory.RepeatCallers, repeatCallers)
            val effectFlags = suppressedEffects.fold(0) { flags, it -> flags or it.id }
            // E.g. Alarms only, callers Contacts, messages None and no effects give
            // "ALARMS|CALLS,CONTACTS,ANY,0" in Policy constants.
            return listOf(categoryFlags, senderValue(callers), senderValue(messageSenders), effectFlags).joinToString(",")
        }

        fun getInputFromFlags(flags: String): SetNotificationPolicy {
            // Fewer than four values or a non-number throws; values after the fourth are ignored.
            val values = flags.split(",").map { it.trim().toInt() }
            return SetNotificationPolicy(values[0], values[1], values[2], values[3])
        }

        private fun withCategory(flags: Int, category: DoNotDisturbCategory, on: Boolean) =
            if (on) flags or category.id else flags and category.id.inv()

        /**
         * None still needs a valid sender value for Policy; the cleared category is what blocks
         * those senders.
         */
        private fun senderValue(senders: DoNotDisturbSenders) =
            if (senders == DoNotDisturbSenders.None) DoNotDisturbSenders.Anyone.id else senders.id
    }
}
