/*
 * Writes HTTP server messages to the Android debug log under the tag HttpServer.
 */
package com.fenvolia.taskerm.net.http

import android.util.Log

object HttpServerUtils {
    fun log(message: String) {
        Log.d("HttpServer", message)
    }
}
