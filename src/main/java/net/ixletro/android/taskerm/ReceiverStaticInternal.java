package net.ixletro.android.taskerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.fenvolia.taskerm.helper.HelperExecuteService;

/**
 * The app's own broadcasts: the sent result of each SMS part, passed to a Send SMS action that
 * waits for it.
 */
public class ReceiverStaticInternal extends BroadcastReceiver {

    public static final String ACTION_SMS_SENT = "net.ixletro.android.tasker.SMSEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SMS_SENT.equals(intent.getAction())) {
            TaskerLog.logInfo("RSI", "sms sent to " + intent.getData() + ": result " + getResultCode());
            HelperExecuteService.postResultCode(getResultCode());
        }
    }
}
