/*
 * Wraps the Bundle that a plugin action passes on, and makes a copy with its variables expanded
 * for each run, leaving the stored bundle as it was.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

/**
 * A bundle argument: the settings a plugin action sends to its plugin.
 */
public class ActionArgBundle {

    private final Bundle args;

    public ActionArgBundle(Bundle args) {
        this.args = args;
    }

    public Bundle getArgs() {
        return args;
    }

    public boolean isAvailable() {
        // False for a null bundle as well as for an empty one.
        return args != null && !args.isEmpty();
    }

    /**
     * A copy with the variables in its text values replaced.
     */
    public Bundle applyVariables(Context context, String actionName, Bundle vars) {
        // actionName is not read; the copy comes from apply, which walks the bundle's keys.
        return apply(context, args, vars);
    }

    // nested bundles (a plugin's own settings) too
    private static Bundle apply(Context context, Bundle bundle, Bundle vars) {
        // The copy starts with every entry, so values that are neither String nor Bundle pass
        // through as they are.
        Bundle applied = new Bundle(bundle);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                applied.putString(key, VariableUtil.replaceVariables(context, (String) value, vars));
            } else if (value instanceof Bundle) {
                applied.putBundle(key, apply(context, (Bundle) value, vars));
            }
        }
        return applied;
    }
}
