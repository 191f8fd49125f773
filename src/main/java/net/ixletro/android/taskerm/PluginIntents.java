/*
 * Builds and reads the extras of the intents passed to and from a plugin: the reply's result code,
 * the requested timeout, and the completion intent the plugin sends back when done. It also checks
 * for args that a plugin can't read and logs them. The keys are private, so callers reach them
 * only through these static methods.
 */
package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class PluginIntents {

    /**
     * Keys of the intents to and from a plugin. Result codes: -1, 1 and 4 success, 3 pending, 0,
     * 2 and 10 up failure.
     */
    public static class BundleKeys {

        private static final String EXTRA_RESULT_CODE = "net.ixletro.android.tasker.EXTRA_RESULT_CODE";
        private static final String EXTRA_TIMEOUT_MS = "net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT";
        private static final String EXTRA_COMPLETION_INTENT = "net.ixletro.android.tasker.extras.COMPLETION_INTENT";

        /**
         * A reply without a code counts as success (-1).
         */
        public static int getResultCode(Intent intent) {
            // An extra stored under this key with a type other than int also yields the default,
            // so it too counts as success.
            return intent.getIntExtra(EXTRA_RESULT_CODE, -1);
        }

        /**
         * A plugin reads plain values only: others are logged.
         */
        public static void checkArgs(Bundle args) {
            for (String key : args.keySet()) {
                Object value = args.get(key);
                // Null passes the test. String[] is the only array type allowed, so an int[] or a
                // Parcelable value is logged. The check never removes or changes a value, so the
                // bundle goes on as it is.
                if (!(value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof Bundle || value instanceof String[])) {
                    // The value can't be null here, because null passes the test above, so
                    // getClass is always safe to call.
                    TaskerLog.logWarning("PI", "plugin arg " + key + ": can't pass a " + value.getClass().getSimpleName());
                }
            }
        }

        public static void setTimeoutMs(Intent intent, int timeoutMs) {
            intent.putExtra(EXTRA_TIMEOUT_MS, timeoutMs);
        }

        /**
         * The intent the plugin sends back when done, sent to responseComponent when one is
         * given. With replace false a completion already there is kept.
         */
        public static void addCompletionInfo(Intent intent, Intent completion, ComponentName responseComponent, boolean replace) {
            // With replace true, a completion intent already there is overwritten.
            if (!replace && intent.hasExtra(EXTRA_COMPLETION_INTENT)) {
                return;
            }
            if (responseComponent != null) {
                // This sets the component on the caller's own completion object, so the caller
                // sees the change too.
                completion.setComponent(responseComponent);
            }
            intent.putExtra(EXTRA_COMPLETION_INTENT, completion);
        }
    }
}
