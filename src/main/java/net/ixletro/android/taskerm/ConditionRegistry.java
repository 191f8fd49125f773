/*
 * Connects plugin actions to installed plugins. A component's flattened name hashes to a code, and
 * buildIntent finds the component again by scanning the components that take the kind's fire
 * action and comparing their codes. completionFor builds the intent a plugin sends back, carrying
 * an execution id that getId reads when the reply arrives. storeVariables then copies the
 * variables the plugin returned.
 */
package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import java.util.List;

/**
 * Installed plugins and their results. A plugin action's code is the plugin's id, made from its
 * component (codeFor); the plugin is found among the receivers (or services) that take the
 * fire-setting action. A result carries the id of the action it belongs to and the variables it
 * returns.
 */
public class ConditionRegistry {

    /**
     * The action of the reply intent that completionFor builds; the reply is addressed to
     * ExecuteService.
     */
    public static final String ACTION_PLUGIN_FINISHED = "net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED";

    private static final String EXTRA_ID = "net.ixletro.android.tasker.EXTRA_COMPLETION_ID";
    private static final String EXTRA_VARIABLES = "net.ixletro.android.tasker.extras.VARIABLES";

    // plugin codes lie above the codes of the app's own actions
    private static final int PLUGIN_CODE_BASE = 0x10000000;

    /**
     * Each kind holds the broadcast action its plugins register for; the same action is used both
     * to query for plugins and in the intent sent to them.
     */
    public enum Kind {
        Action("com.twofortyfouram.locale.intent.action.FIRE_SETTING");

        final String fireAction;

        Kind(String fireAction) {
            this.fireAction = fireAction;
        }
    }

    /**
     * The mask clears the top four bits, so the sum stays between 0x10000000 and 0x1FFFFFFF and is
     * never negative; e.g. a name hash of -1 (0xFFFFFFFF) masks to 0x0FFFFFFF and gives
     * 0x1FFFFFFF. Two components whose masked hashes are equal share a code.
     */
    public static int codeFor(ComponentName plugin) {
        return PLUGIN_CODE_BASE + (plugin.flattenToString().hashCode() & 0x0fffffff);
    }

    /**
     * Every code at or above the base counts as a plugin, so the app's own action codes have to
     * stay below 0x10000000.
     */
    public static boolean isPluginCode(int code) {
        return code >= PLUGIN_CODE_BASE;
    }

    // A timeout of this many seconds has the task wait for the plugin's reply without limit.
    public static int infiniteTimeout() {
        return 3600;
    }

    /**
     * The intent for a plugin that runs as a service, or null when code is no such plugin.
     */
    public static Intent findIntent(Context context, Kind kind, int code, Bundle args, boolean logMissing) {
        // forService is fixed to true here, so only services are searched.
        return buildIntent(context, kind, code, args, true, logMissing);
    }

    /**
     * The fire intent addressed to the plugin's service (forService) or receiver; null when no
     * installed plugin has code. The caller adds the plugin's settings.
     */
    public static Intent buildIntent(Context context, Kind kind, int code, Bundle args, boolean forService, boolean logMissing) {
        Intent query = new Intent(kind.fireAction);
        PackageManager pm = context.getPackageManager();
        // The same fire action finds services or receivers, depending on forService.
        List<ResolveInfo> found = forService ? pm.queryIntentServices(query, 0) : pm.queryBroadcastReceivers(query, 0);
        for (ResolveInfo info : found) {
            // A service match reports serviceInfo and a receiver match reports activityInfo.
            ComponentInfo ci = forService ? info.serviceInfo : info.activityInfo;
            ComponentName plugin = new ComponentName(ci.packageName, ci.name);
            // When codes collide, the first match in the package manager's order wins.
            if (codeFor(plugin) == code) {
                return new Intent(kind.fireAction).setComponent(plugin);
            }
        }
        if (logMissing) {
            TaskerLog.logWarning("CR", "no plugin " + (forService ? "service" : "receiver") + " with code " + code);
        }
        return null;
    }

    /**
     * What the plugin sends back when it is done: the plugin-finished intent for exeId's action.
     */
    public static Intent completionFor(Context context, int exeId) {
        // setClass makes the reply reach ExecuteService in this app, whoever sends it.
        return new Intent(ACTION_PLUGIN_FINISHED).setClass(context, ExecuteService.class).putExtra(EXTRA_ID, exeId);
    }

    /**
     * Integer.MAX_VALUE when the intent carries no id.
     */
    public static int getId(Intent intent) {
        // Integer.MAX_VALUE stands for a missing id, and it is never a real execution id.
        return intent.getIntExtra(EXTRA_ID, Integer.MAX_VALUE);
    }

    /**
     * Copies the returned variables (a bundle of %name to value) into vars; names without a
     * leading % are skipped.
     */
    public static void storeVariables(Bundle extras, Bundle vars) {
        // Null extras, no bundle under EXTRA_VARIABLES, or a null target all end with nothing
        // changed.
        Bundle returned = (extras == null) ? null : extras.getBundle(EXTRA_VARIABLES);
        if (returned == null || vars == null)
            return;
        for (String name : returned.keySet()) {
            Object value = returned.get(name);
            // Values that are not strings are stored through toString, e.g. an Integer 5 becomes
            // "5". Null values are skipped, and a name already in vars is overwritten.
            if (name.startsWith("%") && value != null)
                vars.putString(name, value.toString());
        }
    }
}
