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
import android.os.Build;
import android.os.Environment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import com.fenvolia.taskerm.action.system.AdbWifiAction;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.notification.InstallAppAction;
import com.fenvolia.taskerm.notification.NotificationChannelInfo;
import com.fenvolia.taskerm.plugin.ServicePluginFinished;
import com.fenvolia.taskerm.rx.RxRunner;
import com.fenvolia.taskerm.util.IntentHolder;
import com.fenvolia.taskerm.util.StringUtilsKt;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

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
		while (!cancelled) {
			Task task;
			synchronized (taskQueue) {
				// waits first: ending one may finish its task
				for (String key : new ArrayList<>(activeTaskNames)) {
					isStillWaiting(key);
				}
				resumeWaitingTasks();
				removeFinishedTasks();
				unpauseStaleTasks();
				if (taskQueue.size() == 0) {
					break;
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
			if (ar.code != -3 && holdForWait(task, action)) {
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
		synchronized (taskQueue) {
			removeFinishedTasks();
		}
		if (workThread != null) {
			workThread.cancelled = true;
		}
		tidyUpExeThread();
		TaskerLog.logInfo("E", "work thread end");
	}

	/**
	 * An action that started a wait under its wait key keeps its task on it: the task is held
	 * under the key until the wait ends.
	 */
	private boolean holdForWait(Task task, Action action) {
		String key = ActionSpecs.resolveWaitKey(this, action, task.getLocalVars(), task.getLastResultCode());
		synchronized (taskQueue) {
			if (key == null || !activeTaskNames.contains(key)) {
				return false;
			}
			tasksByName.put(key, task);
			task.setWaitKey(key);
			return true;
		}
	}

	/**
	 * A held task whose wait has ended goes on after the action it waited on. A finished one is
	 * let go and its wait dropped.
	 */
	private void resumeWaitingTasks() {
		for (Iterator<Map.Entry<String, Task>> it = tasksByName.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Task> entry = it.next();
			Task task = entry.getValue();
			if (task.isFinished()) {
				removeWaitLocked(entry.getKey());
			} else if (activeTaskNames.contains(entry.getKey())) {
				continue;
			} else {
				task.advance();
				if (task.getCurrentAction() == null) {
					task.finish(false);
				}
			}
			task.setWaitKey(null);
			it.remove();
		}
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
				case ActionSpecs.HTTP_POST:
				case ActionSpecs.HTTP_HEAD:
				case ActionSpecs.HTTP_GET:
					ar.code = doHttpRequest(action, task);
					break;
				case ActionSpecs.RUN_SHELL:
					// s0 command, i1 timeout (s), b2 root, s3 output, s4 errors and s5 exit code
					// variables, b6 wait for the shell, b7 run it at once through the helper
					ar.code = runShell(action, task, evaluateArg(action, 0, vars), runWithDefaults(action, 1, vars),
							getBooleanArg(action, 2, vars), shellVarName(action, 3, vars), shellVarName(action, 4, vars),
							shellVarName(action, 5, vars), task.getLastResultCode(), task.isFlag8Set(), vars,
							getBooleanArg(action, 6, vars), getBooleanArg(action, 7, vars));
					break;
				case ActionSpecs.TYPE:
					ar.code = doType(evaluateArg(action, 0, vars), runWithDefaults(action, 1, vars));
					break;
				case ActionSpecs.DPAD:
					// i0 0 up, 1 down, 2 left, 3 right, 4 press; i1 repeats
					ar.code = sendKeyEvent(getIntArg(action, 0), runWithDefaults(action, 1, vars));
					break;
				case ActionSpecs.END_WAITS:
					ar.code = endWaitTasks(task.getDisplayName(), action, vars, task.getLastResultCode(), String.valueOf(task.getLastResultCode()));
					break;
				case ActionSpecs.RUN_SL4A_SCRIPT:
					// s0 script in sl4a/scripts, b1 foreground, s2 names of the variables passed on
					launchScript(evaluateArg(action, 0, vars), getBooleanArg(action, 1, vars), action.getStringArg(2).getValue(), vars);
					break;
				case ActionSpecs.ADB_WIFI:
					ar.code = startExecuteAction(task, action, new AdbWifiAction().getExecuteAction(this, action, vars));
					break;
				default:
					if (ConditionRegistry.isPluginCode(code)) {
						ar.code = firePluginTask(action, task, vars);
						break;
					}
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

	// "" when no variable is named, null when the name is no variable name
	private String shellVarName(Action action, int index, Bundle vars) {
		return action.getStringArg(index).getValue().isEmpty() ? "" : evaluateText(action, index, vars);
	}

	/**
	 * Runs a newer-style (Kotlin) action off the worker thread. Its task waits under the action's
	 * wait key until handleActionResult has the result and ends the wait.
	 */
	private int startExecuteAction(Task task, Action action, ExecuteAction<?> ea) {
		String key = ActionSpecs.resolveWaitKey(this, action, task.getLocalVars(), task.getLastResultCode());
		startWait(key);
		helper.execute(() -> handleActionResult(task, ea, action, key));
		return -1;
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

    private int doHttpRequest(Action action, Task task) {
        String serverportMaybe;
        this.helper.showOldHttpNotification(task);
        StringBuilder sbUrl = new StringBuilder();
        Bundle vars = task.getVarsBundle();
        String mstr = null;
        boolean isGet = false;
        boolean hasData = false;
        boolean isHead = false;
        // Only codes 116–118 set a method; any other code leaves mstr null.
        switch (action.getEventCode()) {
            case 116:
                mstr = "POST";
                hasData = true;
                break;
            case 117:
                mstr = "HEAD";
                isHead = true;
                break;
            case 118:
                mstr = "GET";
                isGet = true;
                break;
        }
        int status = -1;
        String serverport = getVariableValue(this,0, action, vars);
        String path = getVariableValue(this,1, action, vars);
        // The argument layout differs for HEAD, which has no content type or save file, so this
        // flag sits at index 6 instead of 8.
        boolean showErrorsAsGroup = getBooleanArg(action,isHead ? 6 : 8,vars);
        boolean sceneDebug = action.hasSideEffects();
        String protocol = null;
        if (serverport.startsWith("https://")) {
            protocol = "https://";
            serverport = serverport.substring(8);
        } else if (serverport.startsWith("http://")) {
            protocol = "http://";
            serverport = serverport.substring(7);
        }
        String userPass = null;
        // lastIndexOf leaves any earlier '@' inside the credentials. For example, "u:p@x@host:80"
        // splits into "u:p@x" and "host:80".
        int atSeparatorIndex = serverport.lastIndexOf('@');
        if (atSeparatorIndex != -1) {
            // An '@' in first or last place would leave an empty user or host. Status -3 stops the
            // request further down.
            if (atSeparatorIndex >= serverport.length() - 1 || atSeparatorIndex == 0) {
                Log2.logErrorIf("E", sceneDebug, "@ at start/end of server-port spec " + userPass);
                serverport = null;
                status = -3;
            } else {
                serverportMaybe = serverport.substring(atSeparatorIndex + 1);
                userPass = serverport.substring(0, atSeparatorIndex);
                serverport = serverportMaybe;
            }
        }
        if (protocol == null) {
            protocol = "http://";
        }
        String protocolMaybe = protocol;
        serverportMaybe = serverport;
        sbUrl.append(protocolMaybe).append(serverportMaybe);
        if (path.length() > 0) {
            // A leading '/' is added if missing. Only spaces in the path are escaped.
            if (!path.startsWith("/")) {
                sbUrl.append("/");
            }
            sbUrl.append(path.replace(" ", "%20"));
        }
        String contentType =null;
        if (!isHead) {
            contentType = evaluateString(action.getStringArg(6).getValue(),task);
            // POST with no content type defaults to form encoding, which also decides how the data
            // is built below.
            if (hasData && TextUtils.isEmpty(contentType)) {
                contentType = "application/x-www-form-urlencoded";
            }
        }
        String data = evaluateString(action.getStringArg(2).getValue(),task);
        Log2.logInfo("E", "prot: " + protocolMaybe + " serverport: " + serverportMaybe + " contenttype: " + contentType);
        boolean isFile = false;
        if (data.length() > 0) {
            // Data is taken as a file path only for POST, and only when it starts with the path
            // separator and holds no newline or '='. Anything else is inline data.
            if (!hasData || !data.startsWith(File.separator) || data.contains("\n") || data.contains("=")) {
                // HEAD leaves contentType null. The isGet || isHead tests come first, so equals is
                // never called on null.
                if (isGet || isHead || contentType.equals("application/x-www-form-urlencoded")) {
                    Log2.logInfo("E", "get/head or null");
                    StringBuilder dataBuiltGet = new StringBuilder();
                    if (data.length() > 0) {
                        // Each line is one name=value pair. Pairs are URL-encoded and joined with
                        // '&', so "a=1\nb=2" becomes "a=1&b=2".
                        String[] parts = data.split("\n");
                        int line = 0;
                        while (true) {
                            int line2 = line;
                            if (line2 >= parts.length) {
                                break;
                            }
                            // Limit 2 keeps any further '=' inside the value, so "q=a=b" gives
                            // name "q" and value "a=b". Lines with no '=' are logged and dropped.
                            String[] nv = parts[line2].split(Pattern.quote("="), 2);
                            if (nv.length != 2) {
                                Log2.logDebugIf("E", sceneDebug, "bad attribute: no = :" + parts[line2]);
                            } else {
                                if (dataBuiltGet.length() > 0) {
                                    dataBuiltGet.append("&");
                                }
                                dataBuiltGet.append(ViewUtil.urlEncode(nv[0]));
                                dataBuiltGet.append("=");
                                dataBuiltGet.append(ViewUtil.urlEncode(nv[1]));
                            }
                            line = line2 + 1;
                        }
                    }
                    // GET and HEAD carry the pairs in the query string and send no body. A form
                    // POST with no valid pairs sends no body.
                    if (isGet || isHead) {
                        if (dataBuiltGet.length() > 0) {
                            sbUrl.append("?");
                            sbUrl.append(dataBuiltGet.toString());
                        }
                        data = null;
                    } else if (dataBuiltGet.length() > 0) {
                        data = dataBuiltGet.toString();
                    } else {
                        data = null;
                    }
                } else {
                    // For POST with another content type, the text goes out unchanged as the body.
                    if (!hasData) {
                        data = null;
                    }
                }
            } else {
                File dataFileFile = getSdFile(data, action.getLabel(), true, true, false);
                Log2.logInfo("E", "handle post from file " + data);
                // A POST file that cannot be resolved fails the action with no request.
                if (dataFileFile == null) {
                    status = -3;
                    data = null;
                } else {
                    isFile = true;
                    data = dataFileFile.toString();
                }
            }
        } else {
            data = null;
        }
        boolean isFile2 = isFile;
        String data2 = data;
        String cookie = evaluateArg(action,3,vars);
        if (!TextUtils.isEmpty(cookie)) {
            // Strips "Set-Cookie: " so a header copied from a response can be sent back as a
            // cookie.
            cookie = cookie.replaceAll("Set-Cookie: ", "");
        }
        String extraHeaders = evaluateArg(action,4,vars);
        int timeoutSeconds = runWithDefaults(action,5, vars);
        // runWithDefaults reports an unusable argument as Integer.MAX_VALUE.
        if (timeoutSeconds == 2147483647) {
            status = -3;
        }
        if (status != -3) {
            String httpDataSaveFileName;
            File httpDataSaveFile;
            int timeoutMS = timeoutSeconds * 1000;
            String filenameSaveHttpResult = null;
            if (!isHead) {
                File saveFile;
                filenameSaveHttpResult = evaluateString(action.getStringArg(7).getValue(),task);
                httpDataSaveFileName = filenameSaveHttpResult;
                if (filenameSaveHttpResult.length() > 0) {
                    saveFile = getSdFile(httpDataSaveFileName, action.getLabel(), false, true, false);
                } else {
                    saveFile = null;
                }
                httpDataSaveFile = saveFile;
            } else {
                httpDataSaveFile = null;
                httpDataSaveFileName = filenameSaveHttpResult;
            }

            // If a save file name is given but cannot be resolved, no request is sent.
            if (isHead || httpDataSaveFileName.length() == 0 || httpDataSaveFile != null) {
                Log2.logInfo("E", "method: " + mstr + " url: " + sbUrl + " timout: " + timeoutMS + " dataisfile " + isFile2 + " save " + httpDataSaveFile);
                status = sendHttpRequest(mstr, sbUrl.toString(), userPass, data2, isFile2, timeoutMS, contentType, cookie, extraHeaders, httpDataSaveFile,vars, showErrorsAsGroup, showErrorsAsGroup, sceneDebug);
            }
        }

        return status;
    }

    private int sendHttpRequest(String method, String url, String username,
                                String postBody, boolean postBIsFile, int timeout, String contentType,
                                String cookie, String useragent, File outputFile,
                                Bundle extras, boolean sslTrustAll, boolean sslTrustHostname,
                                boolean notifyErrors) {
        VariableUtil.setSystemVar(this, 42, "");
        VariableUtil.setSystemVar(this, 41, "-1");

        VariableUtil.setVariableFromBundle(this, "%header", extras);

        boolean https = url.startsWith("https://");
        SSLSocketFactory fac = null;

        int status = -1;
        HttpURLConnection con = null;
        try {
            URL urlo = new URL(url);

            if (https && sslTrustAll) {
                fac = createSslSocketFactory();
            }
            con = (HttpURLConnection) urlo.openConnection();

            if (https && sslTrustHostname) {
                ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                });
            }

            boolean treatHandlingAsText = true;
            boolean specifiedContentType = false;
            if (!TextUtils.isEmpty(contentType)) {
                treatHandlingAsText = StringUtilsKt.isTextContentType(contentType);
                specifiedContentType = true;
                if (method.equals("POST")) {
                    con.setRequestProperty("Content-Type", contentType);
                }
            }

            if (!TextUtils.isEmpty(cookie)) {
                con.setRequestProperty("Cookie", cookie);
            }

            String ua = (useragent.length() == 0) ? Utils.getUserAgent(true) : useragent;
            con.setRequestProperty("User-Agent", ua);
            con.setRequestMethod(method);

            if (postBody != null) {
                con.setRequestProperty("Connection", "close");
            }

            if (!TextUtils.isEmpty(username)) {
                con.setRequestProperty("Authorization", "Basic " + Base64Codec.encodeString(username));
            }

            File file = null;

            TaskerLog.logInfo("E", "body isfile: " + postBIsFile + " cont: " + postBody);

            if (postBody != null) {
                long length;
                if (postBIsFile) {
                    file = new File(postBody);
                    length = file.length();
                } else {
                    length = postBody.getBytes().length;
                }

                TaskerLog.logInfo("E", "set content-length: " + length);

                String ls = String.valueOf(length);
                con.setRequestProperty("Content-Length", ls);
                con.setFixedLengthStreamingMode((int) length);
            }

            con.setDoOutput(postBody != null);

            con.setDoInput(true);
            con.setReadTimeout(timeout);
            con.setConnectTimeout(timeout);

            if (postBody != null) {
                if (postBIsFile) {
                    TaskerLog.logInfo("E", "write postBody file");
                    OutputStream os = null;
                    BufferedInputStream bis = null;
                    try {
                        os = con.getOutputStream();
                        bis = new BufferedInputStream(new FileInputStream(file));
                        int read;
                        byte[] buf = new byte[8192];
                        while ((read = bis.read(buf)) > 0) {
                            os.write(buf, 0, read);
                        }

                        os.flush();
                        os.close();
                    } finally {
                        if (bis != null) {
                            Utils.closeQuietly(bis);
                        }
                    }
                } else {
                    TaskerLog.logInfo("E", "write postBody string");
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(postBody);
                    wr.flush();
                    wr.close();
                }

                TaskerLog.logInfo("E", "done post body");
            }

            int response = con.getResponseCode();

            VariableUtil.setSystemVar(this, 41, String.valueOf(response));

            BufferedReader br = null;
            StringBuilder httpd = new StringBuilder();
            boolean success = response >= 200 && response <= 299;
            boolean clientError = response >= 400 && response <= 499;
            boolean serverError = response >= 500 && response <= 599;

            int contentLength = -1;
            if (!method.equals("HEAD") && (success || clientError || serverError)) {

                String serverContentType = con.getContentType();

                // If the user didn't specify a content type or it's a POST, a textual server content type means text handling
                if (!specifiedContentType || method.equals("POST")) {
                    TaskerLog.logInfo("E", "user didn't specify content type, server said " + serverContentType);

                    if (StringUtilsKt.isTextContentType(serverContentType)) {
                        treatHandlingAsText = true;
                    }
                }
                if (treatHandlingAsText || clientError || serverError) {
                    int maxSize = prefs.getInt("hfSz", 256000);
                    BufferedWriter outputFileWriter = null;
                    try {
                        InputStream downloadStream;
                        if (clientError || serverError) {
                            downloadStream = con.getErrorStream();
                        } else {
                            downloadStream = con.getInputStream();
                        }
                        InputStreamReader isr = new InputStreamReader(downloadStream,
                                Utils.getCharset(serverContentType));

                        br = new BufferedReader(isr);

                        if (outputFile != null) {
                            FileUtil.ensureParentDirExists(outputFile);
                            outputFileWriter = new BufferedWriter(new FileWriter(outputFile, false), 8192);
                        }

                        String line;
                        while (!cancelled && ((line = br.readLine()) != null)) {
                            if (outputFileWriter != null) {
                                outputFileWriter.write(line);
                                outputFileWriter.write("\n");
                            }

                            if (httpd.length() < maxSize) {
                                httpd.append(line);
                                httpd.append('\n');
                            }
                        }

                        TaskerLog.logInfo("E", "got: " + httpd.toString());
                    } catch (OutOfMemoryError e) {
                        TaskerLog.logErrorIf("E", notifyErrors, "sendHTTPReq:" + e.getMessage());
                    } finally {
                        Utils.closeQuietly(br);
                        Utils.closeQuietly(outputFileWriter);
                    }

                    contentLength = httpd.length();
                } else if (outputFile != null) {
                    FileUtil.ensureParentDirExists(outputFile);

                    FileOutputStream fos = null;
                    DataInputStream dis = null;
                    try {
                        dis = new DataInputStream(con.getInputStream());
                        fos = new FileOutputStream(outputFile);

                        int bytesRead = -1;
                        int totalLength = -1;

                        byte[] buf = new byte[8192];
                        while (!cancelled && ((bytesRead = dis.read(buf)) > 0)) {
                            fos.write(buf, 0, bytesRead);
                            totalLength += bytesRead;
                        }

                        contentLength =
                                -1 != totalLength ? totalLength - 1 : totalLength;

                        Utils.closeQuietly(dis);

                        fos.flush();
                        fos.close();
                    } finally {
                        Utils.closeQuietly(dis);

                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    }
                }
            }

            if (!cancelled) {
                String httpdata = httpd.toString();

                if (httpdata.length() > 0) {
                    String httpnl = httpdata;
                    if (httpnl.endsWith("\n")) {
                        httpnl = httpnl.substring(0, httpdata.length() - 1);
                    }

                    helper.writeOutput("%httpd", httpnl, extras, "E");
                    VariableUtil.setSystemVar(this, 42, httpnl);
                } else {
                    VariableUtil.clearSystemVar(this, 42);
                }

                VariableUtil.setSystemVar(this, 43,
                        String.valueOf(con.getContentLength() == -1 ? contentLength : con.getContentLength()));
            }

            Map<String, List<String>> headers = con.getHeaderFields();
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    String name = header.getKey();
                    if (name == null) {
                        name = "Status";
                    }

                    List<String> values = header.getValue();
                    if (values != null) {
                        for (String value : values) {
                            VariableUtil.addHeaderVar(this, "%header",
                                    Integer.MAX_VALUE, name + ": " + value, true, extras);
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            status = -3;
            TaskerLog.logDebugIf("E", notifyErrors, "nfe, using a proxy ? " + nfe.toString());
        } catch (UnknownHostException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_unknown_host, new Object[]{url});
        } catch (MalformedURLException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_bad_url, new Object[]{url});
        } catch (SocketException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_socket_err, new Object[]{url, e.getMessage()});
        } catch (ProtocolException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_prot_err, new Object[]{url, e.toString()});
        } catch (IOException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_io_err, new Object[]{url, e.toString()});
        } finally {
            if (con != null) {
                con.disconnect();
            }

            if (fac != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(fac);
            }
        }

        return status;
    }

	// installs a default socket factory using the platform trust managers, returns the previous default (null on failure)
	private SSLSocketFactory createSslSocketFactory()
	{
        // The previous default is kept so the caller can restore it. The new default applies to
        // every HttpsURLConnection in the process.
        SSLSocketFactory sslsocketfactory = HttpsURLConnection.getDefaultSSLSocketFactory();

        // Install the platform's certificate-validating trust managers
        try 
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default certificate store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } 
        catch (Exception e) 
        {
        	TaskerLog.logErrorThrowable("E", "trustAllHosts", e);
        	sslsocketfactory = null;
        }
        
        return sslsocketfactory;
	}

	private void handleActionResult(Task t, final ExecuteAction ea, final Action action, final String prefix)
	{
		// An earlier action has asked for a wait, so this blocks for up to 500 ms for the service
		// event before the next action runs.
		if (waitActionPending)
		{
			final long start = System.currentTimeMillis();
			logTaskStatus("Wait is pending. Waiting for DoingWait", t);
			helper.waitForServiceEvent(500);
			logTaskStatus("Waited " + (System.currentTimeMillis() - start) + "ms for DoingWait",t);
		}

		int result = ea.execute();

		switch (result)
		{
			case -3:
				action.setStatus(Action.ActionStatus.Err);

				// An error ends the task only when the action has side effects; other failing
				// actions leave the task running.
				if (action.hasSideEffects())
				{
					t.setFinished(true);
				}

				break;

			case -4:
				t.setFinished(false);
				break;

			default:
				break;
		}

		removeWait(prefix);
        kickWorkThreadWithRetries(t);
	}

    public File getSdFile(String pathSpec, String purpose, boolean shouldExist, boolean canbeFile, boolean canbeDir)
    {
        return getSdFileChecked(pathSpec, purpose, true, false, shouldExist, canbeFile,canbeDir);
    }

    public File getSdFileChecked(String pathSpec, String purpose, boolean docFileTag, boolean wantRoot,
                                 boolean shouldExist, boolean canbeFile, boolean canbeDir)
    {
        File f = resolveSdFile(purpose, pathSpec, docFileTag);
		// Returns null when the path cannot be resolved or fails the check, otherwise the resolved
		// File.
		return (f == null || checkSdPathFull(f, purpose, docFileTag, wantRoot,shouldExist,canbeFile,canbeDir)) ? f : null;
	}

    private File resolveSdFile(String prefix, String pathSpec, boolean tagError)
    {
        File sdCard = Utils.getExternalFilesDir();

		if (sdCard == null)
		{
            logErrorResource(tagError, R.string.fi_no_sd, prefix);
		}
		else
		{
			if (pathSpec.length() == 0)
			{
                logErrorResource(tagError,R.string.fi_need_path, prefix);
			}
			else
			{
				// A leading separator makes the spec absolute; anything else is resolved under the
				// SD card root, so "Music/a.mp3" becomes <sdcard>/Music/a.mp3.
				if (pathSpec.startsWith(File.separator))
				{
					// absolute
					return new File(pathSpec);
				}
				else
				{
					// relative
                    return new File(sdCard, pathSpec);
				}
			}
		}
        return null;
    }

	public boolean checkSdPathFull(File f, String prefix, boolean docFileTag, boolean wantRoot, boolean shouldExist, boolean canbeFile, boolean canbeDir)
	{
		boolean result = false;

		if (f != null)
		{
            TaskerLog.logInfo("E", "checkSDPath: " + f + " useRoot: " + wantRoot + " there: " + shouldExist + " file: " + canbeFile + " dir: " + canbeDir);
            // Document access is used only for non-root checks, and only when FileUtil decides the
            // path needs it; root checks always go through the shell.
            boolean useDocFile = (!wantRoot) && FileUtil.shouldUseDocumentFileLogged(this, f, false, prefix + "/checkSDPath");

            TaskerLog.logInfo("E", prefix + ": checkSDPath: " + f + " useDocFile: " + useDocFile);

            DocFile docFile = null;

            if (useDocFile)
            {
                if (!com.fenvolia.taskerm.util.FileUtils.isOnExternalStorage(f, this))
                {
                    logErrorResource(docFileTag, R.string.fi_not_external_storage, prefix, f);
                    return false;
                }

                if (!FileUtil.hasPersistedAccess(this, f, true, false))
                {
                    TaskerLog.logInfo("E", "checkSDPath: no df read access for " + f);
                    // Without persisted read access the document tree cannot be inspected, so the
                    // path is accepted unchecked and existence, file and directory rules are
                    // skipped.
                    return true;
                }

                docFile = FileUtil.getDocFileEx(this, f, "checkSDPath" , canbeDir);
            }

            boolean exists;

            if (wantRoot)
            {
                // Root checks run "test" as root with a 3000 ms timeout and count only exit status
                // 0 as true; the path is shell-quoted so spaces and metacharacters stay in one
                // argument.
                exists = ShellRunner.runCommand(true, 3000L, "test -e " + Utils.shellQuote(f.toString()), true) == 0;
            }
            else if (useDocFile)
            {
                exists = !(docFile == null);
            }
            else
            {
                exists = f.exists();
            }

            if (exists)
            {
                boolean isFile = wantRoot ?

                        ShellRunner.runCommand(true, 3000L, "test -f " + Utils.shellQuote(f.toString()), true) == 0
                        :
                        (useDocFile ? docFile.isFile() : f.isFile());

                if (isFile && !canbeFile)
                {
                    logErrorResource(docFileTag, R.string.fi_not_dir, prefix, f);
                }
                else
                {
                    boolean isDir = wantRoot ?

                        ShellRunner.runCommand(true, 3000L, "test -d " + Utils.shellQuote(f.toString()), true) == 0
                        :
                        (useDocFile ? docFile.isDirectory() : f.isDirectory());

                    if (isDir && !canbeDir)
                    {
                        logErrorResource(docFileTag, R.string.fi_is_dir, prefix, f);
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
            else if (!shouldExist)
            {
                result = true;
            }
            else
            {
                logErrorResource(docFileTag, R.string.fi_file_not_found, prefix, f);
            }
        }

		TaskerLog.logInfo("E", prefix + ": checkSDPath: " + f + " ok " + result);

        return result;
	}

    private int runShell(Action action, Task task, String command, int timeoutSeconds, boolean asRoot, String stdoutVar, String stderrVar, String resultVar, int shellId, boolean storeOutput, Bundle bundle, boolean shellOption, boolean useHelper) {
        int status = -3;
        if(stdoutVar != null && stderrVar != null && resultVar != null) {
            // Standard output is collected when storeOutput is set, even if no variable was named
            // for it.
            boolean wantStdout = storeOutput || stdoutVar.length() > 0;
            boolean wantStderr = stderrVar.length() > 0;
            if(stdoutVar.length() > 0) {
                VariableUtil.clearVariable(this, stdoutVar, false, true, bundle);
            }

            if(wantStderr) {
                VariableUtil.clearVariable(this, stderrVar, false, true, bundle);
            }

            // Integer.MAX_VALUE marks a timeout that could not be evaluated. The output variables
            // are still cleared first, so stale values from an earlier run never remain.
            if(timeoutSeconds == Integer.MAX_VALUE) {
                return status;
            }

            if(asRoot && !ContextInit.isRootedCached(this, true)) {
                TaskerLog.w("E", "shell: no root");
                return -3;
            }

            // A timeout of 0 is passed on as -1. Any other value is converted to ms, for example
            // 30 becomes 30000.
            int timeoutMs = timeoutSeconds == 0?-1:(int) (timeoutSeconds * 1000L);
            if(useHelper) {
                String convertedCommand = ShellRunner.convertEasyCommand(this, asRoot, command);
                // A command that cannot be converted fails the action without running anything.
                if(convertedCommand == null) {
                    status = -3;
                    return status;
                }

                status = this.helper.runShellCommand(action, bundle, task, convertedCommand, timeoutMs, asRoot, shellOption, stdoutVar, stderrVar);
            } else {
                // The background path finishes asynchronously. The action waits on the shell's
                // flag and reports -1, and results arrive later through that flag.
                ShellRunner.runBackground(this, shellId, asRoot, timeoutMs, wantStdout, wantStderr, new String[]{command}, shellOption);
                this.startWait(ActionSpecs.getShellFlagName(shellId));
                status = -1;
            }
        } else {
            TaskerLog.w("E", "runShell: variable name error");
        }

        return status;
    }

    private void launchScript(String scriptName, boolean foreground, String varSpec, Bundle bundle) {
        File scriptDir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
        File scriptFile = new File(scriptDir, scriptName);
        // A missing script file reports an error and sends no intent.
        if(scriptFile.exists()) {
            Intent intent = foreground?new Intent("com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT"):new Intent("com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT");
            ComponentName component = new ComponentName("com.googlecode.android_scripting", "com.googlecode.android_scripting.activity.ScriptingLayerServiceLauncher");
            intent.setComponent(component);
            intent.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", scriptFile.toString());
            TaskerLog.i("E", "ACTION: " + intent.getAction());
            TaskerLog.i("E", "COMPONENT: " + intent.getComponent().toString());
            TaskerLog.i("E", "EXTRA SCRIPT KEY/PATH: com.googlecode.android_scripting.extra.SCRIPT_PATH / " + scriptFile);
            // Each comma-separated name is trimmed. Its value is sent as an extra keyed by that
            // name, and unset variables are skipped.
            if(!TextUtils.isEmpty(varSpec)) {
                String[] varNames = varSpec.split(",");
                if(Utils.isEmptyArray((Object[])varNames)) {
                    TaskerLog.w("E", "couldn\'t get any variable definitions from spec");
                } else {
                    int count = varNames.length;

                    for(int index = 0; index < count; ++index) {
                        String varName = varNames[index].trim();
                        String value = VariableUtil.getValue(this, varName, bundle);
                        if(value != null) {
                            TaskerLog.i("E", "EXTRA: VAR: " + varName + " value: |" + value + "|");
                            intent.putExtra(varName, value);
                        }
                    }
                }
            }

            this.startIntent(intent);
        } else {
            this.notifyErrorResource(R.string.fi_no_script, new Object[]{scriptName});
        }
    }

    private int doType(String str, int i) {
        int i2;
        if (str.length() == 0) {
            TaskerLog.logWarning("E", "doType: empty string");
            return -3;
        } else if (i == Integer.MAX_VALUE) {
            return -3;
        } else {
            // A count of 0 means once. Integer.MAX_VALUE is the marker for a count that could not
            // be evaluated.
            if (i == 0) {
                i = 1;
            }
            KeyCharacterMap load = KeyCharacterMap.load(-1);
            List arrayList = new ArrayList();
            for (int i3 = 0; i3 < i; i3++) {
                // whole words are typed as text, everything between them key by key
                String[] split = str.split("\\s+");
                boolean z = !Utils.isEmptyArray(split);
                int pos = 0;
                int i4 = 0;
                while (pos < str.length()) {
                    String str2 = null;
                    int i5;
                    if (z && i4 < split.length) {
                        str2 = split[i4];
                        i5 = str2.length();
                    } else {
                        i5 = -1;
                    }
                    if (str2 != null) {
                        int end = i5 + pos;
                        if (str.substring(pos, end).equals(str2)) {
                            // The word is put in single quotes for the shell, and each quote
                            // inside it becomes '\''. So it's is sent as 'it'\''s'.
                            arrayList.add("input text '" + str2.replace("'", "'\\''") + "'");
                            i4++;
                            pos = end;
                            continue;
                        }
                    }
                    int i6 = pos + 1;
                    char charAt = str.charAt(pos);
                    KeyEvent[] events = load.getEvents(new char[]{charAt});
                    if (Utils.isEmptyArray(events)) {
                        TaskerLog.logWarning("E", "no key events for character " + charAt);
                        // Every command is built before any of them runs, so a character with no
                        // key mapping stops the action before anything is typed.
                        return -3;
                    }
                    arrayList.add("input keyevent " + events[0].getKeyCode());
                    pos = i6;
                }
            }
            Iterator it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    // Commands run in order and stop at the first failure, so the text typed
                    // before that point stays on screen.
                    if (ShellRunner.runCommand(true, 8000L, (String) it.next(), false) != 0) {
                        i2 = -3;
                        break;
                    }
                } else {
                    i2 = -1;
                    break;
                }
            }
            return i2;
        }
    }

    private int sendKeyEvent(int i, int i2) {
        if (i2 == Integer.MAX_VALUE) {
            return -3;
        }
        if (i2 == 0) {
            i2 = 1;
        }
        // DPAD up, down, left, right and center
        int[] iArr = new int[]{
                19,
                20,
                21,
                22,
                23
        };
        String[] strArr = new String[i2];
        for (int i3 = 0; i3 < i2; i3++) {
            strArr[i3] = "input keyevent " + iArr[i];
        }
        return ShellRunner.runCommandWithOutput(true, 8000L, strArr, null, null, false) != 0 ? -3 : -1;
    }

    /**
     * Fires the plugin action. Returns -1 when the task must wait for the plugin's reply, -5 when
     * nothing needs waiting for or plugins may not run, and -3 on any failure.
     */
    private int firePluginTask(Action action, final Task task, Bundle vars) {
        int actionCode = task.getLastResultCode();

        if (VariableUtil.canRunPlugins(this)) {
            int event = action.getEventCode();
            final String name = action.getName();
            ActionArgBundle argBundle = action.getBundleArg(0);

            // Argument 3 is the timeout in seconds. Above zero means the plugin is expected to
            // reply. Integer.MAX_VALUE keeps the plugin from firing even when an intent is found.
            int timeout = runWithFlags(action, 3, true, true, vars);

            boolean pluginWillReturnResult = timeout > 0;

            Intent intent = null;
            boolean isServicePlugin = false;

            // A service-based plugin is looked up only when a result is expected; fire-and-forget
            // plugins always go out as a broadcast.
            if (pluginWillReturnResult) {
                intent = ConditionRegistry.findIntent(
                        this,
                        ConditionRegistry.Kind.Action,
                        event,
                        argBundle.getArgs(),
                        true);
                isServicePlugin = intent != null;
            }

            if (intent == null) {
                try {
                    intent = ConditionRegistry.buildIntent(
                            this,
                            ConditionRegistry.Kind.Action,
                            event,
                            argBundle.getArgs(),
                            false, true);
                } catch (SecurityException e) {
                    // If building the intent is refused, intent stays null so the missing-plugin
                    // branch runs. The message is kept in %errmsg only when there are variables to
                    // hold it.
                    if (vars != null)
                        vars.putString("%errmsg", e.getMessage());
                }
            }

            // A valid intent with a timeout of Integer.MAX_VALUE skips this block and ends with
            // -3, without any notification.
            if (intent != null && timeout != Integer.MAX_VALUE) {
                // plugin valid
                if (argBundle.isAvailable()) {
                    PluginIntents.BundleKeys.checkArgs(argBundle.getArgs());
                    Bundle injectExtras = argBundle.applyVariables(this, name, vars);
                    intent.putExtras(injectExtras);
                    TaskerLog.logInfo("E", "FIRE PLUGIN: " + name + " / " + intent.getAction() + ": " + injectExtras.size() + " bundle keys");
                } else {
                    TaskerLog.logInfo("E", "FIRE PLUGIN: " + name + " / " + intent.getAction() + ": no extras");
                }

                ComponentName pluginCN = intent.getComponent();
                if (pluginCN == null)
                    TaskerLog.logError("E", name + ": null component name");
                else {
                    TaskerLog.logInfo("E", name + ": plugin comp: " +
                            pluginCN.getPackageName() + "/" + pluginCN.getClassName());
                }

                // The timeout is stored in milliseconds, so 30 seconds becomes 30000.
                PluginIntents.BundleKeys.setTimeoutMs(intent, timeout * 1000);

                // With no result expected there is nothing to wait for: the broadcast is sent and
                // -5 is returned at once.
                if (!pluginWillReturnResult) {
                    // return no result
                    sendBroadcast(intent, null);
                    return -5;
                } else {
                    String waitName = ActionSpecs.resolveWaitKey(this, action, vars, actionCode);
                    // The wait is registered before the plugin is started or broadcast, and
                    // removed again if anything in this block throws.
                    try {
                        if (timeout == ConditionRegistry.infiniteTimeout())
                            startWait(waitName);
                        else
                            startTimedWait(waitName, timeout);

                        ComponentName responseCompList = null;
                        if (isServicePlugin) {
                            responseCompList = new ComponentName(this, ServicePluginFinished.class);
                        }

                        // For a service plugin the completion is addressed to
                        // ServicePluginFinished; otherwise no component is named.
                        PluginIntents.BundleKeys.addCompletionInfo(intent, ConditionRegistry.completionFor(this, actionCode), responseCompList, false);

                        if (isServicePlugin) {
                            IntentHolder finishedCallback = null;

                            // The callback that strips the fire-setting extra is attached only
                            // when the plugin carries that extra; otherwise the action gets a null
                            // callback.
                            if (intent.getBooleanExtra("net.ixletro.android.tasker.EXTRA_CAN_BIND_FIRE_SETTING", false)) {
                                finishedCallback = new IntentHolder(ExecuteService::clearFireSettingExtra);
                            }

                            action.setFinishedCallback(finishedCallback);

                                    com.fenvolia.taskerm.util.ServiceNotificationHelper.startServiceOrForeground(
                                            this,
                                            intent,
                                            intent.getIntExtra("net.ixletro.android.tasker.EXTRA_TARGET_API", Build.VERSION.SDK_INT),
                                            false, false,
                                            finishedCallback
                            );

                            // For service plugins the finish handler runs straight after the start
                            // request, with code 3 and no extras.
                            handlePluginFinish(3, null, task);
                        } else {
                            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    TaskerLog.logInfo("E", "plugin handler, onReceive");
                                    // The reply is handed to RxRunner instead of being handled
                                    // inside onReceive.
                                    RxRunner.post(() -> {
                                        handleResult(task);
                                    });
                                }

                                private void handleResult(Task task) {
                                    handlePluginFinish(getResultCode(), getResultExtras(true), task);
                                }
                            }, null, -1, null, null);
                        }
                        // -1 tells the caller the task now waits for the plugin's reply.
                        return -1;

                    } catch (Exception e) {
                        notifyErrorResource(R.string.fi_plugin_err, name, e.toString());
                        removeWait(waitName);
                    }
                }
            } else if (intent == null) {
                // Only a plugin with a known package gets the install notification; either way the
                // result is -3.
                String missingPackage = action.getPluginPackage();

                if (missingPackage != null) {
                    String missingClass = StringUtilsKt.toJavaClassName(missingPackage);

                    com.fenvolia.taskerm.notification.TaskerNotification notification =
                            new com.fenvolia.taskerm.notification.TaskerNotification(this);
                    // The id is built per package, so each missing plugin has its own notification
                    // id.
                    notification.setId(missingPackage + "missing");
                    notification.setTitle(R.string.dt_missing_app);
                    notification.setText(
                            R.string.dc_missing_component_can_download,
                            ResourceUtil.getString(this, R.string.cn_plugin).toLowerCase(),
                            missingClass
                    );
                    notification.setAction(
                            new InstallAppAction(
                                    this,
                                    missingPackage,
                                    false)
                    );
                    notification.setChannel(
                            new NotificationChannelInfo(
                                    "missingapp",
                                    getApplicationContext().getString(R.string.dt_missing_app),
                                    "Notifications for when a required plugin is missing.")
                    );
                    notification.build().show();
                }
            }

            // Also reached after an exception once the wait was started; the wait has been removed
            // by then.
            return -3;
        } else {
            // Plugins not allowed to run end with -5, the same code as a plugin that returns no
            // result.
            return -5;
        }
    }

    /**
     * Static so it can be passed as a method reference to IntentHolder; it removes only the
     * fire-setting extra.
     */
    private static void clearFireSettingExtra(Intent i) {
        i.removeExtra("net.ixletro.android.tasker.EXTRA_CAN_BIND_FIRE_SETTING");
    }

    private int endWaitTasks(String taskName, Action action, Bundle vars, int id, String idString) {
        int rc = -1;

        boolean setErr = action.getBoolArg(0).evaluateBoolean(this, vars);
        String key = evaluateArg(action, 1, vars);

        // With an empty key, no waiting task is touched. Instead, media players whose second key
        // part equals this id are stopped, with rc -3 if an error was asked for and -4 if not.
        if (TextUtils.isEmpty(key)) {
            if (setErr)
                rc = -3;
            else
                rc = -4;

            stopMediaPlayers(String.valueOf(id), true);
        } else {
            synchronized (taskQueue) {
                for (Task task : taskQueue) {
                    if (task.isWaiting()) {
                        if (task.getWaitKey().equals(key)) {
                            // Tasks with flag 80 set are left waiting even when their key matches.
                            if (!task.isFlag80Set()) {
                                endWait(task);
                                task.setFinished(setErr);
                            }
                        }
                    }
                }
            }
        }

        return rc;
    }

    public void endWait(Task task) {
        TaskerLog.logInfo("E", "end wait stuff " + task.getDisplayName() + "/" + task.getLastResultCode());

        if (task.isWaiting())
            stopMediaPlayers(task.getWaitKey(), false);

        // Event code 123 also stops the shell thread identified by the task's last result code.
        if (task.getActiveAction().getEventCode() == 123) {
            ShellRunner.stopThread(task.getLastResultCode());
        }
	}

    private void stopMediaPlayers(String key, boolean fromEndTask) {
        synchronized (mediaPlayers) {
            List<String> keys = new ArrayList<String>();

            // Player keys hold two parts joined by "\n". fromEndTask matches the second part;
            // otherwise the first part is matched.
            for (Map.Entry<String, MediaPlayer> entry : mediaPlayers.entrySet()) {
                String taskAction = entry.getKey();
                String[] e = taskAction.split("\n");
                String actionKey = fromEndTask ? e[1] : e[0];
                if (actionKey.equals(key))
                    keys.add(taskAction);
            }

            // Matches are removed after the scan, because removing inside the entrySet loop would
            // throw ConcurrentModificationException.
            for (String k : keys) {
                MediaPlayer player = mediaPlayers.remove(k);
                releasePlayer(player);
            }
        }
    }

    public boolean startIntent(Intent i)
	{
		return startIntentWithFlag(i, true);
	}

	public boolean startIntentWithFlag(Intent i, boolean useHistoryFlag)
    {
        return startIntentFlags(i, useHistoryFlag, false);
    }

    public boolean startIntentFlags(Intent i, boolean useHistoryFlag, boolean stopping)
	{
		// NEW_TASK is needed because the activity is started from a service context, not from an
		// activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_FROM_BACKGROUND);

		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // keep the started activity out of the recent apps list
        if (useHistoryFlag)
        {
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

		return Utils.startActivityChecked(this, i, stopping);
	}
}
