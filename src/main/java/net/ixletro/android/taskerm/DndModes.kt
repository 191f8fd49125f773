package net.ixletro.android.taskerm

import android.app.NotificationManager

// Interruption filters in the order of the Do Not Disturb action's modes.
private val dndFilters = intArrayOf(
    NotificationManager.INTERRUPTION_FILTER_ALL,
    NotificationManager.INTERRUPTION_FILTER_PRIORITY,
    NotificationManager.INTERRUPTION_FILTER_ALARMS,
    NotificationManager.INTERRUPTION_FILTER_NONE
)

// The system filter for a mode index; an index with no filter gives INTERRUPTION_FILTER_UNKNOWN.
fun toDndMode(mode: Int): Int = dndFilters.getOrElse(mode) { NotificationManager.INTERRUPTION_FILTER_UNKNOWN }

// The mode index of a system filter, -1 when no mode has it.
fun fromDndMode(filter: Int): Int = dndFilters.indexOf(filter)
