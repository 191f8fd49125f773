package net.ixletro.android.taskerm;

import android.util.SparseArray;

/**
 * The system settings that actions write by their code.
 */
public class ServiceNotification {

    private static final SparseArray<String> settingNames = new SparseArray<>();

    static {
        settingNames.put(808, "screen_brightness_mode");
        settingNames.put(ActionSpecs.DISPLAY_TIMEOUT, "screen_off_timeout");
    }

    public static String getSettingName(int id) {
        return settingNames.get(id);
    }
}
