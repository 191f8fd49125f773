/*
 * Splits a multipart/form-data body read from a BoundaryStream into named parts. Text parts are
 * kept in memory and file parts are streamed to the files fileProvider returns. Parsing happens
 * once, on first access to parts.
 */
package com.fenvolia.taskerm.net.http

import com.fenvolia.taskerm.util.BoundaryStream
import com.fenvolia.taskerm.util.randomUuid
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.text.Charsets.UTF_8

sealed class PartContent(val headers: PartHeaders) {
    abstract val text: String?
    abstract fun describe(): String
}

class TextContent(headers: PartHeaders, override val text: String) : PartContent(headers) {
    override fun describe() = "Text - $text"
}

class FileContent(headers: PartHeaders, val content: File) : PartContent(headers) {
    override val text: String? get() = null
    override fun describe() = "File - ${content.absolutePath} - ${content.length()}"
}

// multipart/form-data parts by field name; file parts are written to the files the provider gives
class MultipartParser(boundary: String, private val input: BoundaryStream, private val fileProvider: (String) -> File) {
    /**
     * Each part's data ends before CRLF--boundary, so the CRLF is not kept in the text or file.
     */
    private val delimiter = "\r\n--$boundary".toByteArray(UTF_8)

    val parts: Map<String, PartContent> by lazy {
        val parts = LinkedHashMap<String, PartContent>()
        // Anything before the first boundary is discarded, since that boundary has no leading
        // CRLF.
        var found = input.readUntil("--$boundary".toByteArray(UTF_8), OutputStream.nullOutputStream())
        // after a delimiter comes CR LF before the next part, or "--" at the end
        while (found && input.readLine() == "") {
            val headers = PartHeaders(input)
            val fileName = headers.fileName
            // The name falls back from field name to file name to a random id. A later part with
            // the same name replaces the earlier one.
            val name = headers.fieldName ?: fileName ?: randomUuid()
            if (fileName != null) {
                val file = fileProvider(fileName)
                // The file stream is closed after each part. If no delimiter follows, found is
                // false and the loop ends after this part is stored.
                FileOutputStream(file).use { found = input.readUntil(delimiter, it) }
                parts[name] = FileContent(headers, file)
            } else {
                val text = ByteArrayOutputStream()
                found = input.readUntil(delimiter, text)
                parts[name] = TextContent(headers, String(text.toByteArray(), UTF_8))
            }
        }
        parts
    }
}
