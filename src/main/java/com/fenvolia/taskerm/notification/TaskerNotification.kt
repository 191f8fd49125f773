/*
 * Collects a title, text and tap target in a mutable builder-style object, turns them into a
 * platform Notification in build, and posts it through the system manager by tag. Setters return
 * the object for chaining. build caches the result in notification, which notify reuses until
 * build is called again.
 */
package com.fenvolia.taskerm.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenvolia.taskerm.util.TaskerUtils
import net.ixletro.android.taskerm.R

/**
 * A notification the app shows about itself (warnings, permission requests, missing apps), as
 * passed to a notification callback. Set its parts, build, then show: it goes on its channel
 * (the app's own by default) under its id, so showing one with the same id again replaces it.
 * A tap runs its action or opens its intent.
 */
class TaskerNotification(private val context: Context) {

    /**
     * tag also seeds the content intent's request code, so distinct tags get distinct pending
     * intents.
     */
    var tag = "tasker"
        private set
    private var title: CharSequence = ""
    private var text: CharSequence = ""
    private var intent: Intent? = null
    private var action: InstallAppAction? = null
    private var channel: NotificationChannelInfo? = null
    private var notification: Notification? = null

    constructor(context: Context, tag: String, title: String, text: String, intent: Intent?) : this(context) {
        this.tag = tag
        this.title = title
        this.text = text
        this.intent = intent
    }

    fun setId(id: String) = apply { tag = id }

    fun setTitle(resId: Int) = apply { title = context.getString(resId) }

    fun setTitle(title: CharSequence) = apply { this.title = title }

    fun setText(resId: Int, vararg args: Any?) = apply { text = context.getString(resId, *args) }

    fun setText(text: CharSequence) = apply { this.text = text }

    fun setAction(action: InstallAppAction) = apply { this.action = action }

    fun setChannel(channel: NotificationChannelInfo) = apply { this.channel = channel }

    /**
     * Setters called after build change nothing shown until build runs again: build(),
     * setTitle(x), show() still shows the old title.
     */
    fun build() = apply {
        val builder = Notification.Builder(context)
            .setSmallIcon(R.drawable.cust_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
        if (areChannelsEnabled(context)) {
            // Without a set channel, the app's own warnings channel, named after the app, is
            // created on every build.
            val info = channel ?: NotificationChannelInfo(APP_CHANNEL, context.getString(R.string.app_name), "")
            info.createChannel(context)
            builder.setChannelId(info.id)
        }
        action?.let { builder.setContentIntent(it.pendingIntent) }
        // This is set after the action, so when both exist the intent's pending intent wins.
        intent?.let { builder.setContentIntent(PendingIntent.getActivity(context, tag.hashCode(), it, TaskerUtils.getPendingIntentFlags(0, it))) }
        notification = builder.build()
    }

    /**
     * The id is fixed at 0, so the tag alone tells notifications apart.
     */
    fun show() = notify(0)

    fun notify(id: Int) {
        val nm = getNotificationManager(context) ?: return
        // An unbuilt notification is built here first.
        nm.notify(tag, id, notification ?: build().notification)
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

        /**
         * Returns an unbuilt notification; show() will build it.
         */
        @JvmStatic
        fun showWarning(context: Context, tag: String, title: String, text: String) =
            TaskerNotification(context, tag, title, text, null)
    }
}
