/*
 * Holds the execute service's background scope and the queue, notification, permission and result
 * helpers it calls while running tasks. Queue changes lock the ReportingList and remove tasks,
 * then ask the service to refresh its task sets and wake its work thread. Actions that need
 * another component either block on a Single or return a status code the service reads: -1 and -5
 * on success, -3 on failure. SMS sent results pass from postResultCode to waitForResultCode
 * through a queue shared by all instances, so a result only arrives while an action is waiting.
 */
package com.fenvolia.taskerm.helper

import android.os.Bundle
import android.os.Parcelable
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.speech.tts.TextToSpeech
import com.fenvolia.taskerm.notification.AdminSettingsButton
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.ServiceNotificationHelper
import io.reactivex.Single
import android.media.MediaRecorder
import com.fenvolia.taskerm.notification.NotificationListenerSettingsAction
import com.fenvolia.taskerm.notification.TaskerNotification
import com.fenvolia.taskerm.profile.ProfileVariables
import com.fenvolia.taskerm.rx.EventBusRx
import com.fenvolia.taskerm.util.ReportingList
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.R
import net.ixletro.android.taskerm.RunLog
import net.ixletro.android.taskerm.Task
import net.ixletro.android.taskerm.TaskerData
import net.ixletro.android.taskerm.TaskerLog
import net.ixletro.android.taskerm.Utils
import java.util.concurrent.TimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.SynchronousQueue
import com.fenvolia.taskerm.util.PermissionRequest
import android.telephony.SmsManager
import android.app.Activity
import com.fenvolia.taskerm.notification.OverlayNotification
import android.provider.Settings
import net.ixletro.android.taskerm.VariableUtil
import net.ixletro.android.taskerm.ShellRunner
import com.fenvolia.taskerm.shell.ShellOutput
import com.fenvolia.taskerm.notification.NotificationChannelInfo
import com.fenvolia.taskerm.util.PermissionNames
import android.content.Intent
import android.net.Uri

/**
 * The execute service's newer parts: its coroutine scope, queue control from intents and the
 * hooks it calls as tasks arrive.
 */
class HelperExecuteService(private val service: ExecuteService) {

    // posted when the service starts a wait
    class ServiceStartedEvent

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Dispatchers.Default
     * runs them off the main thread; onDestroy cancels the whole scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    private var enabledTaskNames: Set<String> = emptySet()

    /**
     * Launched on the scope, so onDestroy's cancel keeps runnables that haven't started from
     * running; one already running isn't interrupted.
     */
    fun execute(runnable: Runnable) {
        scope.launch { runnable.run() }
    }

    // Runs runnable once completable completes, on the thread it completes on.
    fun runAfter(completable: Completable, runnable: Runnable) {
        // A runnable that throws is logged, not passed on; when the completable fails, the
        // runnable doesn't run and the failure is logged.
        completable.subscribe({
            try {
                runnable.run()
            } catch (t: Throwable) {
                TaskerLog.logErrorThrowable(TAG, "runAfter", t)
            }
        }, { TaskerLog.logErrorThrowable(TAG, "runAfter: startup failed", it) })
    }

    // Blocks until the service posts ServiceStartedEvent (a wait has started), up to timeoutMs.
    fun waitForServiceEvent(timeoutMs: Long) {
        EventBusRx.waitFor(ServiceStartedEvent::class.java, timeoutMs)
    }

    fun onStartupInit() {
        TaskerLog.logInfo(TAG, "startup init done")
    }

    fun onDestroy() {
        scope.cancel()
    }

    // Ends every queued task; a running one stops after its current action.
    fun clearQueue(queue: ReportingList) {
        // The lock is held across the whole loop so nothing else that locks the queue sees it half
        // cleared.
        synchronized(queue) {
            TaskerLog.logInfo(TAG, "stop all: ${queue.size()} tasks")
            while (queue.size() > 0) {
                // Always index 0, as each removal shifts the rest down.
                endTask(queue, 0)
            }
        }
        // Done after the lock is released, refreshing the task sets before the work thread is
        // woken.
        service.refreshTaskSets()
        service.kickWorkThread()
    }

    // Ends the task with execution id id, or the first queued one when id is null.
    fun removeTaskFromQueue(queue: ReportingList, id: Int?) {
        synchronized(queue) {
            var index = -1
            for (i in 0 until queue.size()) {
                // A task's exeID is read with getLastResultCode; a null id matches the first task.
                if (id == null || queue.elementAt(i).getLastResultCode() == id) {
                    index = i
                    break
                }
            }
            // Not found, or the queue is empty: this is logged, and the return skips the refresh
            // and the wake-up.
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
        // Removed from the queue, then marked finished and logged to the run log as killed.
        val task = queue.removeAt(index)
        task.setFinished(true)
        TaskerLog.logInfo(TAG, "stop task " + task.getDisplayName() + " exeID " + task.getLastResultCode())
        RunLog.logTaskExit(service, Utils.getDefaultPrefs(service), Task.RunStatus.ExitKill, task)
    }

    // The profile variables stored for the task become its local variables.
    fun applyProfileVariables(task: Task) {
        // Without readable data the task keeps its variables.
        val data = TaskerData.loadReadOnly(service) ?: return
        ProfileVariables.restoreToTask(data, task)
    }

    fun onTaskReady(task: Task) {
        TaskerLog.logInfo(TAG, "task ready: " + task.getDisplayName() + " exeID " + task.getLastResultCode())
    }

    fun setEnabledTaskNames(names: Set<String>) {
        // Copied so later changes to the caller's set don't reach it; compared by content, so only
        // a real change is stored and logged.
        val copy = HashSet(names)
        if (copy != enabledTaskNames) {
            enabledTaskNames = copy
            TaskerLog.logDebug(TAG, "enabled tasks: $copy")
        }
    }

    /**
     * Share File's custom chooser actions. Custom actions (ChooserAction, a PendingIntent per
     * entry) are not built here: blank text gives none, other text is logged and gives none.
     */
    fun getParcelableExtras(text: String, vars: Bundle): Array<Parcelable>? {
        if (text.isNotBlank()) TaskerLog.logWarning(TAG, "custom chooser actions not supported: $text")
        return null
    }

    fun shutdownTts(textToSpeech: TextToSpeech) {
        // stop comes before shutdown; a failure of either is logged, not thrown.
        try {
            textToSpeech.stop()
            textToSpeech.shutdown()
        } catch (e: Exception) {
            TaskerLog.logErrorThrowable(TAG, "shutdownTts", e)
        }
    }

    /**
     * Runs a request through another component and waits for it: -5 on success; on failure the
     * error (after prefix) goes on the task's action and the result is -3.
     */
    fun runWithErrorHandling(action: Action, vars: Bundle, task: Task, prefix: String, request: (Context) -> Single<Result>): Int {
        val message = try {
            // Blocks this thread until the Single finishes; an error from it is thrown here and
            // caught below.
            val result = request(service).blockingGet()
            // This return leaves the method and skips the error handling.
            if (result.isSuccess) return -5
            result.error ?: "failed"
        } catch (e: Exception) {
            // A failure with no message falls back to the exception's own text.
            e.message ?: e.toString()
        }
        TaskerLog.logWarning(TAG, action.name + ": " + prefix + message)
        // E.g. for Bluetooth with error "timeout", the action gets "Couldn't toggle Bluetooth:
        // timeout" and -3 is returned.
        task.setActionError(action, prefix + message)
        return -3
    }

    // Bluetooth through the settings helper, for when the app may not toggle it itself.
    fun toggleBluetooth(action: Action, vars: Bundle, task: Task, on: Boolean): Int =
        runWithErrorHandling(action, vars, task, "Couldn't toggle Bluetooth: ") {
            // it is the service, passed as the Context by runWithErrorHandling.
            net.ixletro.android.tasker.TaskerSettingsControl.controlBluetooth(it, on)
        }

    // From Android 12 the shade closes only through the accessibility service's global action.
    fun dismissNotificationShade(action: Action, task: Task): Int {
        // -1 when the accessibility service ran the action; otherwise an error is logged and -3
        // returned.
        if (net.ixletro.android.taskerm.MyAccessibilityService.runGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)) return -1
        TaskerLog.logError(TAG, "${task.getDisplayName()}: ${action.getName()}: collapsing the status bar needs the app's accessibility service")
        return -3
    }

    // A task that needs the foreground (e.g. for location fixes) runs with the service there.
    fun bringToForeground(task: Task) {
        ServiceNotificationHelper.setup(service, TAG)
        val notification = Notification.Builder(service, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(task.getDisplayName())
            .build()
        // FOREGROUND_ID is fixed, so each call replaces the same notification with the newer
        // task's title.
        service.startForeground(FOREGROUND_ID, notification)
    }

    // Tells the user the device admin must be enabled, with a button to the settings screen.
    fun showAdminSettings(permission: String, button: AdminSettingsButton) {
        ServiceNotificationHelper.setup(service, TAG)
        val text = service.getString(R.string.dc_device_admin_needed, permission)
        // ADMIN_ID is fixed, so repeated requests replace one notification; auto-cancel removes it
        // when it is tapped.
        val notification = Notification.Builder(service, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(service.getString(R.string.device_admin_label))
            .setContentText(text)
            .setContentIntent(button.pendingIntent())
            .setAutoCancel(true)
            .build()
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ADMIN_ID, notification)
    }

    // Shown under the action's code, so one request shows per action.
    fun showNotification(id: Int, request: NotificationListenerSettingsAction) {
        // id is the notification id, so a later request with the same id replaces the earlier one.
        request.toNotification().notify(id)
    }

    fun requestPermissionForAction(actionCode: Int, request: NotificationListenerSettingsAction) {
        showNotification(actionCode, request)
    }

    fun showNotification(notification: TaskerNotification) {
        // The tag's hash is the id, so notifications with equal tags replace each other.
        notification.notify(notification.tag.hashCode())
    }

    // A task's failed action: a notification titled with the task and action number, its log entry as text.
    fun showErrorNotification(task: Task, action: Action, status: Action.ActionStatus, taskQueuePos: Int, codePointer: Int, name: String?, desc: String?, logEntry: CharSequence) {
        TaskerLog.logDebug(TAG, "error notification: ${action.getName()} $status ${name ?: ""}")
        // Its id carries the task's exeID, so errors of one run replace each other; codePointer is
        // zero-based, hence the + 1.
        TaskerNotification(service)
            .setId("taskerror" + task.getLastResultCode())
            .setTitle(service.getString(R.string.err_showing_error, task.getDisplayName(), codePointer + 1))
            .setText(logEntry)
            .build()
            .show()
    }

    // The action's permissions are all there: it runs.
    fun onPermissionsGranted() {
        TaskerLog.logDebug(TAG, "permissions granted")
    }

    // Called when a user notification goes to the shared default channel.
    fun onDefaultChannelNotification() {
        TaskerLog.logDebug(TAG, "user notification on the default channel")
    }

    // AAC for the MPEG-4 container, AMR for the 3GPP and AMR containers, else the default.
    fun getAudioEncoder(outputFormat: Int): Int = when (outputFormat) {
        MediaRecorder.OutputFormat.MPEG_4 -> MediaRecorder.AudioEncoder.AAC
        MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.AMR_NB -> MediaRecorder.AudioEncoder.AMR_NB
        MediaRecorder.OutputFormat.AMR_WB -> MediaRecorder.AudioEncoder.AMR_WB
        else -> MediaRecorder.AudioEncoder.DEFAULT
    }

    // Runs a settings change through the settings helper app and hands its outcome on.
    fun requireSecureSetting(change: Single<Boolean>, onResult: Consumer<Boolean>, onError: Consumer<Throwable>) {
        // The Single starts on subscribe and reports on whatever thread it emits on; the
        // Disposable is dropped, so the change can't be cancelled from here.
        change.subscribe(onResult, onError)
    }

    // False, with an error logged, when needed and none of the app's accessibility services is on.
    fun requireAccessibilityWithDefaults(errName: String, needed: Boolean, sceneName: String): Boolean {
        if (!needed) return true
        // A colon-separated list of "package/class" entries, or null when unset; an entry
        // containing this app's package followed by "/" counts.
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

    // An action's output: into the variable name of the task's variables.
    fun writeOutput(name: String, value: String, taskVars: Bundle, tag: String) {
        VariableUtil.setVariable(service, name, value, true, taskVars, tag, null, null, null)
    }

    // The HTTP Get/Post/Head actions are old: a notice, once per task name, to use newer ones.
    fun showOldHttpNotification(task: Task) {
        // add is false for a name already noted; the set lives in this instance, so the notices
        // come again once it is recreated.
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
        // Filled by ShellRunner with the command's output and error lines.
        val out = ArrayList<String>()
        val err = ArrayList<String>()
        val code = ShellRunner.runCommandWithOutput(asRoot, timeoutMs.toLong(), arrayOf(command), out, err, waitForShell)
        // A variable is set only when it is named and the stream had lines, so with no output any
        // earlier value stays.
        if (stdoutVar.isNotEmpty() && out.isNotEmpty()) {
            // Standard output goes through ShellOutput.formatOutput with the command; error lines
            // are joined as they are.
            VariableUtil.setShellVariable(service, stdoutVar, ShellOutput.formatOutput(command, out.joinToString("\n")), true, taskVars, "rshellH", null, null, task.id)
        }
        if (stderrVar.isNotEmpty() && err.isNotEmpty()) {
            VariableUtil.setShellVariable(service, stderrVar, err.joinToString("\n"), true, taskVars, "rshellH", null, null, task.id)
        }
        TaskerLog.logInfo(TAG, action.name + ": exit code " + code)
        // arg 5: the exit code's variable
        if (action.getStringArg(5).value.isNotEmpty()) {
            // The variable name is arg 5 run through evaluateText with the task's variables; its
            // value is the exit code as text.
            VariableUtil.setShellVariable(service, service.evaluateText(action, 5, taskVars), code.toString(), true, taskVars, "rshellH", null, null, task.id)
        }
        return if (code == 0) -1 else -3
    }

    /**
     * Task names already given the old-HTTP notice; it only grows.
     */
    private val oldHttpNoticeShown = HashSet<String>()

    // The sent result of an SMS: Activity.RESULT_OK or one of SmsManager's RESULT_ERROR codes.
    class ResultCode(val code: Int) {
        // SmsManager reports success as Activity.RESULT_OK.
        fun isOk() = code == Activity.RESULT_OK

        // E.g. a code with no string of its own gives the unknown word followed by the code in
        // brackets.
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

    // True when all are granted; else, as a service can't ask itself, a notification asks for them:
    // a tap opens the app's settings, where they are granted.
    fun requestPermissionsDefault(permissions: Array<String>): Boolean {
        val granted = PermissionRequest(service, 0, *permissions).hasNoPermissionsToCheck()
        if (!granted) {
            TaskerLog.logWarning(TAG, "missing permission among " + permissions.joinToString())
            // A package: URI opens this app's own details page; NEW_TASK is needed to start it
            // from a service.
            val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + service.packageName))
            TaskerNotification(service, "permissions", service.getString(R.string.dt_permission),
                permissions.joinToString { PermissionNames.getLabel(it, service) }, settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).show()
        }
        return granted
    }

    /**
     * The queue lives in the companion, so a result posted from anywhere reaches whichever
     * instance is waiting.
     */
    companion object {
        /**
         * The channel for the foreground and admin notifications.
         */
        private const val CHANNEL = "service"
        /**
         * Fixed ids, so each kind keeps a single notification.
         */
        private const val FOREGROUND_ID = 1
        private const val ADMIN_ID = 2
        private const val TAG = "EH"
        private const val GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE = 15
        /**
         * How long waitForResultCode waits before throwing TimeoutException.
         */
        private const val SMS_RESULT_TIMEOUT_SECONDS = 30L

        // hands a result only to a waiting action; with none waiting it is dropped
        private val sentResults = SynchronousQueue<ResultCode>()

        @JvmStatic
        fun postResultCode(code: Int) {
            // offer succeeds only while a thread is blocked in poll; a result posted before anyone
            // waits, or after the timeout, is logged and lost.
            if (!sentResults.offer(ResultCode(code))) TaskerLog.logDebug(TAG, "SMS result $code: no one waiting")
        }
    }
}
