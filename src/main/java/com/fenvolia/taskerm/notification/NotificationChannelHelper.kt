/*
 * Reads the app's notification channels through the system NotificationManager. Both lookups give
 * null when there is no manager.
 */
package com.fenvolia.taskerm.notification

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.content.Context
import android.os.Build

object NotificationChannelHelper {

    // The app's channels in group, or all of them when group is null.
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.O)
    fun getChannelsInGroup(context: Context, group: String?): List<NotificationChannel>? =
        getNotificationManager(context)?.notificationChannels?.filter { group == null || it.group == group }

    /**
     * Also gives null when no channel has this id.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.O)
    fun getChannel(context: Context, id: String): NotificationChannel? =
        getNotificationManager(context)?.getNotificationChannel(id)
}
