/*
 * Answers questions about the running Android release and the app's own target SDK by comparing
 * Build.VERSION.SDK_INT or targetSdkVersion with version codes. The nested checks object picks the
 * platform constants that depend on those levels, such as the overlay window type. Nothing is
 * cached, so each call reads the current value.
 */
package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Build
import android.view.WindowManager

object AndroidVersions {

    /**
     * M is API 23. The checks that follow use the same pattern with O (26), Q (29) and R (30).
     */
    @JvmStatic
    fun isAtLeastApi23(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @JvmStatic
    fun isAtLeastApi29(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isAtLeastApi26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun isAtLeastApi30(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    // The Android version an API level came with, e.g. "11" for 30.
    @JvmStatic
    fun getVersionName(api: Int): String = when (api) {
        // Levels outside 21 to 35 fall to the else branch, so 20 gives "API 20".
        21 -> "5.0"
        22 -> "5.1"
        23 -> "6.0"
        24 -> "7.0"
        25 -> "7.1"
        26 -> "8.0"
        27 -> "8.1"
        28 -> "9"
        29 -> "10"
        30 -> "11"
        31 -> "12"
        32 -> "12L"
        33 -> "13"
        34 -> "14"
        35 -> "15"
        else -> "API $api"
    }

    /**
     * True before Android 10; the reverse of isAtLeastApi29.
     */
    @JvmStatic
    fun isBelowApi29(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    // The app targets an API below 29, so the platform still lets it toggle Wi-Fi.
    @JvmStatic
    fun targetsBelowApi29(context: Context): Boolean = context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.Q

    // From Android 12 an app may no longer collapse the status bar.
    @JvmStatic
    fun canCollapseStatusBar(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /**
     * True before API 33 (TIRAMISU).
     */
    @JvmStatic
    fun isBelowApi33Legacy(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU

    // The app targets an API below 33, so the platform still lets it toggle Bluetooth.
    @JvmStatic
    fun targetsBelowApi33(context: Context): Boolean = context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU

    // What the running Android version can do, and the platform constants it picks.
    object checks {
        // a custom DND policy with suppressed visual effects needs Android 9
        fun isCustomModeSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        /**
         * TYPE_SYSTEM_ALERT is deprecated from API 26, hence the suppression;
         * TYPE_APPLICATION_OVERLAY only exists from 26 on.
         */
        @Suppress("DEPRECATION")
        fun getWindowType(): Int =
            if (isAtLeastApi26()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
    }

    val isBelowApi22: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1

    val isBelowApi23: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    val isBelowApi26: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
}
