/*
 * General helpers: a random UUID string, a try that turns any Throwable into null, a regex's first
 * group, and a null-safe Boolean test.
 */
package com.fenvolia.taskerm.util

import java.util.UUID

fun randomUuid(): String = UUID.randomUUID().toString()

/**
 * Even Errors are caught, and a block that itself returns null cannot be told apart from one that
 * failed.
 */
inline fun <T> safely(block: () -> T): T? = try {
    block()
} catch (t: Throwable) {
    null
}

fun Regex.getFirstGroup(input: CharSequence): String? = find(input)?.groupValues?.getOrNull(1)

val Boolean?.isTrue: Boolean
    get() = this == true

// Names of the method's parameters (arg0, arg1... unless compiled with their names).
fun java.lang.reflect.Method.getParameterNames(): Array<String> = parameters.map { it.name }.toTypedArray()
