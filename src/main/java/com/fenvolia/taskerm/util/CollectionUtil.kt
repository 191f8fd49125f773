package com.fenvolia.taskerm.util

import android.content.Context
import android.os.Bundle
import java.util.Locale
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData
import net.ixletro.android.taskerm.VariableUtil

object CollectionUtil {

    @JvmStatic
    fun getString(resId: Int, context: Context, vararg args: Any?): String = context.getString(resId, *args)

    @JvmStatic
    fun formatString(resId: Int, context: Context, vararg args: Any?): String = getString(resId, context, *args)

    // The string in the given locale's resources.
    fun getString(resId: Int, context: Context, locale: Locale): String {
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config).getString(resId)
    }

    fun isFlagSet(value: Int, flag: Int): Boolean = value and flag == flag

    // The constant whose ordinal is value, or null.
    fun <E : Enum<E>> enumFromValue(value: Int, enumClass: Class<E>): E? = enumClass.enumConstants?.getOrNull(value)

    inline fun <T> tryOrNull(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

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
