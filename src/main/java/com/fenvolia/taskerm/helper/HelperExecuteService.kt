package com.fenvolia.taskerm.helper

import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.fenvolia.taskerm.notification.NotificationChannelInfo
import com.fenvolia.taskerm.notification.TaskerNotification
import com.fenvolia.taskerm.rx.EventBusRx
import com.fenvolia.taskerm.shell.ShellOutput
import com.fenvolia.taskerm.profile.ProfileVariables
import com.fenvolia.taskerm.util.ReportingList
import io.reactivex.Completable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.RunLog
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData
import net.ixletro.android.taskerm.TaskerLog
import net.ixletro.android.taskerm.ShellRunner
import net.ixletro.android.taskerm.Utils
import net.ixletro.android.taskerm.VariableUtil
import java.util.concurrent.TimeUnit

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

    fun shutdownTts(textToSpeech: TextToSpeech) {
        try {
            textToSpeech.stop()
            textToSpeech.shutdown()
        } catch (e: Exception) {
            TaskerLog.logErrorThrowable(TAG, "shutdownTts", e)
        }
    }

    // Blocks until the service posts that a wait has started, for at most timeoutMs.
    fun waitForServiceEvent(timeoutMs: Int) {
        EventBusRx.events(ServiceStartedEvent::class.java)
            .firstElement()
            .timeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .onErrorComplete()
            .blockingGet()
    }

    // An action's output: into the variable name of the task's variables.
    fun writeOutput(name: String, value: String, taskVars: Bundle, tag: String) {
        VariableUtil.setVariable(service, name, value, true, taskVars, tag, null, null, null)
    }

    // The HTTP Get/Post/Head actions are old: a notice, once per task name, to use newer ones.
    fun showOldHttpNotification(task: Task) {
        if (!oldHttpNoticeShown.add(task.getDisplayName())) return
        TaskerNotification(service)
            .setId("oldhttp" + task.getDisplayName())
            .setTitle("Old HTTP action")
            .setText("Task ${task.getDisplayName()} uses an old HTTP action")
            .setChannel(NotificationChannelInfo("oldhttp", "Old actions", "Tasks that use old actions."))
            .build()
            .show()
    }

    /**
     * Runs the command here and now, its output and errors straight into the variables.
     * -1 on exit code 0, -3 otherwise.
     */
    fun runShellCommand(action: Action, taskVars: Bundle, task: Task, command: String, timeoutMs: Int, asRoot: Boolean, waitForShell: Boolean, stdoutVar: String, stderrVar: String): Int {
        val out = ArrayList<String>()
        val err = ArrayList<String>()
        val code = ShellRunner.runCommandWithOutput(asRoot, timeoutMs.toLong(), arrayOf(command), out, err, waitForShell)
        if (stdoutVar.isNotEmpty() && out.isNotEmpty()) {
            VariableUtil.setShellVariable(service, stdoutVar, ShellOutput.formatOutput(command, out.joinToString("\n")), true, taskVars, "rshellH", null, null, task.id)
        }
        if (stderrVar.isNotEmpty() && err.isNotEmpty()) {
            VariableUtil.setShellVariable(service, stderrVar, err.joinToString("\n"), true, taskVars, "rshellH", null, null, task.id)
        }
        TaskerLog.logInfo(TAG, action.name + ": exit code " + code)
        return if (code == 0) -1 else -3
    }

    private val oldHttpNoticeShown = HashSet<String>()

    private companion object {
        const val TAG = "EH"
    }
}
