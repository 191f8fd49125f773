package com.fenvolia.taskerm.util

import android.text.Html
import java.util.Locale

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
    val parts = text.split("-")
    return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
}
