package com.fenvolia.taskerm.util

import android.os.Build

object AndroidVersions {

    @JvmStatic
    fun isAtLeastApi23(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic
    fun isAtLeastApi29(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    // What the running Android version can do.
    object checks {
        // a custom DND policy with suppressed visual effects needs Android 9
        fun isCustomModeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    @JvmStatic
    fun isAtLeastApi26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
