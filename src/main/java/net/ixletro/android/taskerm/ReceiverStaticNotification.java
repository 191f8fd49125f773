/*
 * Writes one info log line for a tapped notification. A missing extra prints as "null".
 */
package net.ixletro.android.taskerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A tap on a notification a task made ("title", "pkg"); it is logged. */
public class ReceiverStaticNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskerLog.logInfo("RSN", "notification tapped: " + intent.getStringExtra("title") + " (" + intent.getStringExtra("pkg") + ")");
    }
}
