/*
 * Wraps text as a UTF-8 byte body, using an empty header map and PlainText when no MimeType is
 * given.
 */
package com.fenvolia.taskerm.net.http

import java.util.HashMap

class TextResponseBody : ByteArrayBody {
    constructor(headers: HashMap<String, String>, text: String?, mimeType: String) : super(headers, text?.toByteArray(Charsets.UTF_8), mimeType)
    constructor(text: String?, mimeType: MimeType?) : this(HashMap(), text, mimeType?.mimeType ?: MimeType.PlainText.mimeType)
}
