/*
 * Holds a Consumer that applyTo runs on whatever Intent it is given, so a change to an intent can
 * be stored now and applied later.
 */
package com.fenvolia.taskerm.util

import android.content.Intent
import java.util.function.Consumer

/**
 * A change made to an intent once it has been handed on.
 */
class IntentHolder(private val change: Consumer<Intent>) {
    fun applyTo(intent: Intent) = change.accept(intent)
}
