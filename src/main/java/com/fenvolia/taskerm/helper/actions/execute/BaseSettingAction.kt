/*
 * Base for actions that write settings: the base's execute reads the input and calls
 * performAction, which forwards to the subclass's execute. taskVars is a new empty Bundle, so no
 * local variables feed the input.
 */
package com.fenvolia.taskerm.helper.actions.execute

import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.securesettings.ValuedSetting
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

/**
 * An action that writes system settings. Its args are read without the task's local variables.
 */
abstract class BaseSettingAction<T>(
    service: ExecuteService,
    action: Action,
    actionBase: AbstractTaskerAction<T, *, *>
) : ExecuteAction<T>(service, action, Bundle(), actionBase) {

    abstract fun execute(input: T): Result

    override fun performAction(input: T): Result = execute(input)

    // Writes the settings in order, skipping nulls; stops at the first that fails.
    fun applySettings(vararg settings: ValuedSetting?): Result {
        // Settings already written stay written when a later one fails: for (a, null, b) with b
        // failing, a is kept and the error names b.
        for (setting in settings) {
            if (setting != null && !setting.write(service)) {
                return ErrorResult("Couldn't write ${setting.type} setting ${setting.name}")
            }
        }
        return SuccessResult()
    }
}
