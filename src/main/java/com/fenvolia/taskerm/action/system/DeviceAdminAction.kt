/*
 * Runs Device Admin actions. DeviceAdminAction turns the args into an AdminActionConfig.
 * DeviceAdminExecute checks that the app is an active device admin, then calls an admin function,
 * adds or clears user restrictions, or gives up device ownership. An admin function's result can
 * be saved into a task variable.
 */
package com.fenvolia.taskerm.action.system

import android.content.Context
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.devicepolicy.AdminFunctionRunner
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.MyDeviceAdminReceiver
import net.ixletro.android.taskerm.VariableUtil

// What the Device Admin action does, with the arg indexes each choice uses.
enum class AdminAction(vararg val args: Int) {
    Function(3),
    UserRestrictions(4, 5),
    ClearDeviceOwner
}

/**
 * arg 0 the AdminAction, arg 1 a variable for the function's result, arg 3 the function call
 * ("name(params)"), arg 4 add (else clear) the user restrictions listed one a line in arg 5.
 */
class AdminActionConfig(
    val action: AdminAction?,
    val resultVariable: String,
    val function: String,
    val addRestrictions: Boolean,
    val userRestrictionsArray: List<String>
)

class DeviceAdminAction : AbstractTaskerAction<AdminActionConfig, Any?, Unit>() {

    /**
     * An index outside the enum gives a null action. The result variable name is trimmed but not
     * variable-replaced. Restriction lines are trimmed and blank ones dropped, so the lines "
     * no_camera", "" and "no_sms " give [no_camera, no_sms].
     */
    override fun getInput(context: Context, action: Action, taskVars: Bundle) = AdminActionConfig(
        AdminAction.values().getOrNull(action.getIntArg(0).getIntValue(context, taskVars)),
        action.getStringArg(1).value.trim(),
        VariableUtil.replaceVariables(context, action.getStringArg(3).value, taskVars),
        action.getBoolArg(4).resolve(context, taskVars),
        VariableUtil.replaceVariables(context, action.getStringArg(5).value, taskVars).lines().map { it.trim() }.filter { it.isNotEmpty() }
    )

    override fun createExecution(service: ExecuteService, action: Action, taskVars: Bundle) = DeviceAdminExecute(service, action, taskVars, this)
}

class DeviceAdminExecute(service: ExecuteService, action: Action, taskVars: Bundle, actionBase: DeviceAdminAction) :
    ExecuteAction<AdminActionConfig>(service, action, taskVars, actionBase) {

    override fun performAction(input: AdminActionConfig): Result {
        // Checked first, so no policy call runs without an active admin.
        if (!MyDeviceAdminReceiver.isDeviceAdminActive(service)) return ErrorResult("The app is not a device admin")
        val dpm = MyDeviceAdminReceiver.getPolicyManager(service)
        val admin = MyDeviceAdminReceiver.getComponent(service)
        when (input.action) {
            AdminAction.Function -> {
                // The function text, already variable-replaced, is run by AdminFunctionRunner; its
                // result is stored as text only when a result variable was named.
                val result = AdminFunctionRunner(service, input.function).run()
                if (input.resultVariable.isNotEmpty()) {
                    VariableUtil.setVariable(service, input.resultVariable, result.toString(), true, taskVars, action.name, null, null, null)
                }
            }
            AdminAction.UserRestrictions -> input.userRestrictionsArray.forEach {
                // Each restriction is added or cleared one at a time against this app's admin
                // component.
                if (input.addRestrictions) dpm.addUserRestriction(admin, it) else dpm.clearUserRestriction(admin, it)
            }
            // Drops device ownership for this app's own package.
            AdminAction.ClearDeviceOwner -> dpm.clearDeviceOwnerApp(service.packageName)
            null -> return ErrorResult("No admin action chosen")
        }
        return SuccessResult()
    }
}
