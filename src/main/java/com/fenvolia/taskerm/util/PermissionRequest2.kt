package com.fenvolia.taskerm.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/** Permissions an action needs; the overlay one is granted in the system's settings. */
class PermissionRequest2(vararg val permissions: String) {

    fun isGranted(context: Context): Boolean = permissions.all {
        if (it == Manifest.permission.SYSTEM_ALERT_WINDOW) {
            Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)
        } else {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        @JvmStatic
        fun overlay() = PermissionRequest2(Manifest.permission.SYSTEM_ALERT_WINDOW)
    }
}
