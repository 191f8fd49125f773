/*
 * Builds a chooser for sharing one file. The file goes into EXTRA_STREAM as a share URI with read
 * access granted, plus write access when grantWrite is set. The MIME type is either the one given
 * or the one derived from the file.
 */
package com.fenvolia.taskerm.util

import android.content.Context
import android.content.Intent
import java.io.File

object ShareIntents {

    /**
     * A chooser for an intent with action that carries file as its stream. Without mimeType the
     * type comes from the file's extension; an unknown one is reported to onError and shared as
     * any type.
     */
    @JvmStatic
    fun create(file: File, context: Context, mimeType: String?, action: String, onError: (String) -> Unit,
               grantWrite: Boolean, title: String?): Intent {
        var type = mimeType ?: FileUtils.getMimeType(file)
        // A mimeType passed as "" also lands here, since only a null mimeType makes the type come
        // from the file's extension.
        if (type.isEmpty()) {
            onError("unknown type of $file, shared as */*")
            type = "*/*"
        }
        val send = Intent(action)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, FileUtils.getShareUriWithIntent(file, context, null, null))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (grantWrite) send.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return Intent.createChooser(send, title)
    }
}
