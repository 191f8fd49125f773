package net.ixletro.android.taskerm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.TaskerNotification;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.Result;
import com.fenvolia.taskerm.util.ValueBridge;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
    private static d.f.a.b_2<TaskerNotification, d.t> notificationCallback = null;
    private static kotlinx.coroutines.a.a_2<Task> taskChannel = kotlinx.coroutines.a.c_2.a(null);
    private long lastTime;
    private volatile int retryCount;
    private Handler handlerAm;
    private Handler handlerAn;
    private Handler handler2;
    SharedPreferences prefs;
    private c.a.b_2 subscription;
    public Handler mainHandler;
    public Handler secondaryHandler;
    private PendingIntent waitAlarmIntent = null;
    private BroadcastReceiver receiver = null;
    private int idCounter = 1;
    private TextToSpeech textToSpeech = null;
    private long lastSpeechTime = -1L;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    private File outputFile = null;
    private boolean fixGroupBusy = false;
    private boolean fixGroupWaiting = false;
    private boolean flagAb = false;
    private Location lastFixLocation = null;
    private int counterAd = 0;
    public ReportingList taskQueue = new ReportingList();
    int counterAe = 0;
    Boolean cancelled = false;
    private List<ActionCallback> listeners = new ArrayList<>();
    WorkerThread workThread = null;
    volatile Set<String> activeTaskNames = new HashSet<>();
    Map<String, Task> tasksByName = new HashMap<>();
    public Map<String, Long> lastRunTimes = new HashMap<>();
    private int lastActionCode = -1;
    private long durationAl = 0L;
    private Handler grabHandler = null;
    private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<>();
    public HelperExecuteService helper = new HelperExecuteService(this);
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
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
        // The whole task travels as a packed string in the intent, so the service does not need to
        // look it up again by name.
        intent.putExtra("mcro", task.toPackedObject(0).toPackedString());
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
            TaskerSettingsControl.stopNetworkAccess(context).a((cv1, e1) -> {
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
        intent.setAction("example.android.tasker.WILLYUM");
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
}
