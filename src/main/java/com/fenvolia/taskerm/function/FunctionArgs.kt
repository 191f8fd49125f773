package com.fenvolia.taskerm.function

/**
 * One call written as "component/name(param, param...)"; parameters keep their quotes.
 */
class FunctionArgs(val name: String, val component: String?, val parameters: Array<String>) {

    val trimmedParameters: List<String> get() = parameters.map { it.trim() }.filter { it.isNotEmpty() }

    override fun toString() = (component?.let { "$it/" } ?: "") + name + parameters.joinToString(", ", "(", ")")
}

private val callPattern = Regex("""^\s*(?:([\w.$]+)/)?(\w+)\((.*)\)\s*$""")

/**
 * The calls in text, one a line; lines that are no call are skipped.
 */
fun getFunctionArgs(text: String): List<FunctionArgs> = text.lines().mapNotNull { line ->
    callPattern.find(line)?.let { FunctionArgs(it.groupValues[2], it.groupValues[1].ifEmpty { null }, splitParameters(it.groupValues[3])) }
}

// Commas inside double quotes belong to the parameter.
private fun splitParameters(text: String): Array<String> {
    if (text.isBlank()) return emptyArray()
    val parts = ArrayList<String>()
    val current = StringBuilder()
    var quoted = false
    for (c in text) {
        if (c == '"') quoted = !quoted
        if (c == ',' && !quoted) {
            parts.add(current.toString())
            current.clear()
        } else current.append(c)
    }
    parts.add(current.toString())
    return parts.toTypedArray()
}
