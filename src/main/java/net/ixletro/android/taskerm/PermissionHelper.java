package net.ixletro.android.taskerm;

import android.content.Context;
import com.fenvolia.taskerm.util.PermissionRequest2;

public class PermissionHelper {

    public static boolean isOverlayPermitted(Context context) {
        return PermissionRequest2.overlay().isGranted(context);
    }
}
