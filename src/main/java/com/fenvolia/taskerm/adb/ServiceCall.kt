/*
 * Builds the shell's service call command line for one method code, typing each parameter the way
 * the command expects.
 */
package com.fenvolia.taskerm.adb

import net.ixletro.android.taskerm.Utils

/**
 * One method of a service, called with the shell's "service call".
 */
class ServiceCall(val component: String, val code: Int, val methodName: String?) {

    /**
     * "service call <service> <code>" and the typed parameters; null for a type it can't pass.
     */
    fun toCommand(vararg params: Any?): String? {
        // A numeric string is passed as i32, so "5" becomes i32 5; the return in the else branch
        // leaves toCommand with null.
        val args = params.map {
            when (it) {
                is Boolean -> "i32 " + if (it) 1 else 0
                is Int -> "i32 $it"
                is Long -> "i64 $it"
                is Float -> "f $it"
                is Double -> "d $it"
                is String -> it.toIntOrNull()?.let { n -> "i32 $n" } ?: ("s16 " + Utils.shellQuote(it))
                null -> "null"
                else -> return null
            }
        }
        // For example, code 3 on activity with (true, 7L) gives "service call activity 3 i32 1 i64
        // 7".
        return (listOf("service call", component, code.toString()) + args).joinToString(" ")
    }
}
