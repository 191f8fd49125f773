/*
 * Describes the app's notification channels: getInput resolves arg 0 into a channel id, and
 * NotificationChannelsAction runs with that input.
 */
package com.fenvolia.taskerm.action.audio

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.VariableUtil

/** Notification Channels. Arg 0: the channel id, empty for every channel. */
class ActionBaseNotificationChannels : AbstractTaskerAction<NotificationChannelsArgs, NotificationChannelInfoForAction, Unit>() {

    /**
     * Variables in arg 0 are replaced before the id is stored, so the channel id can come from a
     * task variable.
     */
    override fun getInput(context: Context, action: Action, taskVars: Bundle) =
        NotificationChannelsArgs(VariableUtil.replaceVariables(context, action.getStringArg(0).value, taskVars))

    override fun createExecution(service: ExecuteService, action: Action, taskVars: Bundle) =
        NotificationChannelsAction(service, action, taskVars, this)
}
