/*
 * Reads a system property through the hidden SystemProperties class by reflection; an empty value
 * or any reflective failure means the device is not CyanogenMod.
 */
package net.ixletro.android.taskerm;

/** Whether the device runs CyanogenMod, whose status bar takes the SDK's custom tiles. */
public class CyanogenSupport {

    // CyanogenMod builds set ro.cm.version; other systems leave it empty.
    public static boolean isAvailable() {
        try {
            Object version = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.cm.version");
            return version != null && !version.toString().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
