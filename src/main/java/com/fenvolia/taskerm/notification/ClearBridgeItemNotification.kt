/*
 * Builds a broadcast pending intent to ReceiverStaticInternal carrying the bridge id.
 */
package com.fenvolia.taskerm.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenvolia.taskerm.util.TaskerUtils
import net.ixletro.android.taskerm.ReceiverStaticInternal

/** The delete intent of a notification whose buttons keep values in the ValueBridge under id. */
class ClearBridgeItemNotification(private val context: Context, private val id: String) {

    fun getPendingIntent(): PendingIntent {
        val intent = Intent(ReceiverStaticInternal.ACTION_CLEAR_BRIDGE_ITEM)
            .setClass(context, ReceiverStaticInternal::class.java)
            .putExtra(ReceiverStaticInternal.EXTRA_BRIDGE_ID, id)
        // The request code is the id's hash, so different ids usually get separate pending
        // intents; ids with equal hashes share one.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, TaskerUtils.getPendingIntentFlags(0, intent))
    }
}
