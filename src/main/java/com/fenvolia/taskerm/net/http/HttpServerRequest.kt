/*
 * Parses one HTTP request from a stream in the order the stream requires. The request line and
 * headers are read eagerly during construction, and the stream is given the Content-Length before
 * any body read. The body is only read when a lazy property is first used. A multipart body goes
 * to MultipartParser. A file attachment is streamed into a file from fileProvider. Any other body
 * is read into memory. Logging and file deletion reuse those lazy results.
 */
package com.fenvolia.taskerm.net.http

import com.fenvolia.taskerm.util.BoundaryStream
import com.fenvolia.taskerm.util.randomUuid
import com.fenvolia.taskerm.util.safely
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import kotlin.text.Charsets.UTF_8

class HttpServerRequest(
    inputStreamInput: InputStream,
    private val logging: Boolean, val remoteAddress: String?, val fileProvider: (String) -> File) {
    val bufferedInput = BoundaryStream(inputStreamInput) { HttpServerUtils.log(it) }
    val requestId = UUID.randomUUID().toString()

    /**
     * Null when the stream ends at once, in which case method, path and httpVersion are all null.
     */
    val requestLine = bufferedInput.readLine()
    /**
     * For "GET /a?b=1 HTTP/1.1" this gives method GET, path /a?b=1, pathNoParameters /a and
     * version HTTP/1.1.
     */
    private val requestLineParts = requestLine?.split(" ")
    val method by lazy { requestLineParts?.getOrNull(0) }
    val path by lazy { requestLineParts?.getOrNull(1) }
    val pathNoParameters by lazy { path?.substringBefore("?") }
    val httpVersion by lazy { requestLineParts?.getOrNull(2) }
    /**
     * Reads header lines up to the blank line, so it must come after requestLine.
     */
    val headers = PartHeaders(bufferedInput)

    val contentType by lazy { headers.contentType }
    /**
     * For "multipart/form-data; boundary=abc" the group is "abc"; the greedy group takes
     * everything after boundary= to the end.
     */
    val multipartFormDataBoundary by lazy {
        contentType
            ?.takeIf { it.contains("multipart/form-data") }
            ?.let { Regex("boundary=(.+)").find(it) }
            ?.groupValues
            ?.getOrNull(1)
    }

    val isMultipartFormData by lazy { multipartFormDataBoundary != null }

    val isFileAttachment by lazy { headers.fileName != null || contentType == "application/octet-stream" }

    /**
     * A missing header gives 0, but a non-numeric value makes toInt throw while the request is
     * being built.
     */
    val contentLength = headers.getHeader("Content-Length")?.toInt() ?: 0

    /**
     * Declared after contentLength because initializers run in textual order, and it runs before
     * any body property can read the stream.
     */
    init {
        bufferedInput.length = contentLength
    }

    val multipartFormData: MultipartParser? by lazy {
        multipartFormDataBoundary?.let {
            MultipartParser(it, bufferedInput, fileProvider)
        }
    }
    /**
     * Multipart requests give the contents of their FileContent parts, and a non-attachment gives
     * null. An attachment streams the rest of the input into one file named by the header
     * filename, or by randomUuid when there is none.
     */
    val files by lazy {
        if (isMultipartFormData) return@lazy multipartFormData?.parts?.values?.filterIsInstance<FileContent>()?.map { it.content }
        if (!isFileAttachment) return@lazy null
        val fileName = headers.fileName ?: randomUuid()
        val file = fileProvider(fileName)
        bufferedInput.writeTo(FileOutputStream(file))
        listOf(file)
    }

    /**
     * Picks the first TextContent in the parts map's iteration order.
     */
    private val multipartFirstBody by lazy {
        multipartFormData?.parts?.values?.firstOrNull { it is TextContent }
    }

    private var bodyFile: File? = null

    private fun hasBodyFile() = bodyFile != null

    /**
     * An attachment yields empty bytes here because its data goes through files, so both
     * properties can be used without reading the stream twice.
     */
    private val bodyBytes: ByteArray by lazy {
        if (isMultipartFormData) {
            multipartFirstBody?.text?.toByteArray(UTF_8)?: ByteArray(0)
        } else {
            if (contentLength == 0) {
                return@lazy "".toByteArray(UTF_8)
            } else {
                // File attachments are streamed to files instead of being read into memory
                if (isFileAttachment) {
                    return@lazy "".toByteArray(UTF_8)
                } else {
                    return@lazy bufferedInput.readBytes()
                }
            }
        }
    }

    val body: String by lazy {
        String(bodyBytes, UTF_8)
    }

    val bodyContentType by lazy {
        if (isMultipartFormData) multipartFirstBody?.headers?.contentType else contentType
    }

    fun logRequestData() {
        HttpServerUtils.log("******GETTING REQUEST DATA******")
        HttpServerUtils.log("$method $path $httpVersion")
        // GET requests skip the length and body lines.
        val needsContentLength = method != "GET"
        if (needsContentLength) {
            HttpServerUtils.log("Content-Length: $contentLength")
        }
        if (isMultipartFormData) {
            HttpServerUtils.log("Multipart: $contentType")
            multipartFormData?.parts?.let {
                it.forEach { (key, value) ->
                    HttpServerUtils.log("$key: ${value.describe()}")
                }
            }
        } else if (needsContentLength) {
            HttpServerUtils.log("Not Multipart: $contentType")
            HttpServerUtils.log("Body - ${bodyBytes.size}")
            // Reading files here forces the lazy write, so logging an attachment request saves it
            // to disk.
            files?.forEach {
                HttpServerUtils.log("File - ${it.absolutePath} - ${it.length()}")
            }
        }
        HttpServerUtils.log("****************************")
    }

    fun deleteFiles() {
        // Also forces the lazy files value, and each delete is wrapped in safely.
        files?.forEach {
            safely { it.delete() }
        }
    }

    /**
     * When logging is true this reads body, which consumes the stream if nothing has yet.
     */
    override fun toString(): String =
        """
            |$method $path $httpVersion
            |${headers.headers.toList().joinToString("\n") { "${it.first}:${it.second}" }}
            |
            |${if (logging) ( if (hasBodyFile()) bodyFile?.readText() else this.body) else "body..."}
        """.trimMargin()
}
