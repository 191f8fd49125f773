/*
 * Prepares and starts services across API levels. setup creates the notification channel a
 * service's notifications need, and the start methods choose between startForegroundService and
 * startService from the API level, the target app's SDK and a caller flag. The fuller start method
 * turns a failed start into false, and then applies the caller's IntentHolder change to the intent
 * whether or not the start worked.
 */
package com.fenvolia.taskerm.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import net.ixletro.android.taskerm.TaskerLog

object ServiceNotificationHelper {

    private const val CHANNEL_ID = "service"

    // From API 26 a service's notifications need a channel: a low-importance one is made here.
    @JvmStatic
    fun setup(service: Service, tag: String) {
        if (AndroidVersions.isAtLeastApi26()) {
            val manager = service.getSystemService(NotificationManager::class.java)
            // Channels exist only from API 26; checking for an existing channel with this id first
            // keeps it from being created again on every setup call.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Service", NotificationManager.IMPORTANCE_LOW))
                TaskerLog.logInfo(tag, "notification channel $CHANNEL_ID created")
            }
        }
    }

    /**
     * Starts another app's service. From API 26 a background app may only start a service of an
     * app that targets 26 or later as a foreground service (which that service must then
     * promote); allowForeground permits that.
     */
    @JvmStatic
    fun startServiceOrForegroundBasic(context: Context, intent: Intent, targetSdk: Int, allowForeground: Boolean) {
        if (allowForeground && AndroidVersions.isAtLeastApi26() && targetSdk >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
    @JvmStatic
    fun isBelowOreo(context: Context): Boolean = !AndroidVersions.isAtLeastApi26()

    /**
     * Starts the service intent names: as a foreground service from API 26 when its app targets
     * 26 or later (or forceForeground), else plainly. Then the intent gets finished's change.
     * False when the start was refused.
     */
    @JvmStatic
    fun startServiceOrForeground(context: Context, intent: Intent, targetApi: Int, forceForeground: Boolean, quiet: Boolean, finished: IntentHolder?): Boolean {
        // startService and startForegroundService return the started component, or null when no
        // such service exists. A null from either the call or the catch below therefore makes the
        // method return false.
        val started = try {
            if (Build.VERSION.SDK_INT >= 26 && (forceForeground || targetApi >= 26)) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: RuntimeException) {
            if (!quiet) TaskerLog.logErrorThrowable("SNH", "start service " + intent.component, e)
            null
        }
        // Runs after the start attempt whether or not it worked, and is skipped only when finished
        // is null.
        finished?.applyTo(intent)
        return started != null
    }
}
