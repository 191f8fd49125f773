/*
 * Base of the newer-style actions. getInput turns an action's args and the task's variables into a
 * typed input object, and createExecution builds the ExecuteAction that runs on that input inside
 * the execute service.
 */
package com.fenvolia.taskerm.action

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

/**
 * A newer-style action: reads its input object from the action's args and makes the execution
 * that runs it. TOutput is the output object it gives, TUpdate what it reports while running.
 */
abstract class AbstractTaskerAction<TInput, TOutput, TUpdate> {

    abstract fun getInput(context: Context, action: Action, taskVars: Bundle): TInput

    abstract fun createExecution(service: ExecuteService, action: Action, taskVars: Bundle): ExecuteAction<TInput>
}
