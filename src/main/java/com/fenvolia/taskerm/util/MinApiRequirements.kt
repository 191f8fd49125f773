/*
 * Maps action codes to the lowest API level each one needs. forCode wraps the level in an
 * ApiRequirement, and a code absent from the map gets level 1. For example, ADB_WIFI gives 30,
 * while an unlisted code can run on any level.
 */
package com.fenvolia.taskerm.util

import net.ixletro.android.taskerm.ActionSpecs

// The lowest API level each listed code needs; the others run on any.
class MinApiRequirements(private val byCode: Map<Int, Int>) {

    fun forCode(code: Int): ApiRequirement = ApiRequirement(byCode[code] ?: 1)

    companion object {
        @JvmStatic
        val actions = MinApiRequirements(
            mapOf(
                ActionSpecs.DO_NOT_DISTURB to 23,
                ActionSpecs.QUICK_SETTING_TILE to 24,
                ActionSpecs.NOTIFICATION_CHANNELS to 26,
                ActionSpecs.ADB_WIFI to 30
            )
        )
    }
}
