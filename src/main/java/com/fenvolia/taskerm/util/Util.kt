package com.fenvolia.taskerm.util

import java.util.UUID

fun randomUuid(): String = UUID.randomUUID().toString()

inline fun <T> safely(block: () -> T): T? = try {
    block()
} catch (t: Throwable) {
    null
}

fun Regex.getFirstGroup(input: CharSequence): String? = find(input)?.groupValues?.getOrNull(1)

val Boolean?.isTrue: Boolean
    get() = this == true
