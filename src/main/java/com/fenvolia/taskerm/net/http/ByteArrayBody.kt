/*
 * Raw body bytes, possibly null, with headers and a MIME type; MimeType offers text/plain.
 */
package com.fenvolia.taskerm.net.http

import java.util.HashMap

open class ByteArrayBody(val headers: HashMap<String, String>, val bytes: ByteArray?, val mimeType: String)

enum class MimeType(val mimeType: String) {
    PlainText("text/plain")
}
