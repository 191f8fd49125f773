/*
 * Builds the intent and pending intent that ask the user to enable MyDeviceAdminReceiver as device
 * admin.
 */
package com.fenvolia.taskerm.notification

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import net.ixletro.android.taskerm.MyDeviceAdminReceiver

// A notification button that opens the system screen to enable the app's device admin.
class AdminSettingsButton(private val context: Context) {

    val label: String = "Device Admin"

    val intent: Intent
        get() = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MyDeviceAdminReceiver.getComponent(context))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means each call updates the same pending intent
     * rather than making a new one.
     */
    fun pendingIntent(): PendingIntent =
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
