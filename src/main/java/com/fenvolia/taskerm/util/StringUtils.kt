/*
 * Small text helpers for file URLs, package names, markup, number lists, locales and content
 * types. Each is a plain function or extension, and they share no state except the compiled tag
 * pattern. isPackageMatch takes the parent package as its receiver:
 * "com.a".isPackageMatch("com.a.b") is true, but "com.a".isPackageMatch("com.ab") is false because
 * of the dot it appends.
 */
package com.fenvolia.taskerm.util

import android.text.Html
import java.util.Locale

// "file://..." or "file:/..." text.
fun isFileUrl(text: String?): Boolean = text != null && text.startsWith("file:/")

// The path of a file URL: "file:///sdcard/a.txt" gives "/sdcard/a.txt".
fun removeFilePrefix(text: String): String = text.removePrefix("file://")

// The text without prefix or suffix affix, where it has them.
fun String.removeAffix(affix: String): String = removePrefix(affix).removeSuffix(affix)

// The same package, or one of its sub-packages.
fun String.isPackageMatch(packageName: String): Boolean = this == packageName || packageName.startsWith("$this.")

/**
 * A tag needs a letter after "<" and an optional "/", so "a < b" and "<3" are not markup, while
 * "<b>" and "</ p>" are.
 */
private val markupTag = Regex("<\\s*/?\\s*[a-zA-Z][^>]*>")

// Whether the text holds HTML tags.
fun hasMarkup(text: String?): Boolean = text != null && markupTag.containsMatchIn(text)

// Text with HTML tags as styled text; text without tags as it is.
fun fromMarkup(text: String?): CharSequence =
    if (text == null) "" else if (hasMarkup(text)) Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) else text

// "500,200,300" as numbers; items that are not numbers are left out.
fun toIntArray(text: String): IntArray = text.split(",").mapNotNull { it.trim().toIntOrNull() }.toIntArray()

// "en-US" as language en, country US.
fun toLocale(text: String): Locale {
    // Only the first two parts are used: "en" gives language en, and "zh-Hans-CN" gives language
    // zh with country Hans.
    val parts = text.split("-")
    return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
}

private val textTypes = listOf("application/json", "application/xml", "application/javascript", "application/x-www-form-urlencoded")

// text/... and the textual application types; parameters such as charset are ignored.
fun isTextContentType(contentType: String?): Boolean {
    // A null content type is not text. "Application/JSON; charset=utf-8" becomes
    // "application/json" here and matches the list.
    val type = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return false
    return type.startsWith("text/") || type.endsWith("+xml") || type.endsWith("+json") || type in textTypes
}

// The readable part of a package name: "com.example.myplugin" gives "Myplugin".
fun toJavaClassName(packageName: String): String =
    packageName.substringAfterLast('.').replaceFirstChar { it.uppercaseChar() }

// Null for null or "".
fun String?.nullOrEmpty(): String? = if (this.isNullOrEmpty()) null else this

fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

// "disallow_add_user" reads "Disallow Add User".
fun String.toReadableName(): String =
    split('_').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }
