/*
 * Shares files through content URIs that carry the file's absolute path; ShareProvider opens that
 * path again. Also copies files, putting the copy inside a folder target, and finds MIME types and
 * storage volumes. getFileDescriptor opens document-backed descriptors for files the app cannot
 * write by path and keeps them in a shared list. Paths without a leading separator are taken as
 * relative to Utils.getExternalFilesDir().
 */
package com.fenvolia.taskerm.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection
import net.ixletro.android.taskerm.FileUtil
import net.ixletro.android.taskerm.Utils
import java.io.FileDescriptor
import android.os.Environment

object FileUtils {

    // The provider that serves the app's shared files (ShareProvider in the manifest).
    @JvmStatic
    fun shareAuthority(context: Context): String = context.packageName + ".share"

    /**
     * A content URI that other apps can read the file through; the intent, when given, gets the
     * read grant that goes with it. The callers set the data and type themselves (mimeType null).
     */
    @JvmStatic
    fun getShareUriWithIntent(file: File?, context: Context, mimeType: String?, intent: Intent?): Uri {
        // The grant only reaches the receiver once the caller sets this URI as the intent's data
        // or clip.
        intent?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Uri.Builder().scheme("content").authority(shareAuthority(context)).path(file?.absolutePath ?: "/").build()
    }


    // A relative path is under the external storage root, as for the other file actions.
    private fun resolve(path: String): File =
        if (path.startsWith(File.separator)) File(path) else File(Utils.getExternalFilesDir(), path)

    /** Copies a file; onto an existing folder the copy goes into it under the source's name. */
    @JvmStatic
    @Throws(FileOperationException::class)
    fun copyPathToPath(context: Context, sourcePath: String, targetPath: String) {
        val source = resolve(sourcePath)
        // var, because a folder target is replaced by a path inside it.
        var target = resolve(targetPath)
        if (!FileUtil.docFileExists(context, source)) throw FileOperationException("$source not found")
        if (FileUtil.isDirectory(context, source)) throw FileOperationException("$source is a folder")
        // Copying /a/b.txt onto the folder /c gives /c/b.txt.
        if (FileUtil.isDirectory(context, target)) target = File(target, source.name)
        // A false result from copyFile becomes an exception that names both paths.
        if (!FileUtil.copyFile(context, source, target, false)) throw FileOperationException("can't copy $source to $target")
    }

    @JvmStatic
    fun isOnExternalStorage(file: File, context: Context): Boolean {
        // Without a StorageManager there are no volumes, so the answer is false.
        val volumes = context.getSystemService(StorageManager::class.java)?.storageVolumes ?: return false
        // The separator is appended so that volume /x does not match /xy, which also means the
        // volume root itself does not count. directory is null for a volume that is not mounted.
        return volumes.any { v -> v.directory?.let { file.absolutePath.startsWith(it.absolutePath + File.separator) } == true }
    }

    /** The file's MIME type from its extension, "" when unknown. */
    @JvmStatic
    fun getMimeType(file: File): String {
        // The extension is lowercased so "PNG" finds the same type as "png". URLConnection's
        // table, by file name, is the fallback.
        val extension = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(file.name)
            ?: ""
    }

    /**
     * Keeps a reference to each ParcelFileDescriptor that getFileDescriptor opens, so the returned
     * FileDescriptor stays open. Access is synchronized on the list.
     */
    private val openDescriptors = mutableListOf<ParcelFileDescriptor>()

    /**
     * A descriptor to write the file through its document when the app can't reach the file
     * directly; null when it can (the path is used). The descriptor stays open.
     */
    @JvmStatic
    fun getFileDescriptor(file: File, context: Context): FileDescriptor? {
        // When FileUtil says the path can be used directly, null tells the caller to write by
        // path.
        if (!FileUtil.shouldUseDocumentFileLogged(context, file, true, "fd")) return null
        val doc = FileUtil.getDocFileEx(context, file, "fd", false) ?: return null
        // Mode "rwt" opens for reading and writing and truncates, so the old content is gone
        // before the caller writes.
        val pfd = context.contentResolver.openFileDescriptor(doc.uri, "rwt") ?: return null
        synchronized(openDescriptors) { openDescriptors.add(pfd) }
        // The raw descriptor belongs to pfd, which stays in openDescriptors.
        return pfd.fileDescriptor
    }
}

/** Serves files by the content URIs FileUtils.getShareUriWithIntent makes, in the mode asked (a write needs its grant). */
class ShareProvider : ContentProvider() {
    /**
     * Nothing to set up: every call builds its answer from the URI.
     */
    override fun onCreate() = true

    /**
     * uri.path is the absolute file path that getShareUriWithIntent put in. parseMode turns modes
     * such as "r" or "rw" into open flags, and open throws FileNotFoundException when the file
     * can't be opened.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path ?: "/"), ParcelFileDescriptor.parseMode(mode))

    /**
     * The type comes from the URI's extension; null when there is none or it is unknown.
     */
    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

    /**
     * Only openFile and getType serve data: query gives no cursor, and the changing calls report 0
     * rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

