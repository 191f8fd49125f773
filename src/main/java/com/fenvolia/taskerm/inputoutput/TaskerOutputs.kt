/*
 * Maps an annotated output object's getters to task variables through VariableUtil.setVariable,
 * one variable per getter or per array element.
 */
package com.fenvolia.taskerm.inputoutput

import android.content.Context
import android.os.Bundle
import net.ixletro.android.taskerm.VariableUtil

/**
 * Writes an output object's variables into the task's variables.
 */
object TaskerOutputs {

    @JvmStatic
    fun write(context: Context, output: Any, taskVars: Bundle) {
        // Unlike ExecuteAction's writeOutput, an object without the annotation writes nothing.
        val prefix = output.javaClass.getAnnotation(TaskerOutputObject::class.java)?.varPrefix ?: return
        for (getter in output.javaClass.methods) {
            val variable = getter.getAnnotation(TaskerOutputVariable::class.java) ?: continue
            val name = "%" + prefix + "_" + variable.name
            when (val value = getter.invoke(output)) {
                // A null value is passed on as null. An array of 2 gives %p_n1 and %p_n2, and null
                // items pass null.
                null -> VariableUtil.setVariable(context, name, null, true, taskVars, "output", null, null, null)
                is Array<*> -> value.forEachIndexed { i, item ->
                    VariableUtil.setVariable(context, name + (i + 1), item?.toString(), true, taskVars, "output", null, null, null)
                }
                else -> VariableUtil.setVariable(context, name, value.toString(), true, taskVars, "output", null, null, null)
            }
        }
    }
}
