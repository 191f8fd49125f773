/*
 * Wraps a File for reading, with checks that report a failure as false or null instead of
 * throwing.
 */
package com.fenvolia.taskerm.files

import android.content.Context
import java.io.File
import java.io.FileInputStream

/** A file the app reads, with the way it is opened. */
class FileEntry(val rawFile: File) {
    /**
     * False for directories and missing files.
     */
    fun canRead(): Boolean = rawFile.isFile && rawFile.canRead()

    // the entry as text, for messages: its path
    fun getPath(): String = rawFile.path

    // null when the file can't be opened
    fun openFileInputStream(): FileInputStream? = try {
        FileInputStream(rawFile)
    } catch (e: Exception) {
        null
    }

    override fun toString(): String = rawFile.path
}

fun getFileWrapper(file: File, context: Context): FileEntry = FileEntry(file)
