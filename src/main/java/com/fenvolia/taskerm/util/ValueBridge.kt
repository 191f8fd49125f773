/*
 * Parks an intent's extras in a process-wide map under a random id, which the intent carries as
 * EXTRA_ID, and puts them back when restoreBundle receives the intent again. The other methods
 * only set flags or the class loader and return the same intent. The map is a ConcurrentHashMap,
 * so it can be used from any thread, and each entry stays in it until clearItem removes it.
 */
package com.fenvolia.taskerm.util

import android.content.Intent
import android.os.Bundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Intents that carry values between the app's components and to other apps. The extras pass
 * through unchanged, unless attachBundle keeps them here until the intent comes back.
 */
object ValueBridge {

    private const val EXTRA_ID = "net.ixletro.android.taskerm.BRIDGE_ID"
    private val items = ConcurrentHashMap<String, Bundle>()

    // Keeps the intent's extras here under a new id, which the intent carries instead (with
    // removeExtras) or as well. Null when the intent has no extras.
    @JvmStatic
    fun attachBundle(intent: Intent, removeExtras: Boolean): String? {
        val extras = intent.extras ?: return null
        val id = UUID.randomUUID().toString()
        items[id] = extras
        // Clearing the extras before the id is added means that, with removeExtras, the intent
        // carries only the id.
        if (removeExtras) intent.replaceExtras(Bundle())
        intent.putExtra(EXTRA_ID, id)
        return id
    }

    @JvmStatic
    fun clearItem(id: String) {
        items.remove(id)
    }

    @JvmStatic
    fun prepare(intent: Intent): Intent = intent

    // Received extras may hold the app's own parcelables, which need the app's class loader.
    @JvmStatic
    fun restoreBundle(intent: Intent?): Intent? {
        intent?.setExtrasClassLoader(ValueBridge::class.java.classLoader)
        // Stored extras are merged back over what the intent already holds; an unknown id or a
        // null intent changes nothing.
        intent?.getStringExtra(EXTRA_ID)?.let { id -> items[id]?.let { intent.putExtras(it) } }
        return intent
    }

    @JvmStatic
    fun prepareBroadcast(intent: Intent, includeStopped: Boolean, foreground: Boolean): Intent {
        if (includeStopped) intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        if (foreground) intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        return intent
    }

    // A proxy's extras may hold the app's own parcelables, read back with the app's class loader.
    @JvmStatic
    fun setAppClassLoader(intent: Intent): Intent {
        intent.setExtrasClassLoader(ValueBridge::class.java.classLoader)
        return intent
    }
}
