/*
 * Builds the Do Not Disturb action's input from its args. The three enum choices come from int
 * args that count only when the user set them, and the later string and boolean args only when the
 * action holds that many args. createExecution hands the work to DoNotDisturbExecution.
 */
package com.fenvolia.taskerm.action.audio

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.function.DoNotDisturbSenders
import com.fenvolia.taskerm.util.CollectionUtil
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ActionArgInt
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.VariableUtil

/**
 * Do Not Disturb. Args: 0 mode (DoNotDisturbMode index), 1 calls from, 2 messages from
 * (DoNotDisturbSenders index), 3 categories, 4 suppressed effects, 5 repeat callers. An int the
 * data leaves out is not selected.
 */
class ActionBaseDoNotDisturb : AbstractTaskerAction<DoNotDisturbArgs, OutputDoNotDisturb, Unit>() {

    /**
     * Args 3 to 5 are checked against argCount, so an action saved with fewer args gets null for
     * those fields, which DoNotDisturbArgs later reads as empty text or false.
     */
    override fun getInput(context: Context, action: Action, taskVars: Bundle) = DoNotDisturbArgs(
        selected(context, action.getIntArg(0), taskVars, DoNotDisturbMode::class.java),
        selected(context, action.getIntArg(1), taskVars, DoNotDisturbSenders::class.java),
        selected(context, action.getIntArg(2), taskVars, DoNotDisturbSenders::class.java),
        if (action.argCount > 3) VariableUtil.replaceVariables(context, action.getStringArg(3).value, taskVars) else null,
        if (action.argCount > 4) VariableUtil.replaceVariables(context, action.getStringArg(4).value, taskVars) else null,
        if (action.argCount > 5) action.getBoolArg(5).resolve(context, taskVars) else null
    )

    override fun createExecution(service: ExecuteService, action: Action, taskVars: Bundle) =
        DoNotDisturbExecution(service, action, taskVars, this)

    /**
     * An int the user never set gives null, whatever value it stores; a set one is resolved
     * against the task variables and mapped to the enum by CollectionUtil.
     */
    private fun <E : Enum<E>> selected(context: Context, arg: ActionArgInt, vars: Bundle, enumClass: Class<E>): E? =
        if (!arg.isUserSet) null else CollectionUtil.enumFromValue(arg.getIntValue(context, vars), enumClass)
}
