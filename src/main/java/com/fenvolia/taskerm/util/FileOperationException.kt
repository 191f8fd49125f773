/*
 * Carries the message of a failed file operation and shows it after a prefix.
 */
package com.fenvolia.taskerm.util

import android.content.Context

/** A file operation that failed, with the reason shown to the user. */
class FileOperationException(message: String) : Exception(message) {

    /**
     * For example, prefix "Copy" gives "Copy: " followed by the message.
     */
    fun describe(context: Context, prefix: String): String = "$prefix: $message"
}
