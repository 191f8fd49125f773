/*
 * Reads the ADB Wifi action's args into an AdbWifiArgs and builds AdbWifiExecute to run the
 * command.
 */
package com.fenvolia.taskerm.action.system

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.util.nullOrEmpty
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

/**
 * ADB Wifi: args s0 command, s1 host, s2 port, i3 timeout (s; 0 the default), b4 toggle
 * wireless debugging, s5 output charset. Output %aw_output.
 */
class AdbWifiAction : AbstractTaskerAction<AdbWifiArgs, OutputADBWifi, Unit>() {

    override fun getInput(context: Context, action: Action, taskVars: Bundle): AdbWifiArgs {
        // The context must be the ExecuteService, whose helpers resolve the args; any other
        // context throws ClassCastException.
        val service = context as ExecuteService
        // A timeout of 0, a negative number or Int.MAX_VALUE becomes null so that the execution
        // uses its default; 30 stays 30 seconds.
        return AdbWifiArgs(
        service.evaluateArg(action, 0, taskVars),
        service.evaluateArg(action, 1, taskVars),
        service.evaluateArg(action, 2, taskVars),
        service.runWithDefaults(action, 3, taskVars).takeIf { it > 0 && it != Int.MAX_VALUE },
        service.getBooleanArg(action, 4, taskVars),
        service.evaluateArg(action, 5, taskVars).nullOrEmpty()
        )
    }

    override fun createExecution(service: ExecuteService, action: Action, taskVars: Bundle) =
        AdbWifiExecute(service, action, taskVars, this)
}
