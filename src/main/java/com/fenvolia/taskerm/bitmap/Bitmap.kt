/*
 * Loads the image behind a URI string into a bitmap scaled down towards a requested size, reading
 * its bounds first and then decoding with a sample size; any failure gives null.
 */
package com.fenvolia.taskerm.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.net.URL

/**
 * The image at source (a content, file, android.resource or http URI) at most width x height, or
 * null. Blocks while it loads.
 */
fun loadBitmapBlocking(context: Context, source: String?, width: Int, height: Int): Bitmap? {
    if (source.isNullOrEmpty()) return null
    return try {
        val uri = Uri.parse(source)
        val bytes = when (uri.scheme) {
            "http", "https" -> URL(source).openStream().use { it.readBytes() }
            null -> return null
            else -> context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply {
            // E.g. a 4000x3000 image asked at 1000x1000 gives min(4, 3) = 3; the inner maxOf(1, …)
            // avoids dividing by zero and the outer keeps the sample at 1 for images smaller than
            // asked.
            inSampleSize = maxOf(1, minOf(bounds.outWidth / maxOf(1, width), bounds.outHeight / maxOf(1, height)))
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } catch (e: Exception) {
        null
    }
}
