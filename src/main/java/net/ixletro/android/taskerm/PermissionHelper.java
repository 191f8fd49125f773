/*
 * Answers, by API level and system settings, whether overlays and system-settings writes are
 * allowed and whether they must be granted in the system's settings.
 */
package net.ixletro.android.taskerm;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PermissionHelper {

    // The storage permission asked for reading files outside the app's own folders.
    public static final String readStorageFallbackPermission = Manifest.permission.READ_EXTERNAL_STORAGE;

    public static boolean isOverlayPermitted(Context context) {
        // Below API 23 the overlay permission is granted at install, so canDrawOverlays, added in
        // API 23, is not called there.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    // From Android 6 modifying system settings is granted in the system's settings, not asked.
    public static boolean isWriteSettingsRestricted() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isSpecialPermissionGranted(Context context) {
        // Reports whether the user has allowed this app to modify system settings.
        return Settings.System.canWrite(context);
    }

    // From Android 6 drawing over other apps is granted in the system's settings, not asked.
    public static boolean canShowOverlay() {
        return Build.VERSION.SDK_INT >= 23;
    }
}
