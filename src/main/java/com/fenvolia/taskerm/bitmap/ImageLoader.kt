package com.fenvolia.taskerm.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object ImageLoader {

    // The image of a file path or of one of the app's drawables by name, or null.
    @JvmStatic
    fun loadBitmap(context: Context, path: String): Bitmap? {
        if (path.startsWith("/")) return BitmapFactory.decodeFile(path)
        val id = context.resources.getIdentifier(path, "drawable", context.packageName)
        return if (id == 0) null else BitmapFactory.decodeResource(context.resources, id)
    }
}
