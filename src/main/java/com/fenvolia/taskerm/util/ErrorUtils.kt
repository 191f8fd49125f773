/*
 * Turns a throwable and its causes into stack trace text for Java callers.
 */
package com.fenvolia.taskerm.util

object ErrorUtils {
    @JvmStatic
    fun stackTraceToString(throwable: Throwable): String = throwable.stackTraceToString()
}
