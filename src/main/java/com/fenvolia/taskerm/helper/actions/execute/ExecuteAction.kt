package com.fenvolia.taskerm.helper.actions.execute

import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.inputoutput.TaskerOutputs
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.TaskerLog

/**
 * Runs one newer-style action for a task (ExecuteService.handleActionResult calls execute, off
 * the worker thread). A success's output object goes into the task's variables; an error's text
 * into %errmsg.
 */
abstract class ExecuteAction<TInput : Any>(
    protected val service: ExecuteService,
    protected val action: Action,
    protected val taskVars: Bundle,
    protected val actionBase: AbstractTaskerAction<TInput, *, *>
) {

    open fun isAvailable() = true

    abstract fun performAction(input: TInput): Result

    /**
     * -1 when the action succeeded, -3 when it failed or threw.
     */
    fun execute(): Int {
        val result = try {
            if (isAvailable()) performAction(actionBase.getInput(service, action, taskVars))
            else ErrorResult(action.name + " is not available on this device")
        } catch (t: Throwable) {
            TaskerLog.logErrorThrowable(TAG, action.name, t)
            ErrorResult(t)
        }
        if (result.isSuccess) {
            (result as? SuccessResult)?.payload?.let { TaskerOutputs.write(service, it, taskVars) }
            return -1
        }
        val message = result.error ?: "failed"
        TaskerLog.logError(TAG, action.name + ": " + message)
        taskVars.putString("%errmsg", message)
        return -3
    }

    private companion object {
        const val TAG = "ExecuteAction"
    }
}
