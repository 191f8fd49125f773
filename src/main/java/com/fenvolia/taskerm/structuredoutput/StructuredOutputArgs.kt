/*
 * Carries an action's output structure type. getStructureType always answers None, so fromAction
 * gives None and applyStructureType leaves the variables unchanged.
 */
package com.fenvolia.taskerm.structuredoutput

import android.os.Bundle
import net.ixletro.android.taskerm.Action

class StructuredOutputArgs(@JvmField val structureType: StructureType) {

    companion object {
        // Actions carry no structure setting, so their output stays plain text.
        @JvmStatic
        fun getStructureType(action: Action?): StructureType = StructureType.None

        @JvmStatic
        fun fromAction(action: Action?): StructuredOutputArgs = StructuredOutputArgs(getStructureType(action))

        /** Values an action returned into variables take its structure type; None keeps them as they are. */
        @JvmStatic
        fun applyStructureType(variables: Bundle?, action: Action?) {
            // A new StructureType constant needs its own branch here before it has any effect on
            // variables.
            when (getStructureType(action)) {
                StructureType.None -> Unit
            }
        }
    }
}
