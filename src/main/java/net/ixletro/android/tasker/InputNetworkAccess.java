/*
 * Holds one request, fixed at construction, about an app's network access. controlNetworkAccess
 * sends its fields as the "package", "mode", "wifi_only" and "mobile_only" extras, with the mode
 * sent by its enum name.
 */
package net.ixletro.android.tasker;

import net.ixletro.android.taskerm.MyVpnService;

// What the settings helper is asked to do with one app's network access.
public class InputNetworkAccess {

    private final String packageName;
    private final MyVpnService.Mode mode;
    /**
     * Both flags are sent exactly as given; this class sets no rule between them.
     */
    private final boolean wifiOnly;
    private final boolean mobileOnly;

    public InputNetworkAccess(String packageName, MyVpnService.Mode mode, boolean wifiOnly, boolean mobileOnly) {
        this.packageName = packageName;
        this.mode = mode;
        this.wifiOnly = wifiOnly;
        this.mobileOnly = mobileOnly;
    }

    public String getPackageName() {
        return packageName;
    }

    public MyVpnService.Mode getMode() {
        return mode;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isMobileOnly() {
        return mobileOnly;
    }
}
