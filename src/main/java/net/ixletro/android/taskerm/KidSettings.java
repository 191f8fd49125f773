/*
 * Reads a stand-alone app's launch task, enabled flag and plugin list once from ActionData into
 * final fields, and answers plugin lookups from that list.
 */
package net.ixletro.android.taskerm;

import java.util.List;

// How a project runs as a stand-alone app: the task started at launch, whether the app is
// enabled, and the plugins it brings itself.
public class KidSettings {

    private final int launchTaskId;
    private final boolean enabled;
    private final List<String> plugins;

    public KidSettings(ActionData data) {
        // -1 stands for "no launch task" when the key is absent.
        launchTaskId = data.getInt("launchTask", -1);
        // An app is enabled unless the data says otherwise.
        enabled = data.getBoolean("enabled", true);
        plugins = data.getStringList("plugins");
    }

    public int getLaunchTaskId() {
        return launchTaskId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // A plugin the app brings itself need not be installed.
    public boolean isPluginEnabled(String packageName) {
        // An exact, case-sensitive match on the package name.
        return plugins.contains(packageName);
    }
}
