package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Environment
import java.io.File

object FileUtils {

    /**
     * On shared external storage and outside the app's own folders there.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnExternalStorage(file: File, context: Context): Boolean {
        val path = file.absolutePath
        val root = Environment.getExternalStorageDirectory().absolutePath
        val own = context.getExternalFilesDir(null)?.parentFile?.absolutePath
        return path.startsWith(root) && (own == null || !path.startsWith(own))
    }
}
