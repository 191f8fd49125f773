package net.ixletro.android.taskerm;

import android.content.Intent;

public class PluginIntents {

    /**
     * Keys of a plugin's reply. Result codes: -1, 1 and 4 success, 3 pending, 0, 2 and 10 up
     * failure.
     */
    public static class BundleKeys {

        private static final String EXTRA_RESULT_CODE = "net.ixletro.android.tasker.EXTRA_RESULT_CODE";

        /**
         * A reply without a code counts as success (-1).
         */
        public static int getResultCode(Intent intent) {
            return intent.getIntExtra(EXTRA_RESULT_CODE, -1);
        }
    }
}
