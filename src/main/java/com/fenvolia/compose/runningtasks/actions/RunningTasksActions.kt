/*
 * Logs a one-line summary when the execute service starts: the package name, how many tasks are
 * queued, whether an interface object was passed and whether the scope is still active.
 */
package com.fenvolia.compose.runningtasks.actions

import android.content.Context
import com.fenvolia.taskerm.util.ReportingList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import net.ixletro.android.taskerm.TaskerLog

/**
 * Actions on the running tasks, set up when the execute service starts.
 */
object RunningTasksActions {

    @JvmStatic
    fun execute(context: Context, scope: CoroutineScope, activeInterface: Any?, queue: ReportingList) {
        TaskerLog.logInfo("RunningTasks", "${context.packageName}: ${queue.size()} tasks queued, interface ${activeInterface != null}, scope active ${scope.isActive}")
    }
}
