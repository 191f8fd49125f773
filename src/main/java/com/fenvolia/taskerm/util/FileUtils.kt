package com.fenvolia.taskerm.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File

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
        intent?.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Uri.Builder().scheme("content").authority(shareAuthority(context)).path(file?.absolutePath ?: "/").build()
    }
}

/** Serves files read-only by the content URIs FileUtils.getShareUriWithIntent makes. */
class ShareProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path ?: "/"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
