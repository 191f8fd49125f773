/*
 * Compares a stored minimum API level with the running device's level.
 */
package com.fenvolia.taskerm.util

import android.os.Build

// The lowest Android API level something needs.
class ApiRequirement(val minApi: Int) {
    fun isMet(): Boolean = Build.VERSION.SDK_INT >= minApi
}
