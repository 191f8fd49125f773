package com.fenvolia.taskerm.util

import android.content.Context
import java.io.File

object FileUtils {

    // True when the file lies on one of the device's shared (external) storage volumes.
    @JvmStatic
    fun isOnExternalStorage(file: File, context: Context): Boolean {
        val path = file.absolutePath
        return context.getExternalFilesDirs(null).filterNotNull().any { appDir ->
            // the volume's root is the part before "/Android/data/<package>/files"
            val root = appDir.absolutePath.substringBefore("/Android/")
            path == root || path.startsWith("$root/")
        }
    }
}
