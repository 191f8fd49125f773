package com.fenvolia.taskerm.util

import android.os.Build

object AndroidVersions {

    @JvmStatic
    fun isAtLeastApi26(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
