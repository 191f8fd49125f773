/*
 * Handles two of the app's own intent actions. A run request is restored from the value bridge,
 * unpacked into an Action and started as a one-action list with the caller tag "notification". A
 * clear request drops one bridged item by id.
 */
package net.ixletro.android.taskerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.fenvolia.taskerm.util.ValueBridge;
import com.fenvolia.taskerm.helper.HelperExecuteService;

/**
 * The app's own broadcasts: a notification button ran ("mcro": the action, "lvars": the task's
 * local variables), or a notification whose bridged values are no longer needed was dismissed.
 */
public class ReceiverStaticInternal extends BroadcastReceiver {

    public static final String ACTION_RUN_ACTION = "net.ixletro.android.tasker.WIDICKYUM";
    public static final String ACTION_CLEAR_BRIDGE_ITEM = "net.ixletro.android.tasker.CLEAR_BRIDGE_ITEM";
    public static final String EXTRA_BRIDGE_ID = "id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RUN_ACTION.equals(action)) {
            // Bridged values are put back into the intent before its extras are read below.
            ValueBridge.restoreBundle(intent);
            Bundle packed = intent.getBundleExtra("mcro");
            if (packed == null) {
                TaskerLog.logWarning("RSI", "run action: no action");
                return;
            }
            Action a = new Action(new ActionData(packed));
            // This is the same call ProxyTransparent makes, but the caller tag "notification"
            // marks where the run came from.
            ExecuteService.startActionList(context, new Action[]{a}, 5, false, null, "notification", intent.getBundleExtra("lvars"), null);
        } else if (ACTION_CLEAR_BRIDGE_ITEM.equals(action)) {
            // The id is passed as it is, even when the extra is missing.
            ValueBridge.clearItem(intent.getStringExtra(EXTRA_BRIDGE_ID));
        }
    }

    public static final String ACTION_SMS_SENT = "net.ixletro.android.tasker.SMSEY";
}
