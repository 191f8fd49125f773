/*
 * Reads a byte stream one byte at a time: first as text lines, then as a body limited by length.
 * Setting length restarts the count, so headers are read with no limit and the body with one.
 * readUntil scans for a delimiter with a prefix table, so a partial match that breaks off is still
 * written out in full.
 */
package com.fenvolia.taskerm.util

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.text.Charsets.UTF_8

// Reads an HTTP message: header lines first, then a body capped at [length] bytes once it is set.
class BoundaryStream(inputStream: InputStream, private val log: (String) -> Unit) {
    private val input = BufferedInputStream(inputStream)
    /**
     * -1 means no limit, so read stops only when the underlying stream ends; 0 means the body is
     * used up.
     */
    private var remaining = -1
    private var bodyRead = 0

    /**
     * Set this after the headers and before reading the body. For example, length 10 makes read
     * return -1 after ten more bytes.
     */
    var length: Int = -1
        set(value) {
            field = value
            remaining = value
            bodyRead = 0
        }

    fun read(): Int {
        if (remaining == 0) return -1
        val b = input.read()
        if (b < 0) {
            // Only a body that ends short is logged; with no limit set, the end of the stream is
            // the normal end.
            if (remaining > 0) log("Body ended after $bodyRead of $length bytes")
            // remaining stays 0, so later reads return -1 without touching the stream again.
            remaining = 0
            return -1
        }
        if (remaining > 0) {
            remaining--
            bodyRead++
        }
        return b
    }

    // One line without its CR LF; null at the end of the stream
    fun readLine(): String? {
        val line = ByteArrayOutputStream()
        var b = read()
        // If the stream ends before any byte, the result is null; a last line without "\n" is
        // still returned.
        if (b < 0) return null
        // Bytes are collected raw and decoded once, so a multi-byte UTF-8 character stays whole.
        while (b >= 0 && b != '\n'.code) {
            line.write(b)
            b = read()
        }
        val bytes = line.toByteArray()
        // Only one trailing CR is dropped, so "a\r\n" gives "a" and a bare "\n" gives "".
        val size = if (bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte()) bytes.size - 1 else bytes.size
        return String(bytes, 0, size, UTF_8)
    }

    fun readBytes(): ByteArray = ByteArrayOutputStream().also { copyTo(it) }.toByteArray()

    /**
     * use closes output once the copy is done.
     */
    fun writeTo(output: OutputStream) = output.use { copyTo(it) }

    private fun copyTo(output: OutputStream) {
        var b = read()
        while (b >= 0) {
            output.write(b)
            b = read()
        }
    }

    // Copies bytes to output up to the delimiter, which is consumed; false when the stream ends first
    fun readUntil(delimiter: ByteArray, output: OutputStream): Boolean {
        // fallback[i] is the length of the longest proper prefix of delimiter that ends at
        // position i (a KMP failure table). For "abab" it is 0,0,1,2.
        val fallback = IntArray(delimiter.size)
        var k = 0
        for (i in 1 until delimiter.size) {
            while (k > 0 && delimiter[i] != delimiter[k]) k = fallback[k - 1]
            if (delimiter[i] == delimiter[k]) k++
            fallback[i] = k
        }
        var matched = 0
        while (true) {
            val b = read()
            if (b < 0) {
                // A partial match at the end of the stream is real data, so it is written out
                // before returning false.
                output.write(delimiter, 0, matched)
                return false
            }
            // On a mismatch, the bytes that can no longer start the delimiter are written out
            // (matched-next of them, from the delimiter's start) and matching resumes at next.
            // With delimiter "aab" and input "aaab", the third 'a' writes one 'a', and matching
            // then goes on from 1 to true.
            while (matched > 0 && b.toByte() != delimiter[matched]) {
                val next = fallback[matched - 1]
                output.write(delimiter, 0, matched - next)
                matched = next
            }
            if (b.toByte() == delimiter[matched]) {
                matched++
                if (matched == delimiter.size) return true
            } else {
                // Only reached with matched at 0, so the byte is plain data.
                output.write(b)
            }
        }
    }
}
