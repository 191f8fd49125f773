/*
 * Holds the settings for one notification channel and writes them to the system with
 * createChannel. The short constructor gives a default-importance channel: lights, vibration and
 * sound are left off or unset, and a badge is shown.
 */
package com.fenvolia.taskerm.notification

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/**
 * The settings of a notification channel, made or updated by createChannel. ledPattern (on/off
 * ms) has no channel setting and is kept for the notification only.
 */
class NotificationChannelInfo(
    val id: String,
    val name: String,
    val description: String,
    val importance: Int,
    val lightColour: Int?,
    val vibrationPattern: LongArray?,
    val ledPattern: IntArray?,
    val lightsEnabled: Boolean,
    val lockscreenVisibility: Int?,
    val vibrationEnabled: Boolean,
    val sound: Uri?,
    val showBadge: Boolean
) {
    constructor(id: String, name: String, description: String) :
        this(id, name, description, NotificationManager.IMPORTANCE_DEFAULT, null, null, null, false, null, false, null, true)

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(context: Context) {
        // Without a notification manager nothing is created.
        val nm = getNotificationManager(context) ?: return
        // importance must be a NotificationManager importance; TaskerNotification.importanceOf
        // maps priorities to one.
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        channel.enableLights(lightsEnabled)
        // Null settings are skipped, so the channel keeps the platform's defaults for them.
        lightColour?.let { channel.lightColor = it }
        channel.enableVibration(vibrationEnabled)
        vibrationPattern?.let { channel.vibrationPattern = it }
        lockscreenVisibility?.let { channel.lockscreenVisibility = it }
        // A custom sound is played with notification usage attributes.
        sound?.let { channel.setSound(it, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()) }
        channel.setShowBadge(showBadge)
        nm.createNotificationChannel(channel)
    }
}
