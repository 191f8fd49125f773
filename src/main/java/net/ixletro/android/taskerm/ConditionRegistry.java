package net.ixletro.android.taskerm;

import android.content.Intent;
import android.os.Bundle;

/**
 * Plugin results: the id of the action a result belongs to, and the variables it returns.
 */
public class ConditionRegistry {

    private static final String EXTRA_ID = "net.ixletro.android.tasker.EXTRA_COMPLETION_ID";
    private static final String EXTRA_VARIABLES = "net.ixletro.android.tasker.extras.VARIABLES";

    /**
     * Integer.MAX_VALUE when the intent carries no id.
     */
    public static int getId(Intent intent) {
        return intent.getIntExtra(EXTRA_ID, Integer.MAX_VALUE);
    }

    /**
     * Copies the returned variables (a bundle of %name to value) into vars; names without a
     * leading % are skipped.
     */
    public static void storeVariables(Bundle extras, Bundle vars) {
        Bundle returned = (extras == null) ? null : extras.getBundle(EXTRA_VARIABLES);
        if (returned == null || vars == null)
            return;
        for (String name : returned.keySet()) {
            Object value = returned.get(name);
            if (name.startsWith("%") && value != null)
                vars.putString(name, value.toString());
        }
    }
}
