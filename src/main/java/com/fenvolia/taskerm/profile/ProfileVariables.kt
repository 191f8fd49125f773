/*
 * Reads the %-named entries of a bundle into a text map. restoreToTask uses that map to give a
 * running task back the stored local variables it has lost, and never overwrites a value the run
 * already holds.
 */
package com.fenvolia.taskerm.profile

import android.os.Bundle
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData

/** The variables (entries named "%...") of a bundle, as text. */
class ProfileVariables private constructor(private val values: Map<String, String>) {

    class ProfileVariableException(message: String) : Exception(message)

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle?): ProfileVariables {
            // LinkedHashMap keeps the bundle's key order for the restore loop.
            val values = LinkedHashMap<String, String>()
            // Keys without the % prefix and null values are skipped; other values are kept as
            // their toString text, so a number 5 becomes "5".
            bundle?.keySet()?.filter { it.startsWith("%") }?.forEach { name ->
                @Suppress("DEPRECATION")
                bundle.get(name)?.let { values[name] = it.toString() }
            }
            return ProfileVariables(values)
        }

        /**
         * Puts back into a running task the variables its stored definition in data declares,
         * where the run no longer has them.
         */
        @JvmStatic
        fun restoreToTask(data: TaskerData, task: Task) {
            // A task without a stored definition is left as it is.
            val stored = data.getTask(task.id) ?: return
            // Only names missing from varsBundle are set, so a value changed during the run wins
            // over the stored one.
            fromBundle(stored.localVariables).values.forEach { (name, value) ->
                if (!task.varsBundle.containsKey(name)) {
                    task.setLocalVariable(name, value)
                }
            }
        }
    }
}
