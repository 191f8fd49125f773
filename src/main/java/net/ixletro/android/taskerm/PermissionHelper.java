package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PermissionHelper {

    public static boolean isOverlayPermitted(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
