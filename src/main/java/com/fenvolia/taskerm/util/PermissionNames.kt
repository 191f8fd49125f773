/*
 * Turns a permission name into text a user can read by asking the package manager for that
 * permission's label.
 */
package com.fenvolia.taskerm.util

import android.content.Context
import android.content.pm.PackageManager

object PermissionNames {

    // The system's label of a permission; its last name part when the system has none.
    @JvmStatic
    fun getLabel(permission: String, context: Context): String {
        val pm = context.packageManager
        return try {
            pm.getPermissionInfo(permission, 0).loadLabel(pm).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            // When the system does not know the permission, the text after the last dot is used,
            // so "android.permission.CAMERA" would give "CAMERA".
            permission.substringAfterLast('.')
        }
    }
}
