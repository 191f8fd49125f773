package com.fenvolia.taskerm.util

private val textTypes = listOf("application/json", "application/xml", "application/javascript", "application/x-www-form-urlencoded")

/**
 * text/... and the textual application types; parameters such as charset are ignored.
 */
fun isTextContentType(contentType: String?): Boolean {
    val type = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return false
    return type.startsWith("text/") || type.endsWith("+xml") || type.endsWith("+json") || type in textTypes
}

/**
 * The readable part of a package name: "com.example.myplugin" gives "Myplugin".
 */
fun toJavaClassName(packageName: String): String =
    packageName.substringAfterLast('.').replaceFirstChar { it.uppercaseChar() }

/**
 * Null for null or "".
 */
fun String?.nullOrEmpty(): String? = if (this.isNullOrEmpty()) null else this
