package com.fenvolia.taskerm.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.os.Build
import net.ixletro.android.taskerm.TaskerLog

object ServiceNotificationHelper {

    private const val CHANNEL_ID = "service"

    // From API 26 a service's notifications need a channel: a low-importance one is made here.
    @JvmStatic
    fun setup(service: Service, tag: String) {
        if (AndroidVersions.isAtLeastApi26()) {
            val manager = service.getSystemService(NotificationManager::class.java)
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Service", NotificationManager.IMPORTANCE_LOW))
                TaskerLog.logInfo(tag, "notification channel $CHANNEL_ID created")
            }
        }
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun isBelowOreo(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
}
