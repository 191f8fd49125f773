package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import net.ixletro.android.taskerm.FileUtil

object FileUtils {

    @JvmStatic
    fun isOnExternalStorage(file: File, context: Context): Boolean =
        file.absolutePath.startsWith(Environment.getExternalStorageDirectory().absolutePath + File.separator)

    private val openDescriptors = mutableListOf<ParcelFileDescriptor>()

    /**
     * A descriptor to write the file through its document when the app can't reach the file
     * directly; null when it can (the path is used). The descriptor stays open.
     */
    @JvmStatic
    fun getFileDescriptor(file: File, context: Context): FileDescriptor? {
        if (!FileUtil.shouldUseDocumentFileLogged(context, file, true, "fd")) return null
        val doc = FileUtil.getDocFileEx(context, file, "fd", false) ?: return null
        val pfd = context.contentResolver.openFileDescriptor(doc.uri, "rwt") ?: return null
        synchronized(openDescriptors) { openDescriptors.add(pfd) }
        return pfd.fileDescriptor
    }
}
