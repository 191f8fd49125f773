/*
 * Groups the permissions that one request code asks for and checks whether the app already holds
 * all of them. A request with no permissions counts as fully granted, because all() over no items
 * is true. The companion supplies the permission names used for special grants, the fixed request
 * for the device admin editor, and what answering a call needs.
 */
package com.fenvolia.taskerm.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Permissions an action or editor needs, by request code.
 */
class PermissionRequest(private val context: Context, val requestCode: Int, vararg val permissions: String) {

    // True when every permission is granted already.
    fun hasNoPermissionsToCheck(): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    companion object {
        // The device admin "permission" is the app's admin being enabled.
        @JvmStatic
        fun deviceAdmin(): String = Manifest.permission.BIND_DEVICE_ADMIN

        // The overlay "permission" is granted in the system's settings.
        @JvmStatic
        fun overlay(): String = Manifest.permission.SYSTEM_ALERT_WINDOW

        // The device admin action's editor asks for what policy functions may read.
        @JvmStatic
        fun permissionsFor(context: Context): PermissionRequest =
            PermissionRequest(context, 6, Manifest.permission.READ_PHONE_STATE)

        // What answering a ringing call through the TelecomManager needs.
        @JvmStatic
        fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.ANSWER_PHONE_CALLS)
    }
}
