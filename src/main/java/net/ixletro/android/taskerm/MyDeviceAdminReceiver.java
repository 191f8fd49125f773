/*
 * Offers static helpers around the app's device admin component: building its ComponentName,
 * getting the policy manager, checking that the admin is active and locking the screen.
 */
package net.ixletro.android.taskerm;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device admin: the user enables it in the system settings, then actions may lock the
 * device and call device policy functions.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

    public static ComponentName getComponent(Context context) {
        // This ComponentName is what DevicePolicyManager checks activation against.
        return new ComponentName(context, MyDeviceAdminReceiver.class);
    }

    public static DevicePolicyManager getPolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isDeviceAdminActive(Context context) {
        DevicePolicyManager dpm = getPolicyManager(context);
        // A missing policy service counts as not active.
        return dpm != null && dpm.isAdminActive(getComponent(context));
    }

    public static boolean lockDevice(Context context) {
        try {
            // lockNow throws SecurityException when this admin is not active. That case is logged
            // and reported as false rather than thrown.
            getPolicyManager(context).lockNow();
            return true;
        } catch (SecurityException e) {
            TaskerLog.logWarning("Admin", "lock: " + e.getMessage());
            return false;
        }
    }
}
