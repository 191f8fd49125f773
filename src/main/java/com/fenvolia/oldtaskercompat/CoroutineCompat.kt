/*
 * Lets Java callers set a MutableStateFlow's value without handling exceptions. Any Throwable from
 * the assignment is logged and swallowed.
 */
package com.fenvolia.oldtaskercompat

import kotlinx.coroutines.flow.MutableStateFlow
import net.ixletro.android.taskerm.TaskerLog

object CoroutineCompat {

    // Sets the flow's value; a failure is logged, never thrown to the Java caller.
    @JvmStatic
    fun <T> offerValueSafely(flow: MutableStateFlow<T>, value: T) {
        try {
            flow.value = value
        } catch (t: Throwable) {
            TaskerLog.logErrorThrowable("Compat", "offerValueSafely", t)
        }
    }
}
