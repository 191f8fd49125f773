/*
 * Holds platform checks read from Build and Environment: a flag adjustment for pending intents, a
 * manufacturer test and the all-files access test.
 */
package com.fenvolia.taskerm.util

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Environment

object TaskerUtils {

    // Pending intents are immutable unless asked otherwise; from API 31 one of the two is required.
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getPendingIntentFlags(flags: Int, intent: Intent): Int {
        // FLAG_IMMUTABLE exists only from API 23, so older levels keep the flags as given. For
        // example, on API 31 flags of 0 become FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && flags and PendingIntent.FLAG_MUTABLE != 0) return flags
        return flags or PendingIntent.FLAG_IMMUTABLE
    }

    @JvmStatic
    fun isXiaomi(): Boolean = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)

    // From Android 11 the app may hold access to all files, granted in the system's settings.
    @JvmStatic
    fun hasAllFilesAccess(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
}
