/*
 * Holds the Do Not Disturb action's input, where any field may be null because its arg was unset
 * or absent.
 */
package com.fenvolia.taskerm.action.audio

import com.fenvolia.taskerm.function.DoNotDisturbSenders

/**
 * The modes of the Do Not Disturb action. The first four are system interruption filters, in the
 * order toDndMode maps them.
 */
enum class DoNotDisturbMode { AllowAll, Priority, Alarms, None, Custom, Query }

/**
 * Input of the Do Not Disturb action. Categories and suppressed effects are comma-separated
 * descriptions.
 */
class DoNotDisturbArgs(
    val mode: DoNotDisturbMode?,
    val callers: DoNotDisturbSenders?,
    val messageSenders: DoNotDisturbSenders?,
    val categories: String?,
    val suppressedEffects: String?,
    val repeatCallers: Boolean?
) {
    /**
     * These getters give defaults for unset input: no senders, empty text and no repeat callers.
     * Mode has no such default, so whoever reads it must handle its null.
     */
    val callersNotNull get() = callers ?: DoNotDisturbSenders.None
    val messageSendersNotNull get() = messageSenders ?: DoNotDisturbSenders.None
    val categoriesNotNull get() = categories ?: ""
    val suppressedEffectsNotNull get() = suppressedEffects ?: ""
    val repeatCallersNotNull get() = repeatCallers ?: false
}
