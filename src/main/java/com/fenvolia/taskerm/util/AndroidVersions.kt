package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Build
import android.view.WindowManager

object AndroidVersions {

    @JvmStatic
    fun isAtLeastApi23(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic
    fun isAtLeastApi29(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isAtLeastApi26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun isBelowApi29(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    // The app targets an API below 29, so the platform still lets it toggle Wi-Fi.
    @JvmStatic
    fun isApi29Sdk(context: Context): Boolean = context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q

    // From Android 12 an app may no longer collapse the status bar.
    @JvmStatic
    fun canCollapseStatusBar(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    @JvmStatic
    fun isBelowApi33Legacy(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

    // The app targets an API below 33, so the platform still lets it toggle Bluetooth.
    @JvmStatic
    fun isApi33Supported(context: Context): Boolean = context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU

    // What the running Android version can do, and the platform constants it picks.
    object checks {
        // a custom DND policy with suppressed visual effects needs Android 9
        fun isCustomModeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        @Suppress("DEPRECATION")
        fun getWindowType(): Int =
            if (isAtLeastApi26()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
    }

    val isBelowApi22: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1

    val isBelowApi23: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    val isBelowApi26: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
}
