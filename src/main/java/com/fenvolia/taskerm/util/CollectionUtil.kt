package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Bundle
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData
import net.ixletro.android.taskerm.VariableUtil

object CollectionUtil {

    inline fun <T> tryOrNull(block: () -> T): T? = safely(block)

    @JvmStatic
    fun getString(resId: Int, context: Context, vararg args: Any?): String = context.getString(resId, *args)

    /**
     * Hands the local variables in vars on to task. With prefixes (comma separated, variables
     * allowed, e.g. "%par,%x") only names starting with one of them go.
     */
    @JvmStatic
    fun exportVariables(vars: Bundle, context: Context, task: Task, prefixes: String?) {
        val wanted = VariableUtil.replaceVariables(context, prefixes.orEmpty(), vars)
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { if (it.startsWith("%")) it else "%$it" }
        for (name in vars.keySet()) {
            if (!name.startsWith("%") || !VariableUtil.isLocal(name)) continue
            if (wanted.isNotEmpty() && wanted.none { name.startsWith(it) }) continue
            @Suppress("DEPRECATION")
            val value = vars.get(name) ?: continue
            task.setLocalVariable(name, value.toString())
        }
    }

    /**
     * A local variable just set for a running task goes into the task itself. With keepInData,
     * the task's stored definition in data follows when it declares the variable.
     */
    @JvmStatic
    fun updateTaskVariable(data: TaskerData, task: Task, name: String, value: String, keepInData: Boolean) {
        if (!VariableUtil.isLocal(name)) return
        task.setLocalVariable(name, value)
        if (!keepInData) return
        val stored = data.getTask(task.id) ?: return
        if (stored !== task && stored.localVariables.containsKey(name)) {
            stored.setLocalVariable(name, value)
        }
    }
}
