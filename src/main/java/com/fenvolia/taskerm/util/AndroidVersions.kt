package com.fenvolia.taskerm.util

import android.os.Build

object AndroidVersions {

    @JvmStatic
    fun isAtLeastApi26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    val isBelowApi22: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1

    val isBelowApi23: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    val isBelowApi26: Boolean get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
}
