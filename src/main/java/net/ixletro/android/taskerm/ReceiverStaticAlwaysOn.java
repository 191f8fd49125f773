/*
 * Accepts only the service's own always-on action and turns it into a wait-alarm action sent to
 * the service. Any other action is logged and dropped.
 */
package net.ixletro.android.taskerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the service's wait alarm and passes it on as the service's wait-alarm intent, which
 * kicks the worker thread.
 */
public class ReceiverStaticAlwaysOn extends BroadcastReceiver {

    private static final String SERVICE_WAIT_ALARM = "net.ixletro.android.tasker.WILLYUM";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing with the action of the intent that ExecuteService itself builds keeps the
        // alarm and this check on one shared string.
        if (action != null && action.equals(ExecuteService.buildAlwaysOnIntent(context).getAction())) {
            ExecuteService.sendAction(context, SERVICE_WAIT_ALARM);
        } else {
            Log.w("ReceiverStaticAlwaysOn", "ignoring intent action " + action);
        }
    }
}
