/*
 * Relays a service plugin's finished report to ExecuteService: the received intent is copied,
 * pointed at that service and given the plugin-finished action.
 */
package com.fenvolia.taskerm.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.ixletro.android.taskerm.ConditionRegistry
import net.ixletro.android.taskerm.ExecuteService

/**
 * Where a service plugin reports that it has finished: the report goes on to ExecuteService as
 * the plugin-finished intent.
 */
class ServicePluginFinished : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The copy keeps every extra of the plugin's report; setClass and setAction replace only
        // the component and the action.
        val forward = Intent(intent).setClass(context, ExecuteService::class.java)
            .setAction(ConditionRegistry.ACTION_PLUGIN_FINISHED)
        ExecuteService.startServiceSafely(context, forward)
    }
}
