package com.fenvolia.taskerm.util

import android.content.Intent

/**
 * Intents that carry values between the app's components and to other apps. The extras pass
 * through unchanged.
 */
object ValueBridge {

    @JvmStatic
    fun prepare(intent: Intent): Intent = intent

    // Received extras may hold the app's own parcelables, which need the app's class loader.
    @JvmStatic
    fun restoreBundle(intent: Intent?): Intent? {
        intent?.setExtrasClassLoader(ValueBridge::class.java.classLoader)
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
    fun attachBundle(intent: Intent): Intent {
        intent.setExtrasClassLoader(ValueBridge::class.java.classLoader)
        return intent
    }
}
