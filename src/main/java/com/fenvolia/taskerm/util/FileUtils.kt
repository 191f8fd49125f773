package com.fenvolia.taskerm.util

import android.content.Context
import android.os.storage.StorageManager
import android.webkit.MimeTypeMap
import net.ixletro.android.taskerm.FileUtil
import net.ixletro.android.taskerm.Utils
import java.io.File
import java.net.URLConnection

object FileUtils {

    // A relative path is under the external storage root, as for the other file actions.
    private fun resolve(path: String): File =
        if (path.startsWith(File.separator)) File(path) else File(Utils.getExternalFilesDir(), path)

    /** Copies a file; onto an existing folder the copy goes into it under the source's name. */
    @JvmStatic
    @Throws(FileOperationException::class)
    fun copyPathToPath(context: Context, sourcePath: String, targetPath: String) {
        val source = resolve(sourcePath)
        var target = resolve(targetPath)
        if (!FileUtil.docFileExists(context, source)) throw FileOperationException("$source not found")
        if (FileUtil.isDirectory(context, source)) throw FileOperationException("$source is a folder")
        if (FileUtil.isDirectory(context, target)) target = File(target, source.name)
        if (!FileUtil.copyFile(context, source, target, false)) throw FileOperationException("can't copy $source to $target")
    }

    @JvmStatic
    fun isOnExternalStorage(file: File, context: Context): Boolean {
        val volumes = context.getSystemService(StorageManager::class.java)?.storageVolumes ?: return false
        return volumes.any { v -> v.directory?.let { file.absolutePath.startsWith(it.absolutePath + File.separator) } == true }
    }

    /** The file's MIME type from its extension, "" when unknown. */
    @JvmStatic
    fun getFileDisplayName(file: File): String {
        val extension = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(file.name)
            ?: ""
    }
}
