package com.fenvolia.taskerm.helper

import android.app.Activity
import android.content.Context
import android.speech.tts.TextToSpeech
import android.telephony.SmsManager
import com.fenvolia.taskerm.profile.ProfileVariables
import com.fenvolia.taskerm.util.PermissionRequest2
import com.fenvolia.taskerm.util.ReportingList
import io.reactivex.Completable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.R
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

    fun shutdownTts(textToSpeech: TextToSpeech) {
        try {
            textToSpeech.stop()
            textToSpeech.shutdown()
        } catch (e: Exception) {
            TaskerLog.logErrorThrowable(TAG, "shutdownTts", e)
        }
    }

    // The sent result of an SMS: Activity.RESULT_OK or one of SmsManager's RESULT_ERROR codes.
    class ResultCode(val code: Int) {
        fun isOk() = code == Activity.RESULT_OK

        fun getMessage(context: Context): String = context.getString(
            when (code) {
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> R.string.sms_error_generic
                SmsManager.RESULT_ERROR_RADIO_OFF -> R.string.sms_error_radio_off
                SmsManager.RESULT_ERROR_NULL_PDU -> R.string.sms_error_null_pdu
                SmsManager.RESULT_ERROR_NO_SERVICE -> R.string.sms_error_no_service
                else -> R.string.word_unknown
            }
        ) + " ($code)"
    }

    // Waits for the next SMS sent result; throws when none comes in time.
    fun waitForResultCode(): ResultCode =
        sentResults.poll(SMS_RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS) ?: throw TimeoutException("no SMS sent result")

    // True when all are granted; the missing ones are logged, a service can't ask for them.
    fun requestPermissionsDefault(permissions: Array<String>): Boolean {
        val granted = PermissionRequest2(service, 0, *permissions).hasNoPermissionsToCheck()
        if (!granted) TaskerLog.logWarning(TAG, "missing permission among " + permissions.joinToString())
        return granted
    }

    companion object {
        private const val TAG = "EH"
        private const val SMS_RESULT_TIMEOUT_SECONDS = 30L

        // hands a result only to a waiting action; with none waiting it is dropped
        private val sentResults = SynchronousQueue<ResultCode>()

        @JvmStatic
        fun postResultCode(code: Int) {
            if (!sentResults.offer(ResultCode(code))) TaskerLog.logDebug(TAG, "SMS result $code: no one waiting")
        }
    }
}
