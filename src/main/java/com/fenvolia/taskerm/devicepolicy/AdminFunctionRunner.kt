/*
 * Calls a DevicePolicyManager method, named in a text function call, through reflection as a
 * policy action for an admin component. The constructor parses the call, and perform then checks
 * the name and picks a public method by name and parameter count. It converts each text parameter
 * to its declared type and invokes the method.
 */
package com.fenvolia.taskerm.devicepolicy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.fenvolia.taskerm.function.FunctionArgs
import com.fenvolia.taskerm.function.getFunctionArgs
import com.fenvolia.taskerm.util.CollectionUtil
import com.fenvolia.taskerm.util.getParameterNames
import io.reactivex.Single

class AdminFunctionRunner(context: Context, private val args: FunctionArgs) :
    PolicyAction<Any?>(context) {

    /**
     * Only the first parsed call is kept, and a call that cannot be parsed throws while
     * constructing.
     */
    constructor(context: Context, rawFunctionCall: String) : this(
        context,
        getFunctionArgs(
            rawFunctionCall
        )?.firstOrNull()
            ?: throw RuntimeException("Invalid function specification: $rawFunctionCall")
    )

    override fun perform(
        devicePolicyManager: DevicePolicyManager,
        component: ComponentName
    ): Any? {
        val methodName = args.name

        if (!PolicyAction.isValidAction(methodName))
            throw RuntimeException("$methodName is not a valid action.")

        val parametersSize = args.trimmedParameters.size

        // For example, with one given parameter a method taking (ComponentName, boolean) matches,
        // and so does any one-parameter method with that name. The first match in getMethods order
        // wins.
        val method = devicePolicyManager::class.java.methods.firstOrNull {
            when {
                it.name != methodName -> false
                else -> {
                    val parameterSize = it.parameterTypes.size
                    when {
                        parameterSize != parametersSize -> {
                            when {
                                it.parameterTypes.getOrNull(0) == ComponentName::class.java -> parameterSize == (parametersSize + 1)
                                else -> false
                            }
                        }
                        else -> true
                    }
                }
            }
        } ?: throw RuntimeException(
            "Function: $methodName with $parametersSize parameters doesn't exist"
        )

        // These are vars because a leading ComponentName is dropped from them below.
        var parameterNames = method.getParameterNames().toList()
        var parameterTypes = method.parameterTypes.toList()
        val parameters = mutableListOf<Any?>()
        // A leading ComponentName that the given parameters leave out is filled with the admin
        // component and dropped from types and names, so each index lines up with them.
        val parametersMapped = when {
            parameterTypes.getOrNull(0) == ComponentName::class.java && parameterTypes.size == parametersSize + 1 -> {
                parameters += component
                parameterTypes = parameterTypes.drop(1)
                parameterNames = parameterNames.drop(1)
                parameterTypes
            }
            else -> parameterTypes
        }.mapIndexed { index, type ->
            CollectionUtil.convertToType<Any?>(
                type,
                context,
                args.trimmedParameters[index],
                parameterNames.getOrNull(index)
            ).let {
                // A Single from the conversion is blocked on, so perform waits for it on the
                // calling thread.
                when (it) {
                    is Single<*> -> it.blockingGet()
                    else -> it
                }
            }.let {
                // A converted value equal to the text "null" is passed as a null argument.
                when (it) {
                    "null" -> null
                    else -> it
                }
            }
        }
        // The admin component, if one was added, stays first so the argument order matches the
        // signature.
        parameters.addAll(parametersMapped)

        // This returns the method's result, which is null for void methods. An exception thrown by
        // the method arrives wrapped in InvocationTargetException.
        return method.invoke(
            devicePolicyManager,
            *parameters.toTypedArray()
        )
    }
}
