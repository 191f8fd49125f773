package com.fenvolia.taskerm.helper

import android.provider.Settings
import android.speech.tts.TextToSpeech
import com.fenvolia.taskerm.notification.OverlayNotification
import com.fenvolia.taskerm.profile.ProfileVariables
import com.fenvolia.taskerm.util.ReportingList
import io.reactivex.Completable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.RunLog
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData
import net.ixletro.android.taskerm.TaskerLog
import net.ixletro.android.taskerm.Utils

/**
 * The execute service's newer parts: its coroutine scope, queue control from intents and the
 * hooks it calls as tasks arrive.
 */
class HelperExecuteService(private val service: ExecuteService) {

    // posted when the service starts a wait
    class ServiceStartedEvent

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var enabledTaskNames: Set<String> = emptySet()

    fun execute(runnable: Runnable) {
        scope.launch { runnable.run() }
    }

    // Runs runnable once completable completes, on the thread it completes on.
    fun runAfter(completable: Completable, runnable: Runnable) {
        completable.subscribe({
            try {
                runnable.run()
            } catch (t: Throwable) {
                TaskerLog.logErrorThrowable(TAG, "runAfter", t)
            }
        }, { TaskerLog.logErrorThrowable(TAG, "runAfter: startup failed", it) })
    }

    fun onStartupInit() {
        TaskerLog.logInfo(TAG, "startup init done")
    }

    fun onDestroy() {
        scope.cancel()
    }

    // Ends every queued task; a running one stops after its current action.
    fun clearQueue(queue: ReportingList) {
        synchronized(queue) {
            TaskerLog.logInfo(TAG, "stop all: ${queue.size()} tasks")
            while (queue.size() > 0) {
                endTask(queue, 0)
            }
        }
        service.refreshTaskSets()
        service.kickWorkThread()
    }

    // Ends the task with execution id id, or the first queued one when id is null.
    fun removeTaskFromQueue(queue: ReportingList, id: Int?) {
        synchronized(queue) {
            var index = -1
            for (i in 0 until queue.size()) {
                if (id == null || queue.elementAt(i).getLastResultCode() == id) {
                    index = i
                    break
                }
            }
            if (index == -1) {
                TaskerLog.logWarning(TAG, "stop task: no task with exeID $id")
                return
            }
            endTask(queue, index)
        }
        service.refreshTaskSets()
        service.kickWorkThread()
    }

    private fun endTask(queue: ReportingList, index: Int) {
        val task = queue.itemAt(index)
        task.setFinished(true)
        TaskerLog.logInfo(TAG, "stop task " + task.getDisplayName() + " exeID " + task.getLastResultCode())
        RunLog.logTaskExit(service, Utils.getDefaultPrefs(service), Task.RunStatus.ExitKill, task)
    }

    // The profile variables stored for the task become its local variables.
    fun applyProfileVariables(task: Task) {
        val data = TaskerData.loadReadOnly(service) ?: return
        ProfileVariables.restoreToTask(data, task)
    }

    fun onTaskReady(task: Task) {
        TaskerLog.logInfo(TAG, "task ready: " + task.getDisplayName() + " exeID " + task.getLastResultCode())
    }

    fun setEnabledTaskNames(names: Set<String>) {
        val copy = HashSet(names)
        if (copy != enabledTaskNames) {
            enabledTaskNames = copy
            TaskerLog.logDebug(TAG, "enabled tasks: $copy")
        }
    }

    // False, with an error logged, when needed and none of the app's accessibility services is on.
    fun requireAccessibilityWithDefaults(errName: String, needed: Boolean, sceneName: String): Boolean {
        if (!needed) return true
        val enabled = Settings.Secure.getString(service.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        if (enabled != null && enabled.contains(service.packageName + "/")) return true
        TaskerLog.logError(TAG, "$errName: $sceneName: needs the app's accessibility service")
        return false
    }

    // The notification asks the user for the permission (one granted in the system's settings).
    fun requestPermission(permission: String, notification: OverlayNotification) {
        TaskerLog.logInfo(TAG, "ask for $permission")
        notification.show()
    }

    fun shutdownTts(textToSpeech: TextToSpeech) {
        try {
            textToSpeech.stop()
            textToSpeech.shutdown()
        } catch (e: Exception) {
            TaskerLog.logErrorThrowable(TAG, "shutdownTts", e)
        }
    }

    private companion object {
        const val TAG = "EH"
    }
}
