/*
 * Reports notification channel info. With no channel id given, each channel returned by
 * NotificationChannelHelper.getChannelsInGroup(service, null) is wrapped in a
 * NotificationChannelInfoForAction array; otherwise only the named channel is wrapped.
 */
package com.fenvolia.taskerm.action.audio

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.notification.NotificationChannelHelper
import com.fenvolia.taskerm.util.Outcome
import com.fenvolia.taskerm.util.Result
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

class NotificationChannelsAction(
    service: ExecuteService,
    action: Action,
    taskVars: Bundle,
    actionBase: AbstractTaskerAction<NotificationChannelsArgs, *, *>
) : ExecuteAction<NotificationChannelsArgs>(
    service, action, taskVars, actionBase
) {
    override fun isAvailable() = false

    @TargetApi(Build.VERSION_CODES.O)
    override fun performAction(input: NotificationChannelsArgs): Result {
        val channelId = input.channelId
        // An empty id is handled like null. The Outcome is always built with true, so a null
        // channel list from the helper still yields that flag with a null payload.
        return Outcome(
            true, if (channelId.isNullOrEmpty())
                NotificationChannelHelper.getChannelsInGroup(service, null)
                    ?.map { NotificationChannelInfoForAction(service, it.id) }
                    ?.toTypedArray() else NotificationChannelInfoForAction(service, channelId),
            null
        )
    }
}
