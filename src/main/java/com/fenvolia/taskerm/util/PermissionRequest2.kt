package com.fenvolia.taskerm.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Runtime permissions asked for together under one request code.
 */
@Suppress("UNUSED_PARAMETER")
class PermissionRequest2(private val context: Context, requestCode: Int, private vararg val permissions: String) {

    // True when every permission is granted, so none is left to ask for.
    fun hasNoPermissionsToCheck(): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    companion object {
        // What answering a ringing call through the TelecomManager needs.
        @JvmStatic
        fun getRequiredPermissions(): Array<String> = arrayOf(Manifest.permission.ANSWER_PHONE_CALLS)
    }
}
