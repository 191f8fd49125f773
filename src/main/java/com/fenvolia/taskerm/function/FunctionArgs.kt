/*
 * Parses text into function calls. splitOutside cuts the text into calls, and then each call's
 * parameter list into parameters, skipping separators inside brackets or quotes. getFunctionArgs
 * takes each call apart into component, name and parameters.
 */
package com.fenvolia.taskerm.function

/**
 * One function call written as text, e.g. "setCameraDisabled(true)": its name, an optional
 * component it is called on, and its parameter texts.
 */
class FunctionArgs(val name: String, val component: String?, parameters: Array<String>) {

    val trimmedParameters: List<String> = parameters.map { it.trim() }

    /**
     * E.g. component "dpm", name "lockNow" and no parameters give "dpm.lockNow()".
     */
    override fun toString(): String =
        (if (component != null) "$component." else "") + name + trimmedParameters.joinToString(",", "(", ")")
}

/**
 * The calls in text, separated by ';' or new lines. Parameters are split at commas outside
 * brackets and quotes; a call without parentheses has no parameters.
 */
fun getFunctionArgs(text: String): List<FunctionArgs> =
    splitOutside(text, setOf(';', '\n')).map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { call ->
        val open = call.indexOf('(')
        val head = if (open < 0) call else call.substring(0, open).trim()
        // A call with no name, or with a '(' and no closing ')' at its end, is dropped silently.
        if (head.isEmpty() || (open >= 0 && !call.endsWith(")"))) return@mapNotNull null
        // The last dot splits them, so "a.b.c(x)" has component "a.b" and name "c".
        val dot = head.lastIndexOf('.')
        val inner = if (open < 0) "" else call.substring(open + 1, call.length - 1)
        // A blank inside gives no parameters, but "f(,)" gives two empty ones.
        val params = if (inner.isBlank()) emptyList() else splitOutside(inner, setOf(','))
        FunctionArgs(head.substring(dot + 1), if (dot < 0) null else head.substring(0, dot), params.toTypedArray())
    }

private fun splitOutside(text: String, separators: Set<Char>): List<String> {
    val parts = mutableListOf<String>()
    val current = StringBuilder()
    var depth = 0
    var quote: Char? = null
    for (c in text) {
        when {
            // Inside quotes everything is kept as text, brackets and the other quote sign
            // included; the quote signs themselves stay in the part.
            quote != null -> if (c == quote) quote = null
            c == '"' || c == '\'' -> quote = c
            c == '(' || c == '[' || c == '{' -> depth++
            c == ')' || c == ']' || c == '}' -> depth--
            depth == 0 && c in separators -> {
                parts += current.toString()
                current.setLength(0)
                continue
            }
        }
        current.append(c)
    }
    // The last part is always added, so empty text gives one empty part.
    parts += current.toString()
    return parts
}
