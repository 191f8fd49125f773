package com.fenvolia.taskerm.helper.actions.execute

import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.util.Result
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.TaskerLog

/**
 * Runs a newer-style action for the execute service: execute() gives -3 when the action is not
 * available here or fails, else getResultCode().
 */
abstract class ExecuteAction<T>(
    protected val service: ExecuteService,
    protected val action: Action,
    protected val taskVars: Bundle,
    protected val actionBase: AbstractTaskerAction<T, *, *>
) {

    abstract fun performAction(input: T): Result

    open fun isAvailable(): Boolean = true

    open fun getResultCode(): Int = -1

    fun execute(): Int {
        if (!isAvailable()) {
            TaskerLog.logWarning("E", action.name + ": not available")
            return -3
        }
        val result = try {
            performAction(actionBase.getInput(service, action, taskVars))
        } catch (e: Exception) {
            TaskerLog.logErrorThrowable("E", action.name, e)
            return -3
        }
        if (!result.isSuccess) {
            TaskerLog.logError("E", action.name + ": " + result.error)
            return -3
        }
        return getResultCode()
    }
}
