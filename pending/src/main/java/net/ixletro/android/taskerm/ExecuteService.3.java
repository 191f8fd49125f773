package net.ixletro.android.taskerm;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.NotificationListenerSettingsAction;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.PermissionNames;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.TaskerUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {


    static volatile Bundle sharedBundle;

    private static volatile Bitmap cachedIcon = null;
    private static Map<File, Integer> fileUseCounts = new HashMap<>();

    private static Object ttsLock = new Object();
    private static Object ioLock = new Object();

    private static LocationListener locationListener2 = null;
    private static LocationListener locationListener = null;

    private static Boolean flag = new Boolean(false);
    private static volatile Set<String> activeKeys = new HashSet<>();
    private static Set<String> runningTasks = new HashSet<>();

    private static volatile boolean proxyMode = false;

    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";

    private TextToSpeech textToSpeech = null;
    private long lastSpeechTime = -1;

    private boolean fixGroupBusy = false;
    private boolean fixGroupWaiting = false;

    SharedPreferences prefs;

    public ReportingList taskQueue = new ReportingList();


    Boolean cancelled = false;
    volatile Set<String> activeTaskNames = new HashSet<String>();
    Map<String, Task> tasksByName = new HashMap<>();

    public Map<String, Long> lastRunTimes = new HashMap<>();
    public Handler handler2;


    public HelperExecuteService helper = new HelperExecuteService(this);

    /**
     * Holds the service weakly so that queued messages don't keep it alive. A what of
     * TextToSpeech.SUCCESS completes normally and 1 completes with an error. The work thread is
     * kicked for every message, including null and unknown ones.
     */
    private static class TtsCompletedHandler extends Handler {
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService s) {
            this.serviceRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            ExecuteService s = this.serviceRef.get();
            if (s == null) {
                TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
            } else {
                if (msg == null) {
                    TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
                } else if (msg.what == TextToSpeech.SUCCESS) {
                    s.onUtteranceCompleted("ttscompHandler-ok", null, false);
                } else if (msg.what == 1) {
                    s.onUtteranceCompleted("ttscompHandler-err", null, true);
                }
                s.kickWorkThread();
            }
        }
    }

    /**
     * The task sets are rebuilt under the same lock so they never disagree with the emptied queue.
     */
    final void clearQueue() {
        synchronized (taskQueue) {
            taskQueue.clear();
            refreshTaskSets();
        }
    }

    /**
     * Order matters: listeners and speech are ended first. On cancel, scenes with a "Scene Group "
     * wait are destroyed. Every task still queued is logged as killed. The looper of the calling
     * thread is quit last.
     */
    final void tidyUpExeThread() {
        TaskerLog.logInfo("E", "exe thread tidy up");

        removeLocationListeners(true, true, true, true);
        onUtteranceCompleted("exeThreadTidy", null, false);

        if (cancelled) {
            for (String key : activeTaskNames) {
                if (key.startsWith("Scene Group ")) {
                    String sceneName = key.substring("Scene Group ".length());
                    TaskerLog.logInfo("E", "exeThreadTidyUp: timetoleave, destroy waiting: " + sceneName);
                    doDestroyScene(sceneName);
                }
            }
        }

        synchronized (taskQueue) {
            for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                RunLog.logTaskExit(this, prefs, Task.RunStatus.ExitKill, task);
            }
        }

        final Looper l = Looper.myLooper();
        if (l != null) l.quit();
    }

    public void startWait(String key) {
        startTimedWait(key, Integer.MAX_VALUE);
    }

    public void removeWait(String key) {
        synchronized (taskQueue) {
            removeWaitLocked(key);
        }
    }

    /**
     * Does nothing for a key without a deadline entry. "Fix Group" leaves the active set but keeps
     * its entry in lastRunTimes.
     */
    private void removeWaitLocked(String key) {
        synchronized (lastRunTimes) {
            if (!lastRunTimes.containsKey(key))
                return;
        }
        logNoTask("removeWait: " + key);
        activeTaskNames.remove(key);

        synchronized (lastRunTimes) {
            if (!key.equals("Fix Group"))
                lastRunTimes.remove(key);
        }
    }


    private void startTimedWait(final String key, final int seconds) {

        // A second wait on the same key only logs. The existing deadline is kept.
        if (activeTaskNames.contains(key)) {
            TaskerLog.logWarning("E", "already waiting for " + key);
        } else {
            activeTaskNames.add(key);
            synchronized (lastRunTimes) {
                lastRunTimes.put(key, getDelayMillis(seconds));
            }
        }
    }


    /**
     * Returns true while the key is still an active wait. It first handles an expired deadline,
     * then tests the key's own completion condition. Either step may end the wait.
     */
    private boolean isStillWaiting(String key) {
        TaskerLog.logInfo("E", "stillWaiting: test " + key);

        synchronized (activeTaskNames) {
            if (activeTaskNames.contains(key)) {
                // Check timeout condition
                Long l = 0L;
                synchronized (lastRunTimes) {
                    l = lastRunTimes.get(key);
                    // A key with no deadline entry counts as 0, so it times out on the first
                    // check.
                    if (l == null)
                        l = 0L;
                }


                boolean timeout = (System.currentTimeMillis() > l);

                if (timeout) {
                    TaskerLog.logInfo("E", "wait timeout type " + key);
                    removeWait(key);

                    if (key.equals("Proxy Group")) {
                        setProxyMode(false, "stillWaiting");
                    } else if (key.equals("Voice Group")) {
                        VariableUtil.notifyWaitTimeout(this, 92);
                    } else if (ActionSpecs.isPluginKey(key)) {
                        TaskerLog.logInfo("E", "plugin timeout, key " + key);
                        Task task = tasksByName.get(key);
                        if (task != null) {
                            Action action = task.getAction();
                            // On timeout, a plugin action with side effects fails the task with
                            // Err. Otherwise the task continues with ErrIgnore and %errmsg set to
                            // "timeout". Both cases set error code 2.
                            if (action.hasSideEffects()) {
                                task.setFinished(true);
                                action.setStatus(Action.ActionStatus.Err);
                                task.setErrorCode(2);
                                task.setErrorMessage(getString(R.string.plugin_timeout_error));
                            } else {
                                task.setErrorCode(2);
                                task.setVariable("%errmsg", "timeout");
                                action.setStatus(Action.ActionStatus.ErrIgnore);
                            }
                        }
                    } else if (key.startsWith("JSI")) {
                        // The script id is the number after "JSI". For example, "JSI7" gives 7,
                        // which is sent with message 3 on handler2.
                        int i = Integer.parseInt(key.substring("JSI".length()));
                        TaskerLog.logInfo("E", "jsi timeout, id " + i);
                        Task task = tasksByName.get(key);
                        Action action = task.getAction();
                        if (action.hasSideEffects()) {
                            task.setFinished(true);
                            action.setStatus(Action.ActionStatus.Err);
                        } else {
                            action.setStatus(Action.ActionStatus.ErrIgnore);
                        }
                        task.setErrorCode(2);
                        ScriptRunner.sendMessageWithID(handler2, 3, i);
                    } else if (key.equals(ActionSpecs.getMenuWaitKey())) {
                        doDestroyScene(SceneLayouts.getMenuSceneName());
                    } else if (key.equals(ActionSpecs.getEnterKeyWaitKey())) {
                        doDestroyScene(SceneLayouts.getEnterKeySceneName());
                    } else if (key.equals(ActionSpecs.getPopupWaitKey())) {
                        doDestroyScene(SceneLayouts.getPopupSceneName());
                    } else if (key.equals(ActionSpecs.getHtmlPopupWaitKey())) {
                        doDestroyScene(SceneLayouts.getHtmlPopupSceneName());
                    } else if (key.equals(ActionSpecs.getPopupTaskWaitKey())) {
                        doDestroyScene(SceneLayouts.getPopupTaskButtonsSceneName());
                    } else if (key.equals(ActionSpecs.getQueryWaitKey())) {
                        // The entered text of TextEdit1 is saved before the query scene is
                        // destroyed.
                        Scene s = SceneManager.getScene(SceneLayouts.getVariableQuerySceneName());
                        if (s != null)
                            s.saveTextValue("TextEdit1");
                        doDestroyScene(SceneLayouts.getVariableQuerySceneName());
                    }
                }

                // Check explicit wait condition; remove wait if satisfied
                if (key.equals("Proxy Group")) {
                    if (!isProxyRunning())
                        removeWait(key);
                } else if (key.equals("Speech Group")) {
                    // Speech counts as done when there is no engine. It also counts as done when
                    // more than 5000 ms have passed since lastSpeechTime and the engine is not
                    // speaking.
                    synchronized (ttsLock) {
                        if ((textToSpeech == null) ||
                                (((System.currentTimeMillis() - lastSpeechTime) > 5000) &&
                                        !textToSpeech.isSpeaking())) {
                            onUtteranceCompleted("stillWaiting", null, false);
                        }
                    }
                } else if (key.equals("Fix Group")) {
                    isFixFinished();
                } else if (key.equals(ActionSpecs.getMenuWaitKey())) {
                    if (!SceneManager.hasScene(SceneLayouts.getMenuSceneName())) removeWait(key);
                } else if (key.equals(ActionSpecs.getPopupWaitKey())) {
                    if (!SceneManager.hasScene(SceneLayouts.getPopupSceneName())) removeWait(key);
                } else if (key.equals(ActionSpecs.getHtmlPopupWaitKey())) {
                    if (!SceneManager.hasScene(SceneLayouts.getHtmlPopupSceneName()))
                        removeWait(key);
                } else if (key.equals(ActionSpecs.getQueryWaitKey())) {
                    if (!SceneManager.hasScene(SceneLayouts.getVariableQuerySceneName()))
                        removeWait(key);
                } else if (key.equals(ActionSpecs.getPopupTaskWaitKey())) {
                    if (!SceneManager.hasScene(SceneLayouts.getPopupTaskButtonsSceneName()))
                        removeWait(key);
                } else if (key.equals(ActionSpecs.getEnterKeyWaitKey())) {
                    if (!SceneManager.hasScene(SceneLayouts.getEnterKeySceneName())) removeWait(key);
                } else if (key.startsWith("Shell")) {
                    // The shell id is the number after "Shell". Its result is handled before the
                    // wait is dropped.
                    int id = Integer.parseInt(key.substring("Shell".length()));
                    if (ShellRunner.hasResult(id)) {
                        Task st = tasksByName.get(key);
                        handleRunShell(st);
                        removeWait(key);
                    }
                } else if (key.startsWith("Scene Group ")) {
                    String sceneName = key.substring("Scene Group ".length());
                    // A scene wait ends when the scene is gone. It also ends when the scene is
                    // hidden and getSceneDuration exceeds 2000.
                    if (!SceneManager.hasScene(sceneName) ||
                            (!SceneManager.isSceneVisible(sceneName) && (SceneManager.getSceneDuration(sceneName) > 2000))) {
                        removeWait(key);
                    }
                }

                // Re-read after the checks above, because each of them may have removed the key.
                return activeTaskNames.contains(key);
            } else {
                return false;
            }
        }
    }


    final int queueSize() {
        synchronized (taskQueue) {
            return taskQueue.size();
        }
    }

    private void dumpQueue() {
        int i = 0;

        for (i = 0; i < taskQueue.size(); i++) {
            Task task = taskQueue.elementAt(i);
            TaskerLog.logInfo("E", "q" + Integer.toString(i) +
                    ": id: " + task.getId() +
                    (task.hasName() ? " n: " + task.getName() : "") +
                    " eid: " + task.getLastResultCode() +
                    " gid: " + task.getResumeId() +
                    " p: " + task.getPriority() + (task.isFlag20Set() ? "P" : "") +
                    " a: " + task.getCurrentAction() +
                    " qt: " + task.getRunSeconds() +
                    task.formatState(getResources(), 3, true)
            );
        }

    }

    /**
     * Finds the first unfinished task with the same id, or with the same name when both tasks are
     * named. Temp ids never match by id. With allowRemove false it only reports whether a match
     * exists.
     */
    private boolean removeTasksMatching(Task task, boolean allowRemove) {
        Task t;
        int id = task.getId();
        boolean named = task.hasName();
        String name = named ? task.getName() : null;
        boolean found = false;
        for (int j = 0; j < taskQueue.size(); j++) {
            t = taskQueue.elementAt(j);

            if (!t.isFinished()) {
                boolean match = (((id == t.getId()) && !TaskerData.isTempId(id)) ||
                        (named && t.hasName() &&
                                t.getName().equals(name)));
                if (match) {
                    if (allowRemove) {
                        // The replaced task is logged as ExitRep, and notification and light state
                        // are updated for it.
                        t = taskQueue.itemAt(j);
                        RunLog.logTaskExit(this, prefs, Task.RunStatus.ExitRep, t);
                        refreshTaskSets();
                        updateOngoingNotification();
                        setLight(t.getLastResultCode(), t.getFlags());
                    }
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    private boolean hasActiveTask() {
        for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
            Task task = iterator.next();
            if (task.isStayAwake()) return true;
        }
        return false;
    }

    private void updateOngoingNotification() {
        if (CallLogObserver.isEnabled("E"))
            CallLogObserver.setEnabled(this, "E", !hasActiveTask());
    }

    /**
     * Tasks paused for more than 600000 have their resume ids collected first. Their groups are
     * finished after the loop, so the queue isn't changed while it is being iterated.
     */
    final void unpauseStaleTasks() {

        synchronized (taskQueue) {
            List<Integer> lpaused = null;

            for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                if (task.isFlag20Set()) {
                    if (task.getElapsedSinceChange() > 600000) {
                        if (lpaused == null)
                            lpaused = new LinkedList<Integer>();
                        TaskerLog.logInfo("E", "task" + task.getLastResultCode() + ", paused > 600000");
                        lpaused.add(task.getResumeId());
                    }
                }
            }
            if (!Utils.isEmpty((Collection) lpaused)) {
                for (Integer i : lpaused) finishGroup(i, true, false);
            }
        }
    }

    private void setAllTasksPaused(boolean value) {
        synchronized (taskQueue) {
            for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                task.setFinished(value);
            }
        }
    }

    /**
     * Walks from the end so that indices still to be visited stay valid if itemAt shortens the
     * queue.
     */
    public void removeFinishedTasks() {
        synchronized (taskQueue) {
            int j = 0;
            boolean needRefresh = false;
            Task t;

            for (j = taskQueue.size() - 1; j >= 0; j--) {
                t = taskQueue.elementAt(j);

                if (t.isFinished()) {
                    TaskerLog.logInfo("E", "remove finished task from q: " + t.getDisplayName());
                    taskQueue.itemAt(j);
                    // Flag 2 marks a failed run. It selects ExitErr here and a false success value
                    // in the completion broadcast.
                    RunLog.logTaskExit(this, prefs,
                            t.hasFlag(2) ?
                                    Task.RunStatus.ExitErr :
                                    Task.RunStatus.ExitOK,
                            t);
                    notifyWaitingTasks(t);
                    needRefresh = true;
                    updateOngoingNotification();
                    sendTaskCompleteBroadcast(this, t.getDisplayName(), t.getOutput(),
                            !t.hasFlag(2));
                    setLight(t.getLastResultCode(), t.getFlags());
                }
            }

            // The sets are refreshed once after the loop rather than once per removed task.
            if (needRefresh) refreshTaskSets();
        }
    }

    /**
     * Picks the next task without running it, or returns null when nothing is eligible. Paused
     * tasks (isFlag20Set) are never chosen. Phase 0 considers only ordinary actions and phase 1
     * only enabled actions with code 30 or 35. Phase 1 is tried only when phase 0 found nothing.
     */
    final Task chooseNextTask() {

        if (taskQueue.size() > 0) {
            Task task = null;

            long l = Long.MAX_VALUE;

            Map<Integer, Long> timeByProfile = new HashMap<>();

            // First pass: earliest time per profile and highest child priority per unpaused task
            int maxActivePriority = maxTaskPriority();
            Map<Integer, Integer> priorityByFamily = new HashMap<>();


            // First pass over unpaused tasks. It records each task's highest queued child priority
            // under its getLastResultCode. It also records the earliest end time seen for each
            // running index other than -1.
            for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
                Task t = iterator.next();
                if (!t.isFlag20Set()) {
                    priorityByFamily.put(t.getLastResultCode(), highestChildPriority(t));

                    int profileId = t.getRunningIndex();
                    if (profileId != -1) {
                        l = Long.MAX_VALUE;
                        if (timeByProfile.containsKey(profileId))
                            l = timeByProfile.get(profileId);
                        long endTime = t.getEndTime();
                        if (endTime < l)
                            timeByProfile.put(profileId, endTime);
                    }
                }
            }


            int first = -1;
            int highestPri = -1;
            l = Long.MAX_VALUE;

            for (int phase = 0; phase < 2; phase++) {

                for (int j = taskQueue.size() - 1; j >= 0; j--) {
                    Task t = taskQueue.elementAt(j);

                    if (!t.isFlag20Set()) {

                        int profileId = t.getRunningIndex();
                        Action action = t.getAction();
                        int eventType = action.getEventCode();
                        boolean isEvent =
                                (
                                        (eventType == 30) ||
                                                (eventType == 35)
                                ) && action.isEnabled();
                        int stage = isEvent ? 1 : 0;

                        int mypri = t.getPriority();

                        // Among tasks sharing a running index, only one holding the recorded
                        // earliest end time can be chosen. The later ones wait their turn.
                        if ((profileId != -1) &&
                                (t.getEndTime() > timeByProfile.get(profileId))) {
                            TaskerLog.logInfo("E", "qc: reject: earlier received from same profile id (" +
                                    profileId + ") in queue " + t.getDisplayName());
                        } else if (t.hasPendingIds() &&
                                priorityByFamily.get(t.getLastResultCode()) >= mypri) {
                            TaskerLog.logInfo("E", "qc: REJ: have higher pri child " + t.getDisplayName());
                        } else {

                            if (phase == stage) {
                                if (phase == 0) {

                                    // The scan runs from the end of the queue and needs a strictly
                                    // higher priority to replace the current pick. Ties therefore
                                    // go to the task nearest the end.
                                    if (mypri > highestPri) {
                                        // A candidate below maxTaskPriority() is never picked in
                                        // phase 0.
                                        if (mypri >= maxActivePriority) {
                                            boolean eligible = true;
                                            String waitKey = ActionSpecs.resolveWaitKey(this, action, t.getExtras(), t.getLastResultCode());
                                            // A task is skipped if its wait key is busy: speech
                                            // already waiting with an engine present, the fix
                                            // group busy or waiting, or another task holding the
                                            // same key.
                                            if (
                                                    ((waitKey != null) && waitKey.equals("Speech Group") &&
                                                            (textToSpeech != null) && activeTaskNames.contains("Speech Group")) ||
                                                            ((waitKey != null) && waitKey.equals("Fix Group") &&
                                                                    (fixGroupBusy || fixGroupWaiting)) ||
                                                            ((waitKey != null) && tasksByName.containsKey(waitKey)))
                                                eligible = false;
                                            if (eligible) {
                                                first = j;
                                                highestPri = mypri;
                                            }
                                        }
                                    }
                                } else {
                                    // Phase 1 picks the smallest remaining wait. A strict
                                    // comparison again lets ties go to the later index.
                                    long taskWait = computeRemainingWait(t.getAction(), t.getExtras());

                                    if (taskWait < l) {
                                        first = j;
                                        l = taskWait;
                                        TaskerLog.logInfo("E", "qc: ACC: wait: " + taskWait + "ms " + t.getDisplayName());
                                    } else
                                        TaskerLog.logInfo("E", "qc: REJ: wait: not lowest " + t.getDisplayName());
                                }

                            }
                        }
                    }
                }

                if (first != -1)
                    break;

            }

            if (first != -1) {

                // The pick moves to index 0 unless its priority is above 1051. A phase 1 pick
                // leaves highestPri at -1, so it is always moved.
                if (highestPri <= 1051) {
                    try {
                        task = taskQueue.itemAt(first);
                        taskQueue.insertAt(0, task);
                        first = 0;
                    } catch (Exception e) {
                        TaskerLog.logErrorThrowable("E", "choosingQueueTaskA", e);
                    }
                }

                try {
                    task = taskQueue.elementAt(first);
                } catch (Exception e) {
                    task = null;
                    TaskerLog.logErrorThrowable("E", "choosingQueueTaskB", e);
                }

                return task;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Returns -1 when the task has no pending ids or none of its children are queued.
     */
    private int highestChildPriority(Task task) {
        int highest = -1;
        if (task.hasPendingIds()) {
            Set<Integer> pendingIds = task.getPendingIds();
            for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
                Task t = iterator.next();
                if (pendingIds.contains(t.getLastResultCode()))
                    if (t.getPriority() > highest)
                        highest = t.getPriority();
            }
        }
        return highest;
    }


    /**
     * Returns -3 when vol is Integer.MAX_VALUE, when there is no audio manager, or on a
     * SecurityException. Otherwise it returns -1, even if the volume already matched and nothing
     * was set.
     */
    public int setVolume(int vol, int stream, Action action, Bundle vars) {

        AudioManager am = (AudioManager) ServiceUtil.getSystemService(this, Context.AUDIO_SERVICE, "E", "doSetVol");
        int res = -3;
        if (vol != Integer.MAX_VALUE) {
            if (am == null) {
                notifyErrorResource(R.string.err_no_audio_manager, new Object[0]);
            } else {
                if (am.getStreamVolume(stream) != vol) {
                    boolean showUI = action.getBoolArg(1).getValue(this, vars);
                    boolean playSound = action.getBoolArg(2).getValue(this, vars);
                    try {
                        // With both options on, the flags are FLAG_SHOW_UI | FLAG_PLAY_SOUND. With
                        // both off, the flags are 0.
                        am.setStreamVolume(stream, vol,
                                (showUI ?
                                        AudioManager.FLAG_SHOW_UI : 0) |
                                        (playSound ?
                                                AudioManager.FLAG_PLAY_SOUND : 0));
                        Utils.notifyVolumeChanged(this, stream);
                    } catch (SecurityException e) {
                        TaskerLog.logWarning("E", "no service interface, notification access service enabled in Android settings?");
                        // A SecurityException here leads to a request to open the notification
                        // listener settings.
                        helper.requestPermissionForAction(action.getEventCode(), new NotificationListenerSettingsAction(this));
                        return res;
                    }

                }
                res = -1;
            }

        }

        return res;
    }

    private void addIntentExtra(String logTag, Intent i, String item, VariableStore vs, Bundle userVars) {

        String dt = null;

        // The item splits at the first colon only. For example, " a : b:c " gives key "a" and
        // value "b:c". Both parts are trimmed, and an empty key or value adds nothing.
        String[] parts = item.split(":", 2);
        if (parts.length == 2) {
            String extraKey = parts[0].trim();
            String extraValFull = parts[1].trim();
            if (TextUtils.isEmpty(extraKey) || TextUtils.isEmpty(extraValFull)) {
                TaskerLog.logError("E", "action/component intent: empty extra key/val");
            } else {
                // Parse the value, possibly as a typed object
                GenericTypes.init(this);
                GenericTypes.ParsedValue pv = GenericTypes.parseValue(null,
                        extraValFull, GenericTypes.ValueType.Obj,
                        vs, userVars, null, null, logTag);
                if (pv != null) {
                    // A non-raw object is tried as a Parcelable. If the cast fails, a warning is
                    // logged and the value falls through to the typed or string handling below.
                    if ((pv.objectValue != null) && !pv.isRaw) {
                        String className = pv.objectValue.getClass().getName();
                        TaskerLog.logInfo("E", "attempt to put java object as parcelable (class " + className + ")");
                        try {
                            i.putExtra(extraKey, (Parcelable) pv.objectValue);
                            dt = "parcelable(" + className + ")";
                        } catch (Exception e) {
                            TaskerLog.logWarning("E", logTag + ": Java object extra: class " + className + " not parcelable");
                        }
                    }

                    if (pv.stringValue != null)
                        extraValFull = pv.stringValue;
                }

                if (pv.typeName != null) {
                    // A Uri type name stores the parsed string as a Uri. Boxed Integer, Long,
                    // Float, Double and Boolean keep their own extra types.
                    if (Uri.class.getName().equals(pv.typeName)) {
                        extraValFull = pv.stringValue;
                        i.putExtra(extraKey, Uri.parse(extraValFull));
                        dt = "parcelable(uri)";
                    } else {
                        if (pv.objectValue != null) {
                            Class c = pv.objectValue.getClass();
                            if (c == Integer.class) {
                                i.putExtra(extraKey, (Integer) pv.objectValue);
                                dt = "int";
                            } else if (c == Long.class) {
                                i.putExtra(extraKey, (Long) pv.objectValue);
                                dt = "long";
                            } else if (c == Float.class) {
                                i.putExtra(extraKey, (Float) pv.objectValue);
                                dt = "float";
                            } else if (c == Double.class) {
                                i.putExtra(extraKey, (Double) pv.objectValue);
                                dt = "double";
                            } else if (c == Boolean.class) {
                                i.putExtra(extraKey, (Boolean) pv.objectValue);
                                dt = "bool";
                            }
                        }
                    }
                }

                // Anything not placed above goes in as a string.
                if (dt == null) {
                    i.putExtra(extraKey, extraValFull);
                    dt = "string";
                }

                TaskerLog.logInfo("E", "added " + dt + " extra: " + extraKey + "/" + extraValFull);
            }
        } else {
            TaskerLog.logWarning("E", "ignoring bad extra format: " + item);
        }
    }

    /**
     * Returns true when the action must not run now, with result.code set. -3 means an error. -1
     * means a proxy was started and the action mode is set to 2. Returns false only once nothing
     * is missing.
     */
    private boolean checkPermissions(String logTag, Action action, Task task, ActionResult result) {
        Set<String> permsSet = action.collectPermissionsFor((Context) this, (HashMap) null, false).keySet();

        permsSet = Utils.filterSet(this, permsSet);

        if (permsSet != null) {

            // Special cases from here...
            if (permsSet.contains(android.Manifest.permission.WRITE_SETTINGS) &&
                    PermissionHelper.isWriteSettingsRestricted()) {
                if (!PermissionHelper.isSpecialPermissionGranted(this)) {
                    TaskerLog.logInfo("E", logTag + ": missing 'modify system settings' permission, start proxy");
                    helper.requestPermissionsDefault(
                            new String[]{android.Manifest.permission.WRITE_SETTINGS});
                    result.code = -3;
                    return true;
                } else permsSet.remove(android.Manifest.permission.WRITE_SETTINGS);
            }
            if (permsSet.contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                    PermissionHelper.canShowOverlay()) {
                if (!PermissionHelper.isOverlayPermitted(this)) {
                    TaskerLog.logInfo("E", logTag + ": missing 'draw over other apps' permission, start proxy");
                    if (startProxyFromAction(4, task.getPriority(), 20, action, task.getExtras())) {
                        action.setMode(2);
                        result.code = -1;
                    } else {
                        result.code = -3;
                    }
                    return true;
                } else permsSet.remove(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
            }

            // On API 30 and up, all-files access satisfies the storage fallback permission.
            if (AndroidVersions.isAtLeastApi30() && permsSet.contains(PermissionHelper.readStorageFallbackPermission)) {
                if (TaskerUtils.hasAllFilesAccess()) {
                    permsSet.remove(PermissionHelper.readStorageFallbackPermission);
                }
            }

            // Any permission still left is requested. Its labels are logged, and the action fails
            // with -3.
            if (permsSet.size() > 0) {
                helper.requestPermissionsDefault((String[]) permsSet.toArray(new String[permsSet.size()]));

                List<String> permList = Utils.toList(permsSet);
                ArrayList permLabels = new ArrayList<>();
                for (String perm : permList) {
                    permLabels.add(PermissionNames.getLabel(perm, this));
                }
                TaskerLog.logWarning("E", logTag + ": don't have permission(s): " + Utils.joinLabels(permLabels));
                result.code = -3;
                return true;
            }
        }
        helper.onPermissionsGranted();
        return false;
    }


}
