/*
 * Reads header lines from the stream up to the first empty line or end of stream, then lazily
 * splits them into a name-to-value map. Lookups search that map without regard to case, and
 * Content-Disposition is parsed for the field name and file name.
 */
package com.fenvolia.taskerm.net.http

import com.fenvolia.taskerm.util.BoundaryStream
import com.fenvolia.taskerm.util.getFirstGroup

class PartHeaders(inputStream: BoundaryStream) {
    private val headerLines: ArrayList<String> = ArrayList()

    init {
        // Header lines end at the first empty line
        while (true) {
            val headerLine = inputStream.readLine()
            // Null also stops the loop, so a truncated stream keeps the lines read so far.
            if (headerLine.isNullOrEmpty()) break
            headerLines.add(headerLine)
        }
    }

    val headers: HashMap<String, String> by lazy {
        HashMap<String, String>().apply {
            headerLines.forEach {
                // A line with no colon has no second element, so splitted[1] throws; a repeated
                // name keeps the later value.
                val splitted = it.split(":", limit = 2)
                val key = splitted[0].trim()
                val value = splitted[1].trim()
                put(key, value)
            }
        }
    }

    /**
     * A linear scan; if two names differ only in case, whichever comes first in HashMap order
     * wins.
     */
    fun getHeader(keyToSearch: String) = headers.toList().firstOrNull { (key, _) -> key.toLowerCase() == keyToSearch.toLowerCase() }?.second

    val contentType get() = getHeader("Content-Type")
    val contentDisposition get() = getHeader("Content-Disposition")
    val fieldName get() = contentDisposition?.let { Regex("name=\"(.+?)\"").getFirstGroup(it) }
    /**
     * The quoted form is tried first, and the unquoted form runs to the first space. For example,
     * filename="dir/x.txt" gives x.txt.
     */
    val fileName get() = contentDisposition?.let {
        (Regex("filename=\"(.+?)\"").getFirstGroup(it)?: Regex("filename=([^ ]+)").getFirstGroup(it))?.let { name -> baseName(name) }
    }

    /**
     * Strips both / and \ paths; an empty result, "." or ".." becomes null.
     */
    private fun baseName(name: String) = name.substringAfterLast('/').substringAfterLast('\\').takeIf { it.isNotEmpty() && it != "." && it != ".." }
}
