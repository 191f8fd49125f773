/*
 * Decodes bitmaps from an absolute path or a drawable name, and finds the centred crop of a bitmap
 * that has the screen's shape.
 */
package com.fenvolia.taskerm.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

object ImageLoader {

    // The image of a file path or of one of the app's drawables by name, or null.
    @JvmStatic
    fun loadBitmap(context: Context, path: String): Bitmap? {
        if (path.startsWith("/")) return BitmapFactory.decodeFile(path)
        // getIdentifier gives 0 when the app has no drawable of that name.
        val id = context.resources.getIdentifier(path, "drawable", context.packageName)
        return if (id == 0) null else BitmapFactory.decodeResource(context.resources, id)
    }

    // The centred part of the bitmap with the screen's aspect ratio, for a wallpaper that keeps it.
    @JvmStatic
    fun getAspectRect(context: Context, bitmap: Bitmap): Rect {
        val metrics = context.resources.displayMetrics
        val screenAspect = metrics.widthPixels.toFloat() / metrics.heightPixels
        val w = bitmap.width
        val h = bitmap.height
        // A bitmap wider than the screen keeps its full height and loses width: e.g. a 1080x1920
        // screen (0.5625) and a 2000x2000 bitmap give cropWidth 1125 and Rect(437, 0, 1562, 2000).
        return if (w.toFloat() / h > screenAspect) {
            val cropWidth = (h * screenAspect).toInt()
            Rect((w - cropWidth) / 2, 0, (w + cropWidth) / 2, h)
        } else {
            val cropHeight = (w / screenAspect).toInt()
            Rect(0, (h - cropHeight) / 2, w, (h + cropHeight) / 2)
        }
    }
}
