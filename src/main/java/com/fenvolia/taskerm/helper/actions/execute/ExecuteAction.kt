/*
 * Turns a subclass's performAction into the task-facing run: execute reads the input, calls
 * performAction, and maps the Result to a code and variables. Failures and thrown exceptions alike
 * end as %errmsg and -3. Success writes the payload through writeOutput and returns getResultCode.
 * taskVars is shared by input reading and output writing.
 */
package com.fenvolia.taskerm.helper.actions.execute

import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable
import com.fenvolia.taskerm.util.Result
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.TaskerLog

/**
 * Runs one newer-style action for a task: reads the input from the action, performs it and puts
 * the result into the task's variables (taskVars): the output object's variables on success,
 * %errmsg on error.
 */
abstract class ExecuteAction<T>(
    protected val service: ExecuteService,
    protected val action: Action,
    protected val taskVars: Bundle,
    protected val actionBase: AbstractTaskerAction<T, *, *>
) {
    abstract fun performAction(input: T): Result

    // true when the action may run without the conditions the base checks for
    open fun isAvailable(): Boolean = true

    // the code returned when the action succeeded
    open fun getResultCode(): Int = -1

    /**
     * Returns -3 when the action failed, else getResultCode().
     */
    fun execute(): Int {
        // Reading the input is inside the try too, so a failing getInput also becomes an error
        // result.
        val result = try {
            performAction(actionBase.getInput(service, action, taskVars))
        } catch (e: Exception) {
            TaskerLog.logErrorThrowable(TAG, action.name, e)
            Result(false, e.message ?: e.toString())
        }
        if (!result.isSuccess) {
            // A failure without a message reports the action's name instead.
            val message = result.error ?: action.name
            TaskerLog.logError(TAG, "${action.name}: $message")
            taskVars.putString("%errmsg", message)
            return -3
        }
        result.payload?.let { writeOutput(it) }
        return getResultCode()
    }

    /**
     * Each output getter gives %<prefix>_<name> (or %<name>); an array value gives %<..>1, %<..>2,
     * ... An array of output objects numbers each object's variables the same way.
     */
    private fun writeOutput(payload: Any, suffix: String = "") {
        // Each non-null item is written with its 1-based position as suffix. A null item is
        // skipped but still uses up its number, so [a, null, b] gives suffixes 1 and 3.
        if (payload is Array<*>) {
            payload.forEachIndexed { i, item -> if (item != null) writeOutput(item, (i + 1).toString()) }
            return
        }
        val prefix = payload.javaClass.getAnnotation(TaskerOutputObject::class.java)?.varPrefix
        for (method in payload.javaClass.methods) {
            val variable = method.getAnnotation(TaskerOutputVariable::class.java) ?: continue
            // With prefix "http" and name "code" the variable is %http_code; with no prefix or an
            // empty one it is %code.
            val name = "%" + (if (prefix.isNullOrEmpty()) "" else prefix + "_") + variable.name
            // A null value writes nothing. A top-level array value becomes %x1, %x2 and so on.
            // Inside an array of objects, where the suffix is already taken, it is joined with
            // commas, so object 2's [a, b] gives %x2 = "a,b".
            when (val value = method.invoke(payload)) {
                null -> {}
                is Array<*> ->
                    if (suffix.isEmpty()) value.forEachIndexed { i, v -> taskVars.putString(name + (i + 1), v.toString()) }
                    else taskVars.putString(name + suffix, value.joinToString(","))
                else -> taskVars.putString(name + suffix, value.toString())
            }
        }
    }

    private companion object {
        const val TAG = "EA"
    }
}
