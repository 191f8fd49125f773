package com.fenvolia.taskerm.action

import android.os.Bundle
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

/**
 * A newer-style action: reads its input from the action's args and makes the ExecuteAction
 * that runs it. TOutput is the output object's type; THelper that of its editor helper.
 */
abstract class AbstractTaskerAction<TInput : Any, TOutput : Any, THelper> {

    abstract fun getInput(service: ExecuteService, action: Action, taskVars: Bundle): TInput

    abstract fun getExecuteAction(service: ExecuteService, action: Action, taskVars: Bundle): ExecuteAction<TInput>
}
