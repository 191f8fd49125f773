/*
 * Mixed helpers for resource strings, flag and enum checks, passing local variables between tasks,
 * and turning text parameters into typed values. canConvertToType and convertToType share one list
 * of types: the first answers in advance, and the second throws for any other type.
 * exportVariables and updateTaskVariable both write into a running Task through setLocalVariable;
 * updateTaskVariable can also keep the stored definition in TaskerData in step.
 */
package com.fenvolia.taskerm.util

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import java.util.Locale
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData
import net.ixletro.android.taskerm.VariableUtil

object CollectionUtil {

    /**
     * A shorter name for safely, inlined at each call.
     */
    inline fun <T> tryOrNull(block: () -> T): T? = safely(block)

    @JvmStatic
    fun getString(resId: Int, context: Context, vararg args: Any?): String = context.getString(resId, *args)

    /**
     * The same as getString; Context.getString does the formatting with args.
     */
    @JvmStatic
    fun formatString(resId: Int, context: Context, vararg args: Any?): String = getString(resId, context, *args)

    // The string in the given locale's resources.
    fun getString(resId: Int, context: Context, locale: Locale): String {
        // A copy, so the context's own configuration stays unchanged; the string is read from a
        // new context built for locale.
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config).getString(resId)
    }

    /**
     * Every bit of flag must be set: isFlagSet(0b110, 0b010) is true and isFlagSet(0b100, 0b110)
     * is false. A flag of 0 always counts as set.
     */
    fun isFlagSet(value: Int, flag: Int): Boolean = value and flag == flag

    /**
     * With no values given the answer is false.
     */
    @JvmStatic
    fun isOneOf(value: Int, vararg values: Int): Boolean = value in values

    /**
     * toString drops any styling in the resource text.
     */
    @JvmStatic
    fun getText(resId: Int, context: Context): String = context.getText(resId).toString()

    // The types convertToType takes.
    private val convertibleTypes: Set<Class<*>> = setOf(
        Boolean::class.javaPrimitiveType!!, java.lang.Boolean::class.java, Int::class.javaPrimitiveType!!, java.lang.Integer::class.java,
        Long::class.javaPrimitiveType!!, java.lang.Long::class.java, Float::class.javaPrimitiveType!!, java.lang.Float::class.java,
        Double::class.javaPrimitiveType!!, java.lang.Double::class.java, String::class.java, CharSequence::class.java,
        ComponentName::class.java, Array<String>::class.java, List::class.java
    )

    /**
     * Matches the exact Class, so a subclass or an ArrayList does not count as List.
     */
    @JvmStatic
    fun canConvertToType(type: Class<*>): Boolean = type in convertibleTypes

    // The constant whose ordinal is value, or null.
    fun <E : Enum<E>> enumFromValue(value: Int, enumClass: Class<E>): E? = enumClass.enumConstants?.getOrNull(value)

    /**
     * Hands the local variables in vars on to task. With prefixes (comma separated, variables
     * allowed, e.g. "%par,%x") only names starting with one of them go.
     */
    @JvmStatic
    fun exportVariables(vars: Bundle, context: Context, task: Task, prefixes: String?) {
        // Variables in prefixes are replaced from vars first. Each part is trimmed, empty parts
        // are dropped and a missing % is added, so " par, %x" gives "%par" and "%x".
        val wanted = VariableUtil.replaceVariables(context, prefixes.orEmpty(), vars)
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { if (it.startsWith("%")) it else "%$it" }
        for (name in vars.keySet()) {
            // Global names and keys without % are never exported.
            if (!name.startsWith("%") || !VariableUtil.isLocal(name)) continue
            // An empty list, from null or blank prefixes, lets every local variable through.
            // Matching is by prefix, so "%par" also takes "%part".
            if (wanted.isNotEmpty() && wanted.none { name.startsWith(it) }) continue
            // Null values are skipped; other values are passed as their toString text.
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
        // A name that is not local is ignored, both in the task and in data.
        if (!VariableUtil.isLocal(name)) return
        task.setLocalVariable(name, value)
        // Without keepInData the change lives only in the running task.
        if (!keepInData) return
        val stored = data.getTask(task.id) ?: return
        // stored !== task avoids setting the same object twice. Only names the definition already
        // declares are updated, so a new variable never enters the stored task.
        if (stored !== task && stored.localVariables.containsKey(name)) {
            stored.setLocalVariable(name, value)
        }
    }

    /**
     * A parameter text as the type a method takes: numbers, booleans, text, a component
     * ("package/class"), or a list or array of texts written "[a,b]". The text "null" stays as
     * it is for the caller to map.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> convertToType(type: Class<*>, context: Context, value: String, paramName: String?): T {
        // This check comes before the type switch, so "null" comes back as a String even when type
        // is Int.
        if (value == "null") return value as T
        // A lambda, so only array and list targets split the text. "[a, b,,c]" gives a, b and c.
        val items = { value.removePrefix("[").removeSuffix("]").split(',').map { it.trim() }.filter { it.isNotEmpty() } }
        val converted: Any = when (type) {
            // toBooleanStrict accepts only "true" and "false"; other text throws
            // IllegalArgumentException, and the number parsers throw NumberFormatException.
            Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> value.toBooleanStrict()
            Int::class.javaPrimitiveType, java.lang.Integer::class.java -> value.toInt()
            Long::class.javaPrimitiveType, java.lang.Long::class.java -> value.toLong()
            Float::class.javaPrimitiveType, java.lang.Float::class.java -> value.toFloat()
            Double::class.javaPrimitiveType, java.lang.Double::class.java -> value.toDouble()
            String::class.java, CharSequence::class.java -> value
            // unflattenFromString expects "package/class"; a class that starts with "." is placed
            // after the package.
            ComponentName::class.java -> ComponentName.unflattenFromString(value)
                ?: throw RuntimeException("$paramName: not a component: $value")
            Array<String>::class.java -> items().toTypedArray()
            List::class.java -> items()
            else -> throw RuntimeException("$paramName: can't convert \"$value\" to ${type.simpleName}")
        }
        // The cast is unchecked, so a mismatch with T shows up only where the caller uses the
        // value.
        return converted as T
    }
}
