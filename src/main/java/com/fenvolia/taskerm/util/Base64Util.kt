/*
 * Decodes Base64 text straight into a file.
 */
package com.fenvolia.taskerm.util

import android.content.Context
import android.util.Base64
import android.util.Base64InputStream
import java.io.File

object Base64Util {

    /** Decodes text (Base64.DEFAULT) into file as a stream, without the whole result in memory. */
    @JvmStatic
    fun writeBase64Default(context: Context, text: String, file: File) {
        // Bytes are decoded as they are read and copied; use closes both streams even when
        // decoding or writing throws.
        Base64InputStream(text.byteInputStream(), Base64.DEFAULT).use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
    }
}
