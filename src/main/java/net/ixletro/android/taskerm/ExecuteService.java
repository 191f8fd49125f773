package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import io.reactivex.Completable;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.fenvolia.compose.runningtasks.actions.RunningTasksActions;
import com.fenvolia.oldtaskercompat.CoroutineCompat;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.OverlayNotification;
import com.fenvolia.taskerm.notification.TaskerNotification;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.rx.EventBusRx;
import com.fenvolia.taskerm.rx.RxSchedulers;
import com.fenvolia.taskerm.shell.ShellOutput;
import com.fenvolia.taskerm.structuredoutput.StructureType;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.Result;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.TaskerUtils;
import com.fenvolia.taskerm.util.ValueBridge;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import net.ixletro.android.tasker.TaskerSettingsControl;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    public class WorkerThread extends Thread {

        boolean cancelled = false;

        public WorkerThread(ThreadGroup group, Runnable runnable, String string) {
            super(group, runnable, string);
        }
    }

    /**
     * The service is held weakly so a queued message does not keep it alive. what 0 is a normal
     * completion and 1 an error. Any message, even null or another code, still kicks the worker
     * thread while the service exists.
     */
    private static class TtsCompletedHandler extends Handler {
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            ExecuteService service = serviceRef.get();
            if (service == null) {
                TaskerLog.info("E", "TTSCompletedHandler: no service");
            } else {
                if (message == null) {
                    TaskerLog.warn("E", "TTSCompletedHandler: null message");
                } else if (message.what == 0) {
                    service.onUtteranceCompleted("ttscompHandler-ok", null, false);
                } else if (message.what == 1) {
                    service.onUtteranceCompleted("ttscompHandler-err", null, true);
                }
                service.kickWorkThread();
            }
        }
    }

    private static class MediaSessionHandler extends Handler {
        WeakReference<Context> contextRef;

        MediaSessionHandler(Context context) {
            super();
            // The application context is held, not the passed one, so a short-lived context is not
            // kept by pending messages.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message message) {
            Context context = contextRef.get();
            if (context == null) {
                TaskerLog.warn("E", "MediaSessionHandler: no context");
            } else {
                Utils.grabMediaButtons(context, message.getData().getBoolean("grab"), message.getData().getBoolean("newAPI"));
            }
        }
    }

    public interface ActionCallback {
        void onPair(int scope, int id);

        void onChange(int scope, int id, int state);

        void onCounter(int scope, int id, int counter, int color);

        void onSpan(int scope, int scene, int taskId, Action.ActionStatus status, SpannableStringBuilder statusText, int startSec, int endSec);
    }

    public enum ResultCode {
        None,
        Cancelled,
        Error,
        NeedRestart
    }

    static volatile ResultCode proxyResult;
    static volatile Bundle proxyResultBundle;
    private static File musicDir;
    private static List<File> fileList;
    private static int cacheLimit;
    private static boolean flagR;
    private static boolean continuous;
    private static int playedIndex;
    private static final int[] codes = {87, 85, 88, 85, 86, 85, 89, 90};
    static final Object lock = new Object();
    private static Object bitmapLock = new Object();
    private static volatile Bitmap cachedIcon = null;
    private static volatile boolean bitmapRequested = false;
    private static Object alarmLock = new Object();
    private static Pattern patternT = null;
    private static Pattern intPattern = null;
    private static Map<File, Integer> fileUseCounts = new HashMap<>();
    private static Object ttsLock = new Object();
    private static Object ioLock = new Object();
    private static LocationListener locationListener2 = null;
    private static LocationListener locationListener = null;
    private static Boolean flag = new Boolean(false);
    private static volatile Set<String> activeKeys = new HashSet<>();
    private static Set<String> runningTasks = new HashSet<>();
    private static Set<String> enabledTasks = new HashSet<>();
    private static int lastIndex = -1;
    private static volatile HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
    private static volatile MediaPlayer mediaPlayer = null;
    private static final Object musicLock = new Object();
    private static final Object mediaLock = new Object();
    private static MediaRecorder mediaRecorder = null;
    private static final Object recorderLock = new Object();
    static Object proxyLock = new Object();
    private static volatile boolean proxyMode = false;
    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";
    public static String stopTaskIdExtra = "EXTRA_STOP_TASK_ID";
    private static kotlin.jvm.functions.Function1<TaskerNotification, kotlin.Unit> notificationCallback = null;
    private static kotlinx.coroutines.flow.MutableStateFlow<Task> taskChannel = kotlinx.coroutines.flow.StateFlowKt.MutableStateFlow(null);
    private long lastTime;
    private Handler handlerAm;
    private Handler handlerAn;
    private Handler handler2;
    SharedPreferences prefs;
    private PendingIntent waitAlarmIntent = null;
    private BroadcastReceiver receiver = null;
    private int idCounter = 1;
    private TextToSpeech textToSpeech = null;
    private long lastSpeechTime = -1L;
    private File outputFile = null;
    private boolean fixGroupBusy = false;
    private boolean fixGroupWaiting = false;
    private boolean flagAb = false;
    private Location lastFixLocation = null;
    private int counterAd = 0;
    // counterAe when the worker chose the running task
    private int chosenAtStart = 0;
    public ReportingList taskQueue = new ReportingList();
    int counterAe = 0;
    Boolean cancelled = false;
    private List<ExecuteListener> listeners = new ArrayList<ExecuteListener>();
    WorkerThread workThread = null;
    volatile Set<String> activeTaskNames = new HashSet<>();
    Map<String, Task> tasksByName = new HashMap<>();
    public Map<String, Long> lastRunTimes = new HashMap<>();
    private int lastActionCode = -1;
    private long durationAl = 0L;
    private Handler grabHandler = null;
    private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<>();
    public HelperExecuteService helper = new HelperExecuteService(this);
    private boolean flagAw = false;

    public static void sendStopAll(Context context) {
        sendAction(context, stopAllAction);
    }

    public static void sendAction(Context context, String action) {
        sendActionWithExtras(context, action, null);
    }

    public static void sendActionWithExtras(Context context, String action, Bundle extras) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), ExecuteService.class.getName()));
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startServiceSafely(context, intent);
    }

    public static void startServiceSafely(Context context, Intent intent) {
        // A failed startService is logged and clears the flag instead of propagating, so callers
        // never see the exception.
        synchronized (flag) {
            flag = true;
            SceneEvents.acquire(context, "E", true, false);
            try {
                ValueBridge.prepare(intent);
                context.startService(intent);
            } catch (Exception e) {
                TaskerLog.exception("E", "startService", e);
                flag = false;
            }
        }
    }

    public static boolean runTaskByName(Context context, String taskName) {
        return runTaskByNameWithBundle(context, taskName, null);
    }

    public static boolean runTaskWithParams(Context context, String taskName, String parameter1, String parameter2) {
        return runTaskWithParamsAndCaller(context, taskName, parameter1, parameter2, null);
    }

    public static boolean runTaskWithParamsAndCaller(Context context, String taskName, String p1, String p2, String caller) {
        Bundle bundle = null;
        // The bundle is built only if at least one of the three is non-null. When it is built,
        // both parameters are written even if one of them is null.
        if (!(p1 == null && p2 == null && caller == null)) {
            bundle = new Bundle();
            bundle.putString(Task.getParameterName(1), p1);
            bundle.putString(Task.getParameterName(2), p2);
            if (!TextUtils.isEmpty(caller)) {
                bundle.putString("%caller1", caller);
            }
        }
        return runTaskByNameWithBundle(context, taskName, bundle);
    }

    public static boolean runTaskWithBundleAndCaller(Context context, String taskName, Bundle bundle, String caller) {
        if (!TextUtils.isEmpty(caller)) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("%caller1", caller);
        }
        return runTaskByNameWithBundle(context, taskName, bundle);
    }

    public static boolean runTaskByNameWithBundle(Context context, String taskName, Bundle bundle) {
        // Returns false without starting anything when the name is null or no task has that name.
        if (taskName == null) {
            return false;
        }
        Task task = TaskerData.getInstance(context).getTaskByName(taskName);
        if (task == null) {
            return false;
        }
        // Tasks started by name always get priority 1000, whatever priority they were stored with.
        task.setPriority(1000);
        startTaskWithBundle(context, task, bundle);
        return true;
    }

    public static void startTask(Context context, Task task) {
        startTaskWithBundle(context, task, null);
    }

    public static void startTaskWithBundle(Context context, Task task, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        String callerName = bundle.getString("%caller1");
        // An empty or missing "%caller1" falls back to "launch" as the caller name.
        if (TextUtils.isEmpty(callerName)) {
            callerName = "launch";
        }
        startTaskWithCaller(context, task, bundle, callerName);
    }

    public static void startTaskWithCaller(Context context, Task task, Bundle bundle, String caller) {
        startTaskWithList(context, task, bundle, null, caller);
    }

    public static void startTaskWithList(Context context, Task task, Bundle bundle, List<String> stackList, String caller) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Flags 1, no group, no position and no explicit priority (-1).
        startTaskWithFullOptions(context, task, 1, -1, -1, -1, -1, null, stackList, caller, bundle);
    }

    public static void startTaskWithOptions(Context context, Task task, int flags, int unusedId, int groupId, int positionInGroup, String scene, List<String> stackList, String caller, Bundle bundle) {
        startTaskWithFullOptions(context, task, flags, unusedId, groupId, positionInGroup, -1, scene, stackList, caller, bundle);
    }

    public static void startTaskWithFullOptions(Context context, Task task, int flags, int unusedId, int groupId, int positionInGroup, int priority, String scene, List<String> stackList, String caller, Bundle bundle) {
        // unusedId is not forwarded to the intent
        Intent intent = buildTaskIntentFull(context, task, flags, groupId, positionInGroup, priority, scene, stackList, caller, bundle);
        startServiceSafely(context, intent);
    }

    private static Intent buildTaskIntent(Context context, Task task, int flags, int groupId, int positionInGroup, String scene, List<String> stackList, String caller, Bundle bundle) {
        return buildTaskIntentFull(context, task, flags, groupId, positionInGroup, -1, scene, stackList, caller, bundle);
    }

    private static Intent buildTaskIntentFull(Context context, Task task, int flags, int groupId, int positionInGroup, int priority, String scene, List<String> stackList, String caller, Bundle bundle) {
        // Bundle.deepCopy exists only from API 26. There, caller-stack entries go into a copy and
        // the caller's bundle is not altered. Below 26, the caller's own bundle receives them.
        if (bundle != null && AndroidVersions.isAtLeastApi26()) {
            bundle = bundle.deepCopy();
        }
        Intent intent = new Intent(context, ExecuteService.class);
        // A bundle is created only when there is a caller or stack to record. Otherwise a null
        // bundle adds no "lvars" extra.
        if (caller != null || stackList != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            VariableUtil.putCallerStack(caller, stackList, bundle);
        }
        // The whole task travels packed in the intent, so the service does not need to
        // look it up again by name.
        intent.putExtra("mcro", task.toPackedObject(0).toBundle());
        intent.putExtra("flags", flags);
        // -1 means "not set" for group, position and priority. Those extras are left out entirely
        // rather than sent as -1.
        if (groupId != -1) {
            intent.putExtra("gid", groupId);
        }
        if (positionInGroup != -1) {
            intent.putExtra("ppi", positionInGroup);
        }
        if (priority != -1) {
            intent.putExtra("ppri", priority);
        }
        if (bundle != null) {
            intent.putExtra("lvars", bundle);
        }
        if (scene != null) {
            intent.putExtra("sc", scene);
        }
        return intent;
    }

    public static void startTaskWithFlag(Context context, Task task, List<String> stackList, String caller, boolean isFlag) {
        startTaskWithOptions(context, task, isFlag ? 1 : 0, -1, -1, -1, null, stackList, caller, null);
    }

    public static void startActions(Context context, Action[] actions, int flags, boolean isStatusBar) {
        startActionList(context, actions, flags, isStatusBar, null, null, null, null);
    }

    public static void startActionsDefault(Context context, Action[] actions, boolean isStatusBar) {
        // Default flags 5 end up as the task priority through startActionList.
        startActionList(context, actions, 5, isStatusBar, null, null, null, null);
    }

    public static void startActionList(Context context, Action[] actions, int flags, boolean isStatusBar, List<String> stackList, String caller, Bundle bundle, String scene) {
        Task lastTask = TaskerData.newTask();
        // The flags value becomes the new task's priority. The isStatusBar choice, not flags,
        // decides the flags (1 or 0) passed to the intent.
        lastTask.setPriority(flags + 0);
        // Null entries are skipped with a warning. If every entry is null or the array is empty,
        // nothing is started.
        for (int index = 0; index < actions.length; index++) {
            if (actions[index] == null) {
                TaskerLog.warn("E", "lass: skipping null action index " + index);
            } else {
                lastTask.addAction(actions[index]);
            }
        }
        if (lastTask.getActionCount() > 0) {
            startTaskWithOptions(context, lastTask, isStatusBar ? 1 : 0, -1, -1, -1, scene, stackList, caller, bundle);
        } else {
            TaskerLog.warn("E", "lass: no actions to execute");
        }
    }

    public static boolean isProxyMode() {
        synchronized (proxyLock) {
            boolean mode = proxyMode;
            return mode;
        }
    }

    private static void setProxyMode(boolean mode, String reason) {
        synchronized (proxyLock) {
            proxyMode = mode;
        }
        TaskerLog.info("E", "set proxy: " + mode + " (" + reason + ")");
    }

    public static void signalProxyExitNone(Context context) {
        signalProxyExit(context, ResultCode.None, null);
    }

    /**
     * Result and bundle are written before proxy mode is cleared, all under proxyLock. Anything
     * that sees proxy mode off through isProxyMode can read the final result. The nested lock in
     * setProxyMode is the same monitor, and Java locks are reentrant.
     */
    public static void signalProxyExit(Context context, ResultCode code, Bundle bundle) {
        synchronized (proxyLock) {
            TaskerLog.info("E", "signalProxyExit, result: " + code.toString());
            proxyResult = code;
            proxyResultBundle = bundle;
            setProxyMode(false, "signalProxyExit");
        }
    }

    /**
     * Only the service path releases and drops the recorder. Otherwise it is just reset and kept
     * for reuse.
     */
    private static void resetRecorder(boolean fromService) {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            if (fromService) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * With release false, the player is reset and kept for reuse. Media variables are cleared only
     * when a player existed.
     */
    private static void stopMediaPlayer(Context context, boolean release, String reason) {
        if (mediaPlayer != null) {
            TaskerLog.info("E", "stopMediaPlayer: " + reason);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (release) {
                mediaPlayer.release();
                mediaPlayer = null;
            } else {
                mediaPlayer.reset();
            }
            VariableUtil.clearMediaVariables(context);
        }
    }

    private static int resolveActionParam(Context context, Action action, int argIndex, boolean useVars, boolean userFacing, Bundle bundle) {
        int result;
        ActionArgInt arg = action.getIntArg(argIndex);
        if (arg.isVariable()) {
            result = arg.getIntValue(context, bundle);
            // Integer.MAX_VALUE is the failure sentinel for every path below. Callers compare
            // against it rather than checking for an exception.
            if (result == Integer.MAX_VALUE) {
                int code = action.getCode();
                String[] options = ActionSpecs.getOptionLabels(AndroidUtil.getResourceContext(context).getResources(), code, argIndex, action);
                if (options == null) {
                    TaskerLog.warn("E", "var " + arg.getVarName() + ": non-numeric or extreme value");
                } else {
                    String valueStr = arg.getStringValue(context, bundle);
                    // A non-numeric variable value can still name an option by its label text. The
                    // label's position in the list is returned as the value, so "second label"
                    // becomes 1.
                    int optionIndex = Arrays.asList(options).indexOf(valueStr);
                    if (optionIndex != -1) {
                        return optionIndex;
                    }
                    TaskerLog.warn("E", "var " + arg.getVarName() + ": not valid option for " + action.getName());
                }
            } else {
                int actionCode = action.getCode();
                // The minimum is checked only when useVars is set, and the maximum only when
                // userFacing is set. Values that skip both checks are returned unbounded.
                if (useVars) {
                    int minValue = ActionSpecs.getMinValue(actionCode, argIndex);
                    if (result < minValue) {
                        TaskerLog.warn("E", "action " + action.getName() + ": param " + argIndex + "var: " + arg.getVarName() + ": value " + result + " too small, min is " + minValue);
                        result = Integer.MAX_VALUE;
                    }
                }
                if (userFacing) {
                    int maxValue = ActionSpecs.getMaxValue(actionCode, argIndex);
                    if (result > maxValue) {
                        // Action 810 is exempt from the maximum check, so a larger value passes
                        // through unchanged.
                        if (actionCode != 810) {
                            TaskerLog.warn("E", "action " + action.getName() + ": param " + argIndex + "var: " + arg.getVarName() + ": value " + result + " too large, max is " + maxValue);
                            result = Integer.MAX_VALUE;
                        }
                    }
                }
            }
        } else {
            // A literal argument is returned as stored, with no range check.
            result = arg.getValue();
        }
        return result;
    }

    /**
     * Each resource is stopped under its own lock, so one busy resource does not hold the others.
     * The map is cleared only after every player in it is released.
     */
    public static void stopRunningActions(Context context) {
        synchronized (musicLock) {
            stopMediaPlayer(context, true, "stopRunningActions");
        }
        synchronized (recorderLock) {
            resetRecorder(true);
        }
        synchronized (mediaPlayers) {
            for (MediaPlayer player : mediaPlayers.values()) {
                releasePlayer(player);
            }
            mediaPlayers.clear();
        }
        if (TaskerSettingsControl.notKidAllowed()) {
            TaskerSettingsControl.stopNetworkAccess(context).subscribe((cv1, e1) -> {
                logShutdownResult(cv1, e1);
            });
        } else {
            MyVpnService.stop(context);
        }
    }

    /**
     * Either argument may be null. The message includes only the parts that are present.
     */
    private static void logShutdownResult(Result result, Throwable e1) throws Exception {
        String infoString = "TaskerBackCompat.shutdownNetworkAccess ";
        if (result != null) {
            infoString = infoString + "success: " + result.isSuccess() + "; error: " + result.getError();
        }
        if (e1 != null) {
            infoString = infoString + "; exception: " + e1.getMessage();
        }
        TaskerLog.info("E", infoString);
    }

    /**
     * Stops a player only while it is playing, then always releases it. Null is ignored.
     */
    private static void releasePlayer(MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }

    /**
     * Returns -1 on success and -3 on failure. It is static synchronized so concurrent increments
     * of the same variable cannot interleave their read and write.
     */
    public static synchronized int incrementVariable(Context context, Action action, boolean fromService, Bundle localVars, Task task) {
        int result;
        int actionCode = action.getCode();
        String printableVal;
        String varName = readActionParam(context, action, 0, localVars);
        if (varName == null) {
            result = -3;
        } else {
            Long value = 0L;
            if (VariableUtil.isVariableSet(context, varName, localVars)) {
                printableVal = VariableUtil.getVariableValue(context, varName, localVars);
                if (printableVal.length() > 0) {
                    // A decimal value is rounded before parsing, so "2.6" becomes "3". An unset or
                    // empty variable counts as 0. Text that parses as neither gives null and the
                    // action fails with -3.
                    if (printableVal.indexOf(ConfigUtil.getDecimalSeparator()) != -1) {
                        Double doubleValue = Utils.parseDouble(printableVal);
                        if (doubleValue != null) {
                            printableVal = String.valueOf(Math.round(doubleValue.doubleValue()));
                        }
                    }
                    value = Utils.parseLong(printableVal);
                }
            }
            if (value == null) {
                result = -3;
            } else {
                int actionStep = resolveActionParam(context, action, 1, false, false, localVars);
                if (actionStep == Integer.MAX_VALUE) {
                    result = -3;
                } else {
                    long wrapValue = resolveActionParam(context, action, 2, false, false, localVars);
                    // 890 decrements and wraps negative results back into range; otherwise increment modulo wrap
                    if (actionCode == 890) {
                        value = Long.valueOf(value.longValue() - actionStep);
                        if (wrapValue > 0 && value.longValue() < 0) {
                            // Negative results wrap back into range: value 2, step 5, wrap 10
                            // gives -3, then 10 - (3 % 10) = 7. An exact negative multiple yields
                            // wrapValue itself, so -10 with wrap 10 stores 10, not 0.
                            value = Long.valueOf(wrapValue - ((0 - value.longValue()) % wrapValue));
                        }
                    } else {
                        // A wrap of 0 means no wrap; Long.MAX_VALUE leaves any reachable sum
                        // unchanged. With wrap 10, value 9 and step 3 give 12 % 10 = 2.
                        if (wrapValue == 0) {
                            wrapValue = Long.MAX_VALUE;
                        }
                        value = Long.valueOf((value.longValue() + actionStep) % wrapValue);
                    }
                    Integer[] structureOutputs = null;
                    Integer context2 = null;
                    Integer value2 = null;
                    if (task != null) {
                        value2 = task.getSourceId();
                        context2 = task.getTaskId();
                        structureOutputs = new Integer[]{task.getScopeId()};
                    }
                    VariableUtil.setVariable(context, varName, Long.toString(value.longValue()), fromService, localVars, "incdec", value2, structureOutputs, context2);
                    result = -1;
                }
            }
        }
        return result;
    }

    public static String readActionParam(Context context, Action action, int index, Bundle localVars) {
        return readActionParamValue(context, action, index, localVars, false);
    }

    public static String readActionParamValue(Context context, Action action, int index, Bundle localVars, boolean skipValidation) {
        String varName = action.getStringArg(index).getValue();
        String actionName = action.getName();
        String value = VariableUtil.resolveVariableName(context, varName, localVars, true, actionName);
        if (value != null) {
            value = VariableUtil.expandIndexedName(context, value, localVars, "exe/gvna");
        }
        // Structured names cannot be written through this path, so null is returned unless
        // skipValidation is set. The log line marks the outcome as a failure whenever the result
        // is null.
        if (!skipValidation && VariableUtils.isStructuredName(value)) {
            TaskerLog.error("E", "Can't write values to variable structure " + value);
            return null;
        }
        TaskerLog.logOutcome("E", value == null, actionName + ": " + varName + " -> " + value);
        return value;
    }

    /**
     * Returns -1 once the value is stored. It returns -3 if the target name cannot be resolved,
     * the expression yields null, or memory runs out.
     */
    public static synchronized int evaluateAndStoreVariable(Context context, String actionName, Action action, boolean fromService, Bundle localVars, Task task) throws ProfileVariables.ProfileVariableException {
        String actionParam = readActionParam(context, action, 0, localVars);
        String evaluateResult = null;
        if (actionParam != null) {
            boolean skipNumericConversion = action.getBoolArg(2).isTrue(context, localVars);
            boolean isNumeric = action.getBoolArg(3).isTrue(context, localVars);
            int precision = resolveActionParam(context, action, 5, false, false, localVars);
            // Without the rule below, an unset precision would give 0 decimals. Here it becomes 3,
            // and a user-set argument that expands to "3" or "%p" (not "0") also ends up as 3 when
            // it resolves to 0.
            if (precision == 0) {
                // a zero precision only stands when it comes from a variable holding "0"
                ActionArgInt precisionArg = action.getIntArg(5);
                String precisionStr = VariableUtil.replaceVariables(context, precisionArg.getRawText(), localVars);
                if (!precisionArg.isUserSet() || !"0".equals(precisionStr)) {
                    precision = 3;
                }
            }
            String expression = action.getStringArg(1).getValue();
            try {
                String baseValue = VariableUtil.expandVariables(context, expression, isNumeric, false, true, skipNumericConversion, null, localVars);
                if (isNumeric) {
                    String source = "dsv/" + actionName + "/" + expression;
                    Double resultVal = Expr.evaluate(baseValue, true, source, precision);
                    // Formatted numbers may carry the Unicode minus sign U+2212. It is replaced
                    // with an ASCII hyphen so later numeric parsing of the stored value still
                    // works.
                    evaluateResult = resultVal == null ? null : Utils.formatDouble(resultVal.doubleValue(), precision).replace('\u2212', '-');
                } else {
                    evaluateResult = baseValue;
                }
            } catch (OutOfMemoryError error) {
                TaskerLog.warn("E", actionName + ": oom");
            }
            if (evaluateResult != null) {
                try {
                    // In append mode the new result goes after the current value, e.g. "ab" then
                    // "c" stores "abc". If the variable is unset, only the new result is stored.
                    if (action.getBoolArg(4).isTrue(context, localVars) && VariableUtil.isVariableSet(context, actionParam, localVars)) {
                        String currentValue = VariableUtil.getVariableValue(context, actionParam, localVars);
                        evaluateResult = currentValue + evaluateResult;
                    }
                    VariableUtil.setVariableStructured(context, actionParam, evaluateResult, fromService, localVars, actionName, StructuredOutputArgs.fromAction(action));
                    if (task != null) {
                        CollectionUtil.updateTaskVariable(TaskerData.getInstance(context), task, actionParam, evaluateResult, true);
                    }
                    return -1;
                } catch (OutOfMemoryError error) {
                    TaskerLog.warn("E", actionName + ": oom");
                }
            }
        }
        return -3;
    }

    public static Intent buildAlwaysOnIntent(Context context) {
        Intent intent = new Intent(context, ReceiverStaticAlwaysOn.class);
        intent.setAction("net.ixletro.android.tasker.WILLYUM");
        return intent;
    }

    public static void sendTaskCompleteBroadcast(Context context, String taskName, String bundleText, boolean success) {
        Intent intent = new Intent("example.android.tasker.ACTION_TASK_COMPLETE");
        // The task name goes into the data URI as "task:<name>". Output is attached only when
        // bundleText is non-null.
        intent.setData(Uri.fromParts("task", taskName, null));
        intent.putExtra("success", success);
        if (bundleText != null) {
            intent.putExtra("output", Serializer.serialize(bundleText));
            ValueBridge.prepareBroadcast(intent, false, false);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Returns a copy taken under the set's lock, so callers can iterate it freely.
     */
    public static List<String> getRunningTasks() {
        List<String> tasks;
        synchronized (runningTasks) {
            tasks = Utils.toList(runningTasks);
        }
        return tasks;
    }

    /**
     * Names are wrapped in commas on both ends, e.g. {A, B} gives ",A,B," in set order, which is
     * unspecified. An empty set gives "".
     */
    public static String getRunningTasksString() {
        StringBuilder builder = new StringBuilder();
        synchronized (runningTasks) {
            if (runningTasks.size() > 0) {
                builder.append(",");
            }
            for (String taskName : runningTasks) {
                builder.append(taskName);
                builder.append(",");
            }
        }
        return builder.toString();
    }

    public static String getVariableValue(Context context, int actionElement, Action action, Bundle localVars) {
        return getVariableValue(context, actionElement, action, localVars, true);
    }

    /**
     * Returns null when actionElement is past the last argument, when that argument is not type 1,
     * or when reading it throws; the error is logged, not rethrown. With replaceVars false the
     * stored string is returned as is.
     */
    public static String getVariableValue(Context context, int actionElement, Action action, Bundle localVars, boolean replaceVars) {
        String name = null;
        try {
            if ((action.getArgCount() > actionElement) && (action.getArgType(actionElement) == 1)) {
                if (replaceVars) {
                    name = VariableUtil.replaceVariables(context, action.getStringArg(actionElement).getValue(), localVars);
                } else {
                    name = action.getStringArg(actionElement).getValue();
                }
            }
        } catch (Throwable e) {
            TaskerLog.logErrorThrowable("E", "can't get variable", e);
        }
        return name;
    }

    public static boolean containsTaskId(String str) {
        boolean has = true;
        synchronized (activeKeys) {
            if (!activeKeys.contains(str)) {
                has = false;
            }
        }
        return has;
    }

    public static void clearTaskIds() {
        synchronized (activeKeys) {
            activeKeys.clear();
        }
    }

    public static void addTaskId(String id) {
        synchronized (activeKeys) {
            activeKeys.add(id);
        }
    }

    // param: true to flag that a new bitmap is wanted
	public static Bitmap getBitmap(boolean wait) {
        Bitmap r;
		// Only raises the request flag. The current icon, possibly null, is returned at once
		// without blocking.
		synchronized(bitmapLock) {
			if (wait)
				bitmapRequested = true;

            r = cachedIcon;
        }

        return r;
	}

	public static boolean hasBitmap() {
        synchronized(bitmapLock) {
            return cachedIcon != null;
        }
    }

    public Handler notificationHandler;

    private int retryCount = 1;

    private Handler handler; // TtsCompletedHandler

    private Completable startupObservable;

    // body of the work thread
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            runWorkLoop();
        }
    };

	@Override
	public void onCreate() {
		ServiceNotificationHelper.setup(this, "E");
		super.onCreate();

		TaskerLog.logInfo("E", "oncreate");

        RunningTasksActions.execute(this, helper.getScope(), TaskerData.getActiveInterface(this), taskQueue);

        prefs = Utils.getDefaultPrefs(this);

        RunLog.logServiceEvent(this, prefs, RunLog.ServiceEvent.Start);

        runInBackground(() -> logStartupComplete(), "onCreate");
    }

    private static void logStartupComplete() {
        TaskerLog.logInfo(	"E", "------------------ EXECUTE ASYNC STARTUP COMPLETE -----------------");
    }

	/**
	 * Synchronized and lazily built, so every caller of runInBackground waits on the same
	 * instance.
	 */
	private synchronized Completable getStartupObservable() {
        if (startupObservable == null) {
            startupObservable = AndroidUtil.onInitialized(this)
                    .onErrorComplete()
                    .subscribeOn(RxSchedulers.IO_SCHEDULER)
                    .andThen(createStartupObservable())
                    .cache();
        }
        return startupObservable;
    }

    /**
     * r runs only after the startup chain finishes, so the handlers created in startupInit exist
     * when intents are processed.
     */
    private void runInBackground(Runnable r, String name) {
        TaskerLog.logInfo("E", "Doing in background after init execute: " +  name);
        helper.runAfter(getStartupObservable().observeOn(RxSchedulers.IO_SCHEDULER), r);
    }

    private Completable createStartupObservable() {
        return RxSchedulers.completableOnMainRunnable(this::startupInit);

    }

    /**
     * Handlers here built with the no-argument Handler constructor attach to the looper of the
     * thread running this method.
     */
    private void startupInit()
    {
        if (BluetoothUtils.isBluetoothSupported())
            BluetoothUtils.acquireAdapter();

        SimpleResultSuccess.init(this, "E");

        ConfigUtil.load(getBaseContext());

        handler = new TtsCompletedHandler(this);

        // grabHandler stays null when media sessions are not supported.
        if (Utils.supportsMediaSession())
            grabHandler = new MediaSessionHandler(this);

        handler2 = new ServiceMessageHandler(this);

        notificationHandler = new FlashHandler(this);

        handlerAm = new RingtoneHandler(this);
        handlerAn = new MediaPlayerHandler();

        // force on the screen receiver if useful
        if (AlarmReflection.Clock.isAvailable() && Settings.isClockAlarmWhenOff(this))
            setScreenReceiver(true);

        helper.onStartupInit();
    }

    /**
     * Creates the shared player only when none exists; a second message keeps the existing one and
     * logs a warning.
     */
    private static class MediaPlayerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            synchronized(mediaLock) {
                if (mediaPlayer == null)
                    mediaPlayer = new MediaPlayer();
                else
                    TaskerLog.logWarning("E", "pc: already have media player");
            }
        }
    }

    @Override
	public void onDestroy() {
		TaskerLog.logInfo("E", "ondestroy");

        setScreenReceiver(false);

		RunLog.logServiceEvent(this, Utils.getDefaultPrefs(this), RunLog.ServiceEvent.Stop);

		ShellRunner.stopAll();

		if (BluetoothUtils.isBluetoothSupported())
			BluetoothUtils.clearAdapter();

		joinWorkThread();

		stopAllScripts();
		
		listeners.clear();

        helper.onDestroy();

		super.onDestroy();

		cancelWaitAlarm((AlarmManager) null, "onDestroy");

		// The monitor is told to stop only for a foreign package with no profiles, scenes or
		// active variables.
		if (Kid.isForeignPackage(this)) {
			if (TaskerData.loadActive(this).profileCount() == 0) {
				if ((SceneManager.getSceneCount() == 0) && (VariableUtil.getActiveCount() == 0)) {
					TaskerLog.logInfo("E","onDestroy: disable monitor, not needed");
					MonitorService.sendPeriodicEvent(this, true);
				}
			}
		}

        // While step is set a start is pending, and the wakelock is kept for it.
        synchronized(flag) {
            if (flag)
                TaskerLog.logInfo("E", "not releasing wakelock, service start pending");
            else
                SceneEvents.releaseWakeLock(this, "E");
        }

        TaskerLog.logInfo("E", "destroyed");
    }

    /**
     * try to kick the workthread if its state is unknown or it is in a timed wait
     * @return true if the thread was kicked
     */
    public boolean kickWorkThread() {
        synchronized (cancelled) {
            if (cancelled) {
                TaskerLog.logInfo("E", "kick workthread: ignoring, time to leave");
                return false;
            }

            if (workThread == null) {
                TaskerLog.logInfo("E", "kick workthread: ignoring, null");
                return false;
            } else {
                synchronized(this) {
                    Thread.State s = Utils.getThreadState(workThread);

                    if (s == null || s.equals(Thread.State.TIMED_WAITING)) {
                        workThread.interrupt();
                        TaskerLog.logInfo("E", "interruped workthread: " + s);
                        return true;
                    } else {
                        TaskerLog.logInfo("E", "kick workthread: ignoring, thread state not null or timed wait: " + s);
                        return false;
                    }
                }
            }
        }
    }

    /**
     * 100 attempts spaced 10 ms apart means at least about one second of trying before giving up.
     */
    public boolean kickWorkThreadWithRetries(Task mostRecentTask) {
        int i = 0;
        int numAttempts = 100;

        while(i < numAttempts) {
            if (kickWorkThread()) {
                TaskerLog.logInfo("E", "kicked workthread after " + i + " retries");
                return true;
            }
            i++;
            waitMillisWithTrace(10, mostRecentTask);
        }

        logTaskStatus("Couldn't kick work thread after " + i + " retries", mostRecentTask);

        return false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        deferStart(intent, startId);
    }

    /**
     * START_REDELIVER_INTENT asks the system to deliver the intent again if the process is killed
     * before the start completes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        deferStart(intent, startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * cancelled is set first so that kickWorkThread and startWorkThread do nothing from here on. A
     * thread that is blocked or waiting is not joined at once: this method reposts itself every
     * 500 ms until the thread is runnable or gone. The join loop retries after each interrupt
     * until it succeeds.
     */
    private final void joinWorkThread() {
		synchronized(cancelled) {

			TaskerLog.logInfo("E", "join: set timeToLeave");

			cancelled = true;

            if (workThread == null) {
                TaskerLog.logInfo("E", "joinWorkThread: null, maybe it was never created");
            } else {
                workThread.interrupt();

                Thread.State s = Utils.getThreadState(workThread);

                if (s != null && (s.equals(Thread.State.BLOCKED) || s.equals(Thread.State.WAITING) || s.equals(Thread.State.TIMED_WAITING))) {
                    TaskerLog.logInfo("E", "workthread blocked, try again in 500ms");
                    // The no-argument Handler uses the calling thread's looper, so this retry path
                    // needs a looper thread.
                    new Handler().postDelayed(this::joinWorkThread, 500);
                } else {
                    while (true) {
                        if (workThread == null) {
                            break;
                        } else {
                            try {
                                TaskerLog.logInfo("E", "join");
                                workThread.join();
                                TaskerLog.logInfo("E", "joined");
                                workThread = null;
                                break;
                            } catch (InterruptedException e) {
                                TaskerLog.logInfo("E", "interrupted during thread join");
                            }
                        }
                    }
                }
            }
		}
	}

	private void deferStart(Intent intent, int startId)
	{
        runInBackground(() -> startIntent(intent, startId), "handleStartAfterInit");
    }

    private void startIntent(Intent intent, int startId)
    {
        processIntent(intent, startId);
    }

	/**
	 * The whole body runs under the taskQueue lock, so queueing a task and deciding to stop the
	 * service cannot interleave with another intent. cancelled is reset because a newly delivered
	 * intent must be able to start the worker again after a previous stop.
	 */
	public void processIntent(Intent dataIntent, int startId) {

        synchronized(taskQueue) { // ensure shared access

            ValueBridge.restoreBundle(dataIntent);

            cancelled = false;       // new intent delivered after being set
            flag = false;

            TaskerLog.logInfo("E", "++++ on start, ID: " + startId);

            if (dataIntent == null) {
                TaskerLog.logInfo("E", "onStart: null intent");
            } else {
                String action = dataIntent.getAction();
                if (action != null && action.equals("net.ixletro.android.tasker.WILLYUM")) {
                    TaskerLog.logInfo("E", "got wait alarm ");
                    kickWorkThread();
                } else if (action != null && action.equals("net.ixletro.android.tasker.RECCY")) {
                    handleVoiceResults(dataIntent);
                } else if (action != null && action.equals("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED")) {
                    handlePluginFinishFromIntent(dataIntent);
                } else if (action != null && action.equals(stopAllAction)) {
                    helper.clearQueue(taskQueue);
                }

                // Every action except stopTaskAction also goes on to build a task from the extras.
                // A wait alarm, a plugin finish or a stop-all intent therefore still queues a task
                // when it carries a "mcro" bundle.
                if (action != null && action.equals(stopTaskAction)) {
                    // A missing extra reads as -1, which is passed on as null rather than as an
                    // id.
                    int taskId = dataIntent.getIntExtra(stopTaskIdExtra, -1);
                    helper.removeTaskFromQueue(taskQueue, (taskId == -1) ? null : taskId);
                } else {

                    Bundle extras = dataIntent.getExtras();
                    if (extras == null) {
                        TaskerLog.logInfo("E", "onStart: null extras");
                    } else {
                        createTask(extras, true);
                    }
                }
            }

            // With an empty queue the service stays up while clients are bound. stopSelfResult
            // only stops when startId is the most recent one delivered, so a false result means a
            // newer intent is still on its way.
            if (taskQueue.size() == 0) {

                if (hasClients())
                    TaskerLog.logInfo("E", "queue empty but not stopping, have bound client(s)");
                else {
                    TaskerLog.logInfo("E", "onStart: queue empty, stop self " + startId);

                    if (stopSelfSynced(startId)) {
                        TaskerLog.logInfo("E", "nothing waiting set timeToLeave");
                        cancelled = true;
                    } else {
                        TaskerLog.logInfo("E", "onStart: queue empty but not stopping, new intent waiting");
                    }
                }
            }

            counterAe = startId;

            TaskerLog.logInfo("E", "onstart done: " + startId);

        }

	}

	/**
	 * Bit flags read from the "flags" extra; for example 0x6 sets both reset-alarms and
	 * clear-alarms.
	 */
	private static final int TASK_FLAGS_PAUSE = 0x1;

	private static final int TASK_FLAGS_RESET_ALARMS = 0x2;

	private static final int TASK_FLAGS_CLEAR_ALARMS = 0x4;

	private static final int TASK_FLAGS_OVERRIDE_LOCK_TO_IN = 0x8;

    private static final int TASK_FLAGS_OVERRIDE_ARGS = 0x10;

	/**
	 * Returns the queued task, or null when there is no "mcro" bundle or the task is rejected.
	 * Checks run in this order: monitor disabled (only for unpaused tasks), abort-type copy, no
	 * actions, mismatched nesting, overlapping blocks, then queue full.
	 */
	private Task createTask(Bundle b, boolean fromUI) {
        Bundle taskBundle = b.getBundle("mcro");
        Task t = null;

        if (taskBundle == null) {
            TaskerLog.logInfo("E", "handleNewTask: null task bundle");
        } else
        {
            Task newTask = new Task(new ActionData(taskBundle));

            int flags = (b == null) ? 0 : b.getInt("flags", 0);
            int preassignedID = (b == null) ? -1 : b.getInt("gid", -1);

            TaskerLog.logInfo("E", "handleNewTask: fromUI: " + fromUI);

            // Bit 0x1 set means paused; a paused task skips the monitor-enabled check.
            boolean running = (flags & TASK_FLAGS_PAUSE) == 0;

            if (running && !MonitorService.isEnabled(this)) {
                notifyWarningMessage(getString(R.string.msg_tasker_disabled) + " (" + newTask.getDisplayName() + ")");
                notifyRejected(newTask, Task.RunStatus.RejOff);
            } else if ((newTask.getRepeatType() == 0) && removeTasksMatching(newTask, false)) {

                TaskerLog.logInfo("E", "onStart: ignoring new abort-type task " + newTask.getDisplayName() + ", already in queue");
                TaskerLog.logInfo("E", newTask.toDebugString(getResources()));

                notifyRejected(newTask, Task.RunStatus.RejCopy);

                try {
                    dispatchUpdate(newTask.getId(), newTask.getLastResultCode(), 16);
                    dispatchProgress(newTask.getLastResultCode(), newTask.getFlags());
                } catch (Throwable t1) {
                    TaskerLog.logInfo("E", "Could notify action finished on rejected task");
                }

            } else if (newTask.getActionCount() == 0) {
                TaskerLog.logError("E", "onStart: ignoring no-actions task " + newTask.getDisplayName());
                TaskerLog.logInfo("E", newTask.toDebugString(getResources()));
                RunLog.logTask(this, prefs, Task.RunStatus.RejBad, newTask);
                notifyRejected(newTask, Task.RunStatus.RejBad);
            } else if (!newTask.isValidNesting()) {
                TaskerLog.logError("E", "onStart: ignoring task with mismatched elses" + newTask.getDisplayName());
                notifyRejected(newTask, Task.RunStatus.RejBad);
            } else if (!newTask.blocksAreValid(true)) {
                TaskerLog.logError("E", "onStart: ignoring overlapping-blocks task " + newTask.getDisplayName());
                notifyRejected(newTask, Task.RunStatus.RejBad);
            }  else {
                newTask.setEndTime(System.currentTimeMillis());

                // This runs before the size check, so the replacement test happens ahead of the
                // queue limit.
                if (newTask.getRepeatType() == 1 && removeTasksMatching(newTask, true)) {
                    TaskerLog.logInfo("E", "onStart: replaced existing task " + newTask.getDisplayName());
                }

                int taskQueueSize = taskQueue.size();
                // The limit comes from pref "mqt", default 10. With 10 tasks queued, an 11th is
                // rejected because the test is >=.
                int maxQueue = prefs.getInt("mqt", 10);
                if (taskQueueSize >= maxQueue) {
                    notifyWarningResource(R.string.fi_tasks_queued, taskQueueSize, newTask.getDisplayName());
                    // diagnose
                    dumpQueue();

                    notifyRejected(newTask, Task.RunStatus.RejMaxQ);
                } else {
                    // Only accepted tasks use up a number. Starting from 1, the third accepted
                    // task gets exeID 3 and, with no "gid" extra, resume id 3.
                    int exeID = retryCount;
                    retryCount++;

                    newTask.setLastResultCode(exeID);

                    if (preassignedID == -1)
                        preassignedID = exeID;

                    newTask.setResumeId(preassignedID);

                    if ((flags & TASK_FLAGS_RESET_ALARMS) > 0)
                        newTask.markResetAlarms();
                    if ((flags & TASK_FLAGS_CLEAR_ALARMS) > 0)
                        newTask.markClearAlarms();
                    if ((flags & TASK_FLAGS_OVERRIDE_ARGS) > 0)
                        newTask.setOverrideArgs(true);
                    if ((flags & TASK_FLAGS_OVERRIDE_LOCK_TO_IN) > 0)
                        newTask.markOverrideLock();

                    // allow resuming middle of task
                    if (b.containsKey("ppi"))
                        newTask.setRunningIndex(b.getInt("ppi"));
                    if (b.containsKey("ppri"))
                        newTask.setPriority(b.getInt("ppri"));

                    if (TaskerLog.isLogging()) {
                        TaskerLog.logInfo("E", "got task " + newTask.getDisplayName() +
                                " pID: " + newTask.getRunningIndex() +
                                "  exeID " + exeID + " Pri: " + newTask.getPriority() + " " + newTask.describe(getResources(), false));

                    }

                    newTask.setCurrentAction(0);
                    newTask.setState(2);

                    // scene variables
                    if (b.containsKey("sc")) {
                        String varSaverName = b.getString("sc");
                        newTask.setOutputName(varSaverName);
                        Bundle varSaverState = SceneManager.getSceneState(varSaverName);
                        if (varSaverState != null)
                            newTask.restoreVariables(varSaverState);
                    }

                    // passed in variables
                    if (b.containsKey("lvars")) {

                        Bundle passedParams = b.getBundle("lvars");
                        if (passedParams == null)
                            TaskerLog.logWarning("E", "ignoring LOCAL_VARS extra with null bundle");
                        else {
                            Set<String> keys = null;
                            try {
                                // Reading the keys can throw while the bundle unparcels. Any such
                                // exception leaves keys null, and all passed values are skipped.
                                keys = passedParams.keySet();
                            } catch (IllegalArgumentException e) {
                                TaskerLog.logErrorThrowable("E", "handleNewTask/localVars", e);
                            } catch (Exception e2) {
                                TaskerLog.logErrorThrowable("E", "handleNewTask/localVars", e2);
                            }

                            if (keys != null) {
                                for (String key : keys) {
                                    if (key == null) {
                                        TaskerLog.logWarning("E", "handleNewTask: ignoring null paramName");
                                        continue;
                                    }
                                    // These reserved keys set task options and never become local
                                    // variables.
                                    if (key.equals("return")) {
                                        newTask.setTag(passedParams.getString(key));
                                    } else if (key.equals("allow_child_ovvvreeeww")) {
                                        newTask.setAllowChildOverwrite(Boolean.valueOf(passedParams.getBoolean(key)));
                                    } else if (key.equals("structure_return_var")) {
                                        newTask.setStructureReturnVar(Boolean.valueOf(passedParams.getBoolean(key)));
                                    } else if (VariableNames.isNumeric(key)) {
                                        int i = passedParams.getInt(key);
                                        if (i == 0) {
                                            newTask.removeLocalVariable(key);
                                        } else
                                            newTask.setLocalIntVariable(key, i);
                                    } else {
                                        // getString returns null for a missing or non-String
                                        // value, which removes the variable instead of setting it.
                                        String paramValue = passedParams.getString(key);
                                        if (paramValue == null) {
                                            newTask.removeLocalVariable(key);
                                        } else
                                            newTask.setLocalVariable(key, paramValue);
                                    }
                                }
                            }
                        }
                    }

                    // Set after the passed variables, so a passed "%priority" is overwritten with
                    // the task's real priority.
                    newTask.setLocalVariable("%priority", String.valueOf(newTask.getPriority()));

                    helper.applyProfileVariables(newTask);

                    helper.onTaskReady(newTask);

                    // The task is queued before it is offered to taskChannel and before the worker
                    // is started, so both see it in the queue.
                    taskQueue.addItem(newTask);

                    CoroutineCompat.offerValueSafely(taskChannel, newTask);

                    refreshTaskSets();

                    updateOngoingNotification();

                    dumpQueue();

                    RunLog.logTask(this, prefs, Task.RunStatus.Running, newTask);
                    TaskerLog.logInfo("E", "check work thread, timeToLeave: " + cancelled);
                    // Only fromUI callers start the worker; processIntent always passes true.
                    if (fromUI) {
                        startWorkThread(newTask);
                    }

                    t = newTask;

                    dispatchUpdate(newTask.getId(), exeID, newTask.getFlags());
                }
            }
        }
        return t;
    }

    /**
     * Does nothing once the service is cancelled. With an unknown state the old thread gets up to
     * 200 ms to end before a new one starts. A terminated thread, or one whose own cancelled flag
     * is set, is replaced. A waiting or timed-waiting thread is interrupted so it picks up the new
     * task. A running thread without the flag is left alone.
     */
    private void startWorkThread(Task mostRecentTask) {
        synchronized(cancelled) {
            if (!cancelled) {

                boolean newThread = false;
                // do we need a new thread?
                if (workThread == null) {
                    TaskerLog.logInfo("E", "workthread null");
                    newThread = true;
                } else {
                    TaskerLog.logInfo("E", "ui sync stoplock");
                    synchronized (lock) {
                        TaskerLog.logInfo("E", "ui insync stoplock");
                        Thread.State t = Utils.getThreadState(workThread);
                        TaskerLog.logInfo("E", "tstate: " + String.valueOf(t));
                        if (t == null) {
                            // state unknown: wait a little for it to end, then start a new one
                            TaskerLog.logWarning("E", "receive task " + mostRecentTask.getDisplayName() + ": t unknown, try join, start new ");

                            try {
                                workThread.join(200);
                            } catch (Exception e) {
                                TaskerLog.logThrowable("E", "join exception", e);
                            }
                            newThread = true;
                        } else if (t.equals(Thread.State.TERMINATED)) {
                            newThread = true;
                        } else if (t.equals(Thread.State.TIMED_WAITING)) {
                            workThread.interrupt();
                        } else if (t.equals(Thread.State.WAITING)) {
                            workThread.interrupt();
                        } else if (workThread.cancelled) {
                            newThread = true;
                            TaskerLog.logInfo("E", "workthread exiting, join");
                            try {
                                workThread.join();
                            } catch (InterruptedException e) {
                                TaskerLog.logThrowable("E", "join exception", e);
                            }
                        }
                    }
                    TaskerLog.logInfo("E", "ui postsync stoplock");
                }

                if (newThread) {
                    workThread = new WorkerThread(null, cleanupRunnable, ExecuteService.class.getSimpleName());
                    workThread.setPriority(Thread.MIN_PRIORITY);
                    workThread.start();
                    TaskerLog.logInfo("E", "started new thread");
                }
            }
        }
    }

    public void notifyErrorResource(int res, Object ... vars) {
        logErrorMessage(true, ResourceUtil.getString(this, res, new Object[0]), vars);
    }

    private void notifyErrorMessage(String message, Object... vars) {
        logErrorMessage(true, message, vars);
    }

    private void logErrorResource(boolean popUp, int res, Object ... vars) {
        logErrorMessage(popUp, ResourceUtil.getString(this, res, new Object[0]), vars);
    }

    /**
     * A "." is appended before formatting. The popup appears only when popUp is true and pref
     * "tEnable", default true, is on.
     */
    private void logErrorMessage(boolean popUp, String message, Object... vars) {
        String m = Utils.format(message + ".", vars);
        if (popUp && prefs.getBoolean("tEnable", true)) {
            sendNotification(ResourceUtil.getString(this, R.string.word_error, new Object[0]), m, 1);
        }
        TaskerLog.logErrorIf("E", popUp, m);
    }

    /**
     * Holds the same lock that startWorkThread holds while inspecting the thread, so stopping and
     * thread inspection do not overlap.
     */
    private boolean stopSelfSynced(int id) {
        synchronized(lock) {
            return stopSelfResult(id);
        }
    }

    public void notifyWarningResource(int res, Object ... vars)
    {
        notifyWarningMessage(ResourceUtil.getString(this, res, new Object[0]), vars);
    }

    private void notifyWarningMessage(String message, Object... vars) {
        String m = Utils.format(message + ".", vars);
        if (prefs.getBoolean("tEnable", true))
            sendNotification(ResourceUtil.getString(this, R.string.word_warning, new Object[0]), m, 0);

        TaskerLog.logWarning("E", m);
    }

    /**
     * The rejection is always written to the run log; the warning popup appears only when clients
     * are bound.
     */
    private void notifyRejected(Task newTask, Task.RunStatus rs) {
        RunLog.logTask(this, prefs, rs, newTask);

        if (hasClients())
            notifyWarningMessage("Not running task \"" + newTask.getDisplayName() + "\": " + rs.getDescription(this));
    }

    private void sendNotification(String title, String text, int urgency) {
        Message msg = notificationHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ti", title);
        // Text longer than 4095 characters is cut, so a 5000-character message keeps its first
        // 4095.
        text = text.substring(0, Math.min(text.length(), 4095));
        bundle.putString("tx", text);
        bundle.putInt("l", urgency);
        msg.setData(bundle);
        notificationHandler.sendMessage(msg);

        // Each notification also calls Alarms.setIn with 20000 ms.
        Alarms.setIn(this, 20000l);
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
                    if (!isProxyMode())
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
                        setLight(String.valueOf(t.getLastResultCode()), t.getFlags());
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
                    setLight(String.valueOf(t.getLastResultCode()), t.getFlags());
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

    public String evaluateText(Action action, int param, Bundle bundle) {
        return readActionParam(this, action, param, bundle);
    }

    private void logNoTask(String msg) {
        logTaskStatus(msg, null);
    }

    private void logTaskStatus(String msg, Task task) {
        if (task == null) {
            TaskerLog.i("Ew", msg);
        } else {
            TaskerLog.i("Ew", "Task " + task.getDisplayName() + ": " + msg);
        }
    }

    /**
     * Returns -1 when the wait ends the action (exeStatus 30), -2 when the task must come back and
     * run this action again, and -3 when the wait length could not be evaluated.
     */
    private int doWaitAction(Action waitAction, int exeStatus, int queueSize, Bundle bundle, Task task) {
        int returnStatus;
        if (exeStatus == 30) {
            returnStatus = -1;
        } else {
            returnStatus = -2;
        }

        // This is the configured length minus the time already added to this action by
        // applyWaitTime. For example, a 5000 ms wait with 2000 ms already elapsed leaves 3000 ms.
        // A zero or negative result skips the wait.
        long waitTime = computeRemainingWait(waitAction, bundle);
        long now = System.currentTimeMillis();
        logTaskStatus("need wait for " + waitTime + "ms (task elapsed time: " + waitAction.getElapsed() + ")", task);
        if (waitTime == Long.MIN_VALUE) {
            returnStatus = -3;
        } else {
            // While any task name is active, the wait is cut short to the nearest future expiry in
            // lastRunTimes, so that expiry is handled on time. Past expiries are ignored.
            if (!this.activeTaskNames.isEmpty()) {
                synchronized (this.lastRunTimes) {
                    Iterator<Long> expiries = this.lastRunTimes.values().iterator();

                    while (expiries.hasNext()) {
                        long expiry = expiries.next();
                        if (now < expiry) {
                            long untilExpiry = expiry - now;
                            if (untilExpiry < waitTime) {
                                logTaskStatus("doWaitAction: have nearer wait step expiry, use that (" + untilExpiry + "ms)", task);
                                waitTime = untilExpiry;
                            }
                        }
                    }
                }
            }

            // Waits of 10 ms or less are not slept. The alarm fires 10 ms after the planned end,
            // so the service is woken even if the in-process wait does not return.
            if (waitTime > 10L) {
                setWaitAlarm(waitTime + 10L, task);
                boolean haveActiveTask;
                synchronized (this.taskQueue) {
                    haveActiveTask = hasActiveTask();
                }

                // The wakelock is only dropped during the wait when no task is actively running.
                // It is acquired again below whatever the wait outcome.
                if (!haveActiveTask && CallLogObserver.isHeld("E")) {
                    logTaskStatus("wait: release wakelock E", task);
                    CallLogObserver.release(this, "E");
                }

                boolean doAgain;
                synchronized (this.taskQueue) {
                    // queueSize is the counterAe value captured when this task was chosen. A
                    // mismatch means a task arrived since then, so the wait is skipped and the
                    // queue choice is redone.
                    if (queueSize != this.counterAe) {
                        logTaskStatus("doWaitAction: new task since queue choice, go back and choose again", task);
                        doAgain = true;
                    } else {
                        doAgain = false;
                    }
                }

                int[] exeIds = null;
                if (!doAgain) {
                    logTaskStatus("do wait", task);
                    this.helper.execute(() -> {
                        postDoingWait(task);
                    });
                    logTaskStatus("getting queue exe ids", task);
                    // The result codes are captured before sleeping, so only tasks already queued
                    // at this point get the waited time added.
                    exeIds = this.getQueueExeIds();
                    logTaskStatus("doing wait for " + waitTime + "ms", task);
                    doAgain = this.waitMillisWithTrace(waitTime, task);
                    logTaskStatus("finished wait, ok: " + doAgain, task);
                }

                CallLogObserver.acquire(this, "E", !haveActiveTask, false);
                if (doAgain) {
                    logTaskStatus("set do again", task);
                    returnStatus = -2;
                }

                this.setWaitPending(doAgain, task, "doAgainFlag");
                long waited = System.currentTimeMillis() - now;
                // The measured wall-clock time is added, not the requested time. An early wake-up
                // therefore leaves the remainder for the next pass.
                this.applyWaitTime(waited, exeIds);
                // An alarm of 0 clears the backup alarm set before the wait.
                this.setWaitAlarm(0L, task);
            }
        }

        // The elapsed time is reset once the wait completes, so the same action starts from zero
        // the next time it runs.
        if (returnStatus == -1) {
            waitAction.resetElapsed();
            logTaskStatus("returnStatus is ACTION_EXECUTE_STATUS_OK", task);
            this.setWaitPending(false, task, "ACTION_EXECUTE_STATUS_OK");
        }

        return returnStatus;
    }

    private void postDoingWait(Task task) {
        this.logTaskStatus("marking wait pending as false because !doAgainFlag", task);
        this.setWaitPending(false, task, "because !doAgainFlag");
        this.logTaskStatus("Posting DoingWait", task);
        EventBusRx.post(new HelperExecuteService.ServiceStartedEvent());
        this.logTaskStatus("Posted DoingWait", task);
    }

    private void setWaitPending(boolean pending, Task task, String label) {
        this.waitActionPending = pending;
        this.logTaskStatus("Set isWaitActionPending " + label + " to " + pending, task);
    }

    /**
     * This is a snapshot taken under the queue lock. The queue may change as soon as the lock is
     * released.
     */
    private int[] getQueueExeIds() {
        synchronized (this.taskQueue) {
            int[] exeIds = new int[this.taskQueue.size()];

            for (int i = 0; i < this.taskQueue.size(); ++i) {
                exeIds[i] = this.taskQueue.elementAt(i).getLastResultCode();
            }

            return exeIds;
        }
    }

    // Adds the time spent waiting to the current action of each queued task that was present before the wait.
    private void applyWaitTime(long diff, int[] exeIds) {
        synchronized (this.taskQueue) {
            for (Iterator iterator = this.taskQueue.iterator(); iterator.hasNext();) {
                Task task = (Task) iterator.next();
                if (!task.hasPendingIds() && (exeIds == null || Utils.indexOf(task.getLastResultCode(), exeIds) != -1)) {
                    Action waitAction = task.getCurrentAction();
                    if (waitAction != null) {
                        waitAction.addElapsed(diff);
                    }
                }
            }
        }
    }

    private long computeWaitMillis(Action action, Bundle bundle) {
        int milliseconds = this.runWithFlags(action, 0, true, false, bundle);
        int seconds = this.runWithFlags(action, 1, true, false, bundle);
        int minutes = this.runWithFlags(action, 2, true, false, bundle);
        int hours = this.runWithFlags(action, 3, true, false, bundle);
        int days = this.runWithFlags(action, 4, true, false, bundle);
        // Integer.MAX_VALUE from any field means that field could not be evaluated. Long.MIN_VALUE
        // is the sentinel that callers check.
        if((milliseconds == Integer.MAX_VALUE || seconds == Integer.MAX_VALUE || minutes == Integer.MAX_VALUE || hours == Integer.MAX_VALUE || days == Integer.MAX_VALUE)) {
            return Long.MIN_VALUE;
        }

        // Each term is widened to long before multiplying, because 30 days alone is 2,592,000,000
        // ms, which exceeds the int range. For example, 1 minute, 30 seconds and 500 ms gives 500
        // + 30000 + 60000 = 90500 ms.
        long totalMillis = milliseconds + (long)seconds * 1000L + (long)minutes * 60L * 1000L + (long)hours * 3600L * 1000L + (long)days * 86400L * 1000L;
        return totalMillis;
    }

    private long computeRemainingWait(Action action, Bundle bundle) {
        long totalTimeWaited = this.computeWaitMillis(action, bundle);
        // The sentinel must pass through unchanged. Subtracting from Long.MIN_VALUE would wrap to
        // a large positive wait.
        return totalTimeWaited == Long.MIN_VALUE ? Long.MIN_VALUE : totalTimeWaited - action.getElapsed();
    }

	private void logTaskMessage(String msg, Task task) {
		if (task == null) TaskerLog.debug("E", msg);
		else TaskerLog.debug("E", "Task " + task.getDisplayName() + ": " + msg);
	}

	private void setWaitAlarm(long time, Task task) {
		AlarmManager am = (AlarmManager) ServiceUtil.getService(this, Context.ALARM_SERVICE, "E", "setWA");

		final String mess = "set wait alarm for " + time + "ms";

		logTaskMessage(mess, task);

		if (am != null) {
			synchronized (alarmLock) {
				// Zero cancels any pending wait alarm. Negative times and times under 2 s leave
				// the alarm state unchanged.
				if (time == 0)
					cancelWaitAlarm(am, "setWaitAlarm");
				else {
					if (time < 0)
						TaskerLog.debug("E", "not setting wait alarm for negative time " + time + "ms");
					else {
						if (time < 2 * 1000L) {
							TaskerLog.debug("E", "don't bother setting wait alarm for < 2s");
						} else {
							Intent intent = buildAlwaysOnIntent(this);
							int flags = TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT, intent);
							// FLAG_CANCEL_CURRENT replaces any earlier wait alarm intent, so only
							// one wait alarm is pending at a time.
							waitAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

							waitEndTime = System.currentTimeMillis() + time;
							scheduleAlarm(am, "set");
						}
					}
				}
			}
		}
	}

	private void scheduleAlarm(AlarmManager am, String ctx) {
		// Whether the alarm wakes the device depends on TimeCondition and on the current screen
		// state.
		setAlarmWakeup(am, TimeCondition.shouldWake(this, isScreenOn3()), ctx);
	}

	@SuppressWarnings("deprecation")
	private boolean isScreenOn3() {
		PowerManager pm = (PowerManager) ServiceUtil.getService(getApplicationContext(), Context.POWER_SERVICE, "E", "screenOn");
		return pm.isScreenOn();
	}

	private void setAlarmWakeup(AlarmManager am, boolean screenOn, String ctx) {
		TimeCondition.setAlarm(am, 0, waitEndTime, waitAlarmIntent, screenOn, "E/" + ctx);
	}

	final boolean isFixFinished() {
		synchronized (ioLock) {
			// A fix still in progress is stopped once the "Fix Group" deadline has passed. A
			// missing or null deadline also counts as passed, so the flags cannot stay set
			// forever.
			if (fixGroupBusy || fixGroupWaiting) {
				Long timeoutTimestamp = 0L;
				boolean serviceFound;
				// lastRunTimes is guarded by its own monitor here and where the "Fix Group"
				// deadline is stored.
				synchronized (lastRunTimes) {
					serviceFound = lastRunTimes.containsKey("Fix Group");
					timeoutTimestamp = lastRunTimes.get("Fix Group");
				}

				if (!serviceFound || timeoutTimestamp == null || System.currentTimeMillis() > timeoutTimestamp) {
					TaskerLog.debug("E", "fix timed out, force stop");
					removeLocationListeners(true, true, true, true);
				}
			}

			// Checked after the timeout step, which may just have cleared both flags.
			boolean finished = !fixGroupBusy && !fixGroupWaiting;

			if (finished) {
				TaskerLog.debug("E", "fix finished, remove wait step");
				removeWait("Fix Group");
			}

			return finished;
		}
	}

	public void onUtteranceCompleted(String utterance, String filenameS, boolean error) {
		TaskerLog.debug("E", "onUtteranceCompleted: " + utterance + " id: " + filenameS + " err: " + error);

		synchronized (ttsLock) {
			if (textToSpeech != null) {
				TaskerLog.debug("E", "TTS shutdown");
				VariableUtil.refreshVariable(this, 76);

				File finalFile = null;
				// The output file is moved to a ".save" name while the engine is shut down and
				// renamed back afterwards. The results of the renames are not checked.
				if (outputFile != null) {
					finalFile = new File(outputFile.toString() + ".save");
					outputFile.renameTo(finalFile);
				}

				if (Settings.useHelperTtsShutdown(this)) {
					helper.shutdownTts(this.textToSpeech);
				}
				textToSpeech = null;

				if (finalFile != null)
					finalFile.renameTo(outputFile);
			}

			outputFile = null;

			abandonSpeechAudioFocus();
		}

		// An error is recorded against the current action of the speech task, and the task ends
		// only if that action aborts on error. The speech wait is removed in every case.
		if (error) {
			Task speechTask = this.tasksByName.get("Speech Group");
			if (speechTask != null) {
				Action action = speechTask.getAction();
				if (action != null) {
					String mess = getString(R.string.word_unknown);
					speechTask.setActionError(speechTask.getAction(), mess);
					if (action.abortsOnError())
						speechTask.finish(true);
				}
			}
		}

		removeWait("Speech Group");
	}

	/**
	 * The worker: takes the next task, runs its current action and acts on the result code until
	 * the queue is empty or the service is leaving.
	 */
	private void runWorkLoop() {
		TaskerLog.logInfo("E", "work thread start");
		while (true) {
			while (!cancelled) {
				Task task;
				synchronized (taskQueue) {
					removeFinishedTasks();
					unpauseStaleTasks();
					if (taskQueue.size() == 0) {
						break;
					}
					for (String key : new ArrayList<>(activeTaskNames)) {
						isStillWaiting(key);
					}
					task = chooseNextTask();
					chosenAtStart = counterAe;
				}
				if (task == null) {
					// every task waits on something: sleep until kicked or the next check
					waitMillisWithTrace(1000, null);
					continue;
				}
				Action action = task.getCurrentAction();
				ActionResult ar;
				try {
					ar = runAction(task, action, task.getActionIndex(), 0);
				} catch (Exception e) {
					TaskerLog.logErrorThrowable("E", "action " + (action == null ? "?" : action.getName()), e);
					ar = new ActionResult(-3);
				}
				if (action == null || task.isFinished()) {
					continue;
				}
				if (ar.code >= 0) {
					// a goto: run the target next
					task.setCurrentAction(ar.code);
				} else if (ar.code == -3) {
					action.setStatus(Action.ActionStatus.Err);
					if (action.abortsOnError()) {
						TaskerLog.logError("E", task.getDisplayName() + ": " + action.getName() + " failed, stop task");
						task.finish(true);
					} else {
						task.advance();
					}
				} else if (ar.code != -2) {
					task.advance();
				}
				if (!task.isFinished() && task.getCurrentAction() == null) {
					task.finish(false);
				}
			}
			tidyUpExeThread();
			synchronized (taskQueue) {
				// a task queued during the tidy-up runs on this thread; otherwise startWorkThread
				// sees the flag and starts a new one
				if (cancelled || taskQueue.size() == 0) {
					((WorkerThread) Thread.currentThread()).cancelled = true;
					break;
				}
			}
		}
		TaskerLog.logInfo("E", "work thread end");
	}

	/**
	 * Runs the action's handler and returns its result code: -1 done, -2 run the current action
	 * again, -3 error, -5 done without wait, or a 0-based action index to go to.
	 */
	private ActionResult executeAction(Action action, Task task, int elseNesting, int inBlockCondNesting) {
		ActionResult ar = new ActionResult(-1);
		Bundle vars = task.getLocalVars();
		String name = action.getName();
		int code = action.getCode();
		try {
			switch (code) {
				case ActionSpecs.WAIT:
				case ActionSpecs.WAIT_UNTIL:
					ar.code = doWaitAction(action, code, chosenAtStart, vars, task);
					break;
				case ActionSpecs.END_IF:
					// only marks where a block ends
					break;
				case ActionSpecs.FOR:
					ar.code = doFor(name + ": ", action, new TaskRunContext(task), vars, task);
					if (ar.code == -1) {
						action.incrementCounter();
					} else if (ar.code == -6) {
						// no values left: leave the loop after its End For
						skipToEndOfBlock(task, ActionSpecs.FOR, -1, ActionSpecs.END_FOR, true);
						ar.code = -1;
					}
					break;
				case ActionSpecs.GOTO:
					ar.code = resolveJumpTarget(task.getDisplayName(), action, task, task.getActionIndex(), vars);
					break;
				case ActionSpecs.PERFORM_TASK:
					ar.code = runTask(name, action, task, vars, ar);
					if (ar.code != -3) {
						ar.code = -1;
						startChildTask(task, ar.task);
					}
					break;
				case ActionSpecs.VARIABLE_SET:
					ar.code = evaluateAndStoreVariable(this, name, action, true, vars, task);
					break;
				case ActionSpecs.CREATE_SCENE:
					ar.code = doCreateScene(name, evaluateArg(action, 0, vars), vars);
					break;
				case ActionSpecs.SHOW_SCENE:
					// no test runs, profile entry or lock screen display here
					ar.code = doShowScene(name, action, false, task.getDisplayName(), task.getPriority(), false, false, vars, task);
					break;
				case ActionSpecs.HIDE_SCENE:
					ar.code = doHideScene(evaluateArg(action, 0, vars), Scene.TransitionType.values()[getIntArg(action, 1)]);
					break;
				case ActionSpecs.DESTROY_SCENE:
					ar.code = doDestroyScene(evaluateArg(action, 0, vars));
					break;
				case ActionSpecs.TEST_SCENE:
					ar.code = doTestScene(task, evaluateArg(action, 0, vars), getIntArg(action, 1), action.getStringArg(2).getValue(), vars);
					break;
				case ActionSpecs.SCENE_DIALOG:
					ar.code = showScene(action, 1, 0, 2, task.getPriority(), vars, task);
					break;
				case ActionSpecs.SHOW_OVERLAY_CODE:
					ar.code = showOverlayCode(name, action, task.getPriority(), vars, task);
					break;
				case ActionSpecs.ELEMENT_CREATE:
					ar.code = runFileOperationWithFlag(action, vars);
					break;
				case ActionSpecs.ELEMENT_DESTROY:
					ar.code = runFileOperation(action, vars);
					break;
				case ActionSpecs.ELEMENT_VISIBILITY:
					ar.code = runEwAction(action, vars);
					break;
				case ActionSpecs.ELEMENT_MAP_CONTROL:
					ar.code = runElementLoad(action, vars);
					break;
				case ActionSpecs.ELEMENT_MAP_CONTROL_RETRY: {
					boolean[] results = new boolean[1];
					if (setElementMapControl(results, action, task, getIntArg(action, 2), (int) action.getCounter())) {
						action.resetCounter();
						ar.code = results[0] ? -1 : -3;
					} else {
						// run again, three times at most
						action.incrementCounter();
						ar.code = (action.getCounter() < 3) ? -2 : -3;
					}
					break;
				}
				case ActionSpecs.ELEMENT_WEB_CONTROL:
					ar.code = runElementOperation(action, vars);
					break;
				case ActionSpecs.SET_WIDGET_STATE:
					ar.code = setWidgetState(getIntArg(action, 2), evaluateArg(action, 0, vars), evaluateArg(action, 1, vars),
							getIntArg(action, 3), getIntArg(action, 4), getIntArg(action, 5), task.getId()) ? -1 : -3;
					break;
				case ActionSpecs.WIDGET_ELEMENT_VISIBLE:
				case ActionSpecs.WIDGET_ELEMENT_TEXT:
				case ActionSpecs.WIDGET_ELEMENT_TEXT_SIZE:
				case ActionSpecs.WIDGET_ELEMENT_TEXT_COLOUR:
				case ActionSpecs.WIDGET_ELEMENT_ALPHA:
				case ActionSpecs.WIDGET_ELEMENT_IMAGE:
				case ActionSpecs.WIDGET_ELEMENT_GRADIENT:
				case ActionSpecs.WIDGET_ELEMENT_STATE:
					ar.code = sendZoomElement(code, action, vars);
					break;
				case ActionSpecs.WIDGET_ELEMENT_POSITION:
				case ActionSpecs.WIDGET_ELEMENT_SIZE:
					ar.code = sendZoomBroadcast(code, action, vars);
					break;
				default:
					TaskerLog.logError("E", "unknown action code " + code);
					ar.code = -3;
					break;
			}
		} catch (ProfileVariables.ProfileVariableException e) {
			task.setActionError(action, e.getMessage());
			ar.code = -3;
		}
		return ar;
	}

	/**
	 * Queues a task started by Perform Task. The parent keeps the child's exe id as pending, so it
	 * waits while the child runs at its priority or higher.
	 */
	private void startChildTask(Task parent, Task child) {
		Intent intent = buildTaskIntentFull(this, child, 1, -1, -1, -1, null, null, parent.getDisplayName(), child.getLocalVars());
		Task queued;
		synchronized (taskQueue) {
			queued = createTask(intent.getExtras(), false);
		}
		if (queued != null) {
			parent.addPendingId(queued.getLastResultCode());
		}
	}

	private ActionResult runAction(Task task, Action action, int elseNesting, int inBlockCondNesting) {
		ActionResult ar = new ActionResult(-1);

		if (action == null) {
			TaskerLog.warn("E", "null action, end macro");
			task.finish(false);
		}
		else {
			int code = action.getCode();

			logAction("exe: " + task.getDisplayName(), action);

			// a wait that has already started skips condition evaluation
			boolean conditionSpecial = (code == 30) && (action.getWaitStartTime() != 0L);

			if (!action.isEnabled()) {
				// current enabled / disabled flags set for action, leave
				ar.code = -5;
			}
			else if (code == 43 && isConditionTrue(task, elseNesting)) {
				// an earlier branch of this if already ran, skip to its end
				skipToEndOfBlock(task, 37, -1, 38, false);
				ar.code = -1;
			}
			else if (!conditionSpecial &&
					(!GenericTypes.canEvaluate(this) || !action.conditionsMatch(this, true, task.getLocalVariables(),
							task.getParentVariables(), "doRunAction["+ action.getName()+"]"))) {
				// condition failed
				if (code == 37) {
					action.setConditionMet(false);
					skipToEndOfBlock(task, 37, 43, 38, false);
					ar.code = -1;
				}
				else if (code == 43) {
					setConditionState(task, elseNesting, false);
					skipToEndOfBlock(task, 37, 43, 38, false);
					ar.code = -1;
				}
				else if (code == 39) {
					skipToEndOfBlock(task, 39, -1, 40, true);
					ar.code = -1;
				}
				else if (code == 35) {
					action.markWaitStarted();
					ar = executeAction(action, task, elseNesting, inBlockCondNesting);
				}
				else {
					TaskerLog.debug("E", "condition failed");
					ar.code = -7;
				}
			}
			else if (code == 40) {
				// jump back to matching loop start
				skipToStartOfBlock(task, 39, 40, true);
				ar.code = -2;
			}
			else if (code == 35) {
				ar.code = -1;
			}
			else if (code == 37) {
				action.setConditionMet(true);
				ar.code = -1;
			}
			else if (code == 43) {
				setConditionState(task, elseNesting, true);
				ar.code = -1;
			}
			else {
				// run action normally
				ar = executeAction(action, task, elseNesting, inBlockCondNesting);
			}
		}

		return ar;
	}

	/**
	 * With no preceding condition header this returns true, so a stray else skips to the end of
	 * the block instead of running.
	 */
	private boolean isConditionTrue(Task task, int level) {
		List<Action> precedingConds = task.getActionsFrom(level, false, false, true);
		if (precedingConds.isEmpty()) {
			TaskerLog.warn("E", "task position " + level + ": else without header if");
			return true;
		} else {
			return precedingConds.get(0).isConditionMet();
		}
	}

	private void setConditionState(Task task, int level, boolean state) {
		List<Action> precedingConds = task.getActionsFrom(level, false, false, true);
		if (precedingConds.isEmpty()) {
			TaskerLog.warn("E", "task position " + level + ": else without header if");
		} else {
			precedingConds.get(0).setConditionMet(state);
		}
	}

	/**
	 * Moves forward to the block end that matches the current start. Start keys raise the nesting
	 * and end keys lower it. When nesting reaches zero the task is advanced past the end action,
	 * so execution resumes after it. A middle key such as else stops the scan only at the outer
	 * level (nesting 1), so an else inside a nested if is passed over. A code of -1 ends the scan
	 * at the end of the task.
	 */
	private void skipToEndOfBlock(Task task, int increasingKey, int middleKey, int decreasingKey, boolean clearInBetweenConditionStates) {
		// jump to a matching end of block, ignoring nested blocks in between
		int nesting = 1;
		while (true) {
			int key = task.peekNextActionCode();
			if (key == increasingKey) {
				nesting++;
			} else if (key == decreasingKey) {
				nesting--;
				if (nesting == 0) {
					task.advance();
					break;
				}
			} else {
				if ((key == middleKey) && (nesting == 1)) {
					break;
				} else if (key == -1) {
					break;
				}
			}
			task.advance();
			if (clearInBetweenConditionStates) {
				TaskerLog.debug("E", "in-between action: " + key + ": clear state");
				task.getAction().clearState();
			}
		}
		TaskerLog.debug("E", "skipToEndOfBlock, " + increasingKey + ", new action " + task.getActionIndex());
	}

	/**
	 * Mirror of skipToEndOfBlock going backwards. When nesting reaches zero the task steps back
	 * once more, so the next action run is the loop start itself and its condition is evaluated
	 * again.
	 */
	private void skipToStartOfBlock(Task task, int increasingKey, int decreasingKey, boolean clearInBetweenConditionStates) {
		// jump back to a matching start of block, ignoring nested blocks in between
		TaskerLog.debug("E", "skipToStartOfBlock, " + increasingKey);

		int nesting = 1;
		while (true) {
			int key = task.peekPreviousActionCode();
			if (key == decreasingKey) {
				nesting++;
			} else if (key == increasingKey) {
				nesting--;
				if (nesting == 0) {
					task.stepBack();
					break;
				}
			} else if (key == -1) {
				break;
			}
			task.stepBack();
			if (clearInBetweenConditionStates) {
				task.getAction().clearState();
			}
		}
	}

	private int maxTaskPriority() {
		// Returns Integer.MIN_VALUE when no active task is found in tasksByName or every such task
		// is suspended.
		int max = Integer.MIN_VALUE;
		Iterator<String> atni = activeTaskNames.iterator();
		while (atni.hasNext()) {
			String taskName = atni.next();
			Task task = tasksByName.get(taskName);
			if (task != null && !task.isSuspended()) {
				int tp = task.getPriority();
				if (tp > max)
					max = tp;
			}
		}
		return max;
	}

	/**
	 * clearVars unregisters and drops the listener. forceRemove only clears the busy or waiting
	 * step that isFixFinished polls. Passing clearVars false with forceRemove true keeps updates
	 * coming but reports the fix as finished.
	 */
	private void removeLocationListeners(boolean gps, boolean net, boolean clearVars, boolean forceRemove) {
		synchronized (ioLock) {
			LocationManager lm = (LocationManager) ServiceUtil.getService(this,
					Context.LOCATION_SERVICE,
					"E", "sgf");

			if (net) {
				if (clearVars && locationListener2 != null) {
					TaskerLog.debug("E", "remove Net listener");
					lm.removeUpdates(locationListener2);
					locationListener2 = null;
				}
				if (forceRemove) {
					fixGroupWaiting = false;
				}
			}

			if (gps) {
				if (clearVars && locationListener != null) {
					TaskerLog.debug("E", "remove GPS listener");
					lm.removeUpdates(locationListener);
					locationListener = null;
				}
				if (forceRemove) {
					fixGroupBusy = false;
				}
			}
		}
	}

	private boolean hasLocationListener() {
		return (locationListener != null) || (locationListener2 != null);
	}

	public void refreshTaskSets() {
		synchronized (runningTasks) {
			runningTasks.clear();
			enabledTasks.clear();

			// Only named tasks are tracked. enabledTasks is the subset of them that are reported.
			// Both sets are static and rebuilt from scratch on every call.
			for (Iterator ti = taskQueue.iterator(); ti.hasNext(); ) {
				Task t = (Task) ti.next();

				if (t.isNamed()) {
					String tname = t.getName();
					runningTasks.add(tname);
					if (t.isReported())
						enabledTasks.add(tname);
				}
			}
		}
		// Called after the lock on runningTasks is released.
		helper.setEnabledTaskNames(enabledTasks);
		VariableUtil.updateVariable(this, 77);
	}

    /**
     * Returns a 0-based action index. -1 from any lookup, including an unknown type, appends a
     * message and returns -3.
     */
    private int resolveJumpTarget(String task, Action action,
                                  Task taskObj,
                                  int index, Bundle vd) {
        final int result;

        int type = getIntArg(action, 0);

        int target = -1;

        switch (type) {
            case 0: // relative position
                target = runWithFlags(action, 1, true, false, vd);
                // Integer.MAX_VALUE means no usable number and maps to not found. Otherwise the
                // 1-based position becomes 0-based, so 3 gives 2.
                if (target == Integer.MAX_VALUE)
                    target = -1;
                else
                    target--;
                break;
            case 1: // label
                String label = evaluateArgForTask(action, 2, taskObj);
                if (TextUtils.isEmpty(label)) {
                    TaskerLog.logWarning("E", task + ": empty label");
                    target = -1;
                } else
                    target = taskObj.findActionByLabel(this, label, vd);
                break;
            case 2:
                // The search starts at the action before this one, so the current action can't
                // match itself.
                target = taskObj.findIndexBackward(index - 1, 39);
                break;
            case 3:
                // The search starts after this action, and the jump lands on the action following
                // the match.
                target = taskObj.findIndexForward(index + 1, 40) + 1;
                break;
            case 4:
                target = taskObj.findIndexForward(index + 1, 38);
                break;
        }

        if (target == -1) {
            taskObj.appendOutput("Target action doesn't exist.");
            result = -3;
        } else
            result = target;

        return result;
    }

    // Sets the loop variable to the value at the action's current counter position
    private int doFor(String errorPrefix, Action action, TaskRunContext taskRunContext, Bundle varsBundle, Task task) {
        String logFromPrefix = "E";
        String varName = action.getStringArg(0).getValue();
        String[] toksOuter = action.getStringArg(1).getValue().split("\\s*,\\s*");
        // The counter is a flat position across all comma-separated items, and each call yields
        // only the value at that position. Example: "1:3, a" has positions 0..3 giving 1, 2, 3, a.
        // Counter 3 yields "a" and counter 4 ends the loop.
        long thisLoop = action.getCounter();
        Log2.logInfo(logFromPrefix, "dofor " + varName + " loop, current index " + thisLoop);
        int status;
        String val = null;
        if (ViewUtil.isEmpty((Object[]) toksOuter)) {
            Log2.logWarning(logFromPrefix, errorPrefix + "no loop values");
            status = -3;
            ProfileLauncher.clearVariable(this, varName, false, false, varsBundle);
            action.resetCounter();
        } else {
            // intPattern is assigned before rangePattern, so the null check on rangePattern covers
            // both.
            if (rangePattern == null) {
                intPattern = Pattern.compile("-?\\d+");
                rangePattern = Pattern.compile("^(-?\\d+|%+[\\w&&[^_]][\\w0-9\\.]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?):(-?\\d+|%+[\\w&&[^_]][\\w0-9\\.]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)(:(-?\\d+|%+[\\w&&[^_]][\\w0-9\\.]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?))?$");
            }
            int loopNum = 0;
            for (String tokOuter : toksOuter) {
                boolean isRange = false;
                // A token such as "%a:%b" may not match the pattern literally. Its two parts are
                // resolved first, and the token counts as a range if the resolved pair matches.
                if (tokOuter.contains(":")) {
                    String[] items = tokOuter.split(Pattern.quote(":"));
                    String item0 = VariableNames.resolveFirstItem(items[0]);
                    String item1 = VariableNames.resolveFirstItem(items[1]);
                    isRange = item0 != null && item1 != null && rangePattern.matcher(item0 + ":" + item1).matches();
                }
                if (rangePattern.matcher(tokOuter).matches() || isRange) {
                    String[] toksRange = tokOuter.split(Pattern.quote(":"));

                    int right;
                    if (intPattern.matcher(toksRange[0]).matches()) {
                        right = Integer.parseInt(toksRange[0]);
                    } else {
                        // A variable that does not resolve to an integer makes parseInt throw
                        // NumberFormatException.
                        right = Integer.parseInt(ProfileLauncher.resolveVariable(this, toksRange[0], true, varsBundle));
                    }

                    int left;
                    if (intPattern.matcher(toksRange[1]).matches()) {
                        left = Integer.parseInt(toksRange[1]);
                    } else {
                        left = Integer.parseInt(ProfileLauncher.resolveVariable(this, toksRange[1], true, varsBundle));
                    }

                    int step;
                    boolean forward;
                    if (toksRange.length > 2) {
                        if (intPattern.matcher(toksRange[2]).matches()) {
                            step = Integer.parseInt(toksRange[2]);
                        } else {
                            step = Integer.parseInt(ProfileLauncher.resolveVariable(this, toksRange[2], true, varsBundle));
                        }
                        forward = step >= 0;
                    } else {
                        // Without a step, direction comes from the bounds, so "5:1" gives
                        // 5,4,3,2,1. With an explicit step, its sign alone sets the direction, so
                        // "1:5:-1" yields no positions at all.
                        forward = right <= left;
                        step = forward ? 1 : -1;
                    }
                    Log2.logInfo(logFromPrefix, "range: " + right + " -> " + left + " jump " + step + " positive= " + forward);
                    // A zero step would never reach the end bound. That range contributes no
                    // positions, and the next item carries on from the same loopNum.
                    if (step != 0) {
                        // loopNum counts positions across every item. After a match it equals
                        // thisLoop+1, so later items only advance it and never overwrite val.
                        for (int i = right; forward ? i <= left : i >= left; i += step) {
                            if (loopNum == thisLoop) {
                                val = String.valueOf(i);
                                loopNum++;
                                break;
                            }
                            loopNum++;
                        }
                    } else Log2.logWarning(logFromPrefix, errorPrefix + ": 0 increment specifier in " + tokOuter);
                } else if (ProfileLauncher.isVariableName(tokOuter) && tokOuter.endsWith(")")) {
                    List<String> listOfValues = ProfileLauncher.getArrayValues(this, tokOuter, varsBundle).getList();
                    Log2.logInfo(logFromPrefix, "expand variable value: " + tokOuter + " elements: " + String.valueOf(listOfValues.size()));
                    Iterator toksInner2 = listOfValues.iterator();
                    while (true) {
                        if (!toksInner2.hasNext()) {
                            break;
                        }
                        String value = (String) toksInner2.next();
                        if (loopNum == thisLoop) {
                            val = value;
                            loopNum++;
                            break;
                        }
                        loopNum++;
                    }
                } else {
                    // Any other item is tried as an expression. With no result, the item itself,
                    // with variables replaced, fills one position.
                    ExpressionEvaluator.init(this);
                    ExpressionEvaluator.ParsedValue parsedVal = ExpressionEvaluator.evaluate(null, tokOuter, ExpressionEvaluator.ValueType.Obj, taskRunContext, varsBundle,  null,  null, errorPrefix);
                    if (parsedVal == null || parsedVal.value == null) {
                        if (loopNum == thisLoop) {
                            val = ProfileLauncher.replaceVariables(this, tokOuter, varsBundle);
                        }
                        loopNum++;
                    } else {
                        // An array result gives one position per element, with null elements
                        // becoming "". A non-array result fills a single position.
                        String[] tokens = ExpressionEvaluator.toStringArray(parsedVal.value);
                        if (tokens != null) {
                            int length2 = tokens.length;
                            int i = 0;
                            while (i < length2) {
                                String tok = tokens[i];
                                if (loopNum == thisLoop) {
                                    if (tok == null) {
                                        tok = "";
                                    }
                                    val = tok;
                                    loopNum++;
                                    break;
                                }
                                loopNum++;
                                i++;
                            }
                        } else {
                            if (loopNum == thisLoop) {
                                val = parsedVal.value.toString();
                            }
                            loopNum++;
                        }
                    }
                }
            }
            // A null val means the counter is past the last position. The variable is cleared and
            // the counter reset, so the next entry into the loop starts again at position 0.
            if (val == null) {
                Log2.logInfo(logFromPrefix, "no value found, clear var and stop loop");
                status = -6;
                ProfileLauncher.clearVariable(this, varName, false, false, varsBundle);
                action.resetCounter();
            } else {
                Log2.logInfo(logFromPrefix, "new value: " + val);
                status = -1;
                setVariableStructured(varName, val, task, errorPrefix, StructuredOutputArgs.getStructureType(action));
            }
        }
        // thisLoop is the counter read on entry; this method does not advance it.
        Log2.logInfo(logFromPrefix, "dofor END, current index now " + thisLoop + " return status " + status);
        return status;
    }

    public String evaluateArg(Action action, int varNameRef, Bundle taskVars) {
        return ProfileLauncher.replaceVariables(this, action.getStringArg(varNameRef).getValue(), taskVars);
    }

    private String evaluateArgForTask(Action action, int varNameRef, Task task) {
        return evaluateArg(action, varNameRef,task.getVarsBundle());
    }

    public boolean getBooleanArg(Action action, int varNameRef, Bundle taskVars) {
        return action.getBooleanArg(varNameRef).resolve(this, taskVars);
    }

    public int getIntArg(Action action, int varNameRef) {
        return action.getIntArg(varNameRef).getIntValue();
    }

    private String evaluateString(String value, Task task) {
        return ProfileLauncher.replaceVariables(this, value, task.getVarsBundle());
    }

    private void setVariable(String name, String value, Task task, String errName) {
        setVariableStructured(name, value,task,errName,null);
    }

    private void setVariableStructured(String name, String value, Task task, String errName, StructureType structureType) {
        setVariableFull(name, value, task, errName, true, structureType);
    }

    private void setVariableFull(String name, String value, Task task, String errName, boolean allowSplit, StructureType structureType) {
        ProfileLauncher.setVariable(this, name, value, allowSplit, task.getVarsBundle(), errName, Integer.valueOf(task.getRepeatCount()), new Integer[]{Integer.valueOf(task.getRunningIndex())},Integer.valueOf(task.getId()), structureType);
    }

    private void notifyWaitingTasks(Task task) {
        int code = task.getLastResultCode();
        Iterator it = this.taskQueue.iterator();
        while (it.hasNext()) {
            Task task2 = (Task) it.next();
            // Only the first other task waiting on this result code is released; the method
            // returns after it.
            if (task2 != task && task2.isPendingId(code)) {
                task2.removePendingId(code);
                if(task.hasPendingIds())
                    task2.copyResultFrom(task);
                return;
            }
        }
    }

    private int doDestroyScene(String caller) {
        // Destroying a scene that does not exist still counts as success.
        if (!SceneManager.exists(caller)) {
            Log2.logInfo("E", "doDestroyScene: " + caller + ": doesn't exist");
            return -1;
        } else if (SceneManager.destroy(this, caller, true)) {
            return -1;
        } else {
            return -3;
        }
    }

    private long getDelayMillis(int millis) {
        // The argument is multiplied by 1000, so it is taken in seconds: 90 gives now + 90000 ms.
        // Widening to long first keeps large values from overflowing int.
        return System.currentTimeMillis() + (((long) millis) * 1000);
    }

    /**
     * Prepares a copy of the named task and passes it back in ecr.task; the stored task itself is
     * left unchanged. Returns -4 when structured output is asked for, otherwise -1. Returns -3
     * when the task is missing, the priority offset fails, or the return variable name does not
     * evaluate.
     */
    private int runTask(
            String eventName,
            Action action,
            Task task,
            Bundle scene,
            ActionResult ecr) {
        final int
            NAME = 0,
            VAR_VALUE = 1,
            PARAM_0 = 2,
            PARAM_1 = 3,
            RETURN_VAR_NAME = 4,
            STRUCTURE_OUTPUT_FLAG = 5,
            GEN_VARS_FLAG = 6,
            GEN_VARS_PREFIX = 7,
            DELETE_RETURN_VAR = 8,
            TRANSIENT_ARG_FLAG = 9,
            STRUCTURE_RETURN_VAR = 10,
            RC_ERROR = -3,
            RC_OK = -1,
            RC_STRUCTURE = -4;

        int localRC = RC_ERROR;

        String name = evaluateArg(action, NAME, scene);
        Task runTask = findProfile(eventName, name);

        // Set before the lookup, so the caller has the name even when the lookup fails.
        ecr.taskName = name;

        if(runTask == null) {
            final String message = CollectionUtil.getString(
                R.string.fi_no_task,
                this,
                new Object[]{name});
            task.setActionError(action, message);
            notifyErrorMessage(message, new Object[0]);
            localRC = RC_ERROR;
        } else {
            final Task runTaskClone = runTask.copy();
            final boolean rlsd = action.getBoolArg(TRANSIENT_ARG_FLAG).evaluate(this, scene);
            if(rlsd)
                runTaskClone.setFlag("allow_child_ovvvreeeww", rlsd);

            final boolean structureVarOutput = action.getBoolArg(STRUCTURE_RETURN_VAR).evaluate(this, scene);
            if (structureVarOutput) {
                runTaskClone.setFlag("structure_return_var", true);
            }

            ProfileVariables.fromBundle(scene);
            final boolean genVars =
                action.getBoolArg(GEN_VARS_FLAG).evaluate(this, scene);

            if (genVars) {
                final String vp =
                    action.getStringArg(GEN_VARS_PREFIX).getValue();
                CollectionUtil.exportVariables(scene, this, runTaskClone, vp);
            }

            // Evaluated against the calling task's local variables, not scene.
            int unique = runWithFlags(action, VAR_VALUE, true, false, task.getLocalVars());
            String returnVar = null;

            // Tests the raw argument. A name given that then evaluates to null is reported as an
            // error below.
            boolean returnParam = action.getStringArg(RETURN_VAR_NAME).getValue().length() > 0;

            if (returnParam) {
                returnVar = evaluateText(action, RETURN_VAR_NAME, scene);
            }

            if((returnParam && (returnVar == null)) || (unique == Integer.MAX_VALUE)) {
                task.setActionError(action, "Need Return Var Name");
                localRC = RC_ERROR;
            } else {
                localRC = action.getBoolArg(STRUCTURE_OUTPUT_FLAG).evaluate(this, scene)
                        ? RC_STRUCTURE
                        : RC_OK;
                // If basePriority gives 5 and the offset is 2, the child runs at 7.
                runTaskClone.setPriority(MonitorService.basePriority(task.getPriority()) + unique);

                // Arguments 2 and 3 become task parameters 1 and 2 (i - PARAM_0 + 1). An empty
                // argument leaves its parameter unset.
                for (int i = PARAM_0; i <= PARAM_1; i++) {
                    if (action.getStringArg(i).getValue().length() > 0) {
                        final String varValue = evaluateArgForTask(action, i, task);
                        runTaskClone.setParameter(Task.paramName(i - PARAM_0 + 1), varValue);
                    }
                }

                if (returnParam) {
                    runTaskClone.setParameter("return", returnVar);
                    // A local name is removed from scene; any other name is cleared as a global.
                    if (getBooleanArg(action, DELETE_RETURN_VAR, scene)) {
                        if (VariableUtil.isLocal(returnVar)) {
                            scene.remove(returnVar);
                        } else {
                            VariableUtil.clearGlobal(this, returnVar);
                        }
                    }
                }

                ecr.task = runTaskClone;
            }
        }
        return localRC;
    }

    private int setLight(String str, int i) {
        if (LightControl.isValid(str)) {
            LightControl.set(str, i);
            return -1;
        }
        TaskerLog.logWarning("E", "unknown light or bad configuration: " + str);
        return -3;
    }

    private void handleVoiceResults(Intent intent) {
        if (this.activeTaskNames.contains("Voice Group")) {
            int i = 0;
            StringBuilder stringBuilder = new StringBuilder();
            if (intent.hasExtra("android.speech.extra.RESULTS")) {
                ArrayList<String> arrayList = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                if (arrayList == null) {
                    TaskerLog.logInfo("E", "handleVoiceResults: null extra");
                } else {
                    TaskerLog.logInfo("E", "handleVoiceResults: " + arrayList.size() + " results");
                    // Results are joined with commas, so "call home" and "call Rome" become "call
                    // home,call Rome".
                    for (String str : arrayList) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(",");
                        }
                        stringBuilder.append(str);
                    }
                    Task task = this.tasksByName.get("Voice Group");
                    if (task == null) {
                        TaskerLog.logInfo("E", "no wait task for voice");
                    } else {
                        task.setResultText(stringBuilder.toString());
                    }
                    VariableUtil.setVariable(this, 92, stringBuilder.toString());
                    i = 1;
                }
            } else {
                TaskerLog.logInfo("E", "no voice recognition results");
            }
            // When no usable results came back, the voice task is finished and variable 92 is
            // cleared. The wait is removed either way.
            if (i == 0) {
                this.tasksByName.get("Voice Group").setFinished(true);
                VariableUtil.clearVariable(this, 92);
            }
            removeWait("Voice Group");
            return;
        }
        TaskerLog.logInfo("E", "ignoring voice results, not waiting for them");
    }

    private void handlePluginFinish(int result, Bundle extras, Task task) {
        boolean kick = false;
        synchronized (activeTaskNames) {
            TaskerLog.logInfo("E", "handlePluginFinish: taskExeID: " + task.getLastResultCode() + " result " + result);
            // Code 3 means the plugin's result is still pending, so the wait stays in place and
            // the worker is not woken.
            if (result == 3) {
                TaskerLog.logInfo("E", "pending result code");
            } else {
                removeWaitLocked(ActionSpecs.getKey((long) task.getLastResultCode()));
                try {
                    ConditionRegistry.storeVariables(extras, task.getVariables());
                } catch (ConcurrentModificationException e) {
                    TaskerLog.logError("E", "Couldn't write variables to result: " + e.toString());
                }
                Action currentAction = task.getCurrentActionObject();
                if (currentAction != null) {
                    currentAction.releaseListener();
                }
                Action.ActionStatus status;
                // Codes 0, 2 and anything from 10 up count as failure. A failure finishes the task
                // only when there is no current action or the action has side effects.
                if (result == 0 || result == 2 || result >= 10) {
                    String errMsg = "<none>";
                    if (task.hasExtras()) {
                        Bundle b = task.getVariables();
                        if (b.containsKey("%errmsg")) {
                            String err = b.getString("%errmsg");
                            if (err != null) {
                                errMsg = err;
                            }
                        }
                    }
                    TaskerLog.logInfo("E", "failure result code: " + result + " errmsg: " + errMsg);
                    try {
                        task.setErrorCode(result);
                    } catch (ConcurrentModificationException e2) {
                        TaskerLog.logError("E", "Couldn't store error code in result: " + e2.toString());
                    }
                    status = Action.ActionStatus.Err;
                    if (currentAction == null) {
                        TaskerLog.logWarning("E", "handlePluginFinish: no current action, exeID " + task.getLastResultCode());
                        task.setFinished(true);
                    } else if (currentAction.hasSideEffects()) {
                        task.setFinished(true);
                    }
                } else {
                    // Codes 3, -1, 1 and 4 are the known success codes. Any other code not caught
                    // above, such as 5 to 9, is only logged and still ends with OK status.
                    if (!(result == 3 || result == -1 || result == 1 || result == 4)) {
                        TaskerLog.logWarning("E", "unknown result code: " + result);
                    } else {
                        Uri callUri = (Uri) extras.getParcelable("net.ixletro.android.tasker.EXTRA_RESULT_CALL_URI");
                        if (callUri != null) {
                            AndroidUtil.openUri(this, callUri.toString(), false);
                        }
                    }
                    try {
                        task.setErrorCode(0);
                    } catch (Throwable e22) {
                        TaskerLog.logErrorThrowable("E", "can't store error code none ", e22);
                    }
                    status = Action.ActionStatus.OK;
                    StructuredOutputArgs.applyStructureType(task.getVariables(), task.getCurrentActionObject());
                }
                if (currentAction == null) {
                    TaskerLog.logWarning("E", "handlePluginFinish: no current action, index " + task.getCurrentAction());
                } else {
                    currentAction.setStatus(status);
                }
                kick = true;
            }
        }
        // The worker is woken outside the synchronized block, so it does not start while this
        // thread still holds the lock on activeTaskNames.
        if (kick) {
            kickWorkThread();
        }
    }

    private void handlePluginFinishFromIntent(Intent result) {
        int taskExeId = ConditionRegistry.getId(result);
        TaskerLog.logInfo("E", "handlePluginFinishFromIntent: id " + taskExeId);
        if (taskExeId != Integer.MAX_VALUE) {
            String taskKey = ActionSpecs.getKey((long) taskExeId);
            Task task;
            synchronized (activeTaskNames) {
                task = tasksByName.get(taskKey);
            }
            long start = System.currentTimeMillis();
            // A plugin can report back before its task is registered under this key, so this polls
            // about every 50 ms for up to one second (about 20 tries) before giving up on the
            // result.
            while (task == null && System.currentTimeMillis() - start < 1000L) {
                TaskerLog.logInfo("E", "plugin result before initialisation ? loop-a-little");
                waitMillis(50L);
                synchronized (tasksByName) {
                    task = tasksByName.get(taskKey);
                }
            }
            if (task == null) {
                TaskerLog.logInfo("E", "no wait task for plugin exe ID " + taskExeId);
            } else {
                handlePluginFinish(PluginIntents.BundleKeys.getResultCode(result), result.getExtras(), task);
            }
        }
    }

    private void stopAllScripts() {
        synchronized (jsInstances) {
            // Keys are copied first because stopScript removes entries from jsInstances while this
            // loop runs. The lock is reentrant, so the nested synchronized call is allowed.
            Object[] ids = jsInstances.keySet().toArray();
            for (Object id : ids)
                stopScript((Integer)id, false);
        }
    }

    void stopScript(int id, boolean fromError) {
        synchronized (jsInstances) {
            TaskerLog.logInfo("E", "stop JSI " + id + " error: " + fromError);

            ScriptRunner runner = jsInstances.get(id);

            if (runner == null) {
                if (!fromError)
                    TaskerLog.logWarning("E", "stopJSI: " + id + ": null");
            } else
                runner._stop();

            int actionCode;
            String name = ActionSpecs.getName(id);
            // Lock order here is jsInstances, then taskQueue; taskQueue also guards tasksByName.
            synchronized (taskQueue) {
                Task task = tasksByName.get(name);

                actionCode = -1;
                if (task != null) {
                    actionCode = task.getActionIndex();
                    if (fromError)
                        task.setFinished(fromError);
                }

                // The wait and task status are cleared even when no runner was registered for this
                // id.
                removeWait(name);

                if (task != null) {
                    task.setActionStatus(actionCode, fromError ? Action.ActionStatus.Err : Action.ActionStatus.OK);
                    ProfileVariables.restoreToTask(TaskerData.loadReadOnly(this), task);
                }
            }
            jsInstances.remove(id);

            TaskerLog.logInfo("E", "stopJSI " + id + " done");
        }
    }

    private void handleRunShell(Task task) {
        int taskExecID = task.getLastResultCode();

        Bundle result = ShellRunner.takeResult(taskExecID);
        if (result == null) {
            TaskerLog.warn("E", "no result bundle for taskExeID " + taskExecID);
        } else if (task.isFlag80Set()) {
            TaskerLog.log("E", "handleRunShell: task finished already (interrupted?), skip");
        } else {

            Action action = task.getCurrentActionItem();
            Bundle extras = task.getExtrasBundle();

            String label = evaluateArg(action, 0, extras);

            String stdout = evaluateText(action, 3, extras);
            String stderr = evaluateText(action, 4, extras);
            String level = evaluateText(action, 5, extras);

            // Bundle.getInt gives 0 when "res" is absent, so a result without an exit code is
            // treated as success below. The level variable is only written when the key exists.
            int res = result.getInt("res");
            Integer[] extraInfoParms = new Integer[] {task.getRunningIndex()};

            if (!TextUtils.isEmpty(level) && result.containsKey("res"))
                VariableUtil.setShellVariable(this, level, String.valueOf(res), true, extras,
                        "rshellA",
                        task.getRepeatCount(),
                        extraInfoParms,
                        task.getId());

            if (result.containsKey("out")) {
                List<String> out = result.getStringArrayList("out");

                // Nothing is written to the stdout variable or the sink when there are no output
                // lines.
                if (out.size() > 0) {

                    if (!TextUtils.isEmpty(stdout))
                        VariableUtil.setShellVariable(this, stdout,
                                ShellOutput.formatOutput(label,
                                        Utils.joinWithSeparator(out, '\n')),
                                true, extras,
                                "rshellB",
                                task.getRepeatCount(),
                                extraInfoParms,
                                task.getId());

                    if(task.isFlag8Set()) {
                        // The sink receives the same lines as the stdout variable, with newlines
                        // only between lines and none after the last.
                        Task.OutputSink sink = task.getOutputSink();
                        if (sink != null) {
                            boolean first = true;
                            for (String line : out) {
                                if (first) {
                                    first = false;
                                } else {
                                    sink.appendChar('\n');
                                }

                                sink.appendString(line);
                            }
                        }
                    }

                }
            }

            if (!TextUtils.isEmpty(stderr) &&
                    result.containsKey("err")) {
                List<String> err = result.getStringArrayList("err");

                if (err.size() > 0) {
                    VariableUtil.setShellVariable(this, stderr, ShellOutput.formatOutput(label, Utils.joinWithSeparator(err, '\n')),
                            true, extras,
                            "rshellFin",
                            task.getRepeatCount(),
                            extraInfoParms,
                            task.getId());
                }
            }

            int ai = task.getActionIndex();
            task.setErrorCode(res);
            // A non-zero exit ends the task only for actions with side effects; the action status
            // is Err either way.
            if (res != 0 && action.hasSideEffects())
                task.setFinished(true);
            task.setActionStatus(ai, res == 0 ?
                    Action.ActionStatus.OK : Action.ActionStatus.Err);
        }
    }

  public interface ExecuteListener {
    void onChange(int statusCode, int contextId, int index);

    void onPair(int actionStatusSize, int resIconSize);

    void onCounter(int type, int id, int ticker, int storedCode);

    void onSpan(int stackIndex, int taskId, int result, Action.ActionStatus actionStatus, SpannableStringBuilder logEntry, int actionLevel, int index);
  }

  private void dispatchProgress(int a, int b) {
    synchronized (listeners) {
      // This iterates a snapshot array, so a listener may add or remove listeners from inside
      // onPair without disturbing the loop.
      for (Object o : listeners.toArray()) {
        ((ExecuteListener) o).onPair(a, b);
      }
    }
  }

  /**
   * Removal is by identity and drops only the first occurrence. addListener allows duplicates, so
   * each add needs its own remove.
   */
  public void removeListener(ExecuteListener listener) {
    synchronized (listeners) {
      for (int i = 0; i < listeners.size(); i++)
        if (listeners.get(i) == listener) {
          listeners.remove(i);
          break;
        }
    }
  }

  public void addListener(ExecuteListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  private void dispatchUpdate(int status, int queuePos, int cic) {
    synchronized (listeners) {
      for (ExecuteListener listener : listeners) {
        listener.onChange(status, queuePos, cic);
      }
    }
  }

  public void finishGroup(int taskIndex, boolean disable, boolean a3) {
    boolean didAny = false;

    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        // Tasks in a group are matched by getResumeId. The work thread is kicked outside the lock,
        // and only when a3 is set and at least one task was finished.
        if (t.getResumeId() == taskIndex) {
          TaskerLog.logInfo("E", "task " + t.getLastResultCode() + ": in group " + taskIndex + ", finish");
          t.setFinished(disable);
          didAny = true;
        }
      }
    }
    if (a3 && didAny) {
      kickWorkThread();
    }
  }

    /**
     * Creates the receiver only when switching on with none present, and unregisters and drops it
     * when switching off. Registration runs on every call with on set.
     */
    private void setScreenReceiver(boolean on) {
        if (receiver == null) {
            if(on) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            String action = intent.getAction();
                            if (action != null) {
                                if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(
                                    Intent.ACTION_SCREEN_OFF)) {
                                    AlarmManager alarmManager = (AlarmManager) ServiceUtil
                                        .getServiceOrLog(
                                            ExecuteService.this,
                                            Context.ALARM_SERVICE,
                                            "E",
                                            action
                                        );

                                    synchronized (alarmLock) {
                                        long timeTo = waitEndTime - System.currentTimeMillis();
                                        TaskerLog.logInfo("E",
                                            action +
                                                ": have intent: " +
                                                (waitAlarmIntent != null) +
                                                " time to: " + timeTo);
                                        // Only re-arms the wait alarm when one is pending and more
                                        // than one second remains.
                                        if (waitAlarmIntent != null &&
                                            timeTo > 1000) {
                                            scheduleAlarm(alarmManager, action);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            }
        }
        else {
            if (!on) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        }

        if(on) {
            IntentFilter intentf = new IntentFilter();
            intentf.addAction(Intent.ACTION_SCREEN_OFF);
            intentf.addAction(Intent.ACTION_SCREEN_ON);
            com.fenvolia.taskerm.util.AndroidUtil.registerReceiverCompat(this, receiver, intentf);
        }
    }

    /**
     * Does nothing when no wait alarm is pending. The intent is cleared even if cancel throws,
     * including when the manager lookup returns null, so a later call does not retry it.
     */
    private void cancelWaitAlarm(AlarmManager alarmManager, String reason) {
        synchronized(alarmLock) {
            if(waitAlarmIntent != null) {
                TaskerLog.logInfo("E", "AC cancel wait alarm: "+reason);
                if(alarmManager == null) alarmManager =
                    (AlarmManager) ServiceUtil.getServiceOrLog(
                        this,
                        Context.ALARM_SERVICE,
                        "E",
                        "cancelWA"
                    );

                try {
                    alarmManager.cancel(waitAlarmIntent);
                } catch (Exception e) {
                    TaskerLog.logException("E", "cancel wait alarm", e);
                }
                waitAlarmIntent = null;
            }
        }
    }

    /**
     * Resolves the parameter with viewVal and expand both on; runWithFlags lets callers choose
     * them.
     */
    public int runWithDefaults(Action action, int index, Bundle vars) {
        return resolveActionParam(this, action, index,true, true, vars);
    }

    private int runWithFlags(Action action, int index, boolean viewVal, boolean expand, Bundle vars) {
        return resolveActionParam(this, action, index, viewVal, expand, vars);
    }

    private long waitEndTime;

	public boolean waitMillis(long waitTime)
	{
        return waitMillisWithTrace(waitTime, (Task) null);
    }

	public boolean waitMillisWithTrace(long waitTime, Task taskTrace)
    {
        boolean result = true;
        try
        {
            // The wait is on this service's monitor, so a notify on the same object ends it early.
            // Waits under 100 ms are not logged.
            synchronized (this)
            {
                if (waitTime > 0)
                {
                    if (waitTime >= 100)
                    {
                        logTaskStatus("wait for " + waitTime + "ms", taskTrace);
                    }
                    wait(waitTime);
                    if (waitTime >= 100)
                    {
                        logTaskStatus("wait finished", taskTrace);
                    }
                }
                else
                {
                    logTaskStatus("No need to wait for " + waitTime + "ms", taskTrace);
                }
            }
        }
        catch (InterruptedException e)
        {
            logTaskStatus("wait int", taskTrace);
            // An interrupt or other failure still counts as a completed wait unless the service
            // has been cancelled.
            result = !cancelled;
        }
        catch (Exception e)
        {
            logTaskStatus("wait e", taskTrace);
            result = !cancelled;
        }

        return result;
    }

	@Override
    public void onError(MediaRecorder mr, int what, int extra)
	{
	    notifyWarningResource(R.string.fi_media_recorder_unknown);
	    // Release and nulling happen under recorderLock, so other code that takes the lock sees
	    // either a live recorder or none.
	    synchronized (recorderLock)
	    {
	        if (mediaRecorder != null)
	        {
	            mediaRecorder.release();
                mediaRecorder = null;
            }
	    }
	}

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;

	private void abandonSpeechAudioFocus()
	{
		// abandon audio focus
		synchronized(ttsLock)
		{
			// The listener is cleared even if abandoning throws, so a second call does nothing.
			// Runs under ttsLock.
			if (audioFocusChangeListener != null)
			{
		    	TaskerLog.logInfo("E", "abandon speech audio focus");
				
				try
				{
					AudioManager audioManager = (AudioManager) ServiceUtil.getSystemService(this, Context.AUDIO_SERVICE, "E", "asaf");
					audioManager.abandonAudioFocus(audioFocusChangeListener);
				}
				catch (Exception e)
				{
					TaskerLog.logInfo("E", "exception: " + e.getMessage());
				}
				
				audioFocusChangeListener = null;
			}
		}
	}

	private Task findProfile(String logHeader, String contextName)
	{
		TaskerData projects = TaskerData.getIfLoaded(this);
		return (projects == null) ? null : projects.getTaskByName(contextName);
	}

    private boolean waitActionPending = false;

    // start:end[:step], each part an integer or a variable reference
    private static Pattern rangePattern = null;

    private void logAction(String s, Action act) {
        // The description is built only while logging is on.
        if (TaskerLog.isLogging()) {
            Resources res = getResources();
            StringBuilder sb = new StringBuilder(s);
            sb.append(" / ");
            sb.append(act.describeAll(res, true));
            if (act.hasCondition()) {
                // For event code 37 the condition follows a plain space instead of " If ".
                if (act.getEventCode() != 37)
                    sb.append(" If ");
                else sb.append(' ');
                sb.append(act.getCondition().describe(res));
            }
            TaskerLog.logInfo("E", sb.toString());
        }
    }

    // Queues a task the service made itself (a scene's task runs with the scene's variables).
    private void runTask(Task task) {
        if (task != null)
            startTaskWithOptions(this, task, 1, -1, -1, -1, task.getOutputName(), null, "scene=" + task.getOutputName(), null);
    }

    // The screen comes on so the scene activity is seen.
    private void prepareForSceneActivity() {
        SceneEvents.acquire(this, "S", false, true);
        SceneEvents.releaseWakeLock(this, "S");
    }

    private int doShowScene(String errName, Action action, boolean isTest, String caller, int maxLoop, boolean isEnter, boolean isLock, Bundle varsBundle, Task task) {
        String sceneName = passThrough(evaluateArg(action,0, varsBundle));
        Scene.DisplayType displayType = Scene.DisplayType.values()[action.getIntArg(1).getIntValue()];
        // Full-display blocking overlays always sit at 0,0, and their position arguments are not
        // read.
        int x = displayType == Scene.DisplayType.OverlayBlockingFullDisplay ? 0 : runWithFlags(action,2,false,false, varsBundle);
        int y = displayType == Scene.DisplayType.OverlayBlockingFullDisplay ? 0 : runWithFlags(action,3,false,false, varsBundle);
        boolean ignoreFocus = getBooleanArg(action,8, varsBundle);
        // Dimming applies only to blocking overlays and accessibility display only to plain
        // overlays. Either one requires accessibility.
        boolean dimBackground = Scene.isBlockingOverlay(displayType) && getBooleanArg(action,9, varsBundle);
        boolean fromAccessibility = Scene.isPlainOverlay(displayType) && getBooleanArg(action,10, varsBundle);
        if (!helper.requireAccessibilityWithDefaults(errName, dimBackground || fromAccessibility, sceneName)) {
            return -3;
        }
        if (Scene.isPlainOverlay(displayType) && AndroidVersions.isAtLeastApi26()) {
            this.helper.execute(AndroidUtil.prepareOverlay(this));
        }
        Scene.TransitionType transition = Scene.TransitionType.values()[action.getIntArg(4).getIntValue()];
        boolean fromCloser = getBooleanArg(action,5, varsBundle);
        boolean onTop = getBooleanArg(action,6, varsBundle);
        boolean disableUpdates = getBooleanArg(action,7, varsBundle);
        // Integer.MAX_VALUE is the unusable-argument value from the position reads.
        if (x == Integer.MAX_VALUE || y == Integer.MAX_VALUE) {
            return -3;
        }
        // On the lock screen the passive data is used when it is loaded and defines the scene.
        // Otherwise the current data is used.
        TaskerData fs = isLock && TaskerData.isLoaded(TaskerData.DataSlot.Passive) && TaskerData.getPassiveIfLoaded(this).hasScene(sceneName) ? TaskerData.getPassive(this) : TaskerData.getActiveInterface(this);
        if (!fs.hasScene(sceneName)) {
            Log2.logWarning("E", "doShowScene: " + sceneName + ": not defined in data");
            return -3;
        }
        Scene definition = fs.getScene(sceneName);
        if (Scene.isOverlay(displayType) && !PermissionHelper.isOverlayPermitted(this)) {
            Log2.logError("E", "no permission to display scene as an overlay: " + sceneName);
            this.helper.requestPermission(PermissionRequest2.overlay(), new OverlayNotification(this));
            return -3;
        } else if (definition.isOverlayCompatible() || !definition.isDisplayedAsOverlay()) {
            Scene scene;
            if (SceneManager.exists(sceneName)) {
                scene = SceneManager.getScene(sceneName);
                // An active scene whose overlay mode differs from the requested display is hidden
                // and destroyed, then rebuilt from a copy. The 200 ms wait lets its exit animation
                // finish first.
                if (scene.isActive() && Scene.isOverlay(displayType) != scene.isDisplayedAsOverlay()) {
                    Log2.logInfo("E", "scene display type of " + sceneName + " changed, hide and destroy old");
                    if (SceneManager.isShowing(sceneName)) {
                        SceneManager.hide(this, sceneName, null, "E#doShowScene");
                        if (scene.hasExitAnimation()) {
                            waitMillis(200L);
                        }
                    }
                    SceneManager.destroy(this, sceneName, false);
                    scene = definition.copy();
                }
            } else {
                // Copying keeps runtime changes off the stored definition.
                scene = definition.copy();
            }
            if (scene.isDisplayedAsOverlay() && !scene.isOverlayCompatible()) {
                notifyErrorResource(R.string.f_overlay_restricted_elements, new Object[0]);
                return -3;
            } else if (!SceneManager.ensureCreated(this, scene, varsBundle)) {
                Log2.logWarning("E", "doShowScene: not existing and failed to create: " + sceneName);
                return -3;
            } else if (scene.isVisible()) {
                Log2.logWarning("E", "doShowScene: scene already visible: " + sceneName);
                return -3;
            } else {
                if (isLock) {
                    scene.markPassive();
                }
                scene.setPriority(maxLoop);
                // The caller's local variables are read before the scene receives the bundle, then
                // copied in tagged with the calling task.
                List myVars = ProfileLauncher.getLocalVariables(varsBundle);
                scene.setVariables(varsBundle);
                ProfileLauncher.setBundleType(scene.getVariables(), 1);
                ProfileLauncher.copyVariables("task=" + caller, myVars, scene.getVariables());
                SceneUtil.setup(this, fromCloser, scene);
                int status = -1;
                scene.resetState();
                if (Scene.isOverlay(displayType)) {
                    SceneManager.showOverlay(this, sceneName, displayType, x, y, Integer.valueOf(task.getId()), ignoreFocus, dimBackground || fromAccessibility, action.getArgOption(2), action.getArgOption(3));
                } else {
                    prepareForSceneActivity();
                    SceneManager.showActivity(this, 268435460, sceneName, displayType, x, y, transition, onTop, task);
                }
                if (!disableUpdates) {
                    if (isEnter || !isTest) {
                        action.setState(1);
                        runTask(TaskFactory.sceneTask(sceneName, disableUpdates));
                    } else {
                        // In test mode without entry, no scene task is started and -5 is returned.
                        status = -5;
                    }
                }
                if (!isTest) {
                    scene.scheduleRefresh(2000L, 100L);
                }
                return status;
            }
        } else {
            Log2.logError("E", "scene " + sceneName + " not suitable for overlay");
            return -3;
        }
    }

    private int doHideScene(String caller, Scene.TransitionType transition) {
        if (SceneManager.hide(this, caller, transition, "E#doHideScene")) {
            return -1;
        }
        return -3;
    }

    private int doTestScene(Task task, String caller, int dimIndex, String destVarName, Bundle taskVars) {
        String newValue;
        Scene scene = SceneManager.getScene(caller);
        int resultCode = -1;
        switch (Scene.SceneDimension.values()[dimIndex]) {
            case Height:
                if (scene != null) {
                    newValue = String.valueOf(scene.getHeight());
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case Width:
                if (scene != null) {
                    newValue = String.valueOf(scene.getWidth());
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case HorizontalOffset:
                if (scene != null) {
                    // Offsets are reported 100 lower than stored, so a stored 130 becomes "30".
                    newValue = String.valueOf(scene.getHorizontalOffset() - 100);
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case VerticalOffset:
                if (scene != null) {
                    newValue = String.valueOf(scene.getVerticalOffset() - 100);
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case Status:
                // A scene that is defined but not yet created reports "uncreated" with status -1.
                // An unknown scene clears the variable and gives -3.
                if (scene == null) {
                    if (TaskerData.getActiveInterface(this).hasScene(caller)) {
                        newValue = "uncreated";
                        break;
                    }
                    resultCode = -3;
                    newValue = null;
                    break;
                }
                // Visible and in front gives "visible", visible behind something gives
                // "background", and otherwise "hidden".
                newValue = scene.isVisible() ? scene.isInForeground() ? "visible" : "background" : "hidden";
                break;
            default:
                resultCode = -3;
                newValue = null;
                break;
        }
        // A missing value clears the destination variable rather than leaving an old one.
        if (newValue == null) {
            ProfileLauncher.clearVariable(this, destVarName, false, true, taskVars);
        } else {
            ProfileLauncher.setVariable(this, destVarName, newValue, true, taskVars, "testScene", null, new Integer[]{Integer.valueOf(task.getRunningIndex())}, Integer.valueOf(task.getId()), null);
        }
        return resultCode;
    }

    private int doCreateScene(String errName, String caller, Bundle taskVars) {
        TaskerData fs = TaskerData.getActiveInterface(this);
        if (!fs.hasScene(caller)) {
            Log2.logWarning("E", errName + ": unknown scene " + caller);
            return -3;
        } else if (SceneManager.create(getApplicationContext(), fs.getScene(caller), taskVars)) {
            Scene sc = SceneManager.getScene(caller);
            if (sc != null) {
                sc.setVariables(taskVars);
            }
            return -1;
        } else {
            Log2.logWarning("E", errName + ": failed to create scene " + caller);
            return -3;
        }
    }

    private int showScene(Action c_, int waitIndex, int iLayout, int messageLingerParamIndex, int priority,
                          Bundle contextDataForTask, Task task)
    {
        int rc = -1;
        // Integer.MAX_VALUE from runWithDefaults is treated as a failed argument, and the action
        // returns -3 without showing anything.
        int waitMSecs = runWithDefaults(c_, waitIndex, contextDataForTask);
        if (waitMSecs != Integer.MAX_VALUE)
        {
            waitForSceneCleanup();

            String layoutName = evaluateArg(c_, iLayout, contextDataForTask);
            if (layoutName.length() == 0)
                layoutName = ActionSpecs.getArgContextName(c_.getCode(), iLayout);

            TaskerData aic = TaskerData.getActiveInterface(this);
            int code = c_.getCode();
            Scene scene;
            if (aic.hasScene(layoutName))
            {
                scene = aic.getScene(layoutName);
                ResultMessage rm = ActionSpecs.checkSceneArg(this.getResources(), code, iLayout, scene);
                // A scene failing its argument check is dropped and reported, and then counts as
                // unknown.
                if (rm != null)
                {
                    rm.show(this, "E");
                    scene = null;
                }
            }
            else
                scene = ActionSpecs.loadScene(this, layoutName);

            if (scene == null)
            {
                rc = -3;
                TaskerLog.logError("E", "unknown scene: " + layoutName);
            }
            else
            {
                String contextPrefix = ActionSpecs.getArgContextName(code, iLayout);

                // Scene arguments are applied and the context prefix set before checkShowable,
                // which sees the final scene.
                ActionSpecs.applySceneArgs(this, TaskerData.getActiveInterface(this),
                        scene, c_, iLayout, contextDataForTask);

                scene.setContextPrefix(contextPrefix);

                if (SceneManager.checkShowable(this, scene, contextDataForTask))
                {
                    scene.setPriority(priority);
                    scene.setVariables(contextDataForTask);
                    scene.prepareForDisplay();

                    // Without a linger parameter index (-1), the scene always self-destructs.
                    boolean selfDestruct = messageLingerParamIndex == -1 ? true
                            : getBooleanArg(c_, messageLingerParamIndex, contextDataForTask);

                    SceneManager.showScene(this,
                            268435460,
                            scene.getName(), Scene.DisplayType.DialogDimBehind, 100, 100,
                            Scene.defaultAnimation,
                            selfDestruct,
                            task);

                    startSceneWait(ActionSpecs.getSceneWaitKey(this, c_, contextDataForTask, -1), waitMSecs);

                }
                else
                    rc = -3;
            }
        }
        else
            rc = -3;
        return rc;
    }

    private void startSceneWait(String waitKey, int waitMSecs)
    {
        // A value of 600 selects the untimed wait. Any other value is passed on as the timeout in
        // milliseconds.
        if (waitMSecs == 600)
            startWait(waitKey);
        else
            startTimedWait(waitKey, waitMSecs);
    }

    private int showOverlayCode(String logPrefix, Action c_, int priority, Bundle contextDataForTask, Task task) {
        int rc = -3;
        String code = evaluateArg(c_, 1, contextDataForTask);

        if (code.length() == 0)
            TaskerLog.logWarning("E", logPrefix + ": empty code");
        else if (containsTaskId(code))
            rc = -5;
        else if (TextUtils.isDigitsOnly(code))
        {
            String layoutName = evaluateArg(c_, 6, contextDataForTask);
            if (TextUtils.isEmpty(layoutName))
                layoutName = SceneLayouts.getDefaultName();

            Scene scene;
            TaskerData aic = TaskerData.getActiveInterface(this);
            if (aic.hasScene(layoutName))
                scene = aic.getScene(layoutName);
            else
                scene = SceneLayouts.createDefault(this);

            // Unlike showScene, scene arguments here are applied only after checkShowable passes.
            scene.setContextPrefix(ActionSpecs.getArgContextName(c_.getCode(), 6));

            if (SceneManager.checkShowable(this, scene, contextDataForTask))
            {

                ActionSpecs.applySceneArgs(this, TaskerData.getActiveInterface(this),
                        scene, c_, 6, contextDataForTask);

                // The digits-only code is handed to the scene through %bpar.
                scene.setDisplayValue("%bpar", code);
                scene.setPriority(priority);
                scene.prepareForDisplay();

                boolean fullscreen = c_.getBoolArg(4).evaluate(this, contextDataForTask);

                SceneManager.showOverlay(this,
                        scene.getName(),
                        fullscreen ? Scene.DisplayType.OverlayBlockingFullDisplay : Scene.DisplayType.OverlayBlocking,
                        100, 100, task.getId(), false, false, false, false);

                startWait(ActionSpecs.getOverlayWaitKey());

                rc = -1;
            }
        }
        else
            TaskerLog.logWarning("E", c_.getName() + ": not showing, code has non-numerics");
        return rc;
    }

    private long lastActionTime = 0L;

    private void waitForSceneCleanup() {
        // If one of these action codes ran less than 3000 ms ago, pause 200 ms first.
        // lastActionCode starts at -1, so the first call never waits.
        boolean isScene = (lastActionCode == 48
                || lastActionCode == 550
                || lastActionCode == 49);

        if (isScene &&
                System.currentTimeMillis() - lastActionTime < 3000L) {
            TaskerLog.log("E", "pre-show-scene wait for cleanup of old");
            waitMillis(200L);
        }
    }

    private int runFileOperationWithFlag(Action action, Bundle vars) {
        boolean ok = SceneManager.createElement(this,
                evaluateArg(action, 0, vars),
                evaluateArg(action, 3, vars),
                getBooleanArg(action, 2, vars));

        // Returns -1 when the scene manager reports success, otherwise -3.
        return ok ? -1 : -3;
    }

    private int runFileOperation(Action action, Bundle vars) {
        boolean ok = SceneManager.destroyElement(this,
                evaluateArg(action, 0, vars),
                evaluateArg(action, 1, vars));

        return ok ? -1 : -3;
    }

  private int runEwAction(Action action, Bundle taskVars) {
    String elements = evaluateArg(action, 0, taskVars);
    String scenes = evaluateArg(action, 1, taskVars);

    return SceneManager.showElement(this, elements, scenes, getBooleanArg(action, 2, taskVars)) ?
        -1 : -3;
  }

	private int runElementLoad(Action action,
	                           Bundle taskLocalVariables)
	{
		// typeIndex must be a valid ordinal, or values()[typeIndex] throws
		// ArrayIndexOutOfBoundsException.
		final int typeIndex = runWithDefaults(action, 2, taskLocalVariables);
		// For Load, argument 3 is used as raw text without variable evaluation. Every other type
		// evaluates it.
		final String value = typeIndex == ElementMapAction.ElementActionType.Load.ordinal()
							? action.getStringArg(3).getValue()
							: evaluateArg(action, 3, taskLocalVariables);

		return SceneElementControl.setElementMapControl(this,
		                               evaluateArg(action, 0, taskLocalVariables),
		                               evaluateArg(action, 1, taskLocalVariables),
									   ElementMapAction.ElementActionType.values()[typeIndex],
									   value) ?
			-1 :
		    -3;
	}

	private int runElementOperation(Action action,
	                                Bundle taskLocalVariables)
	{
		final int typeIndex = runWithDefaults(action, 2, taskLocalVariables);
		return SceneElementControl.setElementWebControl(this,
		                               evaluateArg(action, 0, taskLocalVariables),
		                               evaluateArg(action, 1, taskLocalVariables),
									   ElementWebAction.WebAction.values()[typeIndex],
									   evaluateArg(action, 3, taskLocalVariables)) ?
			-1 :
			-3;
	}

	private String passThrough(String s)
	{
		return s;
	}

    private Boolean setElementMapControl(boolean results[], Action a, Task task, int eventOffset, Integer passes)
    {
        Boolean done = false;

        try
        {
            // The ControlType lookup is inside the try, so an out-of-range eventOffset is reported
            // as a retry just like a failed call; results[0] is written only on success.
            results[0] = SceneElementControl.setElementMapControl(this, evaluateArgForTask(a, 0, task),
                evaluateArgForTask(a, 1, task),
                    ElementMapAction.ElementActionType.values()[eventOffset],
                    evaluateArgForTask(a, 3, task));
            done = true;
        }
        catch (Throwable t)
        {
            // reported below so the caller can retry
        }

        if (!done) TaskerLog.logInfo("E", "Need retry setElementMapControl: " + passes);

        return done;
    }

	private Intent makeWidgetIntent(String id) {
		return new Intent("net.ixletro.android.zoom.ACTION_MAKE_CHANGES").setData(Uri.parse("widget://" + id));
	}

	private boolean setWidgetState(int whichWidget, String id, String packageName, int stateCmd, int stateParam, int flags, long tag) {
		// stateCmd 0 means both orientations, 1 portrait only, and 2 landscape only.
		boolean portrait = stateCmd < 2;
		boolean landscape = (stateCmd == 0) || (stateCmd == 2);
		return SceneManager.setWidgetState(this, whichWidget, id, packageName, portrait, landscape,
				stateParam, flags, tag);
	}

	private int sendZoomBroadcast(int code, Action action, Bundle vars) {
		int orchint = action.getIntArg(1).getValue();
		// 0: both, 1: portrait, 2: landscape
		boolean modPortrait = orchint < 2,
				modLandscape = orchint == 0 ||
						orchint == 2;

		List<String> keys = new ArrayList<>();
		List<Integer> values = new ArrayList<>();

		if (code == 794) {
			if (modPortrait) {
				keys.add("xPort");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("yPort");
				values.add(runWithDefaults(action, 3, vars));
			}
			if (modLandscape) {
				keys.add("xLand");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("yLand");
				values.add(runWithDefaults(action, 3, vars));
			}
		} else if (code == 795) {
			if (modPortrait) {
				keys.add("widthPort");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("heightPort");
				values.add(runWithDefaults(action, 3, vars));
			}
			if (modLandscape) {
				keys.add("widthLand");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("heightLand");
				values.add(runWithDefaults(action, 3, vars));
			}
		}
		else
        {
			TaskerLog.warn("E", "unknown action code " + code);
        }

		//remove space around slash:
		String cn = action.getStringArg(0).getValue().replaceFirst(" / ", "/");

		Intent widgetBroadcastIntent = makeWidgetIntent(cn);

		int result = -1;
		// Any value of Integer.MAX_VALUE marks a failed argument. In that case nothing is
		// broadcast and -3 is returned.
		for (int vi = 0; vi < keys.size(); vi++) {
			int v = values.get(vi);
			if (v == Integer.MAX_VALUE) {
				result = -3;
				break;
			}
			widgetBroadcastIntent.putExtra(keys.get(vi), v);
		}

		if (result == -1)
			sendBroadcast(widgetBroadcastIntent);

		return result;
	}

    private int sendZoomElement(int i, Action action, Bundle bundle) {
        // extra keys for an int, string, boolean or second string value
        String intKey = null;
        String stringKey = null;
        String boolKey = null;
        String endKey = null;
        switch (i) {
            case 721:
                boolKey = "visible";
                break;
            case 793:
                intKey = "activeState";
                break;
            case 740:
                stringKey = "text";
                break;
            case 741:
                intKey = "textSize";
                break;
            case 742:
                stringKey = "textColour";
                break;
            case 760:
                intKey = "alpha";
                break;
            case 761:
                stringKey = "uri";
                break;
            case 762:
                stringKey = "startColour";
                endKey = "endColour";
                break;
            default:
                TaskerLog.logError("E", "unhandled zoom element action: " + i);
                break;
        }
        // The first argument is the widget element name, and its first " / " is shortened to "/".
        Intent intent = makeWidgetIntent(VariableUtil.replaceVariables(this, action.getStringArg(0).getValue(), bundle).replaceFirst(" / ", "/"));
        int length = -3;
        if (intKey != null) {
            int value = runWithDefaults(action, 1, bundle);
            if (value != Integer.MAX_VALUE) {
                intent.putExtra(intKey, value);
                length = -1;
            }
        } else if (stringKey != null) {
            intent.putExtra(stringKey, VariableUtil.replaceVariables(this, action.getStringArg(1).getValue(), bundle));
            length = -1;
        } else if (boolKey != null) {
            intent.putExtra(boolKey, action.getBoolArg(1).evaluate(this, bundle));
            length = -1;
        }
        // Only element 762 sets an end key, so the second string always goes with a string value.
        if (endKey != null) {
            intent.putExtra(endKey, VariableUtil.replaceVariables(this, action.getStringArg(2).getValue(), bundle));
        }
        // An unknown element, or an int value that does not evaluate, leaves the result at -3, and
        // nothing is broadcast.
        if (length == -1) {
            sendBroadcast(intent);
        }
        return length;
    }
}
