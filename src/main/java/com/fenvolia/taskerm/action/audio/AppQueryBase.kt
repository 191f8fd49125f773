package com.fenvolia.taskerm.action.audio

import android.content.Context

/** Base of the queries about apps that a service runs. */
abstract class AppQueryBase(protected val service: Context) {
    // The package of the app the query runs in.
    fun getPackageName(): String = service.packageName
}
