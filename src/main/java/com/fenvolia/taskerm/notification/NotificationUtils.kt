/*
 * Small notification helpers: the system manager, which may be null, and whether the API level
 * calls for channels.
 */
package com.fenvolia.taskerm.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Build

fun getNotificationManager(context: Context): NotificationManager? =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

// From Android 8 every notification needs a channel.
fun areChannelsEnabled(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
