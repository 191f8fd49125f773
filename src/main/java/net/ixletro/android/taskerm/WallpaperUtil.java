/*
 * Sets, clears and restores wallpapers through WallpaperManager, choosing the target screens by
 * the flag in WallpaperType. Every successful set also writes the bitmap as a PNG into the app's
 * files directory, one file per type. restoreStored decodes that file and passes it back through
 * setBitmap. LinkageError is caught alongside the usual errors, so a manager that can't be loaded
 * makes setting report false and makes the size queries fall back to the display metrics.
 */
package net.ixletro.android.taskerm;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.io.File;
import java.io.IOException;

/**
 * The home and lock screen wallpapers. Each image set is also kept in the app's files, so that
 * "STORED" can set it again. Where the platform's wallpaper manager can't be loaded, setting
 * fails and sizes come from the display.
 */
public class WallpaperUtil {

    public enum WallpaperType {
        Home(WallpaperManager.FLAG_SYSTEM),
        Lock(WallpaperManager.FLAG_LOCK),
        Both(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);

        final int which;

        WallpaperType(int which) {
            this.which = which;
        }
    }

    public static WallpaperType typeFromInt(int type) {
        WallpaperType[] types = WallpaperType.values();
        // Indexes follow declaration order, so 0 is Home, 1 is Lock and 2 is Both; anything out of
        // range, such as -1 or 3, gives Home.
        return (type >= 0 && type < types.length) ? types[type] : WallpaperType.Home;
    }

    // Every type can be set from Android 7 on.
    public static boolean isUnavailable(WallpaperType type, String tag) {
        return false;
    }

    public static int getWidth(Context context) {
        int w;
        try {
            w = WallpaperManager.getInstance(context).getDesiredMinimumWidth();
        } catch (LinkageError e) {
            w = 0;
        }
        // A desired minimum of 0 or less, or a LinkageError, gives the display width instead. For
        // example, 0 on a display 1080 pixels wide yields 1080.
        return w > 0 ? w : context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        int h;
        try {
            h = WallpaperManager.getInstance(context).getDesiredMinimumHeight();
        } catch (LinkageError e) {
            h = 0;
        }
        return h > 0 ? h : context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean setBitmap(Context context, Bitmap bitmap, WallpaperType type, Rect visibleCrop) {
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap, visibleCrop, true, type.which);
            // The copy is written only after the manager has accepted the bitmap, so a failed set
            // leaves the earlier stored image in place. A failed save after a successful set still
            // returns false.
            BitmapSaver.saveBitmap(bitmap, storedFile(context, type), Bitmap.CompressFormat.PNG, 100);
            return true;
        } catch (IOException | RuntimeException | LinkageError e) {
            TaskerLog.logWarning("E", "set wallpaper: " + e);
            return false;
        }
    }

    // The image last set for this type, set again; false when there is none.
    public static boolean restoreStored(Context context, WallpaperType type) {
        File file = storedFile(context, type);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        return bitmap != null && setBitmap(context, bitmap, type, null);
    }

    public static void clear(Context context, WallpaperType type) {
        try {
            WallpaperManager.getInstance(context).clear(type.which);
        } catch (IOException | RuntimeException | LinkageError e) {
            TaskerLog.logWarning("E", "clear wallpaper: " + e);
        }
    }

    private static File storedFile(Context context, WallpaperType type) {
        // Both gives wallpaper_both.png, a file separate from the Home and Lock files, so
        // restoring Both uses only what was last set as Both.
        return new File(context.getFilesDir(), "wallpaper_" + type.name().toLowerCase() + ".png");
    }
}
