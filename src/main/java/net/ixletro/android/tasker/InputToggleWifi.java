/*
 * Holds the one on or off value that controlWifi sends as the "enable" extra.
 */
package net.ixletro.android.tasker;

// What the settings helper is asked to do with Wi-Fi.
public class InputToggleWifi {

    private final boolean enable;

    public InputToggleWifi(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
