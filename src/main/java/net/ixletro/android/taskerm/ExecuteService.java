package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.widget.Toast;
import android.graphics.Rect;
import android.graphics.Matrix;
import android.media.ExifInterface;
import io.reactivex.Completable;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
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
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.AlarmClock;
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
import com.fenvolia.taskerm.util.ApiRequirement;
import com.fenvolia.taskerm.util.MinApiRequirements;
import com.fenvolia.taskerm.util.PermissionNames;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.FileUtils;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.Result;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.StringUtilsKt;
import com.fenvolia.taskerm.util.TaskerUtils;
import com.fenvolia.taskerm.util.ValueBridge;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.util.Base64;
import com.fenvolia.taskerm.util.Base64Util;
import com.fenvolia.taskerm.util.FileOperationException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import android.app.Activity;
import android.text.Html;
import android.text.format.DateFormat;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import com.fenvolia.taskerm.call.AcceptCallActivity;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.helper.actions.execute.UsbTetherAction;
import com.fenvolia.taskerm.helper.actions.execute.WifiTetherAction;
import com.fenvolia.taskerm.notification.AdminSettingsButton;
import com.fenvolia.taskerm.util.ErrorResult;
import com.fenvolia.taskerm.util.PermissionRequest;
import com.fenvolia.taskerm.util.ShellCommands;
import com.fenvolia.taskerm.util.ShellResult;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import net.ixletro.android.tasker.InputToggleWifi;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import com.fenvolia.taskerm.action.AbstractTaskerAction;
import com.fenvolia.taskerm.bitmap.BitmapKt;
import com.fenvolia.taskerm.bitmap.ImageLoader;
import com.fenvolia.taskerm.files.FileEntry;
import com.fenvolia.taskerm.files.FileWrapperKt;
import com.fenvolia.taskerm.notification.ClearBridgeItemNotification;
import com.fenvolia.taskerm.notification.NotificationChannelInfo;
import com.fenvolia.taskerm.notification.NotificationListenerSettingsAction;
import com.fenvolia.taskerm.notification.NotificationUtilsKt;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import com.fenvolia.taskerm.m.ITelephony;
import com.fenvolia.taskerm.m.TelephonyHelper;
import com.fenvolia.taskerm.m.SubscriptionLookup;
import com.fenvolia.taskerm.notification.OverlayNotification;
import android.os.Environment;
import android.view.KeyCharacterMap;
import com.fenvolia.taskerm.action.system.AdbWifiAction;
import com.fenvolia.taskerm.notification.InstallAppAction;
import com.fenvolia.taskerm.plugin.ServicePluginFinished;
import com.fenvolia.taskerm.rx.RxRunner;
import com.fenvolia.taskerm.util.IntentHolder;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import net.ixletro.android.tasker.InputNetworkAccess;
import android.net.VpnService;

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
    private static int trackIndex;
    private static boolean shuffleMusic;
    private static boolean continuous;
    private static int playedIndex;
    private static final int[] mediaKeyCodes = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD};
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
    private static Boolean startPending = new Boolean(false);
    // startPending and cancelled are reassigned, so their blocks lock these instead
    private static final Object startPendingLock = new Object();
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
    private Handler ringtoneHandler;
    private Handler mediaPlayerHandler;
    private Handler scriptHandler;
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
    // lastStartId when the worker chose the running task
    private int chosenAtStart = 0;
    public ReportingList taskQueue = new ReportingList();
    int lastStartId = 0;
    Boolean cancelled = false;
    private final Object cancelledLock = new Object();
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
        synchronized (startPendingLock) {
            startPending = true;
            ServiceWakeLock.acquire(context, "E", true, false);
            try {
                ValueBridge.prepare(intent);
                context.startService(intent);
            } catch (Exception e) {
                TaskerLog.exception("E", "startService", e);
                startPending = false;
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
        lastTask.setPriority(flags);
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
            return proxyMode;
        }
    }

    private static void setProxyMode(boolean mode, String reason) {
        synchronized (proxyLock) {
            proxyMode = mode;
            // a new proxy has no result yet
            if (mode) proxyResult = null;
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

    private static int resolveActionParam(Context context, Action action, int argIndex, boolean checkMin, boolean checkMax, Bundle bundle) {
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
                // The minimum is checked only when checkMin is set, and the maximum only when
                // checkMax is set. Values that skip both checks are returned unbounded.
                if (checkMin) {
                    int minValue = ActionSpecs.getMinValue(actionCode, argIndex);
                    if (result < minValue) {
                        TaskerLog.warn("E", "action " + action.getName() + ": param " + argIndex + "var: " + arg.getVarName() + ": value " + result + " too small, min is " + minValue);
                        result = Integer.MAX_VALUE;
                    }
                }
                if (checkMax) {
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
                    Integer[] scopeIds = null;
                    Integer taskId = null;
                    Integer sourceId = null;
                    if (task != null) {
                        sourceId = task.getSourceId();
                        taskId = task.getTaskId();
                        scopeIds = new Integer[]{task.getScopeId()};
                    }
                    VariableUtil.setVariable(context, varName, Long.toString(value.longValue()), fromService, localVars, "incdec", sourceId, scopeIds, taskId);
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
        if (skipValidation && !varName.trim().startsWith("%")) {
            // any other name (a Java object's) stands as written
            return VariableUtil.replaceVariables(context, varName, localVars).trim();
        }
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

    private int nextExeId = 1;

    private Handler ttsHandler;

    private Completable startupObservable;

    // body of the work thread
    private Runnable workRunnable = new Runnable() {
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

        StartLog.init(this, "E");

        ConfigUtil.load(getBaseContext());

        ttsHandler = new TtsCompletedHandler(this);

        // grabHandler stays null when media sessions are not supported.
        if (Utils.supportsMediaSession())
            grabHandler = new MediaSessionHandler(this);

        scriptHandler = new ServiceMessageHandler(this);

        notificationHandler = new FlashHandler(this);

        ringtoneHandler = new RingtoneHandler(this);
        mediaPlayerHandler = new MediaPlayerHandler();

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

		cancelWaitAlarm(null, "onDestroy");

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

        // While startPending is set a start is pending, and the wakelock is kept for it.
        synchronized(startPendingLock) {
            if (startPending)
                TaskerLog.logInfo("E", "not releasing wakelock, service start pending");
            else
                ServiceWakeLock.releaseWakeLock(this, "E");
        }

        TaskerLog.logInfo("E", "destroyed");
    }

    /**
     * try to kick the workthread if its state is unknown or it is in a timed wait
     * @return true if the thread was kicked
     */
    public boolean kickWorkThread() {
        synchronized (cancelledLock) {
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
		synchronized(cancelledLock) {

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
            startPending = false;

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

            lastStartId = startId;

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
                    int exeID = nextExeId;
                    nextExeId++;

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
        synchronized(cancelledLock) {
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
                    workThread = new WorkerThread(null, workRunnable, ExecuteService.class.getSimpleName());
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
            startedWaitKey = key;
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
                        // which is sent with message 3 on scriptHandler.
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
                        ScriptRunner.sendMessageWithID(scriptHandler, 3, i);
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
                    if (!isProxyMode()) {
                        // a proxy that ended in an error or was cancelled fails the action it ran for
                        Task task = tasksByName.get(key);
                        if (task != null && (proxyResult == ResultCode.Error || proxyResult == ResultCode.Cancelled)) {
                            task.setActionError(task.getAction(), "proxy: " + proxyResult);
                            if (task.getAction().abortsOnError())
                                task.finish(true);
                        }
                        removeWait(key);
                    }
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
                    " p: " + task.getPriority() + (task.isPaused() ? "P" : "") +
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
                        t = taskQueue.removeAt(j);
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
        if (WakeLocks.isEnabled("E"))
            WakeLocks.setEnabled(this, "E", !hasActiveTask());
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
                if (task.isPaused()) {
                    if (task.getElapsedSinceChange() > 600000) {
                        if (lpaused == null)
                            lpaused = new LinkedList<Integer>();
                        TaskerLog.logInfo("E", "task" + task.getLastResultCode() + ", paused > 600000");
                        lpaused.add(task.getResumeId());
                    }
                }
            }
            if (!Utils.isEmpty(lpaused)) {
                for (Integer i : lpaused) finishGroup(i, true, false);
            }
        }
    }

    /**
     * Walks from the end so that indices still to be visited stay valid if removeAt shortens the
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
                    taskQueue.removeAt(j);
                    // Flag 2 marks a failed run. It selects ExitErr here and a false success value
                    // in the completion broadcast.
                    RunLog.logTaskExit(this, prefs,
                            t.hasFlag(2) ?
                                    Task.RunStatus.ExitErr :
                                    Task.RunStatus.ExitOK,
                            t);
                    notifyWaitingTasks(t);
                    tasksByName.values().remove(t);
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
     * tasks (isPaused) are never chosen. Phase 0 considers only ordinary actions and phase 1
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
                if (!t.isPaused()) {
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

                    if (!t.isPaused()) {

                        int profileId = t.getRunningIndex();
                        Action action = t.getAction();
                        int eventType = action.getEventCode();
                        boolean isEvent =
                                (
                                        (eventType == ActionSpecs.WAIT) ||
                                                (eventType == ActionSpecs.WAIT_UNTIL)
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
                                            String heldKey = heldWaitKey(t);
                                            if (
                                                    ((heldKey != null) && activeTaskNames.contains(heldKey)) ||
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
                        task = taskQueue.removeAt(first);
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
     * Returns -1 when the wait ends the action (a Wait), -2 when the task must come back and
     * run this action again, and -3 when the wait length could not be evaluated.
     */
    private int doWaitAction(Action waitAction, int actionCode, int startIdAtChoice, Bundle bundle, Task task) {
        int returnStatus;
        if (actionCode == ActionSpecs.WAIT) {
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
                if (!haveActiveTask && WakeLocks.isHeld("E")) {
                    logTaskStatus("wait: release wakelock E", task);
                    WakeLocks.release(this, "E");
                }

                boolean doAgain;
                synchronized (this.taskQueue) {
                    // startIdAtChoice is the lastStartId value captured when this task was chosen. A
                    // mismatch means a task arrived since then, so the wait is skipped and the
                    // queue choice is redone.
                    if (startIdAtChoice != this.lastStartId) {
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

                WakeLocks.acquire(this, "E", !haveActiveTask, false);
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
		setAlarmWakeup(am, TimeCondition.shouldWake(this, isScreenOn()), ctx);
	}

	@SuppressWarnings("deprecation")
	private boolean isScreenOn() {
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
				} else {
					textToSpeech.shutdown();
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
					chosenAtStart = lastStartId;
				}
				if (task == null) {
					// every task waits on something: sleep until kicked or the next check
					waitMillisWithTrace(1000, null);
					continue;
				}
				Action action = task.getCurrentAction();
				int actionIndex = task.getActionIndex();
				ActionResult ar;
				startedWaitKey = null;
				if (action != null) {
					dispatchStep(task.getFlags(), task.getLastResultCode(), actionIndex, task.getId());
				}
				try {
					ar = runAction(task, action, actionIndex, 0);
				} catch (Exception e) {
					TaskerLog.logErrorThrowable("E", "action " + (action == null ? "?" : action.getName()), e);
					ar = new ActionResult(-3);
				}
				if (action == null) {
					continue;
				}
				if (task.isFinished()) {
					// the action ended its task
				} else if (ar.code >= 0) {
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
				} else if (ar.code != -2 && !holdForWait(task, ar.code)) {
					task.advance();
				}
				// the outcome: at its nesting level, and the index the task goes on at
				dispatchTaskOutput(task, task.getLastResultCode(), task.getId(), actionIndex, action.getStatus(), new SpannableStringBuilder(action.getName()),
						task.getActionsFrom(actionIndex, true, false, true).size(), task.getActionIndex(), task.getLocalVars(), action);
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
		if (checkPermissions(name, action, task, ar)) {
			return ar;
		}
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
				case ActionSpecs.LAUNCH_APP:
					ar.code = launchApp(name, action, vars);
					break;
				case ActionSpecs.APP_SETTINGS:
					ar.code = openSettingsIntent(action, vars);
					break;
				case ActionSpecs.BROADCAST_URI:
					broadcastUri(evaluateArg(action, 0, vars));
					break;
				case ActionSpecs.LIST_APPS:
					ar.code = listApps(task, name, action, vars, this);
					break;
				case ActionSpecs.SEND_INTENT:
					// extras are parsed from their text or are the task's stored Java objects
					ar.code = runSendIntent(name, action, new TaskRunContext(task), vars);
					break;
				case ActionSpecs.TESLA_LED:
					ar.code = runFlashlightAction(name, action, vars);
					break;
				case ActionSpecs.SLEEPBOT:
					ar.code = sendSleepbotIntent(getBooleanArg(action, 0, vars), evaluateArg(action, 1, vars));
					break;
				case ActionSpecs.GENTLE_ALARM:
					sendPowerOrAlarm(evaluateArg(action, 0, vars), getBooleanArg(action, 1, vars));
					break;
				case ActionSpecs.GO_HOME:
					goHome(action, vars);
					break;
				case ActionSpecs.OPEN_MAP:
					ar.code = openMap(action, evaluateArg(action, 1, vars), evaluateArg(action, 4, vars), vars);
					break;
				case ActionSpecs.CONTACTS:
					openContacts(action);
					break;
				case ActionSpecs.WEB_SEARCH:
					launchWebSearch(action, vars);
					break;
				case ActionSpecs.RUN_LOG:
					showRunLog(action);
					break;
				case ActionSpecs.SHOW_PREFS:
					showSettings(action);
					break;
				case ActionSpecs.EDIT_TASK:
					ar.code = launchTask(name, action, vars);
					break;
				case ActionSpecs.SET_ALARM:
					ar.code = doSetAlarm(name, action, vars);
					break;
				case ActionSpecs.ALARM_CONTROL:
					ar.code = controlAlarm(name, action, vars);
					break;
				case ActionSpecs.SHOW_ALARMS:
					ar.code = showAlarms(action);
					break;
				case ActionSpecs.SET_TIMER:
					ar.code = setTimer(name, action, vars);
					break;
				case ActionSpecs.LOAD_CONFIG:
					ar.code = loadConfig(name, action, vars);
					break;
				case ActionSpecs.EDIT_SCENE:
					ar.code = launchScene(name, action, vars);
					break;
				case ActionSpecs.WIDGETLOCKER:
					launchWidgetLockerIntent(name, action);
					break;
				case ActionSpecs.SEND_ACTION: {
					// arg 0 indexes R.array.send_actions; arg 1 a component "package/class", empty for any receiver
					ComponentName target = ComponentName.unflattenFromString(evaluateArg(action, 1, vars));
					if (target == null) {
						sendAction(getIntArg(action, 0), R.array.send_actions);
					} else {
						sendActionTo(getIntArg(action, 0), R.array.send_actions, target);
					}
					break;
				}
				case ActionSpecs.QUERY_ACTION:
					ar.code = doQueryAction(evaluateArg(action, 0, vars));
					break;
				case ActionSpecs.CALENDAR_INSERT:
					ar.code = insertCalendarEvent(action, vars);
					break;
				case ActionSpecs.LIST_FILES:
					ar.code = listMatchingFiles(name, action, task.getOutputSink(), code, vars);
					break;
				case ActionSpecs.READ_FILE:
					ar.code = readFileAction(name, action, task.getOutputSink(), code, vars, task);
					break;
				case ActionSpecs.READ_LINE:
				case ActionSpecs.READ_PARAGRAPH:
					ar.code = doFileTask(task, name, action, code, vars);
					break;
				case ActionSpecs.WRITE_FILE:
					ar.code = writeFile(name, code, action, vars);
					break;
				case ActionSpecs.MOVE_FILE:
					ar.code = moveFile(name, action, code, vars);
					break;
				case ActionSpecs.COPY_FILE:
					ar.code = copyFile(name, action, code, vars);
					break;
				case ActionSpecs.DELETE_FILE:
					ar.code = deleteFile(name, action, code, vars);
					break;
				case ActionSpecs.CREATE_DIRECTORY:
					ar.code = createDirectory(name, action, code, vars);
					break;
				case ActionSpecs.COPY_DIRECTORY:
					ar.code = copyDirectory(name, action, code, vars);
					break;
				case ActionSpecs.DELETE_DIRECTORY:
					ar.code = deleteDirectory(name, action, code, vars);
					break;
				case ActionSpecs.BASE64_ENCODE:
					ar.code = readFileToVariable(name, action, code, vars);
					break;
				case ActionSpecs.BASE64_DECODE:
					ar.code = decodeBase64ToFile(name, action, code, vars);
					break;
				case ActionSpecs.ZIP:
					ar.code = zipFiles(name, action, code, vars);
					break;
				case ActionSpecs.UNZIP:
					ar.code = unzipFile(name, action, code, vars);
					break;
				case ActionSpecs.GZIP:
					ar.code = gzipFile(name, action, code, vars);
					break;
				case ActionSpecs.GUNZIP:
					ar.code = gunzipFile(name, action, code, vars);
					break;
				case ActionSpecs.SQL_QUERY:
					ar.code = queryDatabase(name, action, code, vars, task);
					break;
				case ActionSpecs.SHARE_FILE:
					ar.code = shareFile(name, action, code, vars);
					break;
				case ActionSpecs.BROWSE_FILES:
					ar.code = openFileManager(action, evaluateArg(action, 0, vars), evaluateArg(action, 1, vars), vars);
					break;
				case ActionSpecs.SCAN_MEDIA:
					ar.code = scanMediaFolder(name, action, evaluateArg(action, 0, vars));
					break;
				case ActionSpecs.VARIABLE_ADD:
				case ActionSpecs.VARIABLE_SUBTRACT:
					ar.code = incrementVariable(this, action, true, vars, task);
					break;
				case ActionSpecs.VARIABLE_CLEAR:
					ar.code = clearVariable(action, vars);
					break;
				case ActionSpecs.VARIABLE_SPLIT:
					ar.code = splitVariable(name, action, task, vars);
					break;
				case ActionSpecs.VARIABLE_SET_SPLIT:
					ar.code = setSplitVariable(name, action, vars);
					break;
				case ActionSpecs.VARIABLE_JOIN:
					ar.code = setVariableJoined(name, action, task, vars);
					break;
				case ActionSpecs.VARIABLE_SECTION:
					ar.code = substringToVar(task, name, evaluateText(action, 0, vars), runWithFlags(action, 1, false, false, vars),
							runWithFlags(action, 2, false, false, vars), getBooleanArg(action, 3, vars), evaluateText(action, 4, vars), vars);
					break;
				case ActionSpecs.VARIABLE_SEARCH_REPLACE:
					ar.code = replaceVariablePattern(name, action, vars, task);
					break;
				case ActionSpecs.VARIABLE_RANDOMIZE:
					ar.code = setRandomVariable(name, action, task, vars);
					break;
				case ActionSpecs.VARIABLE_CONVERT:
					ar.code = convertAndSetVariable(task, name, evaluateText(action, 0, vars), getIntArg(action, 1), getIntArg(action, 3),
							evaluateText(action, 2, vars), task.getOutputSink(), vars);
					break;
				case ActionSpecs.ARRAY_SET_ITEM:
					ar.code = setListItem(code, name, evaluateText(action, 0, vars), runWithFlags(action, 1, false, false, vars), evaluateArg(action, 2, vars), vars);
					break;
				case ActionSpecs.ARRAY_SET_ITEM_CLEAR:
					ar.code = setListItemFlagged(code, name, evaluateText(action, 0, vars), runWithFlags(action, 1, false, false, vars), evaluateArg(action, 2, vars),
							getBooleanArg(action, 3, vars), vars);
					break;
				case ActionSpecs.ARRAY_PROCESS:
					ar.code = applyListOperation(action, vars);
					break;
				case ActionSpecs.JAVA_FUNCTION:
					ar.code = runFunction(name, action, new TaskRunContext(task), vars, task);
					break;
				case ActionSpecs.JAVA_OBJECT:
					ar.code = clearStoredValue(name, action, task.getVariableStore(), vars);
					break;
				case ActionSpecs.TEST_NET:
				case ActionSpecs.TEST_FILE:
				case ActionSpecs.TEST_MEDIA:
				case ActionSpecs.TEST_APP:
				case ActionSpecs.TEST_TEXT:
				case ActionSpecs.TEST_PHONE:
				case ActionSpecs.TEST_TASKER:
				case ActionSpecs.TEST_DISPLAY:
				case ActionSpecs.TEST_SYSTEM:
					ar.code = convertAndRunTest(task, name, action, task.getActionIndex(), vars);
					break;
				case ActionSpecs.WIFI:
					ar.code = doWifiStatus(task, action, vars, name, action.getBoolArg(0).getLiteralValue(), true);
					break;
				case ActionSpecs.WIFI_TETHER:
					ar.code = setWifiEnabledForTask(task, name, action, vars, action.getBoolArg(0).getLiteralValue());
					break;
				case ActionSpecs.USB_TETHER:
					ar.code = setTetherState(name, action.getBoolArg(0).getLiteralValue());
					break;
				case ActionSpecs.BLUETOOTH:
					ar.code = setBluetoothState(action, vars, task, name, action);
					break;
				case ActionSpecs.MOBILE_DATA_APNDROID:
					setMobileData(getBooleanArg(action, 0, vars), getBooleanArg(action, 1, vars), getBooleanArg(action, 2, vars));
					break;
				case ActionSpecs.RADIO:
				case ActionSpecs.MOBILE_DATA:
					ar.code = doHandlePhone(code, name, action, vars, task);
					break;
				case ActionSpecs.NETWORK_MODE:
					setPreferredNetworkMode(getIntArg(action, 0));
					break;
				case ActionSpecs.WIMAX:
					ar.code = toggleWimax(name, action.getBoolArg(0).getLiteralValue());
					break;
				case ActionSpecs.CAR_MODE:
					setCarMode(action.getBoolArg(0).getLiteralValue(), getBooleanArg(action, 1, vars));
					break;
				case ActionSpecs.NIGHT_MODE:
					setNightMode(getIntArg(action, 0));
					break;
				case ActionSpecs.SET_LIGHT:
					ar.code = setLight(evaluateArg(action, 0, vars), runWithDefaults(action, 1, vars));
					break;
				case ActionSpecs.DISPLAY_TIMEOUT:
					ar.code = setTimeout(name, action, vars);
					break;
				case ActionSpecs.AUTO_SYNC:
					toggleMasterSync(action);
					break;
				case ActionSpecs.CPU:
					ar.code = setCpu(name, getIntArg(action, 0), evaluateArg(action, 1, vars), runWithDefaults(action, 2, vars), runWithDefaults(action, 3, vars));
					break;
				case ActionSpecs.REBOOT:
					ar.code = doReboot(task, action, getIntArg(action, 0));
					break;
				case ActionSpecs.SYSTEM_LOCK:
					ar.code = lockDevice();
					break;
				case ActionSpecs.PREF_BLOCK:
				case ActionSpecs.PREF_SET:
				case ActionSpecs.PREF_REMOVE:
					ar.code = editPreference(action, evaluateArg(action, 0, vars), (code == ActionSpecs.PREF_SET) ? evaluateArg(action, 1, vars) : "", vars);
					break;
				case ActionSpecs.SET_APP_PREF:
					ar.code = setPref(name, action, vars);
					break;
				case ActionSpecs.GET_LOCATION:
					ar.code = startLocationFixes(task, action, vars);
					break;
				case ActionSpecs.STOP_LOCATION:
					stopLocationFixes(action, vars);
					break;
				case ActionSpecs.MONITOR:
					sendToMonitor(action, vars);
					break;
				case ActionSpecs.PROFILE_STATUS:
					ar.code = sendProfileIntent(action, task, name, evaluateArg(action, 0, vars), getIntArg(action, 1));
					break;
				case ActionSpecs.QUICK_SETTING_TILE:
					ar.code = setQuickSettingTile(name, action, vars, task);
					break;
				case ActionSpecs.QUICK_SETTING_ADD:
					ar.code = addQuickSetting(name, action, vars);
					break;
				case ActionSpecs.QUICK_SETTING_REMOVE:
					ar.code = removeQuickSetting(name, action, vars);
					break;
				case ActionSpecs.TASK_SHORTCUTS:
					ar.code = setTaskList(name, action, vars);
					break;
				case ActionSpecs.TIMER_WIDGET_CONTROL:
					ar.code = configureWidget(name, action, vars);
					break;
				case ActionSpecs.TIMER_WIDGET_SET:
					ar.code = setWidgetTime(name, action, vars);
					break;
				case ActionSpecs.WIDGET_ICON:
					ar.code = configureAppWidget(name, action.getGenericArg(0), this);
					break;
				case ActionSpecs.STATUS_BAR:
					ar.code = expandViaServices(name, action, task);
					break;
				case ActionSpecs.BT_DISCOVERABLE_TIMEOUT:
					ar.code = setDiscoverableTimeout(name, action, task.getPriority(), vars);
					break;
				case ActionSpecs.NOTIFY:
				case ActionSpecs.NOTIFY_LED:
				case ActionSpecs.NOTIFY_VIBRATE:
				case ActionSpecs.NOTIFY_SOUND:
					ar.code = setupNotification(task, action, evaluateArg(action, 0, vars), evaluateArg(action, 1, vars), vars);
					break;
				case ActionSpecs.NOTIFY_CANCEL:
					ar.code = cancelNotification(action, evaluateArg(action, 0, vars), vars);
					break;
				case ActionSpecs.VIBRATE:
					ar.code = vibrate(action, vars);
					break;
				case ActionSpecs.BEEP:
					ar.code = playBeep(name, action, vars);
					break;
				case ActionSpecs.MORSE:
					ar.code = playMorse(name, action, vars);
					break;
				case ActionSpecs.MIDI_PLAY:
					ar.code = playMidi(name, action, vars);
					break;
				case ActionSpecs.SAY:
				case ActionSpecs.SAY_TO_FILE:
					// pitch and speed 1 to 10, 5 is normal
					ar.code = doSpeech(name, action, evaluateArg(action, 0, vars), evaluateArg(action, 1, vars),
							runWithDefaults(action, 3, vars) / 5f, runWithDefaults(action, 4, vars) / 5f, vars);
					break;
				case ActionSpecs.RECORD_AUDIO:
					ar.code = startAudioRecord(name, action, vars, task);
					break;
				case ActionSpecs.MUSIC_PLAY:
					ar.code = playMusic(name, action, vars);
					break;
				case ActionSpecs.MUSIC_PLAY_DIR:
					playMusicDir(name, evaluateArg(action, 0, vars), action, vars);
					break;
				case ActionSpecs.MEDIA_CONTROL:
					buttonMediaControl(getIntArg(action, 0), new AppTarget(evaluateArg(action, 1, vars)));
					break;
				case ActionSpecs.MUSIC_COMMAND:
					sendMusicCommand(getIntArg(action, 0));
					break;
				case ActionSpecs.MUSIC_FORWARD:
				case ActionSpecs.MUSIC_BACK:
					seekPlayer(code == ActionSpecs.MUSIC_FORWARD, runWithDefaults(action, 0, vars));
					break;
				case ActionSpecs.MEDIA_BUTTONS:
					setGrab(name, action, vars);
					break;
				case ActionSpecs.RINGTONE_SOUND:
					ar.code = sendUriMessage(name + ": ", getIntArg(action, 0), evaluateArg(action, 1, vars), getIntArg(action, 2),
							task.getLastResultCode(), task.getDisplayName());
					break;
				case ActionSpecs.MEDIA_VOLUME:
					ar.code = setVolume(runWithDefaults(action, 0, vars), AudioManager.STREAM_MUSIC, action, vars);
					break;
				case ActionSpecs.RINGER_MODE:
					ar.code = setRingerMode(name, action);
					break;
				case ActionSpecs.SPEAKERPHONE:
				case ActionSpecs.VIBRATE_ON_RINGER:
				case ActionSpecs.VIBRATE_ON_NOTIFY:
				case ActionSpecs.BLUETOOTH_VOICE:
				case ActionSpecs.MICROPHONE_MUTE:
					ar.code = toggleAudioSetting(name, code, getIntArg(action, 0));
					break;
				case ActionSpecs.ANSWER_CALL:
				case ActionSpecs.SILENCE_RINGER:
					ar.code = doHandlePhone(code, name, action, vars, task);
					break;
				case ActionSpecs.TAKE_CALL:
					takeCall();
					break;
				case ActionSpecs.CALL:
					ar.code = dialCall(action, vars);
					break;
				case ActionSpecs.CALL_LOG:
					updateCallLog(name, action);
					break;
				case ActionSpecs.SEND_SMS:
					ar.code = sendSms(name, action, vars);
					break;
				case ActionSpecs.SEND_DATA_SMS:
					ar.code = sendSmsData(name, action, vars);
					break;
				case ActionSpecs.COMPOSE_SMS:
				case ActionSpecs.COMPOSE_MMS:
					launchMessageIntent(name, action, vars);
					break;
				case ActionSpecs.COMPOSE_EMAIL:
					// arg 0 subject, arg 1 the address used when arg 2 (to) is empty
					sendEmailIntent(action, task, name, vars, evaluateArg(action, 0, vars), evaluateArg(action, 1, vars));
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
					ar.code = createElement(action, vars);
					break;
				case ActionSpecs.ELEMENT_DESTROY:
					ar.code = destroyElement(action, vars);
					break;
				case ActionSpecs.ELEMENT_VISIBILITY:
					ar.code = setElementVisibility(action, vars);
					break;
				case ActionSpecs.ELEMENT_MAP_CONTROL:
					ar.code = runElementMapControl(action, vars);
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
					ar.code = runElementWebControl(action, vars);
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
							shellVarName(action, 5, vars), task.getLastResultCode(), task.collectsOutput(), vars,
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
				case ActionSpecs.IMAGE_CROP:
				case ActionSpecs.IMAGE_FLIP:
				case ActionSpecs.IMAGE_ROTATE:
				case ActionSpecs.IMAGE_RESIZE:
					ar.code = runImageAction(name, action, vars);
					break;
				case ActionSpecs.LOAD_IMAGE:
					ar.code = loadImage(name, action, vars);
					break;
				case ActionSpecs.IMAGE_FILTER:
					ar.code = transformImage(name, action, vars);
					break;
				case ActionSpecs.SAVE_IMAGE:
					ar.code = saveImage(name, action, vars);
					break;
				case ActionSpecs.SET_WALLPAPER:
					ar.code = setWallpaper(name, action, vars);
					break;
				case ActionSpecs.TAKE_PHOTO:
					ar.code = takePhoto(action, code, vars);
					break;
				case ActionSpecs.JAVASCRIPT:
					// s0 script, s1 label, b2 runs on until exit() (else ends at its last line), i3 timeout (s);
					// the script's id is the task's exe id
					ar.code = runActionScript(name, action, code, task.getDisplayName(), task.getLastResultCode(), vars);
					break;
				case ActionSpecs.NETWORK_ACCESS:
					// i0 mode (MyVpnService.Mode), s1 app
					ar.code = runVpnAccess(name, code, action, vars, task);
					break;
				default:
					AbstractTaskerAction<?, ?, ?> taskerAction = ActionSpecs.getTaskerAction(code);
					if (taskerAction != null) {
						// runs apart; the task waits under key until it is done
						String key = name + " " + task.getLastResultCode();
						ExecuteAction<?> ea = taskerAction.createExecution(this, action, vars);
						startWait(key);
						helper.execute(() -> handleActionResult(task, ea, action, key));
						ar.code = -1;
						break;
					}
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
			boolean conditionSpecial = (code == ActionSpecs.WAIT) && (action.getWaitStartTime() != 0L);

			if (!action.isEnabled()) {
				// current enabled / disabled flags set for action, leave
				ar.code = -5;
			}
			else if (code == ActionSpecs.ELSE && isConditionTrue(task, elseNesting)) {
				// an earlier branch of this if already ran, skip to its end
				skipToEndOfBlock(task, ActionSpecs.IF, -1, ActionSpecs.END_IF, false);
				ar.code = -1;
			}
			else if (!conditionSpecial &&
					(!GenericTypes.canEvaluate(this) || !action.conditionsMatch(this, true, task.getLocalVariables(),
							task.getParentVariables(), "doRunAction["+ action.getName()+"]"))) {
				// condition failed
				if (code == ActionSpecs.IF) {
					action.setConditionMet(false);
					skipToEndOfBlock(task, ActionSpecs.IF, ActionSpecs.ELSE, ActionSpecs.END_IF, false);
					ar.code = -1;
				}
				else if (code == ActionSpecs.ELSE) {
					setConditionState(task, elseNesting, false);
					skipToEndOfBlock(task, ActionSpecs.IF, ActionSpecs.ELSE, ActionSpecs.END_IF, false);
					ar.code = -1;
				}
				else if (code == ActionSpecs.FOR) {
					skipToEndOfBlock(task, ActionSpecs.FOR, -1, ActionSpecs.END_FOR, true);
					ar.code = -1;
				}
				else if (code == ActionSpecs.WAIT_UNTIL) {
					action.markWaitStarted();
					ar = executeAction(action, task, elseNesting, inBlockCondNesting);
				}
				else {
					TaskerLog.debug("E", "condition failed");
					ar.code = -7;
				}
			}
			else if (code == ActionSpecs.END_FOR) {
				// jump back to matching loop start
				skipToStartOfBlock(task, ActionSpecs.FOR, ActionSpecs.END_FOR, true);
				ar.code = -2;
			}
			else if (code == ActionSpecs.WAIT_UNTIL) {
				ar.code = -1;
			}
			else if (code == ActionSpecs.IF) {
				action.setConditionMet(true);
				ar.code = -1;
			}
			else if (code == ActionSpecs.ELSE) {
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
			if (task != null && !task.isPaused()) {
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
    private int resolveJumpTarget(String taskName, Action action,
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
                    TaskerLog.logWarning("E", taskName + ": empty label");
                    target = -1;
                } else
                    target = taskObj.findActionByLabel(this, label, vd);
                break;
            case 2:
                // The search starts at the action before this one, so the current action can't
                // match itself.
                target = taskObj.findIndexBackward(index - 1, ActionSpecs.FOR);
                break;
            case 3:
                // The search starts after this action, and the jump lands on the action following
                // the match.
                target = taskObj.findIndexForward(index + 1, ActionSpecs.END_FOR) + 1;
                break;
            case 4:
                target = taskObj.findIndexForward(index + 1, ActionSpecs.END_IF);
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
        if (ViewUtil.isEmpty(toksOuter)) {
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
                    String[] items = tokOuter.split(Pattern.quote(":"), -1);
                    String item0 = VariableNames.resolveFirstItem(items[0]);
                    String item1 = VariableNames.resolveFirstItem(items[1]);
                    isRange = item0 != null && item1 != null && rangePattern.matcher(item0 + ":" + item1).matches();
                }
                if (rangePattern.matcher(tokOuter).matches() || isRange) {
                    String[] toksRange = tokOuter.split(Pattern.quote(":"));

                    int rangeStart;
                    if (intPattern.matcher(toksRange[0]).matches()) {
                        rangeStart = Integer.parseInt(toksRange[0]);
                    } else {
                        // A variable that does not resolve to an integer makes parseInt throw
                        // NumberFormatException.
                        rangeStart = Integer.parseInt(ProfileLauncher.resolveVariable(this, toksRange[0], true, varsBundle));
                    }

                    int rangeEnd;
                    if (intPattern.matcher(toksRange[1]).matches()) {
                        rangeEnd = Integer.parseInt(toksRange[1]);
                    } else {
                        rangeEnd = Integer.parseInt(ProfileLauncher.resolveVariable(this, toksRange[1], true, varsBundle));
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
                        forward = rangeStart <= rangeEnd;
                        step = forward ? 1 : -1;
                    }
                    Log2.logInfo(logFromPrefix, "range: " + rangeStart + " -> " + rangeEnd + " jump " + step + " positive= " + forward);
                    // A zero step would never reach the end bound. That range contributes no
                    // positions, and the next item carries on from the same loopNum.
                    if (step != 0) {
                        // loopNum counts positions across every item. After a match it equals
                        // thisLoop+1, so later items only advance it and never overwrite val.
                        for (int i = rangeStart; forward ? i <= rangeEnd : i >= rangeEnd; i += step) {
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
                task2.copyResultFrom(task);
                return;
            }
        }
    }

    private int doDestroyScene(String sceneName) {
        // Destroying a scene that does not exist still counts as success.
        if (!SceneManager.exists(sceneName)) {
            Log2.logInfo("E", "doDestroyScene: " + sceneName + ": doesn't exist");
            return -1;
        } else if (SceneManager.destroy(this, sceneName, true)) {
            return -1;
        } else {
            return -3;
        }
    }

    private long getDelayMillis(int seconds) {
        // The argument is multiplied by 1000, so it is taken in seconds: 90 gives now + 90000 ms.
        // Widening to long first keeps large values from overflowing int.
        return System.currentTimeMillis() + (((long) seconds) * 1000);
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
            Bundle vars,
            ActionResult ecr) {
        final int
            NAME = 0,
            PRIORITY_OFFSET = 1,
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

        String name = evaluateArg(action, NAME, vars);
        Task runTask = findTaskByName(eventName, name);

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
            final boolean allowChildOverwrite = action.getBoolArg(TRANSIENT_ARG_FLAG).evaluate(this, vars);
            if(allowChildOverwrite)
                runTaskClone.setFlag("allow_child_ovvvreeeww", allowChildOverwrite);

            final boolean structureVarOutput = action.getBoolArg(STRUCTURE_RETURN_VAR).evaluate(this, vars);
            if (structureVarOutput) {
                runTaskClone.setFlag("structure_return_var", true);
            }

            ProfileVariables.fromBundle(vars);
            final boolean genVars =
                action.getBoolArg(GEN_VARS_FLAG).evaluate(this, vars);

            if (genVars) {
                final String prefix =
                    action.getStringArg(GEN_VARS_PREFIX).getValue();
                CollectionUtil.exportVariables(vars, this, runTaskClone, prefix);
            }

            // Evaluated against the calling task's local variables, not vars.
            int priorityOffset = runWithFlags(action, PRIORITY_OFFSET, true, false, task.getLocalVars());
            String returnVar = null;

            // Tests the raw argument. A name given that then evaluates to null is reported as an
            // error below.
            boolean returnParam = action.getStringArg(RETURN_VAR_NAME).getValue().length() > 0;

            if (returnParam) {
                returnVar = evaluateText(action, RETURN_VAR_NAME, vars);
            }

            if((returnParam && (returnVar == null)) || (priorityOffset == Integer.MAX_VALUE)) {
                task.setActionError(action, "Need Return Var Name");
                localRC = RC_ERROR;
            } else {
                localRC = action.getBoolArg(STRUCTURE_OUTPUT_FLAG).evaluate(this, vars)
                        ? RC_STRUCTURE
                        : RC_OK;
                // If basePriority gives 5 and the offset is 2, the child runs at 7.
                runTaskClone.setPriority(MonitorService.basePriority(task.getPriority()) + priorityOffset);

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
                    // A local name is removed from vars; any other name is cleared as a global.
                    if (getBooleanArg(action, DELETE_RETURN_VAR, vars)) {
                        if (VariableUtil.isLocal(returnVar)) {
                            vars.remove(returnVar);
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

    private int setLight(String name, int value) {
        if (LightControl.isValid(name)) {
            LightControl.set(name, value);
            return -1;
        }
        TaskerLog.logWarning("E", "unknown light or bad configuration: " + name);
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
                Task voiceTask = this.tasksByName.get("Voice Group");
                if (voiceTask != null)
                    voiceTask.setFinished(true);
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
                removeWaitLocked(ActionSpecs.getKey(task.getLastResultCode()));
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
            String taskKey = ActionSpecs.getKey(taskExeId);
            Task task;
            synchronized (taskQueue) {
                task = tasksByName.get(taskKey);
            }
            long start = System.currentTimeMillis();
            // A plugin can report back before its task is registered under this key, so this polls
            // about every 50 ms for up to one second (about 20 tries) before giving up on the
            // result.
            while (task == null && System.currentTimeMillis() - start < 1000L) {
                TaskerLog.logInfo("E", "plugin result before initialisation ? loop-a-little");
                waitMillis(50L);
                synchronized (taskQueue) {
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
                runner.stop();

            int actionIndex;
            String name = ActionSpecs.getName(id);
            // Lock order here is jsInstances, then taskQueue; taskQueue also guards tasksByName.
            synchronized (taskQueue) {
                Task task = tasksByName.get(name);

                actionIndex = -1;
                if (task != null) {
                    actionIndex = task.getActionIndex();
                    if (fromError)
                        task.setFinished(fromError);
                }

                // The wait and task status are cleared even when no runner was registered for this
                // id.
                removeWait(name);

                if (task != null) {
                    task.setActionStatus(actionIndex, fromError ? Action.ActionStatus.Err : Action.ActionStatus.OK);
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
        } else if (task.isFinished()) {
            TaskerLog.log("E", "handleRunShell: task finished already (interrupted?), skip");
        } else {

            Action action = task.getCurrentActionItem();
            Bundle extras = task.getExtrasBundle();

            String command = evaluateArg(action, 0, extras);

            String stdout = evaluateText(action, 3, extras);
            String stderr = evaluateText(action, 4, extras);
            String exitCodeVar = evaluateText(action, 5, extras);

            // Bundle.getInt gives 0 when "res" is absent, so a result without an exit code is
            // treated as success below. The exit code variable is only written when the key exists.
            int res = result.getInt("res");
            Integer[] extraInfoParms = new Integer[] {task.getRunningIndex()};

            if (!TextUtils.isEmpty(exitCodeVar) && result.containsKey("res"))
                VariableUtil.setShellVariable(this, exitCodeVar, String.valueOf(res), true, extras,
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
                                ShellOutput.formatOutput(command,
                                        Utils.joinWithSeparator(out, '\n')),
                                true, extras,
                                "rshellB",
                                task.getRepeatCount(),
                                extraInfoParms,
                                task.getId());

                    if(task.collectsOutput()) {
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
                    VariableUtil.setShellVariable(this, stderr, ShellOutput.formatOutput(command, Utils.joinWithSeparator(err, '\n')),
                            true, extras,
                            "rshellFin",
                            task.getRepeatCount(),
                            extraInfoParms,
                            task.getId());
                }
            }

            int actionIndex = task.getActionIndex();
            task.setErrorCode(res);
            // A non-zero exit ends the task only for actions with side effects; the action status
            // is Err either way.
            if (res != 0 && action.hasSideEffects())
                task.setFinished(true);
            task.setActionStatus(actionIndex, res == 0 ?
                    Action.ActionStatus.OK : Action.ActionStatus.Err);
        }
    }

  public interface ExecuteListener {
    void onChange(int taskId, int exeId, int flags);

    void onPair(int exeId, int flags);

    void onCounter(int flags, int exeId, int actionIndex, int taskId);

    void onSpan(int exeId, int taskId, int actionIndex, Action.ActionStatus actionStatus, SpannableStringBuilder logEntry, int actionLevel, int index);
  }

  private void dispatchProgress(int exeId, int flags) {
    synchronized (listeners) {
      // This iterates a snapshot array, so a listener may add or remove listeners from inside
      // onPair without disturbing the loop.
      for (Object o : listeners.toArray()) {
        ((ExecuteListener) o).onPair(exeId, flags);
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

  private void dispatchUpdate(int taskId, int exeId, int flags) {
    synchronized (listeners) {
      for (ExecuteListener listener : listeners) {
        listener.onChange(taskId, exeId, flags);
      }
    }
  }

  public void finishGroup(int groupId, boolean finished, boolean kick) {
    boolean didAny = false;

    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        // Tasks in a group are matched by getResumeId. The work thread is kicked outside the lock,
        // and only when kick is set and at least one task was finished.
        if (t.getResumeId() == groupId) {
          TaskerLog.logInfo("E", "task " + t.getLastResultCode() + ": in group " + groupId + ", finish");
          t.setFinished(finished);
          didAny = true;
        }
      }
    }
    if (kick && didAny) {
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
     * Resolves the parameter with checkMin and checkMax both on; runWithFlags lets callers choose
     * them.
     */
    public int runWithDefaults(Action action, int index, Bundle vars) {
        return resolveActionParam(this, action, index,true, true, vars);
    }

    private int runWithFlags(Action action, int index, boolean checkMin, boolean checkMax, Bundle vars) {
        return resolveActionParam(this, action, index, checkMin, checkMax, vars);
    }

    private long waitEndTime;

	public boolean waitMillis(long waitTime)
	{
        return waitMillisWithTrace(waitTime, null);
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

	private Task findTaskByName(String logHeader, String taskName)
	{
		TaskerData projects = TaskerData.getIfLoaded(this);
		return (projects == null) ? null : projects.getTaskByName(taskName);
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

    private void addIntentExtra(String logTag, Intent i, String item, TaskRunContext vs, Bundle userVars) {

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

                if (pv != null && pv.typeName != null) {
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

	private Integer listApps(Task t, final String name, Action a, Bundle lvars, Context context)
	{
		return listInstalledComponents(t, name, a, lvars);
	}

	private File getSdFileDefault(String prefix, String pathSpec)
    {
        return resolveSdFile(prefix, pathSpec, true);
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

	private int showAlarms(Action a)
	{
        return startIntentWithFlag(new Intent("android.intent.action.SHOW_ALARMS"), true) ? -1 : -3;
	}

    private int controlAlarm(String prefix, Action a, Bundle lvs)
	{
		Intent intent = null;

		ServiceNotification.AlarmAction aa = ServiceNotification.AlarmAction.values()[getIntArg(a,0)];

		if (aa == ServiceNotification.AlarmAction.SnoozeCurrent)
		{
			int snoozeMinutes = runWithDefaults(a, 2, lvs);

			// Integer.MAX_VALUE means no usable duration, so no intent is built and -3 is
			// returned.
			if (snoozeMinutes != Integer.MAX_VALUE)
			{
				intent = new Intent("android.intent.action.SNOOZE_ALARM");
				intent.putExtra("android.intent.extra.alarm.SNOOZE_DURATION", snoozeMinutes);
			}
		}
		else
		{
			switch(aa)
			{
				case DisableCurrentOrNext:
					intent = new Intent("android.intent.action.DISMISS_ALARM");
					intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.next");
					break;

				case DisableByTime:
				{
					int hour = runWithDefaults(a, 1, lvs);
					int minute = runWithDefaults(a, 2, lvs);

					if (!(hour < 0 || hour > 23))
					{
                        if (!(minute < 0 || minute > 59))
                        {

                            boolean pm = false;
                            // The alarm intent takes a 12-hour clock with a separate PM flag.
                            // Example: 15:30 is sent as hour 3, minute 30, IS_PM true; 12:30 as
                            // hour 12, IS_PM true.
                            if (hour >= 12)
                            {
                                if (hour > 12)
                                    hour -= 12;
                                pm = true;
                            }

                            TaskerLog.logInfo("E", prefix + ": " + hour + "." + minute + " " + (pm ? "pm" : "am"));

                            intent = new Intent("android.intent.action.DISMISS_ALARM");
                            intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.time");
                            intent.putExtra("android.intent.extra.alarm.IS_PM", pm);
                            intent.putExtra("android.intent.extra.alarm.HOUR", hour);
                            intent.putExtra("android.intent.extra.alarm.MINUTES", minute);
                        }
                        else
                        {
                            TaskerLog.logWarning("E", prefix + ": bad minute: " + minute);
                        }
					}
					else
					{
						TaskerLog.logWarning("E", prefix + ": bad hour: " + hour);
					}
					break;
				}

				case DisableByLabel:
				{
					String message = evaluateArg(a, 3, lvs);

					if (TextUtils.isEmpty(message))
					{
						TaskerLog.logWarning("E", prefix + ": disableByTime: no time specified");
					}
					else
					{
						intent = new Intent("android.intent.action.DISMISS_ALARM");
						intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.label");
						intent.putExtra("android.intent.extra.alarm.MESSAGE", message);
					}
					break;
				}

				default:
					intent = new Intent("android.intent.action.DISMISS_ALARM");
					intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.all");
					break;
			}
		}

		// -1 means success and -3 means error; a null intent counts as an error.
		return (intent != null && startIntent(intent)) ? -1 : -3;
	}

	private int openSettingsIntent(Action a, Bundle lvs)
	{
		final int rID = a.getEventCode();

		String si = ServiceNotification.getSettingsActionMap().get(rID);

		if (si == null)
		{
			return -3;
		}

		Intent intent = null;

		// For code 216, a non-empty package opens that app's details page; without one the generic
		// settings action is used.
		if (rID == 216)
		{
			String pkg = evaluateArg(a, 0, lvs);

			if (!TextUtils.isEmpty(pkg))
			{
				intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", pkg, null));
			}
			else
			{
				intent = new Intent(si);
			}
		}
		else
		{
			if (si.equals("android.intent.action.POWER_USAGE_SUMMARY"))
			{
				intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
			}
			else
			{
				if (si.equals("com.android.settings.fuelgauge.PowerUsageSummary"))
				{
					intent = ServiceNotification.getComponentIntent("com.android.settings.fuelgauge.PowerUsageSummary");
				}
				else
				{
					intent = new Intent(si);
				}
			}
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// -1 when the activity started, -3 otherwise.
		return startIntent(intent) ? -1 : -3;
	}

	private void broadcastUri(String uri)
	{
        // Sent only when action 332 is available; send failures are ignored.
        if (ActionSpecs.isAvailable(332))
        {
			Intent intent = Utils.newBroadcastIntent();
	        intent.setData(Uri.parse(uri));
	        try 
	        {
	        	sendBroadcast(intent);
	        }  
	        catch (Exception e) 
	        {
	        }
        }
	}

    /**
     * Opens a map for coordinates or an address. Mode 0 is a point, 1 Street View, any other value
     * navigation. Returns -1 unless input is bad or the intent cannot start, then -3. label must
     * not be null.
     */
    private int openMap(Action action, String address, String label, Bundle vars) {

        int result = -1;
        Uri mapUri;

        int mode = action.getIntArg(0).getLiteralValue();
        boolean addressMode = !TextUtils.isEmpty(address);

        String uriString;
        if (mode == 0)
            uriString = "geo:";
        else if (mode == 1)
            uriString = "google.streetview:cbll=";
        else {
            // navigation
            uriString = "google.navigation:q=";
        }

        if (!addressMode) {
            String locationUriText = VariableUtil.replaceVariables(this, action.getStringArg(2).getValue(), vars);
            // Coordinates must be exactly "lat,long", e.g. "51.5,-0.12"; text with no comma or
            // with more than one is rejected.
            String[] parts = locationUriText.split(Pattern.quote(","));
            if (parts.length != 2) {
                notifyWarningResource(R.string.fi_bad_lat_long, action.getLabel(), locationUriText);
                result = -3;
            } else {
                // With a label the point is sent as a query so the label can go with it, e.g.
                // "geo:0,0?q=51.5,-0.12 (Home)".
                if (mode == 0 && label.length() > 0)
                    uriString += "0,0?q=" + locationUriText + " (" + label + ")";
                else
                    uriString += locationUriText;
            }
        } else {
            if (mode == 1) {
                // streetview / address
                TaskerLog.logError("E", "Open Map: addresses not supported for streetview");
                result = -3;
            } else {
                if (mode == 2)
                    uriString += address;
                else {
                    uriString += "0,0?q=" + address;
                    if (label.length() > 0)
                        uriString += " (" + label + ")";
                }
            }
        }

        if (result == -1) {
            int zoom = runWithDefaults(action, 3, vars);
            // A zoom of Integer.MAX_VALUE or 1 adds nothing to the URI.
            if (zoom != Integer.MAX_VALUE && zoom != 1) {
                if (mode == 2)
                    TaskerLog.logWarning("E", "Open Map: zoom not valid for Navigate mode ");
                else {
                    if (mode == 1) {
                        if (addressMode)
                            TaskerLog.logWarning("E", "Open Map: zoom not valid for StreetView / Address");
                        else
                            uriString += "&mz=" + Integer.toString(zoom);
                    } else {
                        // show point
                        if (addressMode)
                            TaskerLog.logWarning("E", "Open Map: zoom not valid for Point / Address");
                        else if (label.length() > 0)
                            TaskerLog.logWarning("E", "OpenMap: zoom not valid with label");
                        else
                            uriString += "?z=" + Integer.toString(zoom);
                    }
                }
            }
        }

        // Parsed even when result is already -3, but only used when nothing has failed.
        mapUri = Uri.parse(uriString);

        if (result == -1) {
            try {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                startIntent(mapIntent);
            } catch (Exception e) {
                TaskerLog.logWarning("E", "Open Map: " + e.toString());
                result = -3;
            }
        }

        return result;
    }

	private int runFlashlightAction(String mess, Action action, Bundle vars) {
		int rval = -3;

		Intent intent = AppContext.resolveComponentIntent(getPackageManager(),
				AppContext.ComponentType.Service,
				new Intent("com.teslacoilsw.intent.FLASHLIGHT"));

		if (intent == null)
			TaskerLog.error("E", mess + ": failed to resolve service intent com.teslacoilsw.intent.FLASHLIGHT");
		else {
			//noinspection SpellCheckingInspection
			String[] extraTitles = new String[] { "off", "on", "toggle"};

			// A strobe delay is read only for "on" (which == 1). A positive delay sends a "strobe"
			// extra in place of the "on" flag. Integer.MAX_VALUE from evaluation skips the start
			// and returns -3.
			int strobeDelay = 0;
			int which = action.getIntArg(0).getValue();
			if (which == 1) {
				strobeDelay = runWithDefaults(action, 1, vars);
			}

			if (strobeDelay != Integer.MAX_VALUE) {
				// which indexes extraTitles, so it must be 0, 1 or 2.
				String extraString = extraTitles[which];

				if (strobeDelay > 0)
					intent.putExtra("strobe", strobeDelay);
				else
					intent.putExtra(extraString, true);

				if (startService(intent) != null)
					rval = -1;
				else {
					TaskerLog.debug("E", action.getName() + ": failed to start service");
				}
			}
		}

		return rval;
	}

	private int sendSleepbotIntent(boolean sleep, String alarmName) {
		Intent intent;

		intent = new Intent("android.intent.action.RUN");
		intent.setClassName("com.lslk.sleepbot",
				"com.lslk.sleepbot.IntentAPI");
		intent.putExtra("key","user@mail.example");
		intent.putExtra("api",1);
		intent.putExtra("debug", "alarm1");

		if (sleep)
			intent.putExtra("Sleep", true);
		else {
			intent.putExtra("Wake up", true);
			// A note is added only when waking and only when the alarm name is not empty.
			if (alarmName.length() > 0)
				intent.putExtra("Note", alarmName);
		}

		intent.putExtra("DialogFree", true);

		return startIntent(intent) ? -1 : -3;
	}

    private void sendPowerOrAlarm(String alarmName, boolean enable) {
        Intent intent;
        // An empty alarm name switches the power state. A name enables or disables that one alarm.
        if (TextUtils.isEmpty(alarmName)) {
            intent = new Intent("com.mobitobi.android.gentlealarm.POWER");
            intent.putExtra("power", enable);
        } else {
            intent = new Intent("com.mobitobi.android.gentlealarm.ENABLE_ALARM");
            intent.putExtra("enable", enable);
            intent.putExtra("name", alarmName);
        }
        TaskerLog.logIntentDetails(intent.getAction(), intent, false);
        sendBroadcast(intent);
    }

    private int doSetAlarm(String errName, Action action, Bundle varsBundle) {
        String tone = evaluateArg(action,2,varsBundle);
        String message = evaluateArg(action,3, varsBundle);
        int vibrate = getIntArg(action,4);
        boolean confirm = getBooleanArg(action,5, varsBundle);
        int hour = runWithDefaults(action,0, varsBundle);
        int minute = runWithDefaults(action,1,varsBundle);
        // Hour must be 0–23 and minute 0–59. An out-of-range value, or a failed task start, gives
        // -3.
        if (hour < 0 || hour > 23) {
            Log2.logWarning("E", errName + ": bad hour: " + hour);
        } else if (minute < 0 || minute > 59) {
            Log2.logWarning("E", errName + ": bad minute: " + minute);
        } else if (startIntentWithFlag(TaskFactory.alarmTask(this, hour, minute, tone, message, vibrate, confirm), true)) {
            return -1;
        }
        return -3;
    }

    private int insertCalendarEvent(Action action, Bundle vars) {
        int rc = -1;
        Integer start, duration;

        // The argument is "start" or "start/duration", both in minutes relative to now. Empty
        // means start now with a 1-minute event, and any other number of "/" parts is rejected.
        String startArg = evaluateArg(action, 0, vars);
        if (TextUtils.isEmpty(startArg))
            start = duration = 0;
        else
        {
            if (startArg.contains("/"))
            {
                String parts [] = startArg.split(Pattern.quote("/"));
                if (parts.length == 2)
                {
                    start = Utils.parseInteger(parts[0].trim());
                    duration = Utils.parseInteger(parts[1].trim());
                }
                else
                    start = duration = null;
            }
            else
            {
                start = Utils.parseInteger(startArg);
                duration = 0;
            }
        }

        // A null from either parse is reported as a bad start.
        if (start == null || duration == null)
        {
            rc = -3;
            TaskerLog.logWarning("E", "calendar Insert: bad start: " + startArg);
        }
        else
        {
            // A zero duration becomes one minute.
            if (duration == 0)
                duration = 1;
            long nowS = System.currentTimeMillis()/1000;
            // Times are in seconds: currentTimeMillis()/1000. For
            // "30/90", the event starts now + 1800 s and lasts 5400 s.
            long startS = nowS + start*60L;
            long durationS = duration*60L;
            String title = evaluateArg(action, 2, vars);
            String description = evaluateArg(action, 1, vars);
            String location = evaluateArg(action, 3, vars);
            String calName = evaluateArg(action, 4, vars);
            boolean addReminders = getBooleanArg(action, 5, vars);
            boolean remindAtStart = getBooleanArg(action, 6, vars);

            if (!CalendarHelper.insertEvent(getContentResolver(),
                    startS, durationS,
                    description,
                    title,
                    location,
                    calName,
                    addReminders,
                    remindAtStart))
            {
                rc = -3;
                notifyWarningResource(R.string.fi_calendar_insert_failed,
                        title);
            }
        }

        return rc;
    }

    private int runSendIntent(String name, Action a, TaskRunContext arrays, Bundle localVars) {
        String action = evaluateArg(a, 0, localVars);
        Intent i;

        // An empty action string gives an intent with no action rather than one with an empty
        // action.
        if (action.length() == 0)
            i = new Intent();
        else
            i = new Intent(action);

        boolean implicitIntent;
        String packageName = evaluateArg(a, 7, localVars);
        String className = evaluateArg(a, 8, localVars);

        // A package without a class limits resolution to that package. Only an intent with no
        // package at all counts as implicit.
        if (packageName.length() > 0) {
            implicitIntent = false;
            if (className.length() > 0)
                i.setComponent(new ComponentName(packageName, className)); // explicit
            else
                i.setPackage(packageName);
        } else {
            implicitIntent = true;
        }

        String catString = ActionSpecs.categoryName(a.getIntArg(1).getLiteralValue());
        if (catString != null)
            i.addCategory(catString);

        String data = evaluateArg(a, 3, localVars);
        String toType = evaluateArg(a, 2, localVars);

        boolean gotData = !TextUtils.isEmpty(data);
        boolean gotType = toType.length() > 0;

        // Intent filters match MIME types case-sensitively, so the type is lower-cased before use.
        if (gotType) {
            if (AlarmReflection.lowerCaser.isEnabled()) {
                toType = AlarmReflection.lowerCaser.convert(toType);
            } else {
                toType = toType.toLowerCase();
            }
        }
        // A file URL is replaced by the share URI built for this intent. gotData was taken from
        // the original string, so a conversion does not change which setter runs.
        if (StringUtilsKt.isFileUrl(data)) {
            data = FileUtils.getShareUriWithIntent(getSdFileDefault("Sent Intent", StringUtilsKt.removeFilePrefix(data)), this, null, i).toString();
        }

        // setData clears the type and setType clears the data, so when both are present they must
        // be set together.
        if (gotData && gotType) {
            i.setDataAndType(Uri.parse(data), toType);
        } else if (gotData) {
            i.setData(Uri.parse(data));
        } else if (gotType) {
            i.setType(toType);
        }

        // Each of the three extra slots is added only when it evaluates to non-empty text.
        String extras;
        extras = evaluateArg(a, 4, localVars);
        if (!TextUtils.isEmpty(extras))
            addIntentExtra(name, i, extras, arrays, localVars);

        extras = evaluateArg(a, 5, localVars);
        if (!TextUtils.isEmpty(extras))
            addIntentExtra(name, i, extras, arrays, localVars);

        extras = evaluateArg(a, 6, localVars);
        if (!TextUtils.isEmpty(extras))
            addIntentExtra(name, i, extras, arrays, localVars);


        // Argument 9 indexes AppContext.ComponentType.values(); an out-of-range value throws here,
        // before the try.
        AppContext.ComponentType componentType = AppContext.ComponentType.values()[a.getIntArg(9).getLiteralValue()];
        int result = -3;

        try {
            switch (componentType) {
                case Service:
                    // Android refuses to start a service from an implicit intent, so the intent is
                    // resolved to one component first. A null resolution leaves the result at -3.
                    if (implicitIntent) {
                        TaskerLog.info("E", "resolve implicit intent");
                        i = AppContext.resolveComponentIntent(getPackageManager(), componentType, i);
                    }
                    if (i != null) {
                        TaskerLog.info("E", "start service...");
                        TaskerLog.logIntentDetails("E", i, false);
                        Integer componentId = AndroidUtil.targetSdkFor(this, i.getComponent());
                        ServiceNotificationHelper.startServiceOrForegroundBasic(this, i,
                                componentId == null ? AndroidUtil.ownTargetSdk(this) : componentId.intValue(), true);
                        result = -1;
                    }
                    break;

                case Activity:
                    TaskerLog.info("E", "start activity...");
                    startIntent(i);
                    // The result is set only after the start call returns, so a SecurityException
                    // leaves it at -3.
                    result = -1;
                    break;


                case Receiver:
                    TaskerLog.info("E", "send broadcast...");
                    sendBroadcast(i, null);
                    result = -1;
                    break;

                default:
                    break;
            }
        } catch (SecurityException se) {
            notifyErrorResource(R.string.fi_permissions, new Object[]{name});
        }

        return result;
    }

    // settings
    private void showSettings(Action action) {
        startIntentWithFlag(Settings.createOpenPrefsIntent(this, true,
                getIntArg(action, 0)), true);
    }

    private void showRunLog(Action action) {
        startIntentWithFlag(RunLog.getIntent(this), true);
    }

    private void goHome(Action action, Bundle vars) {
        Intent intent = AppContext.createIntent();
        int pageNum = 0;

        // intent for page number
        ActionArgInt iai = action.getIntArg(0);
        if (iai != null) {
            if (iai.isVariable())
                pageNum = iai.getIntValue(this, vars);
            else
                pageNum = iai.getLiteralValue();
        }

        // Page numbers of 0 or less send no page extras. A positive page is sent under both extra
        // keys so that either receiver can use it.
        if (pageNum > 0) {
            intent.putExtra("net.ixletro.android.tasker.extras.HOME_PAGE", pageNum);
            intent.putExtra("com.fede.launcher.extra.SCREEN", pageNum);
        }

        // component
        ActionArgString sa = action.getStringArg(1);
        if (sa != null) {
            String appName = sa.getValue();

            if (appName != null) {
                ComponentName cn = AndroidUtil.getComponentFor(this, appName);
                intent.setComponent(cn);
            }
        }

        if (!startIntent(intent))
            notifyWarningResource(R.string.fi_no_home, new Object[0]);
    }

    /**
     * NEW_TASK selects ACTION_WEB_SEARCH over ACTION_SEARCH. The subject is sent as
     * SearchManager.QUERY even when empty.
     */
    private void launchWebSearch(Action action, Bundle vars) {
        final int
            SUBJECT = 0,
            NEW_TASK = 1;

        final boolean newTask = getBooleanArg(action, NEW_TASK, vars);
        final String subject = evaluateArg(action, SUBJECT, vars);

        final Intent intent = new Intent(
            newTask ? Intent.ACTION_WEB_SEARCH : Intent.ACTION_SEARCH);

        intent.putExtra(SearchManager.QUERY, subject);
        startIntent(intent);
    }

    /**
     * Only event code 20 resolves an app. Any other code returns -3 without starting anything.
     */
    private int launchApp(String name, Action action, Bundle vars) {
        final int
            RC_ERROR = -3,
            RC_OK = -1,
            APP = 0,
            DATA = 1,
            STOCK = 2,
            RESET_STACK = 3;

        int localRC = RC_ERROR;

        final boolean resetStack = getBooleanArg(action, RESET_STACK, vars);
        final Intent intent = new Intent(Intent.ACTION_MAIN);

        final String data = evaluateArg(action, DATA, vars);

        ComponentName appToLaunch = null;

        if (action.getEventCode() == 20) {
            AppTarget ac = action.resolveAppArgs(this, APP, vars);
            if (ac.isValid()) {
                appToLaunch = new ComponentName(ac.getPackageName(), ac.getClassName());

                if (!TextUtils.isEmpty(data))
                    intent.setData(Uri.parse(data));
            }
        }

        if (appToLaunch != null) {
            intent.setComponent(appToLaunch);
            boolean activityLaunchStatus;
            // Resetting the stack keeps ACTION_MAIN without the launcher category and clears the
            // existing task. Otherwise it is a plain launcher start.
            if (resetStack) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

            final boolean notifyOnError = action.getBoolArg(STOCK).evaluate(this, vars);
            activityLaunchStatus = startIntentFlags(intent, notifyOnError, true);

            final String packageName = appToLaunch.getPackageName();
            // Retry without category or action, for activities that are not launcher entries.
            if (!activityLaunchStatus) {
                intent.removeCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(null);

                activityLaunchStatus = startIntentFlags(intent, notifyOnError, true);
            }

            // fall back to an activity of the package that handles the data
            if (!activityLaunchStatus && !TextUtils.isEmpty(data) && !TextUtils.isEmpty(packageName)) {
                // Only tried when data is given, because the activity is matched by that Uri.
                ActivityInfo info = AndroidUtil.findActivity(this, packageName, Uri.parse(data));
                if (info != null) {
                    intent.setClassName(info.packageName, info.name);
                    intent.removeCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setAction(null);

                    activityLaunchStatus = startIntentFlags(intent, notifyOnError, true);
                }
            }
            if (activityLaunchStatus) {
                localRC = RC_OK;
            } else {
                notifyErrorResource(
                    R.string.fi_launch_fail,
                    new Object[]{name, appToLaunch.getClassName()});
            }
        }
        return localRC;
    }

    /**
     * Integer.MAX_VALUE means the duration failed and nothing is sent. A duration of 0 or less
     * opens the timer with no length. EXTRA_SKIP_UI is the inverse of KEEP_UI.
     */
    private int setTimer(String name, Action action, Bundle vars) {
        final int
            RC_ERROR = -3,
            RC_OK = -1,
            DURATION = 0,
            MESSAGE = 1,
            KEEP_UI = 2;

        int localRC = RC_ERROR;

        final int duration = runWithDefaults(action, DURATION, vars);
        if (duration != Integer.MAX_VALUE) {
            final String message = evaluateArg(action, MESSAGE, vars);
            final boolean keepUI = getBooleanArg(action, KEEP_UI, vars);

            final Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER);
            if (duration > 0) {
                intent.putExtra(AlarmClock.EXTRA_LENGTH, duration);
            }

            intent.putExtra(AlarmClock.EXTRA_SKIP_UI, !keepUI);

            if (message.length() > 0) {
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
            }

            if(startIntentWithFlag(intent, true)) {
                localRC = RC_OK;
            }
        }

        return localRC;
    }

  private void openContacts(Action action) {
    int type = action.getIntArg(0).getLiteralValue();
    String intentName = null;
    // The type is taken as a literal, not evaluated. An unknown type only logs and opens nothing.
    switch (type) {
      case 0: //starred
        intentName = "com.android.contacts.action.LIST_STARRED";
        break;
      case 1: //frequent
        intentName = "com.android.contacts.action.LIST_FREQUENT";
        break;
      case 2: //strequent
        intentName = "com.android.contacts.action.LIST_STREQUENT";
        break;
      default:
        TaskerLog.logError("E", "contacts: bad type " + type);
        break;
    }

    if (intentName != null) {
      startIntent(new Intent(intentName));
    }
  }

  private int listInstalledComponents(Task task, String context, Action action, Bundle taskVars) {
    int status = -3;

    String varPrefix = evaluateText(action, 2, taskVars);
    int type = getIntArg(action, 0);
    AppContext.ListType listType = AppContext.fromCode(type);
    String listItemSpec = evaluateArg(action, 1, taskVars);
    VariableUtil.checkVariable(this, varPrefix, taskVars);

    if (listType == null) {
      TaskerLog.logWarning("E", context + ": bad list type " + type);
    } else if (varPrefix != null) {
      // This returns -1 once the prefix resolves, even when nothing matches.
      status = -1;

      PackageManager pm = getPackageManager();
      // The flag makes getInstalledPackages fill the matching component array. Packages and
      // Applications need no extra data, so they use 0.
      int flags = 0;
      if (listType == AppContext.ListType.Activities) {
        flags = PackageManager.GET_ACTIVITIES;
      } else if (listType == AppContext.ListType.Services) {
        flags = PackageManager.GET_SERVICES;
      } else if (listType == AppContext.ListType.Receivers) {
        flags = PackageManager.GET_RECEIVERS;
      } else if (listType == AppContext.ListType.Providers) {
        flags = PackageManager.GET_PROVIDERS;
      }

      // Numbering runs across all packages. With prefix %app, matches go to %app1, %app2 and so
      // on, with no gaps for skipped items.
      int varIndex = 1;

      List<PackageInfo> packages = pm.getInstalledPackages(flags);
      for (PackageInfo packageInfo : packages) {
        String packageName = packageInfo.packageName;
        if (TextUtils.isEmpty(packageName)) continue;
        TaskerLog.logInfo("E", "test: " + packageName);
        if (listType == AppContext.ListType.Packages) {
          String item = packageName;
          // An empty spec lists every item; otherwise the spec must match the whole "package" or
          // "package:class" string.
          if (listItemSpec.length() == 0 || Expr.matches(listItemSpec, item)) {
            String varName2 = varPrefix + String.valueOf(varIndex++);
            setVariable(varName2, item, task, context);
          }
        } else {
          if (listType == AppContext.ListType.Applications) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo != null) {
              if (applicationInfo.enabled && !TextUtils.isEmpty(applicationInfo.className)) {
                String item = packageName + ":" + applicationInfo.className;
                if (listItemSpec.length() == 0 || Expr.matches(listItemSpec, item)) {
                  String varName2 = varPrefix + String.valueOf(varIndex++);
                  setVariable(varName2, item, task, context);
                }
              }
            }
          } else { // activities and services and receivers and providers
            ComponentInfo[] items;
            if (listType == AppContext.ListType.Activities)
              items = packageInfo.activities;
            else if (listType == AppContext.ListType.Receivers)
              items = packageInfo.receivers;
            else if (listType == AppContext.ListType.Providers)
              items = packageInfo.providers;
            else
              items = packageInfo.services;
            if (!Utils.isEmptyArray(items)) {
              for (PackageItemInfo item : items) {
                // A component is listed only if it is enabled, exported and named.
                if (!((ComponentInfo) item).enabled) continue;
                if (!((ComponentInfo) item).exported) continue;
                if (TextUtils.isEmpty(item.name)) continue;
                String item2 = packageName + ":" + item.name;
                if (listItemSpec.length() == 0 || Expr.matches(listItemSpec, item2)) {
                  String varName2 = varPrefix + String.valueOf(varIndex++);
                  setVariable(varName2, item2, task, context);
                }
              }
            }
          }
        }
      }
    }
    return status;
  }

    private int launchTask(String name, Action action, Bundle bundle) {
        String taskName = evaluateArg(action, 0, bundle);
        String actionSpec = evaluateArg(action, 1, bundle);
        TaskerLog.logInfo("E", name + ": " + taskName + "/" + actionSpec);
        int result;
        if (Main.isActive()) {
            TaskerLog.logWarning("E", name + ": UI already active");
            result = -3;
        } else {
            ArgContext data = TaskerData.getData(this);
            if (!data.hasTask(taskName)) {
                TaskerLog.logWarning("E", name + ": unknown task " + taskName);
                result = -3;
            } else {
                Task task = data.getTask(taskName);
                Intent intent = new Intent("android.intent.action.MAIN");
                // With the code lock on, locks are refreshed before the check. A locked task nulls
                // the intent, so nothing is started.
                if (CodeLock.isEnabled(this)) {
                    data.updateLocks(getPackageManager());
                    if (task.isLocked()) {
                        TaskerLog.logWarning("E", name + ": task locked or implicit locked: " + taskName);
                        intent = null;
                    }
                }
                if (intent != null && !TextUtils.isEmpty(actionSpec)) {
                    // -1 means the action spec matched no action in the task.
                    int actionIndex = task.findActionIndex(getResources(), actionSpec, -1, -1);
                    if (actionIndex == -1) {
                        TaskerLog.logWarning("E", name + ": bad action spec: " + actionSpec);
                        intent = null;
                    } else {
                        intent.putExtra(Main.EXTRA_ACTION_INDEX, String.valueOf(actionIndex));
                    }
                }
                if (startMainWithTask(intent, Main.EXTRA_TASK_NAME, taskName)) {
                    result = -1;
                } else {
                    result = -3;
                }
            }
        }
        // Any failure while the UI is not active puts the data back in Passive mode.
        if (result != -1 && !Main.isActive()) {
            TaskerData.setMode(TaskerData.Mode.Passive, true);
        }
        return result;
    }

    private boolean startMainWithTask(Intent intent, String extraKey, String extraValue) {
        // A null intent starts nothing and returns false.
        if (intent != null) {
            intent.setComponent(new ComponentName(this, Main.class.getCanonicalName()));
            intent.putExtra(extraKey, extraValue);
            return startIntent(intent);
        }
        return false;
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

    private boolean checkSdPath(File f, String prefix, boolean wantRoot, boolean shouldExist, boolean canbeFile, boolean canbeDir)
    {
        return checkSdPathFull(f,prefix, true,  wantRoot, shouldExist, canbeFile, canbeDir);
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

    private boolean startProxyFromAction(int type, int returnEvent, int waitSeconds, Action a, Bundle lvs)
    {
        return startProxy(type, returnEvent, waitSeconds, a.toPackedObject(), 0, lvs);
    }

	private boolean startProxy(int type, int waitEvent, int waitSeconds, ActionData a, int actFlags, Bundle lvs)
	{
		boolean result = false;

		// Only one proxy may run at a time; a second request fails at once.
		if (isProxyMode())
		{
			TaskerLog.logError("E","startProxy: already running.. ");
		}
		else
		{
			Class<?> proxyClass = null;
			boolean useNavigationOverlay = false;
			boolean waitResponse = false;

			switch (type)
			{
				case 0:
					proxyClass = CameraProxy.class;
					break;

				case 1:
					proxyClass = ProxyTransparent.class;
					useNavigationOverlay = true;
					break;

				case 4:
					proxyClass = ProxyTransparent.class;
					waitResponse = true;
					break;

				case 3:
					proxyClass = CameraProxyDiscrete.class;
					break;

				// Type 2 and unknown types are not mapped to a proxy class and end in the failure
				// path.
				default:
					TaskerLog.logError("E", "startProxy: bad proxy type: " + type);
					break;
			}

			String proxyName = ((proxyClass == null) ? "unknown" : proxyClass.getSimpleName());

			if (proxyClass != null)
			{
				Intent proxy = new Intent(this, proxyClass);

				proxy.putExtra("aci", a.toBundle());
				proxy.putExtra("flags", actFlags);
                proxy.putExtra("pri", waitEvent);

				if (lvs != null)
				{
					proxy.putExtra("lvars", lvs);
				}

				Utils.addProxyFlags(proxy, waitResponse);

				// Integer.MAX_VALUE starts a wait with no time limit, a positive value starts a
				// timed wait, and zero or less starts no wait.
				if (waitSeconds == Integer.MAX_VALUE)
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, no time limit");

					startWait("Proxy Group");
					setProxyMode(true, "startProxy");
				}
				else
				{
					if (waitSeconds > 0)
					{
						TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, time limit " + waitSeconds + "s");

						startTimedWait("Proxy Group", waitSeconds);
						setProxyMode(true, "startProxy");
					}
					else
					{
						TaskerLog.logInfo("E", "start proxy " + proxyName + ", no wait");
					}
				}

				if (useNavigationOverlay)
				{
                    com.fenvolia.taskerm.util.ValueBridge.setAppClassLoader(proxy);
				}

				result = Utils.startActivitySafely(this, proxy);
			}
			else
			{
				result = false;
			}

			// On failure, proxy mode and the "Proxy Group" wait are undone so no task is left
			// waiting for a proxy that never started.
			if (!result)
			{
				TaskerLog.logWarning("E","proxy " + proxyName + ": failed to start");
				setProxyMode(false, "startProxy (failed)");

				removeWait("Proxy Group");
			}
		}

		return result;
	}

	/**
	 * Returns -1 when deferred through runWithDelay for alternate access, -5 once content is
	 * delivered, and -3 otherwise. Content goes to the variable named by argument 1 if given, else
	 * to the sink.
	 */
	private int readFileAction(String logHeader, Action action, Task.OutputSink sink, int actionCode, Bundle localVariables, Task task)
	{
		File file = resolveFile(logHeader, action, 0, localVariables);
		boolean alternateAccess = FileUtil.needsRequestDocAccess(this, file, false, true, false);

		int result = -3;

		if (alternateAccess)
		{
			if (runWithDelay(action, actionCode, localVariables))
				result = -1;
		}
		else if (checkSdPath(file, logHeader, false, true, true, false))
		{
			String content;
			
			try
			{
				content = FileUtil.readText(this, file);
			}
			catch (Throwable t)
			{
				TaskerLog.logErrorThrowable("E", "Error reading file", t);
				return -3;
			}
		    	
			if (content != null)
			{
				// variable for content, or output sink
				
				if (action.getStringArg(1).getValue().length() > 0)
				{
					String name = readActionParam(this, action, 1, localVariables);
                    // A name that resolves to empty returns -3 without setting anything.
                    if (TextUtils.isEmpty(name))
						return result;
					
					setVariableFull(name, content, task, logHeader, true, StructuredOutputArgs.getStructureType(action));
				}
				else
					if (sink != null)
						sink.appendString(content);

				result = -5;
			}
		}
		
		return result;
	}

	// reads the requested (or next) line, or paragraph for action 416, into a variable; "EOF" when past the end
	private boolean readLineFromFile(Task task, Action action, String taskLabel, int actionCode, File file, int lineNo, String varName, Bundle localVariables)
	{
		boolean ok = false;
		StringBuilder builder = null;
		String line = null;
		BufferedReader reader = null;

		try
		{
			InputStreamReader streamReader = FileUtil.openReader(this, file);
			reader = new BufferedReader(streamReader);

			int target = (lineNo == 0) ? (fileUseCounts.containsKey(file) ? fileUseCounts.get(file).intValue() + 1 : 1) : lineNo;
			int count = 0;
			boolean atBlockStart = true;

			while (true)
			{
				line = reader.readLine();

				if (line != null)
				{
					if (line.length() > 0)
					{
						// Only non-empty lines are counted, and only at the start of a block. In
						// line mode atBlockStart never turns false, so every non-empty line is its
						// own block. Empty lines are skipped in both modes.
						if (atBlockStart && ++count == target)
							builder = new StringBuilder(1024);

						if (builder != null)
						{
							builder.append(line.trim());
							builder.append("\n");
						}

						// paragraph mode: a block runs until the next empty line
						if (actionCode == 416)
							atBlockStart = false;
					}
					else
						atBlockStart = true;

					// Keeps reading until the target block is found. In line mode it then stops
					// after that one line. In paragraph mode it goes on until an empty line ends
					// the block. A null line (end of file) always stops the loop.
					if (builder == null || !atBlockStart)
						continue;
				}

				break;
			}

			reader.close();

			StructureType type = StructuredOutputArgs.getStructureType(action);

			// When the target is past the end, the position is left as it was and the variable
			// gets "EOF".
			if (builder == null)
				setVariableStructured(varName, "EOF", task, taskLabel, type);
			else
			{
				// Whether the read was sequential or by explicit number, the block just returned
				// becomes the position a later lineNo 0 continues from.
				fileUseCounts.put(file, count);
				setVariableStructured(varName, builder.toString().trim(), task, taskLabel, type);
			}

			ok = true;
		}
		catch (Exception e)
		{
			Utils.closeQuietly(reader);
			notifyErrorResource(R.string.fi_file_read_error, new Object[] { taskLabel, file.toString() });
		}

		// The file ended before the target was reached, or reading failed before any block was
		// found. Forgetting the position makes the next sequential read start at block 1 again.
		if (line == null && builder == null)
			fileUseCounts.remove(file);

		return ok;
	}

    private int listMatchingFiles(String task, Action action,
                                  Task.OutputSink output, int actionCode,
                                  Bundle vd) {
        int result = -3;

        String filter = evaluateArg(action, 1, vd);
        boolean showHidden = getBooleanArg(action, 2, vd);
        boolean useShell = getBooleanArg(action, 3, vd);
        int sortType = getIntArg(action, 4);
        boolean rooted = getBooleanArg(action, 6, vd);
        String listVar = evaluateText(action, 5, vd);
        boolean javaMethod = !useShell;

        File dir = resolveFile(task, action, 0, vd);

        final FileUtil.SortOrder so = FileUtil.SortOrder.values()[sortType];

        // Document access is requested first. The action is then deferred (-1), or fails with -3
        // if it can't be deferred.
        if (FileUtil.needsRequestDocAccess(this, dir, useShell, true, false)) {
            if (runWithDelay(action, actionCode, vd))
                result = -1;
        } else if ((listVar == null) || !checkSdPath(dir, task, useShell, javaMethod, false, true)) {
            result = -3;
        } else {
            // Cleared before listing so entries from an earlier, longer run don't survive.
            VariableUtil.clearList(this, listVar, vd);

            boolean filterOn = !TextUtils.isEmpty(filter);

            String[] files = null;
            if (javaMethod) {
                TaskerLog.logInfo("E", task + ": run listWrapper");
                files = FileUtil.listFiles(this, dir, (file, name) -> fileMatchesFilter(showHidden, filterOn, filter, file, name));

                // A null listing is treated as an empty directory, so an empty result still
                // succeeds with an empty list.
                if (files == null)
                    files = new String[0];

                TaskerLog.logInfo("E", task + " found " + files.length +
                        " matching files");
            } else {
                List<String> out = new ArrayList<>();
                List<String> err = new ArrayList<>();
                // The shell listing is limited to 10 seconds. The directory is quoted so that
                // spaces and quotes in the path reach ls as one argument.
                int errCode = ShellRunner.runCommandWithOutput(true,
                        10000L,
                        new String[]{"ls " + Utils.shellQuote(dir.toString())},
                        out, err,
                        rooted);
                // A non-zero exit leaves files null, and the action fails with -3.
                if (errCode != 0) {
                    TaskerLog.logWarning("E", task + ": " + dir + ": code " + errCode +
                            " " + Utils.joinWithSeparator(err, '\n'));
                } else {
                    ArrayList<String> results = new ArrayList<>();
                    for (String f : out) {
                        // Blank lines from ls are dropped before filtering.
                        if ((f.length() > 0) && passesFileFilter(f, showHidden, filterOn, filter))
                            results.add(f);
                    }
                    if (results.size() > 0)
                        files = Utils.toArray(results);
                    else
                        files = new String[0];
                }
            }

            if (files == null)
                result = -3;
            else {
                files = FileUtil.sortFiles(this, dir, files, so);

                // Names are stored as full paths. For example, "a.txt" in /sdcard/x becomes
                // "/sdcard/x/a.txt".
                String dirPrefix = dir.toString() + File.separator;

                int counter = 1;
                for (String fName : files) {
                    // With an empty list name, the paths go to the output sink one per line
                    // instead of into variables.
                    if (listVar.length() > 0) {
                        VariableUtil.setVariable(this,
                                listVar + String.valueOf(counter),
                                dirPrefix + fName,
                                false,
                                vd,
                                task);
                        counter++;
                    } else if (output != null) {
                        if (output.length() > 0)
                            output.appendChar('\n');
                        output.appendString(dirPrefix + fName);
                    }
                }

                VariableUtil.finishList(this, listVar, vd);
                result = -5;
            }
        }

        return result;
    }

    private boolean fileMatchesFilter(boolean showHidden, boolean filterOn, String filter, File dir, String fa) {
        return passesFileFilter(fa, showHidden, filterOn, filter);
    }

    private boolean passesFileFilter(String name, boolean showHidden, boolean filterOn, String filter) {
        TaskerLog.logInfo("E", "fa: " + name + " haveMatch: " +
                filterOn + " match " + filter);

        // A leading '.' marks a hidden name. The filter applies only when it is non-empty.
        return ((showHidden || !name.startsWith(".")) &&
                (!filterOn || Action.globMatches(name, filter)));
    }

    /**
     * Moves source to target. Returns -1 when document access has to be requested first, -5 after
     * the move, and -3 otherwise, including when source and target are the same file.
     */
    private int moveFile(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        File source, target;

        // The source is checked and, if needed, access requested before the target is even
        // resolved.
        source = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, source, root, true, false)) {
            if (runWithDelay(a, actionType, localVars))
                return -1;
        } else if (checkSdPath(source, name, root, true, true, true)) {
            target = resolveFile(name, a, 1, localVars);
            if (FileUtil.needsRequestDocAccess(this, target, root, false, true)) {
                if (runWithDelay(a, actionType, localVars))
                    return -1;
            } else if (checkSdPath(source, name, root, false, true, true) && !source.equals(target)) {
                if (root) {
                    if (ShellRunner.runCommand(true, 7000L, "mv " +
                            Utils.quoteShellPath(source.toString()) + " " + Utils.quoteShellPath(target.toString()), waitForShell) != 0) {
                        return -3;
                    }
                } else if (!FileUtil.renameDocFile(this, source, target)) {
                    // When a plain rename fails and the target is a directory, the file is moved
                    // into it under its own name: /a/x.txt onto /b becomes /b/x.txt.
                    if (FileUtil.isDirectory(this, target)) {
                        target = new File(target, source.getName());
                    }
                    if (!FileUtil.renameFile(this, source, target)) {
                        notifyErrorResource(R.string.fi_rename_failed, new Object[]{source.toString(), target.toString()});
                        return -3;
                    }
                }
                return -5;
            }
        }
        return -3;
    }

    private int deleteFile(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);
        boolean reportErrors = a.hasSideEffects();

        File target = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, target, root, true, true)) {
            if (runWithDelay(a, actionType, localVars))
                return -1;
        } else if (checkSdPath(target, name, root, true, true, false)) {
            // Shredding runs before the delete. A shred failure is only logged, and the file is
            // still deleted.
            int shredPasses = runWithDefaults(a, 1, localVars);
            if (shredPasses > 0 && shredPasses != Integer.MAX_VALUE) {
                File tf = target;
                if (FileUtil.shouldUseDocumentFile(this, tf, true)) {
                    TaskerLog.info("E", name + ": shredding unsupported on Android 21+ external SD");
                } else if (!Utils.shredFile(tf, shredPasses))
                    TaskerLog.logOutcome("E", reportErrors, name + ": failed to shred " + tf);
            }

            if (root) {
                String targetQuoted = Utils.quoteShellPath(target.toString());
                // The plain rm runs only when rm -f returned non-zero; the first zero exit wins.
                if (ShellRunner.runCommand(true, 7000L, "rm -f " + targetQuoted, waitForShell) == 0
                        || ShellRunner.runCommand(true, 7000L, "rm " + targetQuoted, waitForShell) == 0)
                    return -5;
            } else {
                if (FileUtil.deleteFile(this, target)) {
                    return -5;
                } else if (reportErrors)
                    notifyWarningResource(R.string.fi_failed_delete_file, new Object[]{target.toString()});
            }
        }

        return -3;
    }

    /**
     * Returns true only when access must be requested and runWithDelay took the action. It returns
     * false both when no request is needed and when runWithDelay declined.
     */
    private boolean checkFileAccess(File target, boolean root, boolean write, boolean useLocal, Action a, int actionType, Bundle localVars) {
        if (!FileUtil.needsRequestDocAccess(this, target, root, write, useLocal)) {
            return false;
        }
        if (!runWithDelay(a, actionType, localVars)) {
            return false;
        }
        return true;
    }

    private int copyFile(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        File sourceFile, targetFile;

        String sourcePath = evaluateArg(a, 0, localVars);
        String targetPath = evaluateArg(a, 1, localVars);

        sourceFile = getSdFileDefault(name, sourcePath);
        targetFile = getSdFileDefault(name, targetPath);

        if (checkFileAccess(sourceFile, root, true, false, a, actionType, localVars)) {
            return -1;
        }
        if (checkFileAccess(targetFile, root, false, true, a, actionType, localVars)) {
            return -1;
        }

        if (root) {
            int exitCode = ShellRunner.runCommand(true, 7000L, "cp " +
                    Utils.quoteShellPath(sourceFile.toString()) + " " +
                    Utils.quoteShellPath(targetFile.toString()), waitForShell);
            return (exitCode == 0)
                    ? -5
                    : -3;
        } else {
            try {
                // The non-root copy works from the raw evaluated path strings, not from the File
                // objects checked above.
                FileUtils.copyPathToPath(this, sourcePath, targetPath);
                return -5;
            } catch (FileOperationException e) {
                TaskerLog.logErrorIf("E", true, e.describe(this, name));
                return -3;
            } catch (Exception e) {
                TaskerLog.logErrorIf("E", true, e.getMessage());
                return -3;
            }
        }
    }

    /**
     * Unlike the other file actions, this method returns -1 by falling through to the end, only
     * when access was requested and runWithDelay accepted.
     */
    private int copyDirectory(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        File sourceFile, targetFile;

        sourceFile = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, sourceFile, root, true, false)) {
            if (!runWithDelay(a, actionType, localVars))
                return -3;
        } else {
            if (!checkSdPath(sourceFile, name, root, true, false, true))
                return -3;
            targetFile = resolveFile(name, a, 1, localVars);
            if (FileUtil.needsRequestDocAccess(this, targetFile, root, false, true)) {
                if (!runWithDelay(a, actionType, localVars))
                    return -3;
            } else {
                if (checkSdPath(sourceFile, name, root, false, false, true) && !sourceFile.equals(targetFile)) {
                    if (root) {
                        // Allows 60 seconds instead of the 7 used for single-path commands, since
                        // a whole tree is copied.
                        int exitCode = ShellRunner.runCommand(true, 60000L, "cp -r " +
                                Utils.quoteShellPath(sourceFile.toString()) + " " +
                                Utils.quoteShellPath(targetFile.toString()), waitForShell);
                        if (exitCode == 0)
                            return -5;
                    } else {
                        // An existing target receives the copy as a subdirectory named after the
                        // source, as cp -r does.
                        if (FileUtil.docFileExists(this, targetFile)) {
                            targetFile = new File(targetFile, sourceFile.getName());
                        }
                        if (FileUtil.copyFiles(this, sourceFile, targetFile, true)) {
                            return -5;
                        }
                    }
                }
                return -3;
            }
        }

        return -1;
    }

    private int deleteDirectory(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);
        boolean reportErrors = a.hasSideEffects();

        File target;
        int result = -3;

        target = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, target, root, true, true)) {
            if (runWithDelay(a, actionType, localVars)) {
                result = -1;
            }
        } else if (checkSdPath(target, name, root, true, false, true)) {
            boolean recursive = getBooleanArg(a, 1, localVars);

            // Only the exact path "/" is refused here.
            if (File.separator.equals(target.toString())) {
                TaskerLog.logOutcome("E", reportErrors, "refusing to attempt root deletion");
            } else if (!recursive && FileUtil.hasEntries(this, target)) {
                logErrorResource(reportErrors, R.string.fi_dir_not_empty, new Object[]{target.toString()});
            } else {
                if (root) {
                    // rmdir fails on a non-empty directory, so the shell path also enforces the
                    // recursive flag.
                    String command = (recursive ? "rm -r -f " : "rmdir ") + Utils.quoteShellPath(target.toString());
                    result = (ShellRunner.runCommand(true, 7000L, command, waitForShell) == 0) ? -5 : -3;
                } else {
                    result = FileUtil.deleteRecursively(this, target) ? -5 : -3;
                }
                if (result != -5) {
                    logErrorResource(reportErrors, R.string.fi_dir_delete, new Object[]{target.toString()});
                }
            }
        }
        return result;
    }

    private int createDirectory(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        int result;

        File target = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, target, root, true, true)) {
            if (runWithDelay(a, actionType, localVars))
                result = -1;
            else
                result = -3;
        } else {
            if (checkSdPath(target, name, root, false, false, true)) {
                boolean recursive = getBooleanArg(a, 1, localVars);

                if (root) {
                    // mkdir -p also creates missing parents and succeeds when the directory
                    // already exists; plain mkdir fails in both cases.
                    String command = (recursive ? "mkdir -p " : "mkdir ") + Utils.quoteShellPath(target.toString());
                    result = ShellRunner.runCommand(true, 7000L, command, waitForShell) == 0 ? -5 : -3;
                } else {
                    result = FileUtil.makeDirectory(this, target, recursive) ? -5 : -3;
                }
                if (result == -3) {
                    notifyErrorResource(R.string.fi_mkdir_fail, new Object[]{target.toString()});
                }
            } else {
                result = -3;
            }
        }
        return result;
    }

    /**
     * Re-runs the action through the proxy with a 20 s wait; returns true if the proxy was started.
     */
    private boolean runWithDelay(Action action, int actionCode, Bundle extras) {
        return startProxyFromAction(4, actionCode, 20, action, extras);
    }

    // misc
    private File resolveFile(String parameterPrefix, Action action, int fileArg, Bundle extras) {
        return getSdFileDefault(parameterPrefix, evaluateArg(action, fileArg, extras));
    }

    private int writeFile(String parameterPrefix, int actionCode, Action action, Bundle extras) {
        int result = -3;

        File file = resolveFile(parameterPrefix, action, 0, extras);

        // When document access must be requested, the action is re-run through the proxy
        // instead; the result is -1 if that was started, otherwise -3.
        if (FileUtil.needsRequestDocAccess(this, file, false, false, true))
            result = runWithDelay(action, actionCode, extras) ? -1 : result;
        else if (checkSdPath(file, parameterPrefix, false, false, true, false)) {
            String text0 = evaluateArg(action, 1, extras);
            // Arg 3 appends a newline to the text before it is written.
            if (FileUtil.stringToFile(this, getBooleanArg(action, 3, extras) ?
                    text0 + "\n" : text0, file,
                    getBooleanArg(action, 2, extras), true))
                result = -5;
        }

        return result;
    }

    private int readFileToVariable(String parameterPrefix, Action action, int actionCode, Bundle extras) {
        int result = -3;

        String encodedName = readActionParam(this, action, 1, extras);

        if (encodedName != null) {

            File file = resolveFile(parameterPrefix, action, 0, extras);

            if (FileUtil.needsRequestDocAccess(this, file, false, true, false))
                result = runWithDelay(action, actionCode, extras) ? -1 : result;
            else if (checkSdPath(file, parameterPrefix, false, true, true, false)) {

                byte[] fileBytes = FileUtil.fileToBytes(this, file);

                if (fileBytes != null) {
                    // Flag 0 is Base64.DEFAULT, which wraps output into lines. An empty file
                    // encodes to an empty string, so it is logged as an encoding failure and the
                    // action returns -3.
                    String encodedContents =
                            Base64.encodeToString(fileBytes, 0);

                    if (TextUtils.isEmpty(encodedContents))
                        TaskerLog.warn("E", parameterPrefix + ": base 64 encoding failed");
                    else {

                        VariableUtil.setVariable(this, encodedName, encodedContents, true, extras, parameterPrefix);

                        result = -5;
                    }
                } else
                    TaskerLog.warn("E", parameterPrefix + ": " + encodedName + ": no value");
            }
        }

        return result;
    }

    private int decodeBase64ToFile(String parameterPrefix, Action action, int actionCode, Bundle vars) {
        int result = -3;

        String encodedName = readActionParamValue(this, action, 0, vars, true);

        if (encodedName != null) {
            File file = resolveFile(parameterPrefix, action, 1, vars);

            if (FileUtil.needsRequestDocAccess(this, file, false, true, false))
                result = runWithDelay(action, actionCode, vars) ? -1 : result;
            else if (checkSdPath(file, parameterPrefix, false, false, true, false)) {

                String encodedData = evaluateArg(action, 0, vars);
                if (TextUtils.isEmpty(encodedData))
                    TaskerLog.warn("E", parameterPrefix + ": " + encodedName + ": no value");
                else {
                    // Decodes by streaming first. On any failure, the whole input is decoded in
                    // memory and written in one go.
                    try {
                        Base64Util.writeBase64Default(this, encodedData, file);
                        result = -5;
                    } catch (Throwable t) {
                        TaskerLog.logErrorThrowable("E", parameterPrefix + ": decoding failed with stream. Trying putting it all in memory", t);
                        byte[] data = Base64.decode(encodedData.getBytes(), 0);

                        // An empty decode result counts as failure.
                        if (data == null || data.length == 0) {
                            TaskerLog.error("E", parameterPrefix + ": decoding failed with bytes in memory, is the data base 64 ?");
                        } else {
                            if (FileUtil.bytesToFile(this, data, file))
                                result = -5;
                        }
                    }
                }
            }
        }

        return result;
    }

    private int scanMediaFolder(String parameterPrefix, Action action, String folder0) {
        int result = -1;

        if (folder0.length() > 0) {
            File scanFile = getSdFileChecked(folder0, parameterPrefix, true, false,
                    false, true, true);
            TaskerLog.log("E", parameterPrefix + ": scan " + scanFile);

            // A missing path or a plain file is scanned on its own, followed by a fixed 1 s wait;
            // the result stays -1 either way.
            if (!scanFile.exists() ||
                    !scanFile.isDirectory()) {
                MediaScanUtil.scanSingleFile(this, scanFile);

                waitMillis(1000L);
            } else {
                if (!scanFile(scanFile, 12500L))
                    result = -3;
            }
        } else {
            File sdRoot = Utils.getExternalFilesDir();

            TaskerLog.log("E", parameterPrefix + ": no file spec, scan root " + sdRoot);

            if (sdRoot == null) {
                notifyWarningResource(R.string.fi_no_card, new Object[0]);
                result = -3;
            } else {
                // Below API 19 the whole card is rescanned by broadcast. Newer versions walk the
                // root through the scanner with the same 12.5 s budget.
                if (Utils.getSdkInt() < 19) {
                    sendBroadcast(Utils.getRescanIntent());
                } else {
                    if (!scanFile(sdRoot, 12500L))
                        result = -3;
                }
            }
        }

        return result;
    }

    /**
     * Returns true whenever the scanner connected, even if the walk then stopped on timeout or
     * cancel. It returns false only for a null folder or when no connection is made within
     * timeoutMs.
     */
    private boolean scanFile(File folder, long timeoutMs) {
        if (folder != null) {
            MediaScannerConnection msc = new MediaScannerConnection(this, null);
            msc.connect();
            TaskerLog.log("E", "wait for media scanner connection...");
            long startTime = System.currentTimeMillis();
            // Polls every 300 ms and stops early on connection, timeout or cancel.
            while (!msc.isConnected() &&
                    System.currentTimeMillis() - startTime < timeoutMs &&
                    !cancelled) {
                waitMillis(300L);
            }

            if (msc.isConnected()) {
                TaskerLog.log("E", "connected, starting scan");

                if (!cancelled)
                    scanFileRecursive(folder, msc, startTime, timeoutMs);

                TaskerLog.log("E", "scan finished, disconnect");
                msc.disconnect();
                return true;
            } else {
                TaskerLog.warn("E", "failed to connect to media scanner service");
                msc.disconnect();
            }
        }

        return false;
    }

    private boolean scanFileRecursive(File file, final MediaScannerConnection msc, final long startTime, final long timeoutMs) {
        if (cancelled) {
            TaskerLog.log("E", "scanFileAux: interrupted");
            return false;
        }

        final long now = System.currentTimeMillis();
        // whole scan shares one deadline measured from startTime
        if (now - timeoutMs < startTime) {
            // This is the same test as now < startTime + timeoutMs. With startTime 1000 and
            // timeoutMs 12500, files are queued only until now reaches 13500, and time spent
            // waiting for the connection counts against that budget.
            if (file.isDirectory()) {
                File[] faf = file.listFiles();

                if (!Utils.isEmptyArray(faf)) {
                    for (File f : faf) {
                        // A false from any child, whether from timeout or cancel, aborts the whole
                        // walk, including the remaining siblings.
                        if (!scanFileRecursive(f, msc, startTime, timeoutMs))
                            return false;
                    }
                }
            } else
                msc.scanFile(file.toString(), null);
        } else {
            TaskerLog.warn("E", "scanFile: timeout scanning " + file);
            return false;
        }

        return true;
    }

    /**
     * Returns -3 only when a start directory is given and no storage directory exists. Otherwise
     * returns -4, and a failed start only notifies the user.
     */
    private int openFileManager(
            Action action,
            String startDirectory,
            String matchFilenames,
            Bundle vars) {

        final int
            RC_ERROR = -3,
            RC_OK = -1,
            RC_SHARE_ACCEPT = -4;

        int localRC;

        final int
            SHOW_HIDDEN = 2;

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("net.ixletro.android.filer", "net.ixletro.android.filer.Filer");

        localRC = RC_OK;

        if (startDirectory.length() > 0) {
            final File sdCardLocation = Utils.getExternalFilesDir();
            if (sdCardLocation == null) {
                localRC = RC_ERROR;
            } else {
                // A relative path such as "Music" becomes <storage>/Music. An empty start
                // directory leaves the extra unset.
                startDirectory = new File(sdCardLocation, startDirectory).toString();
                intent.putExtra("start_dir", startDirectory);
            }
        }

        if (localRC != RC_ERROR) {
            if (matchFilenames.length() > 0) {
                intent.putExtra("file_match", matchFilenames);
            }

            intent.putExtra(
                "show_hidden",
                action.getBoolArg(SHOW_HIDDEN).evaluate(this, vars));

            localRC = RC_SHARE_ACCEPT;
            if (!startIntentWithFlag(intent, false)) {
                notifyErrorResource(R.string.err_need_filemagic, new Object[0]);
            }
        }
        return localRC;
    }

  private int unzipFile(String context, Action action, int flags, Bundle taskVars) {
    int status = -3;

    File zipFile = resolveFile(context, action, 0, taskVars);
    if (FileUtil.needsRequestDocAccess(this, zipFile, false, true, true)) {
      // When document access must be requested, runWithDelay decides the outcome: -1 if it accepts
      // the action, -3 otherwise.
      if (runWithDelay(action, flags, taskVars)) return -1;
    } else if (checkSdPath(zipFile, context, false, false, true, false)) {
      if (!zipFile.toString().endsWith(".zip")) {
        zipFile = Utils.withExtension(zipFile, ".zip");
      }
      if (!FileUtil.docFileExists(this, zipFile)) {
        notifyErrorResource(R.string.fi_file_not_found, new Object[]{context, zipFile.toString()});
      } else {
        if (FileUtil.unzipToParent(this, zipFile)) {
          if (action.getBoolArg(1).evaluateBool(this, taskVars))
            if (!FileUtil.deleteFile(this, zipFile)) {
              notifyWarningResource(R.string.fi_failed_delete_zip, new Object[]{zipFile.toString()});
            }
          // A successful unzip returns -5 even when deleting the archive fails; that failure only
          // warns.
          return -5;
        } else
          notifyErrorResource(R.string.fi_unzip_failed, new Object[]{zipFile.getName()});
      }
    }

    return status;
  }

  private int zipFiles(String context, Action action, int flags, Bundle taskVars) {
    int status = -3;

    String toZipStr = evaluateArg(action, 0, taskVars);
    List<File> toZip = new ArrayList<File>();
    String[] files = toZipStr.split("\n");

    if (files != null) {
      for (String path : files) {
        File file = getSdFileDefault(context, path);
        // The first path that needs document access ends the whole action. The result is -1 if
        // runWithDelay accepts it, -3 otherwise.
        if (FileUtil.needsRequestDocAccess(this, file, false, true, false)) {
          if (runWithDelay(action, flags, taskVars)) {
            return -1;
          } else {
            return status;
          }
        } else if (!checkSdPath(file, context, false, true, true, true)) {
          // A single path that fails the check nulls the list, so no archive is made and the
          // status stays -3.
          toZip = null;
          break;
        } else {
          toZip.add(file);
        }
      }
    }

    File zipFile = null;
    String zipFileStr = evaluateArg(action, 3, taskVars);
    // An explicit archive name always gets ".zip" appended. Without one, only a single source can
    // name the archive; several sources leave zipFile null and the status stays -3.
    if (zipFileStr.length() > 0) {
      zipFile = resolveFile(context, action, 3, taskVars);
      if (FileUtil.needsRequestDocAccess(this, zipFile, false, true, true)) {
        if (runWithDelay(action, flags, taskVars)) {
          return -1;
        } else {
          return status;
        }
      } else if (checkSdPath(zipFile, context, false, false, true, false)) {
        zipFile = Utils.withExtension(zipFile, ".zip");
      }
    } else if (toZip != null) {
      if (toZip.size() == 1) {
        zipFile = Utils.withExtension(toZip.get(0), ".zip");
      } else
        TaskerLog.logWarning("E", context + ": multiple files specified but no archive name give");
    }

    // A compression level that fails to evaluate yields Integer.MAX_VALUE, which blocks archiving.
    int level = runWithFlags(action, 2, true, true, taskVars);

    if (toZip != null && zipFile != null && level != Integer.MAX_VALUE) {
      File[] files2 = new File[toZip.size()];
      for (int i = 0; i < files2.length; i++) {
        files2[i] = toZip.get(i);
      }

      if (FileUtil.zipFiles(this, files2, zipFile, level)) {
        status = -5;
        // Originals are deleted only after a successful zip. Directories are removed recursively,
        // and a failed delete only warns and leaves the status at -5.
        if (action.getBoolArg(1).evaluateBool(this, taskVars)) {
          for (File file : files2) {
            if (FileUtil.isDirectory(this, file)) {
              if (!FileUtil.deleteRecursively(this, file)) {
                notifyWarningResource(R.string.fi_failed_delete_orig_file, new Object[]{file.toString()});
              }
            } else {
              if (!FileUtil.deleteFile(this, file)) {
                notifyWarningResource(R.string.fi_failed_delete_orig_file, new Object[]{file.toString()});
              }
            }
          }
        }
      } else
        notifyErrorResource(R.string.fi_zip_failed, (Object[]) Utils.toArray(toZip));
    }

    return status;
  }

  private int gzipFile(String context, Action action, int flags, Bundle taskVars) {
    int status = -3;

    File inFile = resolveFile(context, action, 0, taskVars);
    if (FileUtil.needsRequestDocAccess(this, inFile, false, true, false)) {
      if (runWithDelay(action, flags, taskVars)) return -1;
    } else if (checkSdPath(inFile, context, false, true, true, false)) {
      File outFile = Utils.withExtension(inFile, ".gz");
      if (FileUtil.gzipFile(this, inFile, outFile)) {
        // A successful gzip returns -1, not the -5 used by zip and unzip.
        status = -1;
        if (action.getBoolArg(1).evaluateBool(this, taskVars)) {
          if (!FileUtil.deleteFile(this, inFile)) {
            notifyWarningResource(R.string.fi_failed_delete_orig_file, new Object[]{inFile.toString()});
          }
        }
      } else
        notifyErrorResource(R.string.fi_zip_failed, new Object[]{inFile.toString()});
    }
    return status;
  }

  private int gunzipFile(String context, Action action, int flags, Bundle taskVars) {
    int status = -3;

    File inFile = resolveFile(context, action, 0, taskVars);
    // The input always ends in ".gz", and the output name is the input with ".gz" removed.
    if (inFile != null && !inFile.toString().endsWith(".gz"))
      inFile = Utils.withExtension(inFile, ".gz");

    if (FileUtil.needsRequestDocAccess(this, inFile, false, true, true)) {
      if (runWithDelay(action, flags, taskVars)) return -1;
    } else if (checkSdPath(inFile, context, false, true, true, false)) {
      File outFile = Utils.removeExtension(inFile, ".gz");
      if (FileUtil.gunzipFile(this, inFile, outFile)) {
        status = -1;
        if (action.getBoolArg(1).evaluateBool(this, taskVars)) {
          if (!FileUtil.deleteFile(this, inFile)) {
            notifyWarningResource(R.string.fi_failed_delete_zip, new Object[]{inFile.toString()});
          }
        }
      } else
        notifyErrorResource(R.string.fi_unzip_failed, new Object[]{inFile.getName()});
    }
    return status;
  }

    /**
     * Args: 0 mode, 1 URI or file, 2 table, 3 comma-separated columns, 4 where clause or SQL, 5
     * newline-separated selection args, 6 order by, 7 separator (default ","), 8 output array, 9
     * use root, 10 elevate. Each result row goes to outputArray1, outputArray2 and so on, with
     * columns joined by the separator.
     */
    private int queryDatabase(String name, Action action, int actionCode, Bundle bundle, Task task) {
        int mode = getIntArg(action, 0);
        String table = evaluateArg(action, 2, bundle);
        String columnsText = evaluateArg(action, 3, bundle);
        String query = evaluateArg(action, 4, bundle);
        String selectionArgsText = evaluateArg(action, 5, bundle);
        String orderByText = evaluateArg(action, 6, bundle);
        String separator = evaluateArg(action, 7, bundle);
        String outputArray = evaluateText(action, 8, bundle);
        boolean useRoot = getBooleanArg(action, 9, bundle);
        boolean elevate = getBooleanArg(action, 10, bundle);
        // The mode must be a valid QueryMode ordinal, or this throws
        // ArrayIndexOutOfBoundsException.
        ActionSpecs.QueryMode queryMode = ActionSpecs.QueryMode.values()[mode];
        if (TextUtils.isEmpty(separator)) {
            separator = ",";
        }
        int result = -3;
        String error;
        File file;
        SQLiteDatabase database;
        Cursor cursor;
        File copyBackFile;
        // A null output array skips all work and returns -3 without an error message.
        if (outputArray != null) {
            String[] selectionArgs;
            if (selectionArgsText.length() > 0) {
                // One selection arg per line. Empty text passes null, so the query binds nothing.
                selectionArgs = selectionArgsText.split("\n");
            } else {
                selectionArgs = null;
            }
            String[] columns;
            if (columnsText.length() > 0) {
                // Names are trimmed, so "a, b" gives columns a and b.
                columns = columnsText.split(",");
                if (!Utils.isEmptyArray(columns)) {
                    for (int index = 0; index < columns.length; index++) {
                        columns[index] = columns[index].trim();
                    }
                }
            } else {
                columns = null;
            }
            String orderBy;
            if (orderByText.length() == 0) {
                orderBy = null;
            } else {
                // "ORDERBY name DESC" becomes "name DESC". The match is case-sensitive and expects
                // no space inside ORDERBY.
                orderBy = orderByText.replaceFirst("^\\s*ORDERBY\\s*", "");
            }
            if (query.length() == 0) {
                query = null;
            } else if (queryMode != ActionSpecs.QueryMode.Raw) {
                // In non-Raw modes this arg is a where clause, so a leading SELECT is dropped:
                // "SELECT x = 1" becomes "x = 1". Raw mode keeps the full statement.
                query = query.replaceFirst("^\\s*SELECT\\s*", "");
            }
            // URI mode goes through the ContentResolver, so there is no file, database or
            // copy-back.
            if (queryMode == ActionSpecs.QueryMode.TableURIFormatted) {
                String uri = evaluateArg(action, 1, bundle);
                try {
                    cursor = getContentResolver().query(Uri.parse(uri), columns, query, selectionArgs, orderBy);
                    error = null;
                } catch (Exception e) {
                    TaskerLog.logError("E", name + ": URI cursor exception: " + e.toString());
                    error = "Cursor Error";
                    cursor = null;
                }
                file = null;
                database = null;
                copyBackFile = null;
            } else {
                // statements that modify the database need it opened writable
                boolean needWrite = !TextUtils.isEmpty(query)
                        && Pattern.compile(".*(insert.*?into|update|create\\s+table|delete\\s+from|alter\\s+table).*",
                        42).matcher(query).find();
                file = resolveFile(name, action, 1, bundle);
                // When document access is needed, -1 is returned only if runWithDelay succeeds;
                // otherwise -3 with "Need Doc Access".
                if (FileUtil.needsRequestDocAccess(this, file, useRoot, true, needWrite)) {
                    if (runWithDelay(action, actionCode, bundle)) {
                        result = -1;
                    }
                    error = "Need Doc Access";
                    copyBackFile = null;
                    file = null;
                    cursor = null;
                    database = null;
                } else {
                    cursor = null;
                    if (checkSdPath(file, name, useRoot, true, true, false)) {
                        boolean canRead = file.canRead();
                        boolean canWrite = file.canWrite();
                        TaskerLog.logInfo("E", name + ": canRead: " + canRead + " canWrite: " + canWrite + " needWrite: " + needWrite + " useRoot: " + useRoot);
                        File dbFile;
                        // The file is opened in place when it is readable and either root is off,
                        // no write is needed, or it is writable. Every other case works on a temp
                        // copy named after the action, name + ".db".
                        if (canRead && (!useRoot || !needWrite || canWrite)) {
                            copyBackFile = null;
                            dbFile = file;
                            file = null;
                        } else {
                            TaskerLog.logInfo("E", name + ": copy DB (" + file.length() + "b) to tmpfile, can't read or need use root");
                            File tempDir = Utils.getTempDir();
                            if (tempDir != null) {
                                dbFile = new File(tempDir, name + ".db");
                            } else {
                                dbFile = null;
                            }
                            if (dbFile == null) {
                                TaskerLog.logInfo("E", "couldn't get tmpFile to copy db");
                                copyBackFile = null;
                                dbFile = null;
                                file = null;
                            } else if (!useRoot) {
                                if (FileUtil.copyFile(this, file, dbFile, false)) {
                                    TaskerLog.logInfo("E", "copied to tmpfile " + dbFile);
                                    if (needWrite) {
                                        // A temp copy is copied back only for writes, so file is
                                        // kept as the destination. For read-only access file is
                                        // nulled and nothing is written back.
                                        copyBackFile = dbFile;
                                    } else {
                                        copyBackFile = null;
                                        file = null;
                                    }
                                } else {
                                    TaskerLog.logInfo("E", "failed to copy to tmpfile " + dbFile);
                                    copyBackFile = null;
                                    dbFile = null;
                                    file = null;
                                }
                            } else if (ShellRunner.runCommand(true, 15000L, "cp " + Utils.shellQuote(file.toString()) + " " + Utils.shellQuote(dbFile.toString()), elevate) == 0) {
                                if (needWrite) {
                                    copyBackFile = dbFile;
                                } else {
                                    copyBackFile = null;
                                    file = null;
                                }
                                TaskerLog.logInfo("E", "copied DB to " + dbFile + " size " + dbFile.length() + " readable: " + dbFile.canRead());
                            } else {
                                TaskerLog.logInfo("E", "failed to root-copy to tmpfile " + dbFile);
                                copyBackFile = null;
                                dbFile = null;
                                file = null;
                            }
                        }
                        if (dbFile != null) {
                            // Read-write only when the pattern above found a modifying statement.
                            // A write the pattern does not match runs against a read-only
                            // database.
                            try {
                                database = SQLiteDatabase.openDatabase(dbFile.toString(), null, needWrite ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
                            } catch (SQLiteException e) {
                                TaskerLog.logError("E", name + ": open exception: " + e.getMessage());
                                database = null;
                            }
                            // error stays null here, so the task gets no error message for an open
                            // failure.
                            if (database == null) {
                                TaskerLog.logWarning("E", "failed to open " + dbFile);
                                error = null;
                            } else {
                                try {
                                    // Only Formatted mode uses table, columns and orderBy. Raw
                                    // mode runs the query text as full SQL with the selection args
                                    // alone.
                                    if (queryMode == ActionSpecs.QueryMode.Formatted) {
                                        error = null;
                                        cursor = database.query(table, columns, query, selectionArgs, null, null, orderBy);
                                    } else {
                                        error = null;
                                        cursor = database.rawQuery(query, selectionArgs);
                                    }
                                } catch (Exception e) {
                                    error = e.getMessage();
                                    TaskerLog.logError("E", name + ": cursor exception: " + error);
                                    cursor = null;
                                }
                            }
                        } else {
                            error = null;
                            database = null;
                            cursor = null;
                        }
                    } else {
                        error = "Can't access file";
                        copyBackFile = null;
                        file = null;
                        cursor = null;
                        database = null;
                    }
                }
            }
        } else {
            copyBackFile = null;
            file = null;
            error = null;
            cursor = null;
            database = null;
        }
        boolean success;
        if (cursor != null) {
            // The old array is cleared only once a cursor exists, so a failed query leaves earlier
            // values in place.
            VariableUtil.clearList(this, outputArray, bundle);
            cursor.moveToFirst();
            // Rows are numbered from 1. Columns a and b with values 1 and NULL give outputArray1 =
            // "1,<null>".
            int row = 1;
            // Cancellation is checked once per row. A cancelled query still finishes the array and
            // returns -5 with the rows read so far.
            while (!cancelled && !cursor.isAfterLast()) {
                StringBuilder sb = new StringBuilder();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    if (sb.length() > 0) {
                        sb.append(separator);
                    }
                    String value;
                    try {
                        int type = cursor.getType(column);
                        // Cursor type 0 is FIELD_TYPE_NULL and 4 is FIELD_TYPE_BLOB. Blobs are
                        // never read as strings, and any column that throws is shown as "<???>".
                        if (type == 0) {
                            value = "<null>";
                        } else if (type != 4) {
                            value = cursor.getString(column);
                        } else {
                            value = "<blob>";
                        }
                    } catch (SQLiteException e) {
                        value = "<???>";
                    }
                    sb.append(value);
                }
                VariableUtil.setVariable(this, outputArray + String.valueOf(row), sb.toString(), false, bundle, name);
                row++;
                cursor.moveToNext();
            }
            cursor.close();
            VariableUtil.finishList(this, outputArray, bundle);
            result = -5;
            success = true;
        } else {
            success = false;
            TaskerLog.logWarning("E", name + ": no cursor for query '" + query + "'");
        }
        // The database is closed before copy-back so the copied file holds the finished writes.
        if (database != null) {
            database.close();
        }
        // Copy-back happens only after a cursor was obtained and a temp copy was written to. A
        // failed copy-back is only logged and does not change the result.
        if (success && copyBackFile != null) {
            TaskerLog.logInfo("E", "copy back modified DB " + copyBackFile + " -> " + file);
            if (useRoot) {
                if (ShellRunner.runCommand(true, 10000L, "cp " + Utils.shellQuote(copyBackFile.toString()) + " " + Utils.shellQuote(file.toString()), elevate) != 0) {
                    TaskerLog.logWarning("E", name + ": failed to root overwrite original DB file");
                }
            } else if (!FileUtil.copyFile(this, copyBackFile, file, true)) {
                TaskerLog.logWarning("E", name + ": failed to overwrite original DB file");
            }
        }
        if (error != null) {
            task.setErrorMessage(error);
        }
        return result;
    }

    private int doFileTask(Task task, String name, Action action, int actionCode, Bundle bundle) {
        String lineNumberText = evaluateArg(action, 1, bundle);
        String varName = evaluateText(action, 2, bundle);
        if (varName != null) {
            File file = resolveFile(name, action, 0, bundle);
            if (FileUtil.needsRequestDocAccess(this, file, false, true, false)) {
                if (runWithDelay(action, actionCode, bundle)) {
                    return -1;
                }
            } else if (checkSdPath(file, name, false, true, true, false)) {
                // An empty count or one starting with "%" is treated as 0. Other non-numeric text
                // gives null, which logs a warning and returns -3.
                Integer number = lineNumberText.length() == 0 || lineNumberText.startsWith("%") ? 0 : Utils.parseInteger(lineNumberText);
                if (number == null) {
                    TaskerLog.logWarning("E", name + ": not a number: " + lineNumberText);
                } else if (readLineFromFile(task, action, name, action.getCode(), file, number.intValue(), action.getStringArg(2).getValue(), bundle)) {
                    return -5;
                }
            }
        }
        return -3;
    }

    private int shareFile(String name, Action action, int actionCode, Bundle bundle) {
        File file = resolveFile(name, action, 0, bundle);
        if (FileUtil.needsRequestDocAccess(this, file, false, true, false)) {
            return runWithDelay(action, actionCode, bundle) ? -1 : -3;
        }
        if (checkSdPath(file, name, false, true, true, false)) {
            String mimeType = evaluateArg(action, 1, bundle);
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = null;
            }
            boolean grantWrite = getBooleanArg(action, 2, bundle);
            String title = evaluateArg(action, 3, bundle);
            String chooserActions = evaluateArg(action, 4, bundle);
            Intent intent = com.fenvolia.taskerm.util.ShareIntents.create(file, this, mimeType, "android.intent.action.SEND",
                    message -> logShareError(name, message), grantWrite, title);
            intent.putExtra("android.intent.extra.CHOOSER_CUSTOM_ACTIONS", this.helper.getParcelableExtras(chooserActions, bundle));
            return startIntent(intent) ? -5 : -3;
        }
        return -3;
    }

    private static kotlin.Unit logShareError(String name, String message) {
        TaskerLog.logWarning("E", name + ": " + message);
        return kotlin.Unit.INSTANCE;
    }

    private int substringToVar(Task task, String funcName, String s, int from, int length,
                               boolean loose, String varName, Bundle taskVars) {
        String value = VariableUtil.getVariableValue(this, s, null, true, taskVars);
        int rc;
        if (s == null) {
            rc = -3;
        } else if (varName == null) {
            TaskerLog.logWarning("E", funcName + ": store result var error");
            rc = -3;
        } else if (value == null) {
            TaskerLog.logWarning("E", funcName + ": " + s + ": no value");
            rc = -3;
        } else if (from == Integer.MAX_VALUE || from < 1) {
            TaskerLog.logWarning("E", funcName + ": " + s + ": bad from index");
            rc = -3;
        } else if (length == Integer.MAX_VALUE) {
            TaskerLog.logWarning("E", funcName + ": " + s + ": bad part length");
            rc = -3;
        } else if (from > value.length()) {
            TaskerLog.logWarning("E", funcName + ": " + s + ": only " + value.length() + " chars, from index " + from);
            rc = -3;
        } else {
            rc = -3;
            TaskerLog.logInfo("E", "FROM: " + from + " LENGTH " + length);
            // From is 1-based. For "abcdef" with from 2 and length 3, the range is 1..4 and the
            // result is "bcd". In loose mode, from 5 with length 10 is clipped to "ef"; in strict
            // mode it fails.
            from--;
            int to = from + length;
            if (to > value.length()) {
                if (loose) {
                    to = value.length();
                    rc = -1;
                } else {
                    TaskerLog.logWarning("E", funcName + ": " + s + ": only " + value.length() + " chars, last request " + to);
                }
            } else {
                rc = -1;
            }
            if (rc == -1) {
                // An empty result name writes the part back into the source variable itself.
                setVariable(varName.length() != 0 ? varName : s, value.substring(from, to), task, funcName);
            }
        }
        return rc;
    }

    /**
     * The converted value replaces var itself unless toVar is non-empty. It is also appended to
     * outputSink when one is given. Any conversion that yields null reports "failed" and returns
     * -3.
     */
    private int convertAndSetVariable(Task caller, String task, String var,
                                      int type, int varFlags, String toVar,
                                      Task.OutputSink outputSink, Bundle vd) {
        int result = -3;

        String existing = VariableUtil.getVariableValue(this, var, null, true, vd);

        if (var == null)
            result = -3;
        else if (existing == null) {
            notifyErrorMessage(task + ": " + var + ": no value");
            result = -3;
        } else {
            String newValue = null;
            switch (type) {
                case 0: // bytes to kilobytes
                    {
                        Long l = Utils.parseLong(existing);
                        if (l != null) {
                            // Integer division truncates, so 1536 bytes gives "1".
                            newValue = String.valueOf(l/1024);
                        }
                    }
                    break;
                case 1: // bytes to megabytes
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null) {
                            d /= (1024 * 1024);
                            // "%f" always gives six decimals, so the result is cut to at most one.
                            // 1572864 bytes is 1.5 MB, giving "1.500000" and then "1.5". 15728640
                            // is 15.0 and becomes "15". Anything above 10 MB keeps no decimals.
                            newValue = Utils.format("%f", d);
                            final char dp = ConfigUtil.getDecimalSeparator().charAt(0);
                            final int position = newValue.indexOf(dp);
                            if (position != -1) {
                                if (d > 10.0 || newValue.charAt(position + 1) == '0') {
                                    newValue = newValue.substring(0, position);
                                } else {
                                    newValue = newValue.substring(0, position + 2);
                                }
                                // The separator comes from the locale, so it is normalised to '.'
                                // afterwards. "1,500000" becomes "1.5".
                                newValue = newValue.replace(dp, '.');
                            }
                        }
                    }
                    break;
                case 2: // bytes to gigabytes
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null) {
                            d /= (1024 * 1024 * 1024);
                            newValue = Utils.format("%f", d);

                            final char dp = ConfigUtil.getDecimalSeparator().charAt(0);
                            final int position = newValue.indexOf(dp);
                            if (position != -1) {
                                // Unlike megabytes there is no above-10 rule. 16.5 GB stays
                                // "16.5", while 15.0 GB becomes "15".
                                if (newValue.charAt(position + 1) == '0') {
                                    newValue = newValue.substring(0, position);
                                } else {
                                    newValue = newValue.substring(0, position + 2);
                                }
                                newValue = newValue.replace(dp, '.');
                            }
                        }
                    }
                    break;
                case 3: // date time to seconds
                    {
                        Calendar c = CalendarHelper.parseDateTime(this, existing);
                        if (c == null)
                            ;
                        else
                            newValue = String.valueOf(c.getTimeInMillis()/1000);
                    }
                    break;
                case 4: // seconds to local date time
                    {
                        Long l = Utils.parseLong(existing);
                        if (l != null) {
                            // Input is epoch seconds, so it is scaled to milliseconds.
                            Calendar c = CalendarHelper.calendarForMillis(l * 1000);

                            newValue = CalendarHelper.formatLocalDate(this, c);
                            newValue += " " + CalendarHelper.formatTimeHm(c);
                        }
                    }
                    break;
                case 5:
                case 6:
                    {
                        Long l = Utils.parseLong(existing);
                        if (l != null) {
                            // Type 6 gives the long form with a 12-hour clock and AM/PM. Type 5
                            // gives the short month with a 24-hour clock.
                            newValue = DateFormat.format(type == 6 ? "EEEE, MMMM dd, yyyy hh:mmaa"
                                    : "MMM dd, yyyy kk:mm",
                                    l * 1000).toString();
                        }
                    }
                    break;
                case 7: // strip html
                        {
                            newValue = Html.fromHtml(existing).toString();
                        }
                        break;
                case 8: // celsius to fahrenheit
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null)
                            newValue = String.valueOf(((d * 9) / 5) + 32);
                    }
                    break;
                case 9: // fahrenheit to celsius
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null)
                            newValue = String.valueOf(((d - 32) * 5) / 9);
                    }
                    break;
                case 10:
                    // Plain multiplication. 10 with factor 2.5 gives "25.0". A non-numeric input
                    // gives null and so a failure.
                    newValue = scaleValue(existing, 0.4);
                        break;
                case 11:
                    newValue = scaleValue(existing, 2.5);
                    break;

                case 12:
                    newValue = scaleValue(existing, 3.28083);
                    break;
                case 13:
                    newValue = scaleValue(existing, 0.3048);
                    break;
                case 14:
                    newValue = scaleValue(existing, 2.2046226218);
                    break;
                case 15:
                    newValue = scaleValue(existing, 0.45359237);
                    break;
                case 16:
                    newValue = scaleValue(existing, 0.621371192);
                    break;
                case 17:
                    newValue = scaleValue(existing, 1.60934);
                    break;
                case 18:
                    newValue = Utils.kphToMph(existing);
                    break;
                case 19:
                    newValue = Utils.mphToKph(existing);
                    break;


                case 20:
                case 21:
                case 22:
                case 23:
                        // 21: decimal to binary, "10" becomes "1010". 23: decimal to hex, "255"
                        // becomes "ff". 22: hex to decimal, "ff" becomes "255". A negative decimal
                        // comes out as the 64-bit two's complement form.
                        try {
                            if (type == 21)
                                newValue = Long.toBinaryString(Long.parseLong(existing, 10));
                            else if (type == 23)
                                newValue = Long.toHexString(Long.parseLong(existing, 10));
                            else if (type == 22)
                                newValue = String.valueOf(Long.parseLong(existing, 16));
                            else // binary to decimal
                                newValue = String.valueOf(Long.parseLong(existing, 2));
                        } catch (Exception e) {
                            // Input that doesn't parse in the source radix, such as "ff" for
                            // decimal, ends here and gives the failed result.
                            TaskerLog.logException("E", task, e);
                            newValue = null;
                        }
                    break;
                case 24:
                    // NO_WRAP keeps the encoding on one line. The bytes use the platform default
                    // charset.
                    newValue = Base64.encodeToString(existing.getBytes(), Base64.NO_WRAP);
                    break;
                case 25:
                    {
                        // varFlags 1 selects the URL-safe alphabet. Otherwise the standard
                        // alphabet is used.
                        byte[] bytes = Base64.decode(existing,
                                varFlags == 1 ?
                                Base64.URL_SAFE : 0 );
                        if (bytes != null)
                            newValue = new String(bytes);
                    }
                    break;

                case 26:
                    newValue = Hashing.md5(existing);
                    break;
                case 27:
                    newValue = Hashing.sha1(existing);
                    break;

                case 28:
                    newValue = existing.toLowerCase();
                    break;
                case 29:
                    newValue = existing.toUpperCase();
                    break;

                case 30:
                   newValue = ViewUtil.urlEncode(existing);
                   break;

                case 31: // escape as a JSON string without the surrounding quotes
                    {
                        final com.google.gson.Gson g = new com.google.gson.Gson();
                        // Gson quotes the string, and the outer quotes are then cut off. The input
                        // a"b becomes a\"b.
                        newValue = g.toJson(existing);
                        if ((newValue != null) && (newValue.length() > 1))
                            newValue = newValue.substring(1, newValue.length() - 1);
                    }
                    break;
                default:
                    TaskerLog.logError("E", "bad conversion: " + type);
                    break;
            }

            if (newValue == null) {
                notifyErrorMessage(task + ": " + var + ": failed");
                result = -3;
            } else {
                if (outputSink != null)
                    outputSink.appendString(newValue);

                if (TextUtils.isEmpty(toVar))
                    setVariable(var, newValue, caller, task);
                else
                    setVariable(toVar, newValue, caller, task);
                result = -1;
            }
        }

        return result;
    }

    private String scaleValue(String rawValue, double factor) {
        String result;
        Double d = Utils.parseDouble(rawValue);

        if (d == null)
            result = null;
        else
            result = String.valueOf(d * factor);

        return result;
    }

    /**
     * Returns -5 when the test ran, including when it asked to be skipped, and -3 when it threw or
     * produced no values. A file test that needs document access is deferred and returns -1.
     */
    private int convertAndRunTest(Task caller, String task, Action action,
                                  int index, Bundle vd) {
        int result = -3;

        int callType = action.getCode();
        boolean sideEffectsEnabled = action.hasSideEffects();
        int type = getIntArg(action, 0);
        String testValue = evaluateArg(action, 1, vd);
        String toList = evaluateText(action, 2, vd);

        try {
            final TestResult testResult;
            switch(callType) {
                case ActionSpecs.TEST_NET:
                    testResult = TestDispatch.NetTest.evaluate(this, task, type, testValue, vd);
                    break;
                case ActionSpecs.TEST_FILE:
                    {
                        boolean useShell = getBooleanArg(action, 3, vd);
                        boolean useRoot = getBooleanArg(action, 4, vd);
                        File file = resolveFile(task, action, 1, vd);
                        if (FileUtil.needsRequestDocAccess(this, file, useShell, true, false)) {
                            if (runWithDelay(action, index, vd))
                                return -1;
                            // Access is needed but not deferred. A null result falls through to -5
                            // with no variables touched.
                            testResult = null;
                            break;
                        }
                        testResult = TestDispatch.FileTest.evaluate(this, task, type, file, sideEffectsEnabled, useShell, useRoot, vd);
                    }
                    break;
                case ActionSpecs.TEST_PHONE: // phone
                    testResult= TestDispatch.PhoneContactTest.evaluate(this, task, type, testValue, vd);
                    break;
                case ActionSpecs.TEST_APP:
                    testResult =  TestDispatch.AppTest.evaluate(this, task, type, testValue, vd, toList);
                    break;
                case ActionSpecs.TEST_TEXT:
                    testResult = TestDispatch.TextTest.evaluate(this, task, type, testValue, vd);
                    break;
                case ActionSpecs.TEST_SYSTEM:
                    testResult = TestDispatch.SystemTest.evaluate(this, task, type, testValue, vd);
                    break;
                case ActionSpecs.TEST_TASKER:
                    testResult = TestDispatch.TaskerTest.evaluate(this, caller, task, type, testValue, vd);
                    break;
                case ActionSpecs.TEST_DISPLAY: // Display
                    testResult = TestDispatch.DisplayTest.evaluate(this, task, type, testValue, vd);
                    break;
                case ActionSpecs.TEST_MEDIA: // media
                    testResult = TestDispatch.MediaTest.evaluate(this, task, type, testValue, musicLock, mediaPlayer, sideEffectsEnabled, vd);
                    break;
                default:
                    testResult = null;
                    break;
            }
            if(testResult != null && !testResult.skip) {
                if(testResult.values != null) {
                    // Old entries are cleared first so a shorter result leaves no stale items.
                    // Items are written from index 1, as toList1, toList2, and so on.
                    VariableUtil.clearArray(this,toList,vd);
                    int iteration = 1;
                    for(String eachValue : testResult.values){
                        setVariable(toList+String.valueOf(iteration),eachValue, caller, task);
                        iteration++;
                    }
                }
                if(testResult.single != null){
                    setVariable(toList,testResult.single,caller,task);
                }
                // A test with neither values nor a single value leaves an empty list and reports
                // failure.
                if(testResult.values == null && testResult.single == null){
                    VariableUtil.clearVariableItems(this, toList, vd);
                    return result;
                }
            }
            result = -5;
        } catch (OutOfMemoryError e) {
            TaskerLog.logError("E", "Can't perform test operation because of memory constraints: " + e.getMessage());
        } catch (Throwable t) {
            TaskerLog.logErrorThrowable("E", "error testing", t);
        }

        return result;
    }

    /**
     * Position is 1-based. Integer.MAX_VALUE or a null field fails silently with -3. A position
     * below 1 is logged.
     */
    private int setListItemFlagged(int type, String task, String field,
                                   int position, String value,
                                   boolean clear, Bundle vd) {
        int result = -3;

        if (position != Integer.MAX_VALUE && field != null) {
            if (position >= 1) {
                VariableUtil.setItemAt(this, field, position, value, clear, vd);
                result = -1;
            } else {
                TaskerLog.logWarning("E", task + ": bad position: " + position);
            }
        }

        return result;
    }

    /**
     * Same rules as setListItemFlagged, without the clear flag.
     */
    private int setListItem(int type, String task, String field,
                            int position, String value,
                            Bundle vd) {
        int result = -3;

        if (position != Integer.MAX_VALUE && field != null) {
            if (position >= 1) {
                VariableUtil.setItemAt(this, field, position, value, vd);
                result = -1;
            } else {
                TaskerLog.logWarning("E", task + ": bad position: " + position);
            }
        }

        return result;
    }

    private int replaceVariablePattern(String logPrefix, Action action, Bundle contextDataForTask, Task task) {
        String varNamePlain = readActionParamValue(this, action, 0, contextDataForTask, true);
        String arrayName = readActionParam(this, action, 5, contextDataForTask);

        if (varNamePlain != null && arrayName != null) {
            if (VariableUtil.isVariableSet(this, varNamePlain, contextDataForTask)) {
                String patternStr = evaluateArg(action, 1, contextDataForTask);
                boolean igCase = getBooleanArg(action, 2, contextDataForTask);
                boolean doML = getBooleanArg(action, 3, contextDataForTask);
                boolean stopFirst = getBooleanArg(action, 4, contextDataForTask);
                boolean usingArray = arrayName.length() > 0;
                boolean doReplace = getBooleanArg(action, 6, contextDataForTask);

                // The target array is emptied before the pattern is compiled, so a bad pattern
                // still leaves it empty.
                if (usingArray)
                    VariableUtil.clearArray(this, arrayName, contextDataForTask);

                String subject = VariableUtil.getVariableValue(this, varNamePlain, contextDataForTask);

                int patFlags = igCase ? Pattern.CASE_INSENSITIVE : 0;
                Pattern pattern = null;
                int rc = -1;
                try
                {
                    if (doML) patFlags |= Pattern.MULTILINE;
                    pattern = Pattern.compile(patternStr, patFlags);
                }
                catch (PatternSyntaxException pse)
                {
                    TaskerLog.logWarning("E", logPrefix + ": bad search pattern: " + patternStr);
                    rc = -3;
                }

                if (rc == -1) {
                    Matcher m = pattern.matcher(subject);
                    int matchCount = 0;
                    while (m.find()) {
                        String match = m.group();
                        matchCount++;
                        if (usingArray) {
                            VariableUtil.setItemAt(this, arrayName, Integer.MAX_VALUE, match, false, contextDataForTask);
                        }
                        // stopFirst limits both the array to the first match and the replacement
                        // to replaceFirst.
                        if (stopFirst) break;
                    }
                    if (doReplace && matchCount > 0) {
                        String replaceStr = evaluateArg(action, 7, contextDataForTask);

                        // The find loop above consumed the matcher, so it is rewound before the
                        // replace. Replacement only runs when something matched, so a pattern with
                        // no match leaves the variable as it was.
                        m.reset();

                        try {
                            String newValue = stopFirst ? m.replaceFirst(replaceStr) : m.replaceAll(replaceStr);
                            // An empty result clears the variable instead of storing an empty
                            // string.
                            if (TextUtils.isEmpty(newValue))
                                ProfileLauncher.clearVariableForTask(this, varNamePlain, false, true, contextDataForTask, task);
                            else
                                VariableUtil.setVariable(this, varNamePlain, newValue, true, contextDataForTask,
                                        logPrefix,
                                        task.getRepeatCount(),
                                        new Integer[]{task.getRunningIndex()},
                                        task.getId());
                        } catch (Throwable ex) {
                            TaskerLog.logErrorThrowable("E", "Couldn't replace variable", ex);
                            rc = -3;
                        }
                    }
                }
                return rc;
            } else {
                TaskerLog.logWarning("E",
                        logPrefix + ": undefined variable: " + varNamePlain);
                return -3;
            }
        } else {
            return -3;
        }
    }

    private int setSplitVariable(String logPrefix, Action action, Bundle vars)
    {
        String varName = evaluateText(action, 0, vars);
        String value = evaluateArg(action, 1, vars);
        String splits = evaluateArg(action, 2, vars);

        int rc;

        if (varName != null)
        {
            VariableUtil.clearArray(this, varName, vars);
            rc = splitIntoVariables(logPrefix, varName, value, splits, false, vars, false);
        }
        else
            rc = -3;

        return rc;
    }

    private int splitVariable(String logPrefix, Action action, Task task, Bundle contextDataForTask)
    {
        int rc;

        String varNamePlain = evaluateText(action, 0, contextDataForTask);
        if (varNamePlain != null)
        {
            boolean deleteBase = action.getBoolArg(2).evaluate(this, contextDataForTask);
            VariableUtil.clearArray(this, varNamePlain, contextDataForTask);

            boolean exists = VariableUtil.isVariableSet(this, varNamePlain, contextDataForTask);

            String subject;
            if (exists)
                subject = VariableUtil.getVariableValue(this, varNamePlain, contextDataForTask);
            else
            {
                // An unset name is evaluated as text. If nothing was substituted, the subject is
                // treated as empty, so splitIntoVariables returns -3.
                subject = evaluateString(varNamePlain, task);
                if (subject.equals(varNamePlain))
                    subject = "";
            }

            String splits = evaluateArg(action, 1, contextDataForTask);
            // The base variable is removed only when it already existed and the option at arg 2 is
            // on.
            boolean removeOld = exists && deleteBase;

            rc = splitIntoVariables(logPrefix, varNamePlain, subject, splits,
                    removeOld, contextDataForTask, action.getBoolArg(3).evaluate(this, contextDataForTask));
        }
        else rc = -3;

        return rc;
    }

    private int splitIntoVariables(String logPrefix, String varNamePlain, String subject, String splitsStr,
                                   boolean deleteFirst, Bundle contextData, boolean regex)
    {
        int rc = -3;
        // An empty subject writes nothing and clears nothing, and returns -3.
        if (subject.length() > 0)
        {
            rc = -1;
            // No splitter means split on runs of whitespace. Literal splitters are quoted so
            // characters like "." or "|" are not read as regex.
            if (TextUtils.isEmpty(splitsStr))
                splitsStr = "\\s+"; // white space 1 or more times
            else if (!regex)
                splitsStr = Pattern.quote(splitsStr);

            // Java's split keeps inner empty fields and drops trailing ones. With splitter "," the
            // value "a,b,,c" gives name1=a, name2=b, name3="" and name4=c, while "a,b," gives only
            // name1 and name2.
            String [] values = subject.split(splitsStr);

            SharedPreferences.Editor ed = null;
            boolean isLocal = VariableUtil.isLocal(varNamePlain);
            // Local names go into the task bundle. Global names go to prefs and are committed once
            // after all elements are written.
            if (!isLocal)
                ed = VariableUtil.getPrefs(this).edit();

            for(int i=0; i < values.length; i++)
            {
                String toSet = values[i];
                // Elements are numbered from 1: name1, name2 and so on.
                String toSetPadded = varNamePlain + Integer.toString(i + 1);
                if (ed == null) contextData.putString(toSetPadded, toSet);
                else            ed.putString(toSetPadded, toSet);
            }

            if (ed != null) ed.commit();

            // The base variable is cleared only after the elements are written, then
            // onArrayChanged runs last.
            if (deleteFirst)
                ProfileLauncher.clearVariable(this, varNamePlain, true, true, contextData);

            VariableUtil.onArrayChanged(this, varNamePlain, contextData);
        }
        else
        {
            rc = -3;
            TaskerLog.logWarning("E", logPrefix + ": can't split unset value to set " + varNamePlain);
        }

        return rc;
    }

    // list
    private int applyListOperation(Action action, Bundle extras) {
        int result = -1;
        String name = evaluateText(action, 0, extras);

        if (name != null) {
            // Arg 1 holds the enum ordinal, so reordering ListProcessor.Operation changes what
            // saved actions do, and an out-of-range value throws.
            ListProcessor.Operation operation = ListProcessor.Operation.values()[getIntArg(action, 1)];
            boolean notSquash = operation != ListProcessor.Operation.Squash;
            boolean positionalOp = operation == ListProcessor.Operation.Squash
                    || operation == ListProcessor.Operation.RotateLeft
                    || operation == ListProcessor.Operation.RotateRight
                    || operation == ListProcessor.Operation.Reverse
                    || operation == ListProcessor.Operation.RemoveDuplicates;
            boolean compacting = operation == ListProcessor.Operation.Squash
                    || operation == ListProcessor.Operation.RemoveDuplicates;

            List<String> names = VariableUtil.getArrayNames(this, name, notSquash, extras);
            List<String> values = VariableUtil.getArrayValues(this, name, positionalOp, compacting, extras);
            TaskerLog.log("E", "names: " + Utils.listToString(names));
            TaskerLog.log("E", "values: " + Utils.listToString(values));

            switch (operation) {
                case RemoveDuplicates: {
                    // Keeps the first occurrence of each value and records later repeats. For
                    // values [a, b, a, c, b] this collects indices 2 and 4, removes 4 then 2, and
                    // leaves [a, b, c]. Names are removed at the same positions, so each name
                    // stays paired with its value.
                    List<Integer> duplicateIndices = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i);
                        if (seen.contains(value)) {
                            duplicateIndices.add(Integer.valueOf(i));
                        } else {
                            seen.add(value);
                        }
                    }
                    // highest index first so earlier removals don't shift later ones
                    Collections.sort(duplicateIndices, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer first, Integer second) {
                            return second.compareTo(first);
                        }
                    });
                    for (Integer index : duplicateIndices) {
                        // Unboxing to int matters here: List.remove(Integer) would remove the
                        // first element equal to that number instead of the element at that index.
                        int position = index;
                        names.remove(position);
                        values.remove(position);
                    }
                    TaskerLog.log("E", "new names: " + Utils.listToString(names));
                    TaskerLog.log("E", "new values: " + Utils.listToString(values));
                    break;
                }
                case Reverse:
                    Collections.reverse(values);
                    break;
                case RotateLeft:
                    Collections.rotate(values, -1);
                    break;
                case RotateRight:
                    Collections.rotate(values, 1);
                    break;
                case Shuffle:
                    Collections.shuffle(names);
                    break;
                case SortAlphaCasefull:
                    Collections.sort(values);
                    break;
                case SortAlphaCasefullReverse:
                    Collections.sort(values);
                    Collections.reverse(values);
                    break;
                case SortAlphaCaseless:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return first.compareToIgnoreCase(second);
                        }
                    });
                    break;
                case SortNumericFloatingPoint:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            Double firstNum = Utils.parseDouble(first);
                            Double secondNum = Utils.parseDouble(second);
                            // Strings that don't parse whole fall back to a number extracted from
                            // the text. Values with no number at all sort after every numeric one,
                            // and caselessly among themselves.
                            if (firstNum == null) {
                                firstNum = Utils.extractDouble(first);
                            }
                            if (secondNum == null) {
                                secondNum = Utils.extractDouble(second);
                            }
                            if (firstNum == null) {
                                if (secondNum == null) {
                                    return first.compareToIgnoreCase(second);
                                }
                                return 1;
                            }
                            if (secondNum == null) {
                                return -1;
                            }
                            return firstNum.compareTo(secondNum);
                        }
                    });
                    break;
                case SortNumericInteger:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            // Same ordering rules as the floating-point sort, using longs.
                            Long firstNum = Utils.parseLong(first);
                            Long secondNum = Utils.parseLong(second);
                            if (firstNum == null) {
                                firstNum = Utils.extractLong(first);
                            }
                            if (secondNum == null) {
                                secondNum = Utils.extractLong(second);
                            }
                            if (firstNum == null) {
                                if (secondNum == null) {
                                    return first.compareToIgnoreCase(second);
                                }
                                return 1;
                            }
                            if (secondNum == null) {
                                return -1;
                            }
                            return firstNum.compareTo(secondNum);
                        }
                    });
                    break;
                case SortAlphaCaselessReverse:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return second.compareToIgnoreCase(first);
                        }
                    });
                    break;
                case SortLengthShortestFirst:
                    // Collections.sort is stable, so strings of equal length keep their previous
                    // relative order.
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return Integer.valueOf(first.length()).compareTo(Integer.valueOf(second.length()));
                        }
                    });
                    break;
                case SortLengthLongestFirst:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return Integer.valueOf(second.length()).compareTo(Integer.valueOf(first.length()));
                        }
                    });
                    break;
                default:
                    break;
            }

            // Squash and Remove Duplicates write the compacted values back under the array name,
            // so no removed item stays behind. Every other operation writes value i to name i,
            // locally or globally depending on the array name.
            if (compacting) {
                VariableUtil.setArrayValues(this, name, values, extras, true);
            } else if (VariableUtil.isLocal(name)) {
                VariableUtil.setLocalVariables(names, values, extras);
            } else {
                VariableUtil.setGlobalVariables(this, names, values);
            }
            VariableUtil.onArrayChanged(this, name, extras);
        } else {
            result = -3;
        }

        return result;
    }

    // var
    private int clearVariable(Action action, Bundle extras) {
        String name = evaluateText(action, 0, extras);

        if(name != null) {
            // Clearing is skipped when the variable has no items. The result is -1 in both cases,
            // and -3 only when the name can't be evaluated.
            if(VariableUtil.countVariableItems(this, name, extras) > 0)
                VariableUtil.clearVariableItems(this, name, extras);
            return -1;
        } else
            return -3;
    }

  private int setVariableJoined(String context, Action action, Task task, Bundle taskVars) {
    int status = -3;

    String varName = evaluateText(action, 0, taskVars);
    if (varName != null) {
      status = -1;

      boolean delete = action.getBoolArg(2).evaluate(this, taskVars);
      String separator = evaluateArgForTask(action, 1, task);

      StringBuilder sb = new StringBuilder(1024);
      List<String> varNames = VariableUtil.getArrayNames(this, varName, true, taskVars);

      // Separators go only between values. For example, a, b and c with "," give "a,b,c". An empty
      // list stores an empty string and still returns -1.
      for (String name : varNames) {
        String value = VariableUtil.getVariableValue(this, name, taskVars);
        if (sb.length() > 0) {
          sb.append(separator);
        }
        sb.append(value);
      }

      // Clearing runs only after every value has been read into the joined string.
      if (delete) {
        for (String name : varNames) {
          ProfileLauncher.clearVariable(this, name, true, true, taskVars);
        }
      }
      setVariable(varName, sb.toString(), task, context);
    }
    return status;
  }

  private int setRandomVariable(String context, Action action, Task task, Bundle taskVars) {
    Random rand = new Random();
    int status = -3;

    String varName = evaluateText(action, 0, taskVars);
    int startInt = runWithFlags(action, 1, false, false, taskVars);
    int endInt = runWithFlags(action, 2, false, false, taskVars);
    // runWithFlags returns Integer.MAX_VALUE when an argument fails to evaluate, so that value can
    // never be used as a range bound.
    if (varName != null && startInt != Integer.MAX_VALUE && endInt != Integer.MAX_VALUE) {
      if (endInt < startInt) {
        TaskerLog.logWarning("E", context + ": odd range: " + startInt + " - " + endInt);
      } else {
        status = -1;
        // The upper bound is inclusive. For example, start 3 and end 7 give nextInt(5), which
        // returns 0..4, so the value is 3..7.
        int value = startInt + rand.nextInt(endInt - startInt + 1);
        setVariable(varName, Integer.toString(value), task, context);
      }
    }
    return status;
  }

  private int clearStoredValue(String context, Action action, VariableStore variableStore, Bundle taskVars) {
    int worked = -1;
    int type = getIntArg(action, 0);
    String name = evaluateArg(action, 1, taskVars);
    String regex = name;

    switch (GenericTypes.typeFor(type)) {
      case Delete:
        // An empty name clears both stores. Otherwise the name is used as a regex on both stores.
        // Other types change nothing, and the result is always -1.
        if (name.length() == 0) {
          GenericTypes.variableStore.clear();
          variableStore.clear();
        } else {
          variableStore.removeMatching(regex);
          GenericTypes.variableStore.removeMatching(regex);
        }
        break;
      default:
        break;
    }
    return worked;
  }

    /**
     * Calls a method or constructor, or assigns a value, by reflection. Argument 0 names where the
     * result goes, argument 1 is the target spec, argument 2 is the function spec, and arguments 3
     * onward are parameter values. Returns -1 only if storeResult accepts the returned value.
     */
    private int runFunction(
        String logPrefix,
        Action ac,
        TaskRunContext taskRunContext,
        Bundle extras,
        Task task){
        // Any text left in errorText at the end becomes the action's error. This applies even when a
        // warning path returns -3 without throwing.
        int result = -3;
        String errorText = null;

        try {
            String value = evaluateTextChecked(ac, 0, extras, true);
            String returnTypeSpec = evaluateArg(ac, 1, extras);

            // A null result from evaluating argument 0 skips all work, leaving -3 with no error
            // text.
            if (value != null) {
                GenericTypes.init(this);

                Context sceneContext = getSceneContext(logPrefix, extras);

                GenericTypes.ParsedValue targetObject = GenericTypes.parseValue(
                    sceneContext,
                    returnTypeSpec,
                    GenericTypes.ValueType.Both,
                    taskRunContext,
                    extras,
                    null,
                    null,
                    "target"
                );

                String path = evaluateArg(ac, 2, extras);

                String[] pathTA = GenericTypes.splitSpec(path);
                if (pathTA == null) {
                    errorText = logPrefix + ": bad function spec: " + path;
                    TaskerLog.logWarning("E", errorText);
                } else {
                    String methodName = pathTA[0];
                    String paramTypes = pathTA[1];

                    String returnClassSpec;
                    final Class returnClass;
                    // "assign" calls nothing. A destination starting with "%" is stored as a
                    // String, and any other destination is parsed to get its class.
                    if (methodName.equals("assign")) {
                        if (value.startsWith("%")) {
                            returnClassSpec = String.class.getName();
                            returnClass = String.class;
                        } else {
                            GenericTypes.ParsedValue p = GenericTypes.parseValue(
                                sceneContext, value, GenericTypes.ValueType.Obj, taskRunContext, extras, null, null, "returnclass");
                            returnClass = p.resolveClass("retvar");
                            returnClassSpec = value;
                        }
                    } else {
                        returnClassSpec = GenericTypes.resolveClassName(paramTypes, true);
                        GenericTypes.ParsedValue p = GenericTypes.parseValue(
                            sceneContext, returnClassSpec, GenericTypes.ValueType.Cls, taskRunContext, extras, null, null, "returnval");
                        returnClass = p.resolveClass("retnovar");
                    }

                    Class[] argzClasses = GenericTypes.parseParamClasses(paramTypes);

                    // For "assign" the target class is the return class, because the target value
                    // itself is the result.
                    final Class targetClass = methodName.equals("assign") ? returnClass : targetObject.resolveClass("target");
                    if (targetClass == null) {
                        errorText = logPrefix + ": failed to init target class " + returnTypeSpec;
                        TaskerLog.logWarning("E", errorText);
                    } else if (returnClass == null) {
                        errorText = logPrefix + ": failed to init return class " + returnClassSpec;
                        TaskerLog.logWarning("E", errorText);
                    } else if (argzClasses == null) {
                        errorText = logPrefix + ": failed to init param classes";
                        TaskerLog.logWarning("E", errorText);
                    } else {
                        List<Object> argzVals = new ArrayList<>();
                        for (int i = 0; i < argzClasses.length; i++) {
                            String paramArgName = "param" + i;
                            // parameter values start at action argument 3
                            String paramValueString = ac.getStringArg(i + 3).getValue();
                            // An empty parameter string passes null in that position.
                            if (TextUtils.isEmpty(paramValueString))
                                argzVals.add(null);
                            else {
                                Class expectedClass = argzClasses[i];
                                // When the declared parameter type is Class, the argument is
                                // resolved to a class rather than an object. For an array value,
                                // the component class is derived from the expected class and the
                                // element class.
                                boolean isCls = (argzClasses[i] == Class.class);
                                GenericTypes.ValueType valueType = isCls
                                    ? GenericTypes.ValueType.Both
                                    : GenericTypes.ValueType.Obj;

                                GenericTypes.ParsedValue paramValue = GenericTypes.parseValue(
                                    sceneContext,
                                    paramValueString,
                                    valueType,
                                    taskRunContext,
                                    extras,
                                    expectedClass,
                                    null,
                                    paramArgName
                                );

                                if (isCls) {
                                    Class argClass = AlarmReflection.unwrap(paramValue.rawClass);
                                    if (paramValue.isArray())
                                        argClass = GenericTypes.componentClassFor(expectedClass, paramValue.elementClass);
                                    argzVals.add(argClass);
                                } else
                                    argzVals.add(paramValue.value);
                            }

                            TaskerLog.logInfo("E", "param " + i + " class: " + argzClasses[i]);
                        }

                        boolean haveResult = false;
                        Object returnedValue = null;

                        try {
                            if (methodName.equals("assign")) {
                                returnedValue = targetObject.value;
                                haveResult = true;
                            } else if (methodName.equals("new")) {
                                // findSubclass may narrow the class using the target name. If it
                                // finds none, the declared class is used.
                                Class actual = GenericTypes.findSubclass(targetClass, targetObject.targetName);
                                if (actual == null) actual = targetClass;

                                if (targetObject.isArray()) {
                                    try {
                                        // For array targets, parameter 0 must be an Integer
                                        // length. A missing, null or non-Integer value lands in
                                        // the catch and is logged as a failed "new".
                                        int size = (Integer) argzVals.get(0);
                                        returnedValue = Array.newInstance(actual.getComponentType(), size);
                                        haveResult = true;
                                    } catch (Exception e) {
                                        errorText = logPrefix + ": new " + actual.getName();
                                        TaskerLog.logException("E", errorText, e);
                                    }
                                } else {
                                    Constructor constructor = null;

                                    try {
                                        // getConstructor matches only public constructors with
                                        // exactly these parameter classes. A NoSuchMethodException
                                        // leaves constructor null, which is reported below.
                                        constructor = actual.getConstructor(argzClasses);
                                    } catch (NoSuchMethodException e) {
                                        // swallow nsme
                                    }

                                    if (constructor == null) {
                                        try {
                                            constructor = actual.getDeclaredConstructor(argzClasses);
                                        } catch (NoSuchMethodException e) {
                                            // swallow nsme
                                        }
                                    }

                                    if (constructor == null) {
                                        errorText = logPrefix + ": no matching constructor for " + path;
                                        TaskerLog.logWarning("E", errorText);
                                    } else {
                                        TaskerLog.logInfo("E", "constructor: " + constructor.toGenericString());
                                        logArguments(argzVals);
                                        // as for methods: one found by the fallback may not be public
                                        constructor.setAccessible(true);
                                        returnedValue = constructor.newInstance(argzVals.toArray());
                                        haveResult = true;
                                    }
                                }
                            } else {
                                // Exact lookup comes first, then the fallback lookup. If both
                                // return null, the failure is recorded as "no matching method".
                                Method method = AlarmReflection.findMethod(targetClass, methodName, argzClasses);
                                if (method == null)
                                    method = AlarmReflection.findMethodFallback(targetClass, methodName, argzClasses);
                                if (method == null) {
                                    errorText = logPrefix + ": no matching method for " + path;
                                    TaskerLog.logWarning("E", errorText);
                                } else {
                                    // A null value is allowed only when hasValue says null was
                                    // given on purpose. Method.invoke with a null receiver then
                                    // works for static methods.
                                    if (targetObject.value == null && !targetObject.hasValue) {
                                        errorText = logPrefix + ": null object: " + returnTypeSpec;
                                        TaskerLog.logWarning("E", errorText);
                                    } else {
                                        TaskerLog.logInfo("E", "targetClass: " + targetClass);
                                        TaskerLog.logInfo("E", "object: " + targetObject.value);
                                        TaskerLog.logInfo("E", "method: " + method.toGenericString());

                                        logArguments(argzVals);

                                        // Needed so that methods found by the fallback that are
                                        // not public can still be invoked.
                                        method.setAccessible(true);
                                        returnedValue = method.invoke(targetObject.value, argzVals.toArray());
                                        haveResult = true;
                                    }
                                }
                            }

                            if (haveResult) {
                                TaskerLog.logInfo("E", "return class: " + returnClass + " return val: " + returnedValue);

                                if (GenericTypes.storeResult(
                                    this,
                                    value,
                                    returnClass,
                                    returnedValue,
                                    taskRunContext,
                                    extras,
                                    task))
                                    result = -1;
                            }
                        } catch (Exception e) {
                            // Reflection failures, including exceptions thrown by the invoked
                            // code, become the action error as a full stack trace.
                            errorText = com.fenvolia.taskerm.util.ErrorUtils.stackTraceToString(e);
                            TaskerLog.logException("E", logPrefix, e);
                            TaskerLog.logStackTrace("E", 0, e);
                        }
                    }
                }
            }
        } catch (Throwable e1) {
            // Also catches Errors raised while parsing types or loading classes, so a bad spec
            // fails only this action.
            errorText = com.fenvolia.taskerm.util.ErrorUtils.stackTraceToString(e1);
        }

        if (errorText != null)
            task.setActionError(ac, errorText);

        return result;
    }

    /**
     * Uses the scene's context only when the scene is showing as an Activity, otherwise this
     * service. extras must be non-null.
     */
    private Context getSceneContext(String logPrefix, Bundle extras) {
        Context sceneContext = null;

        String sceneName=null;
        if(extras.containsKey("%scene_name")) {
            sceneName = extras.getString("%scene_name");
            sceneContext = SceneManager.getSceneContext(sceneName);
            if(sceneContext != null &&
                sceneContext instanceof Activity) {
                TaskerLog.logInfo("E", logPrefix + " use activity context for " + sceneName);
            }
            else sceneContext=null;
        }

        if(sceneContext == null) {
            TaskerLog.logInfo("E", logPrefix +" use app context");
            sceneContext = this;
        }

        return sceneContext;
    }

    private void logArguments(List<Object> arrayList) {
        if (arrayList.size() == 0) {
            TaskerLog.logInfo("E", "argObjects: zero-length");
        } else {
            for (int i = 0; i < arrayList.size(); i++) {
                Object o = arrayList.get(i);
                TaskerLog.logInfo("E", "arg" + i + " class " + (o == null ? "null" : o.getClass().getName()) + " value " + (o == null ? "null" : o.toString()));
            }
        }
    }

    public String evaluateTextChecked(Action action, int param, Bundle bundle, boolean checked) {
        return readActionParamValue(this, action, param, bundle, checked);
    }

    private int setWifiEnabledForTask(Task task, String msg, Action action, Bundle bundle, int toggle) {
        byte failStatus = -3;
        if(AlarmReflection.Tethering.isWifiTetherSupported(this)) {
            WifiManager wifiManager = (WifiManager)ServiceUtil.getService(this, "wifi", "E", "dtw");
            if(wifiManager == null) {
                TaskerLog.e("E", ResourceUtil.getString(this, R.string.err_no_wifi_manager, new Object[0]));
            } else {
                int wifiApState = AlarmReflection.WifiAp.getApState(wifiManager);
                TaskerLog.i("E", "current state: " + wifiApState);
                // In the AP state codes this method checks, 4 is logged as failed, 2 and 3 count
                // as on, and 0 is waited out until it reaches 1.
                if(wifiApState == 4) {
                    TaskerLog.w("E", msg + ": skip, current AP state failed");
                } else {
                    boolean enabled = wifiApState == 3 || wifiApState == 2;
                    boolean newState = this.getToggleValue(enabled, toggle);
                    TaskerLog.i("E", msg + ": cur: " + enabled + " new: " + newState);
                    // The state already matches the request, so this is reported as success and
                    // nothing is toggled.
                    if(enabled == newState) {
                        return -1;
                    }

                    WifiTetherAction tetherAction = new WifiTetherAction(this, action, text -> logTetherStatus(msg, text));
                    int status;
                    if(newState) {
                        // Unless argument 1 is set, normal wifi is turned off first and given 200
                        // ms before tethering is started.
                        if(!action.getBoolArg(1).evaluate(this, bundle)) {
                            status = this.doWifiStatus(task, action, bundle, ActionSpecs.getActionName(ActionSpecs.WIFI), 0, false);
                            this.waitMillis(200L);
                        } else {
                            status = -1;
                        }

                        // cancelled is checked between slow steps so a stopping service abandons
                        // the change partway through.
                        if(this.cancelled.booleanValue()) {
                            TaskerLog.i("E", msg + "skipping, time to leave");
                        } else if(status != -1 && status != -5) {
                            TaskerLog.w("E", msg + ": wifi disable failed");
                        } else if(wifiApState == 2) {
                            this.waitForWifiState(wifiManager, 3, true);
                        } else {
                            if(wifiApState == 0) {
                                this.waitForWifiState(wifiManager, 1, true);
                            }

                            if(this.cancelled.booleanValue()) {
                                TaskerLog.i("E", msg + ": skipping, time to leave");
                            } else {
                                TaskerLog.i("E", msg + ": setWifiEnabled()");
                                Result enableResult = tetherAction.setWifiTether(wifiManager, true);
                                if(enableResult.isSuccess()) {
                                    this.waitForWifiState(wifiManager, 3, true);
                                } else {
                                    TaskerLog.e("E", enableResult.getError());
                                    status = -3;
                                }
                            }
                        }

                        return status;
                    }

                    if(wifiApState == 0) {
                        this.waitForWifiState(wifiManager, 1, true);
                        return -1;
                    }

                    if(wifiApState == 2) {
                        this.waitForWifiState(wifiManager, 3, true);
                    }

                    // A cancelled disable still reports success.
                    if(this.cancelled.booleanValue()) {
                        TaskerLog.i("E", msg + ": skipping, time to leave");
                        return -1;
                    }

                    Result disableResult = tetherAction.setWifiTether(wifiManager, false);
                    if(disableResult.isSuccess()) {
                        this.waitForWifiState(wifiManager, 1, true);
                        return -1;
                    }

                    TaskerLog.e("E", disableResult.getError());
                }
            }
        } else {
            TaskerLog.i("E", msg + ": not supported");
            TaskerLog.i("E", msg + ": haveApi: " + AlarmReflection.WifiAp.haveApi());
            TaskerLog.i("E", msg + " supported: " + AlarmReflection.Tethering.isSupported(this));
            TaskerLog.i("E", msg + " regex: " + Utils.join(AlarmReflection.Tethering.getWifiRegexs(this), ","));
        }

        return failStatus;
    }

    // Progress callback for the wifi tether helper.
    private static kotlin.Unit logTetherStatus(String msg, String status) {
        TaskerLog.i("E", msg + ": " + status);
        return kotlin.Unit.INSTANCE;
    }

    private int setTetherState(String msg, int toggle) {
        if (!AlarmReflection.Tethering.isUsbTetherSupported(this)) {
            TaskerLog.i("E", msg + ": not supported");
            return -3;
        }
        String regex = AlarmReflection.Tethering.getUsbRegexs(this);
        if (regex == null) {
            TaskerLog.w("E", msg + ": no regexs");
            return -3;
        }
        boolean tetherOn = Utils.findMatchIndex(regex, AlarmReflection.Tethering.getTetheredIfaces(this)) != -1;
        String[] tetherables = AlarmReflection.Tethering.getTetherableIfaces(this);
        for (String tetherable : tetherables) {
            TaskerLog.i("E", "tetherable: " + tetherable);
        }
        Utils.findMatchIndex(regex, tetherables);
        boolean newState = this.getToggleValue(tetherOn, toggle);
        TaskerLog.i("E", msg + ": " + tetherOn + " -> " + newState);
        Result result = new UsbTetherAction(this).setUsbTether(newState);
        // setUsbTether has already been called even when the state was unchanged. An unchanged
        // state counts as success regardless of its result.
        if (tetherOn == newState || result.isSuccess()) {
            return -1;
        }
        return -3;
    }

    private int doWifiStatus(Task task, Action action, Bundle bundle, String label, int toggle, boolean checkAp) {
        WifiManager wifiManager = (WifiManager)ServiceUtil.getService(this, "wifi", "E", "doWifiStatus");
        if(wifiManager == null) {
            TaskerLog.e("E", ResourceUtil.getString(this, R.string.err_no_wifi_manager, new Object[0]));
            return -3;
        } else {
            // Wifi is not touched within 1 s of the monitor disabling it. The same check runs
            // again after the AP check, which may itself take time.
            this.waitForWifiMonitor(label + ": preAP");
            // When the AP state is not checked, it defaults to 1, so tethering never blocks the
            // change.
            int apState = 1;
            TaskerLog.i("E", "check AP state");
            if(checkAp && AlarmReflection.Tethering.isWifiTetherSupported(this)) {
                apState = AlarmReflection.WifiAp.getApState(wifiManager);
            }

            TaskerLog.i("E", "AP state: " + apState);
            // Wifi is left alone while the AP is enabling or enabled, and -5 is returned as for no
            // change.
            if(apState != 2 && apState != 3) {
                this.waitForWifiMonitor(label + ": postAP");
                int wifiState = wifiManager.getWifiState();
                TaskerLog.i("E", "current state: " + wifiState);
                // WifiManager states: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 unknown.
                // Unknown and an unresponsive supplicant are only logged.
                if(wifiState == 4) {
                    TaskerLog.i("E", label + ": current wifi state unknown, continue anyway");
                } else if(wifiState == 3 && !wifiManager.pingSupplicant()) {
                    TaskerLog.i("E", "action wifi: wifi supplicant not responding, continuing anyway");
                }

                boolean enabled = wifiState == 3 || wifiState == 2;
                TaskerLog.i("E", "curval: " + wifiState);
                boolean newState = this.getToggleValue(enabled, toggle);
                TaskerLog.i("E", label + ": cur: " + enabled + " new: " + newState);
                // -5 means no change was made. When wifi is already on, the monitor's keep-on
                // request is cleared as well.
                if(enabled == newState) {
                    if(newState) {
                        MonitorService.clearKeepWifiOn("E/doWifiStatus2");
                    }

                    return -5;
                } else {
                    int status = -5;
                    if(newState) {
                        // Wifi that is already enabling is only waited for. enableWifi is not
                        // called, and status stays -5.
                        if(wifiState == 2) {
                            this.waitForWifiState(wifiManager, 3, false);
                        } else {
                            if(wifiState == 0) {
                                this.waitForWifiState(wifiManager, 1, false);
                            }

                            if(this.cancelled.booleanValue()) {
                                TaskerLog.i("E", label + ": skipping, time to leave");
                            } else {
                                TaskerLog.i("E", label + ": setWifiEnabled()");
                                status = this.enableWifi(wifiManager, task, action, bundle, true);
                            }
                        }

                        MonitorService.clearKeepWifiOn("E/doWifiStatus1");
                    } else if(wifiState == 0) {
                        this.waitForWifiState(wifiManager, 1, false);
                    } else {
                        if(wifiState == 2) {
                            this.waitForWifiState(wifiManager, 3, false);
                        }

                        if(this.cancelled.booleanValue()) {
                            TaskerLog.i("E", label + ": skipping, time to leave");
                        } else {
                            status = this.enableWifi(wifiManager, task, action, bundle, false);
                        }
                    }

                    return status;
                }
            } else {
                TaskerLog.i("E", "skipping wifi enable, wifi tether enabl(ed|ing)");
                return -5;
            }
        }
    }

    private int enableWifi(WifiManager wifiManager, Task task, Action action, Bundle bundle, boolean enable) {
        // Wifi can be toggled directly below API 29, on an API 29 target, or where direct toggling
        // is allowed. Otherwise the helper path is used, with its errors reported for the action.
        if(AndroidVersions.isBelowApi29() || AndroidVersions.targetsBelowApi29(this) || AndroidUtil.canToggleWifiDirectly(this)) {
            // Returns -5 after the state settles, and -3 if the request is refused.
            if(wifiManager.setWifiEnabled(enable)) {
                this.waitForWifiState(wifiManager, enable?3:1, false);
                return -5;
            } else {
                TaskerLog.w("E", action.getName() + ": enable failed");
                return -3;
            }
        } else {
            return this.helper.runWithErrorHandling(action, bundle, task, "Couldn't toggle wifi: ", (context) -> {
                return this.toggleWifiRx(enable, context);
            });
        }
    }

    private Single<Result> toggleWifiRx(boolean enable, Context context) {
        return ContextInit.rootObservable(this, true).flatMap((io.reactivex.functions.Function<Boolean, SingleSource<Result>>) (rooted) -> {
            return toggleWifiTask(enable, context, rooted);
        });
    }

    // Uses the shell when rooted, otherwise the settings helper.
    private static SingleSource<Result> toggleWifiTask(boolean enable, Context context, Boolean rooted) throws Exception {
        // Root uses the svc shell command. Without root, the settings helper does the toggle.
        if(rooted) {
            return ShellCommands.runCommand("svc wifi " + (enable?"enable":"disable")).map(ShellResult::toResult);
        } else {
            return TaskerSettingsControl.controlWifi(context, new InputToggleWifi(enable));
        }
    }

    private void waitForWifiMonitor(String label) {
        // This polls every 100 ms until 1 s has passed since the monitor disabled wifi. There is
        // no upper bound on the number of polls.
        while(MonitorService.getMillisSinceWifiDisable() < 1000L) {
            TaskerLog.i("E", label + ": monitor just disabled wifi, give wifi manager time to effect");
            this.waitMillis(100L);
        }

    }

    /**
     * Polls every 100 ms until the wanted state, 10 seconds, or cancellation. Only STATE_ON and
     * STATE_OFF are ever read, so any other target state runs to the timeout.
     */
    private void waitForBtState(BluetoothAdapter btAdapter, int state) {
        long startTime = System.currentTimeMillis();
        TaskerLog.logInfo("E", "wait for BT state " + state);
        boolean done = false;
        while (!done && !cancelled) {
            int btState = btAdapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
            if (btState == state || (System.currentTimeMillis() - startTime) > 10000L)
                done = true;
            if (!done) waitMillis(100);
        }
        TaskerLog.logInfo("E", "done");
    }

    /**
     * Polls every 500 ms for up to 12 seconds until state 1 or 3 is read. Returns the last state
     * read, or -1 if cancelled before the first read.
     */
    private int waitForWimaxState() {
        long startTime = System.currentTimeMillis();
        TaskerLog.logInfo("E", "wait for stable wimax state...");
        boolean done = false;

        int state = -1;
        while (!done && !cancelled) {
            if ((System.currentTimeMillis() - startTime) >= 12000L)
                done = true;
            else {
                state = AlarmReflection.WimaxReflection.getState(this);
                if (state == 1 || state == 3)
                    done = true;
                else {
                    TaskerLog.logInfo("E", "wimax state: " + state);
                    waitMillis(500);
                }
            }
        }
        TaskerLog.logInfo("E", "done wimax wait, state: " + state);
        return state;
    }

    /**
     * Polls every 200 ms for up to 10 seconds; wifiAP selects the tether state instead of the wifi
     * state. The outcome is only logged, not returned.
     */
    private void waitForWifiState(WifiManager wm, int state, boolean wifiAP) {
        long startTime = System.currentTimeMillis();

        if (wifiAP)
            TaskerLog.logInfo("E", "wait for wifi tether state " + state);
        else
            TaskerLog.logInfo("E", "wait for wifi state " + state);
        boolean done = false;

        while (!done && !cancelled && (System.currentTimeMillis() - startTime) < 10000L) {
            done = (
                    !wifiAP && wm.getWifiState() == state)
                    || (wifiAP && AlarmReflection.WifiAp.getApState(wm) == state);

            if (!done)
                waitMillis(200);
        }

        if (done) {
            TaskerLog.logInfo("E", "ap: " + wifiAP + ", got wanted state " + state);
        } else {
            TaskerLog.logInfo("E", "timout/timetoleave");
        }
    }

    /**
     * Sends a change request to APNDroid with 1 or 0 target states. If no app takes it, a warning
     * is logged and nothing else happens.
     */
    private void setMobileData(boolean enable, boolean mms, boolean showStatus) {
        Intent controlIntent = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
        controlIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", mms ? 1 : 0);
        controlIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", enable ? 1 : 0);
        controlIntent.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", showStatus);
        if (!startIntent(controlIntent))
            TaskerLog.logWarning("E", "Mobile Data: APNDroid not installed");
    }

    /**
     * Handles answer (731), silence ringer (734), radio (732) and mobile data (433). Any failed
     * step sets -3; without a telephony service the call is only logged.
     */
    private int doHandlePhone(int action, String caller, Action act, Bundle vars, Task task) {
        int result = -1;
        boolean targetState = false;

        ITelephony telephonyService = TelephonyHelper.getService(this, "do handle phone exec service");
        if (telephonyService == null) {
            TaskerLog.logWarning("E", caller + ": no telephony service");

        } else {
            // The first switch works out the target state; if reading the current radio state
            // fails, the second switch is skipped entirely.
            boolean doNextAction = true;
            switch (action) {
                case ActionSpecs.ANSWER_CALL:
                    break;
                case ActionSpecs.SILENCE_RINGER:
                    break;
                case ActionSpecs.RADIO:
                    try {
                        boolean radioOn = telephonyService.isRadioOn();

                        boolean turnOn = act.getBoolArg(0).isChecked();
                        targetState = getToggleValue(radioOn, turnOn ? 1 : 0);
                    } catch (NoSuchMethodError e) {
                        TaskerLog.logInfo("E", caller + ": couldn't get current value: no method");
                        doNextAction = false;
                        result = -3;
                    } catch (Exception e) {
                        TaskerLog.logInfo("E", caller + ": couldn't get current value");
                        doNextAction = false;
                        result = -3;
                    }
                    break;
                case ActionSpecs.MOBILE_DATA: {
                    boolean dataOn = Utils.isDataEnabled(this, 0);
                    boolean turnOn = act.getBoolArg(0).isChecked();
                    targetState = getToggleValue(dataOn, turnOn ? 1 : 0);
                    TaskerLog.logInfo("E", "cur data status: " + targetState);
                    break;
                }
                default:
                    break;
            }
            if (doNextAction) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) ServiceUtil.getService(this, Context.TELEPHONY_SERVICE, "E", "dhp");
                    int callState = telephonyManager.getCallState();
                    switch (action) {
                        case ActionSpecs.ANSWER_CALL:
                        case ActionSpecs.SILENCE_RINGER:
                            // Answer and silence act only while the phone is ringing, and the
                            // ringer is silenced first in both cases.
                            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                                telephonyService.silenceRinger();
                                if (action == ActionSpecs.ANSWER_CALL) {

                                    // Below Oreo the call is accepted through AcceptCallActivity;
                                    // from Oreo on the telephony service answers it directly.
                                    if (com.fenvolia.taskerm.util.ServiceNotificationHelper.isBelowOreo(this)) {
                                        AcceptCallActivity.launch(this);
                                    } else {
                                        telephonyService.answerRingingCall();
                                    }
                                }
                            } else TaskerLog.logInfo("E", caller + ": not in call");
                            break;
                        case ActionSpecs.RADIO:
                            try {
                                if (!telephonyService.setRadio(targetState)) {
                                    TaskerLog.logWarning("E", caller + ": failed");
                                    result = -3;
                                }
                            } catch (NoSuchMethodError e) {
                                TaskerLog.logWarning("E", "doHandlePhone: no such method setRadio");
                                result = -3;
                            } catch (SecurityException e) {
                                TaskerLog.logWarning("E", "doHandlePhone: security exception from telephony service: " + e.toString());
                                result = -3;
                            } catch (Exception e) {
                                TaskerLog.logWarning("E", caller + "exception setting radio to " + targetState + ": " + e.getMessage());
                                result = -3;
                            }
                            // If the telephony route failed and the compat connectivity route is
                            // supported, that route gets a second try, and success there turns the
                            // result back to -1.
                            if (result != -1 && Compat.Connectivity.isSupported()) {
                                if (Compat.Connectivity.setRadio(
                                        (ConnectivityManager) ServiceUtil.getService(this, Context.CONNECTIVITY_SERVICE, "E", "dhp"),
                                        0, targetState))
                                    result = -1;
                                else
                                    TaskerLog.logWarning("E", caller + ": setRadio failed");
                            }
                            break;
                        case ActionSpecs.MOBILE_DATA:
                            if (targetState) {
                                if (!telephonyService.enableDataConnectivity()) {
                                    TaskerLog.logWarning("E", caller + ": " + targetState + ": failed");
                                    result = -3;
                                }
                            } else {
                                if (!telephonyService.disableDataConnectivity()) {
                                    TaskerLog.logWarning("E", caller + ": " + targetState + ": failed");
                                    result = -3;
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    TaskerLog.logError("E", caller + ": " + e.toString());
                    result = -3;
                }
            }
        }

        return result;
    }

    public boolean getToggleValue(boolean oldVal, int is)
    {
        // Only a resolved value of 1 gives true, so a toggle of an unknown value comes out as
        // false.
        return resolveToggle(oldVal ? 1 : 0, is) == 1;
    }

    /**
     * "is" is 0 (off), 1 (on) or 2 (toggle), and -1 marks an unknown current value. Example:
     * oldVal 1 with is 2 gives 0, while oldVal -1 with is 2 stays -1.
     */
    private int resolveToggle(int oldVal, int is)
    {
        int newVal = is;

        // 2 means toggle the current value
        if (is == 2)
        {
            if (oldVal == -1)
            {
                TaskerLog.logWarning("E", "ignoring toggle of unknown value");
                newVal = -1;
            }
            else
            {
                newVal = 1 - oldVal;
            }
        }
        return newVal;
    }

	private boolean putIntSetting(String prefix, int ID, int newval)
	{
		String s = ServiceNotification.getSettingName(ID);

		// For setting 808, if the named system setting does not exist, "screen_auto" is written
		// instead.
		if (ID == 808)
		{
            if (!Utils.systemSettingExists(getContentResolver(),s))
			{
				TaskerLog.logInfo("E","putIntSetting: no auto-brightness found, try hero version");
				s = "screen_auto";
			}
		}
				
		return putSettingValue(prefix, s, newval);
	}

	private boolean putSettingValue(String prefix, String name, int value)
	{
        return putSettingValueChecked(prefix, name, value, true);
    }

	private boolean putSettingValueChecked(String prefix, String name, int value, boolean tagError)
	{
		boolean done = false;
		
		try
		{
			ContentResolver CR = getContentResolver();
			
			// wifi_sleep_policy is read with a default of 0, so a missing entry still gets
			// written; any other missing setting throws SettingNotFoundException and nothing is
			// written.
			final int curval = name.equals("wifi_sleep_policy") ? 
			        android.provider.Settings.System.getInt(CR, name, 0) : android.provider.Settings.System.getInt(CR, name);
			
			TaskerLog.logInfo("E",prefix + ": curval: " + curval + " new: "+ value);
			
			// An unchanged value counts as success without writing, which also skips the 100 ms
			// pause.
			if (curval != value)
			{
				if (android.provider.Settings.System.putInt(CR, name, value))
				{
					done = true;
				}
				else
				{
					TaskerLog.logWarning("E", prefix + ": putInt " + name + "/" + value + " failed");
				}

				// The 100 ms pause follows every write attempt, including one that failed.
				waitMillis(100);
			}
			else
			{
				done = true;
			}
		}
		catch (android.provider.Settings.SettingNotFoundException e)
		{
            if (tagError) notifyWarningResource(R.string.fi_sysset_not_found, name);
		}
		catch (SecurityException e)
		{
            notifyErrorResource(R.string.fi_permissions, prefix);
		}
		catch (Exception e)
		{
			TaskerLog.logErrorThrowable("E", "putIntSetting",  e);
		}
		
		return done;
	}

	private void stopLocationFixes(Action action, Bundle vars) {
		int mode = action.getIntArg(0).getValue();

		// 0: GPS, 1: net, 2: both
		removeLocationListeners(mode == 0 ||
				mode == 2,

				mode == 1 ||
						mode == 2,
				true, true);
	}

	private int startLocationFixes(Task task, Action action, Bundle vars) {
		int l = 0;
		int mode = action.getIntArg(l++).getValue();

		final int timeLimitS = runWithFlags(action, l++, true, false, vars);

		final boolean forceBackground = getBooleanArg(action, l++, vars);
		keepTracking = getBooleanArg(action, l++, vars);

		// 0: GPS, 1: net, 2: both
		boolean gps = (mode == 0) || (mode == 2);
		boolean net = (mode == 1) || (mode == 2);

		if (!forceBackground)
			helper.bringToForeground(task);

		lastFixLocation = null;
		worseFixCount = 0;

		LocationManager lm = (LocationManager) ServiceUtil.getService(this,
				Context.LOCATION_SERVICE, "E", "dgf");

		final String provider = LocationManager.GPS_PROVIDER;

		// Integer.MAX_VALUE from argument evaluation means the time limit could not be read, so no
		// listener is registered and -3 is returned.
		if (timeLimitS != Integer.MAX_VALUE) {
			// A single-pass loop, so that break can jump to the failure return.
			do {
				if (lm == null) {
					TaskerLog.warn("E", "no location manager");
					break;
				}

				if (net) {
					if (locationListener2 == null) {
						TaskerLog.debug("E", "register net listener");

						locationListener2 = new LocationListener() {

							@Override
							public void onLocationChanged(Location location) {
								TaskerLog.debug("E", "FIX: net: " + LocationContext.describe(location) + " acc " + location.getAccuracy());

								// The first net fix ends the net part of the fix group. With
								// keepTracking set, the listener stays registered.
								removeLocationListeners(false, true, !keepTracking, true);

								LocationContext.setNetLocation(ExecuteService.this, location);
								VariableUtil.updateNetLocationVars(ExecuteService.this);

								kickWorkThread();
							}

							@Override
							public void onProviderDisabled(String provider) {
							}

							@Override
							public void onProviderEnabled(String provider) {
							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {
							}
						};

						// 0,0 gets frequent fixes and lets a wait-test return
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								0L,
								0.0F,
								locationListener2, Looper.getMainLooper());

						fixGroupWaiting = true;
					}
					else
						TaskerLog.warn("E", "couldn't start net fixes, already have location listener");
				}

				if (gps) {
					if (locationListener == null) {
						TaskerLog.debug("E", "register GPS listener");

						locationListener = new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								TaskerLog.debug("E", "fix: GPS: " + LocationContext.describe(location) +
										" acc " + location.getAccuracy() +
										" alt " + location.getAltitude() +
										" spd " + location.getSpeed());

								// replace the fix's timestamp with the current time
								final long currentTime = System.currentTimeMillis();
								VariableUtil.setGpsFixAge(currentTime - location.getTime());
								location.setTime(currentTime);

								// stop fixes if getting worse
								if (LocationContext.isWorseAccuracy(lastFixLocation, location)) {
									worseFixCount++;
									TaskerLog.debug("E", "acc worse, count "+worseFixCount);
									if (worseFixCount > 1)
										removeLocationListeners(true, false, !keepTracking, true);
								} else
									worseFixCount = 0;

								LocationContext.setGpsLocation(ExecuteService.this, location);
								VariableUtil.updateGpsLocationVars(ExecuteService.this);
								lastFixLocation = location;

								kickWorkThread();
							}

							@Override
							public void onProviderDisabled(String provider) {
							}

							@Override
							public void onProviderEnabled(String provider) {
							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {
							}
						};

						// 0,0 gets frequent fixes and lets a wait-test return
						lm.requestLocationUpdates(provider,
								0L,
								0.0F,
								locationListener, Looper.getMainLooper());

						fixGroupBusy = true;
					}
					else
						TaskerLog.warn("E", "couldn't start GPS fixes, already have location listener");
				}

				// Returns -5 when running in the background, with only a deadline recorded for
				// isFixFinished. Otherwise it returns -1 after starting a timed wait. If neither
				// listener could be registered, the result is -3.
				if (hasLocationListener()) {
					if (forceBackground) {
						synchronized (lastRunTimes) {
							lastRunTimes.put("Fix Group", getDelayMillis(timeLimitS));
						}
						return -5;
					}
					else {
						startTimedWait("Fix Group", timeLimitS);
						return -1;
					}
				}
			} while (false);
		}

		return -3;
	}

	private void setPreferredNetworkMode(int code) {
		TelephonyManager tm = (TelephonyManager) ServiceUtil.getService(this, Context.TELEPHONY_SERVICE, "E", "doNM");

		int phoneMode = 0;

		if (tm != null) {
			phoneMode = tm.getPhoneType();
		}

		int currentMode = Utils.getSettingInt(getContentResolver(), "preferred_network_mode");

		// codes from 256 up give the mode directly
		int wantedMode;
		// Codes from 256 upward map directly, so 259 becomes mode 3. Lower codes are looked up by
		// phone type, which is 0 when no telephony service is available.
		if (code >= 256) {
			wantedMode = code - 256;
        }
        else
			wantedMode = ActionSpecs.getNetworkModeValue(code, phoneMode);

		TaskerLog.debug("E", "current mode: " + currentMode +
				" wanted: " + wantedMode +
				" phone type: " + phoneMode);

		// The broadcast is sent only when the wanted mode differs from the current setting.
		if (wantedMode != currentMode) {
			TaskerLog.debug("E", "send network modification broadcast");
			sendBroadcast(new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE").putExtra("networkMode", wantedMode));
		}
	}

    /**
     * Changes state only when the current state is stable. An unstable state returns -3 and
     * nothing is touched. The result stays -1 even if the state is wrong after the change, which
     * is only logged.
     */
    private int toggleWimax(String logPrefix, int taskActionCode) {
        int result = -1;

        if (AlarmReflection.WimaxReflection.isAvailable(this)) {
            int wimaxState = waitForWimaxState();
            boolean enable = false;
            int curState;
            // 3: enabled, 1: disabled, anything else is unstable
            if (wimaxState == 3) {
                result = -1;
                curState = 1;
            } else {
                if (wimaxState == 1) {
                    result = -1;
                } else {
                    TaskerLog.logWarning("E", logPrefix + ": failed: wimax state unstable");
                    result = -3;
                }
                curState = 0;
            }

            // waitForWimaxState can take a while, so the cancel flag is checked again after each
            // wait before acting or reporting.
            if (cancelled) {
                TaskerLog.logInfo("E", logPrefix + ": skipping, time to leave");
            } else if (result == -1) {
                int newState = resolveToggle(curState, taskActionCode);
                TaskerLog.logInfo("E", logPrefix + ": state: " + wimaxState +
                        " cur: " + curState + " new: " + newState);

                // The post state can equal the current state (for example, enabling while already
                // enabled), and then no call is made.
                if (curState != newState) {
                    if (newState == 1)
                        enable = true;
                    AlarmReflection.WimaxReflection.setEnabled(this, enable);
                    int wimaxState2 = waitForWimaxState();
                    if (cancelled) {
                        TaskerLog.logInfo("E", logPrefix + ": skipping, time to leave");
                    } else if ((enable && wimaxState2 != 3) ||
                                (!enable && wimaxState2 != 1)) {
                        TaskerLog.logInfo("E", logPrefix + ": set " + enable +
                                    ": state still not correct: " + wimaxState2);
                    }
                }
            }
        } else {
            TaskerLog.logWarning("E", logPrefix + ": no wimax available");
        }
        return result;
    }

    private int setBluetoothState(Action action, Bundle extras, Task task, String targetName, Action toggleAction) {
        int result = -3;

        BluetoothAdapter adapter = getBluetoothAdapter();

        if (adapter == null)
            TaskerLog.warn("E", targetName + ": no adapter");
        else {

            int currentState = adapter.getState();
            // TURNING_ON counts as on and TURNING_OFF as off. A request matching a transition
            // already in progress is therefore treated as no change and returns without waiting.
            int currentBtOn =
                    BluetoothAdapter.STATE_ON == currentState
                            || BluetoothAdapter.STATE_TURNING_ON == currentState ? 1 : 0;

            int targetBtOn = resolveToggle(currentBtOn,
                    toggleAction.getBoolArg(0).getLiteralValue());

            boolean needChange = currentBtOn != targetBtOn;
            if (!needChange) {
                // clearMediaHeld runs whenever the target is on: both when nothing changes and
                // after an enable attempt, including a cancelled one.
                if (targetBtOn == 1)
                    MonitorService.clearMediaHeld();
                result = -5;
            } else {
                boolean targetOn = targetBtOn == 1;

                // When none of these direct-control conditions hold, the toggle is handed to the
                // helper and its result is returned unchanged.
                if (!AndroidVersions.isBelowApi33Legacy()
                        && !AndroidVersions.targetsBelowApi33(this)
                        && !AndroidUtil.hasStorageAccess(this))
                    result = helper.toggleBluetooth(action, extras, task, targetOn);
                else {
                    if (targetBtOn == 1) {
                        // Waits for a turn-off in progress to finish so that enable() is issued
                        // from OFF.
                        if (currentState == BluetoothAdapter.STATE_TURNING_OFF)
                            waitForBtState(adapter, BluetoothAdapter.STATE_OFF);

                        // Checked after any wait so that a service being stopped does not start a
                        // new toggle; the action still reports -5.
                        if (cancelled) {
                            TaskerLog.log("E", targetName + ": skipping, time to leave");
                            result = -5;
                        } else {
                            if (currentState == BluetoothAdapter.STATE_TURNING_ON) {
                                result = -5;
                                waitForBtState(adapter, BluetoothAdapter.STATE_ON);
                            } else {
                                if (!adapter.enable())
                                    notifyWarningResource(R.string.fi_action_failed, new Object[]{targetName});
                                else {
                                    result = -5;
                                    waitForBtState(adapter, BluetoothAdapter.STATE_ON);
                                }
                            }
                        }
                        MonitorService.clearMediaHeld();

                    } else {

                        // Mirror of the enable path: a turn-on in progress settles before
                        // disabling.
                        if (currentState == BluetoothAdapter.STATE_TURNING_ON)
                            waitForBtState(adapter, BluetoothAdapter.STATE_ON);

                        if (cancelled) {
                            TaskerLog.log("E", targetName + ": skipping, time to leave");
                            result = -5;
                        } else {
                            if (currentState == BluetoothAdapter.STATE_TURNING_OFF) {
                                result = -5;
                                waitForBtState(adapter, BluetoothAdapter.STATE_OFF);
                            } else {
                                if (!adapter.disable())
                                    notifyWarningResource(R.string.fi_action_failed, new Object[]{targetName});
                                else {
                                    result = -5;
                                    waitForBtState(adapter, BluetoothAdapter.STATE_OFF);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if(BluetoothUtils.isBluetoothSupported())
            return BluetoothUtils.getAdapter();
        else {
            return BluetoothUtils.findAdapter(this);
        }
    }

    private int setCpu(String logPrefix, int cpu, String governor, int minFreq, int maxFreq) {
        // The governor and both frequencies are checked first, so nothing is applied unless all
        // three are valid for this CPU.
        if (!(minFreq == Integer.MAX_VALUE || maxFreq == Integer.MAX_VALUE || !CpuUtils.isGovernorAvailable(cpu, governor, true) || !CpuUtils.isFreqAvailable(cpu, minFreq) || !CpuUtils.isFreqAvailable(cpu, maxFreq))) {
            if (CpuUtils.applyGovernorAndFreqs(cpu, governor, minFreq, maxFreq)) {
                return -1;
            }
        }
        return -3;
    }

    private int doReboot(Task task, Action action, int mode) {
        String command = "reboot";
        // Mode 1 reboots into recovery, 2 into the bootloader and 3 powers off. Any other value
        // does a plain reboot.
        if (mode == 1) {
            command = command + " recovery";
        } else if (mode == 2) {
            command = command + " bootloader";
        } else if (mode == 3) {
            command = command + " -p";
        }
        TaskerLog.logInfo("E", command);
        if (ShellRunner.runCommand(true, 10000L, command, false) != 0) {
            task.setActionError(action, "Reboot action failed. Your device needs to be rooted for it to work.");
            return -3;
        }
        return -1;
    }

    private int lockDevice() {
        if (MyDeviceAdminReceiver.isDeviceAdminActive(this)) {
            if (MyDeviceAdminReceiver.lockDevice(this)) {
                return -1;
            }
        } else {
            TaskerLog.logWarning("E", "device admin disabled");
            // When device admin is inactive, the user is shown the admin settings, and the action
            // still reports failure.
            helper.showAdminSettings(PermissionRequest.deviceAdmin(), new AdminSettingsButton(this));
        }
        return -3;
    }

    private void setCarMode(int toggle, boolean goHome) {
        UiModeManager uiModeManager = (UiModeManager) ServiceUtil.getSystemService(this, "uimode", "E", "dcm");
        int currentModeType = uiModeManager.getCurrentModeType();
        // Mode type 3 is the car UI mode. The toggle argument is resolved against the current
        // state, so it can switch car mode on or off.
        boolean inCarMode = currentModeType == android.content.res.Configuration.UI_MODE_TYPE_CAR;
        boolean enable = getToggleValue(inCarMode, toggle);
        TaskerLog.logInfo("E", "car: cur: " + currentModeType + " curBool: " + inCarMode + " set: " + toggle + " newbool: " + enable);
        if (enable) {
            // The flag value 1 also moves to the car home screen when enabling, and to the normal
            // home screen when disabling.
            uiModeManager.enableCarMode(goHome ? 1 : 0);
        } else {
            uiModeManager.disableCarMode(goHome ? 1 : 0);
        }
    }

    private void setNightMode(int mode) {
        UiModeManager uiModeManager = (UiModeManager) ServiceUtil.getSystemService(this, "uimode", "E", "dnm");
        int nightMode = uiModeManager.getNightMode();
        // 0 maps to night mode off (1), 1 to on (2), and anything else to automatic (0). The mode
        // is only set when it differs from the current one.
        int wantedMode = mode == 0 ? 1 : mode == 1 ? 2 : 0;
        TaskerLog.logInfo("E", "night: cur: " + nightMode + " wanted: " + wantedMode);
        if (nightMode != wantedMode) {
            uiModeManager.setNightMode(wantedMode);
        }
    }

  private int editPreference(Action action, String key, String value, Bundle taskVars) {
    int code = action.getEventCode();
    SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    boolean contains = sp.contains(key);

    if (code == ActionSpecs.PREF_REMOVE) {
      // remove
      if (key.length() == 0)
        editor.clear();
      else if (contains)
        editor.remove(key);
    } else {
      // An existing key is never overwritten; only an absent key is written. An empty key is
      // stored as "*", and code 95 always stores "block" whatever the value.
      if (!contains) {
        if (key.length() == 0)
          key = "*";
        if (code == ActionSpecs.PREF_BLOCK)
          editor.putString(key, "block");
        else
          editor.putString(key, value);
      }
    }

    // commit writes synchronously, so the widgets refreshed next already see the new values.
    editor.commit();
    Utils.refreshWidgets(this, false, "exe");
    // The show flag is argument 2 for code 97 and argument 1 for every other code.
    boolean eval = (code == ActionSpecs.PREF_SET) ? action.getBoolArg(2).evaluateBool(this, taskVars) : action.getBoolArg(1).evaluateBool(this, taskVars);
    if (eval) showPreferences(sp);
    return -1;
  }

  private void toggleMasterSync(Action action) {
    int oldSync = ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
    int toggle = action.getBoolArg(0).getLiteralValue();
    int newSync = resolveToggle(oldSync, toggle);
    // Nothing is written or broadcast when the state already matches. After a change, the
    // broadcast waits 300 ms.
    if (oldSync != newSync) {
      ContentResolver.setMasterSyncAutomatically(newSync == 1);
      waitMillis(300L);
      broadcastUri("99");
    }
  }

    private void sendToMonitor(Action action, Bundle vars) {
        boolean set = action.getBoolArg(0).isTrue(this, vars);
        MonitorService.restart(this, set);
    }

    private int setPref(String taskName, Action action, Bundle vars) {
        int rc = -1;

        int pref = getIntArg(action, 0);
        int value = runWithDefaults(action, 1, vars);
        ActionArgInt clearArg = action.getIntArg(1);
        boolean unset = clearArg.isUnset();
        boolean cleared = false;
		boolean bValue = getBooleanArg(action, 2, vars);

        long wip = prefs.getLong("wip", 10), bttp = prefs.getLong("bttp", 15), sows = prefs.getLong("sows", 60), lfdd = prefs.getLong("lfdd", 600);
        String errorMessage = null;
        String prefKey = null;

        boolean isStringPref = false;
        boolean isLongPref = false;
		boolean isBoolPref = false;

        switch (pref) {
            case 0:
                if (value < 100)
                    errorMessage = "min value 100";
                else {
                    prefKey = "lperiod";
                    isLongPref = true;
                }
                break;
            case 1:
                if (value < 25)
                    errorMessage = "BT check time must be at least " + 25 + " secs";
                else if (bttp > value - 15)
                    errorMessage = "BT check time must be at least 15 secs greater than BT timeout";
                else {
                    prefKey = "btpiod";
                    isLongPref = true;
                }
                break;
            case 2:
                if (value < 25)
                    errorMessage = "wifi check time must be at least " + 25 + " secs";
                else if (wip > value - 15)
                    errorMessage = "wifi check time must be at least 15 secs greater than wifi timeout";
                else {
                    prefKey = "wfpiod";
                    isLongPref = true;
                }
                break;
            case 3:
				long gupt;
				// The GPS check time must stay above the stored GPS timeout (default 90), and case
				// 5 keeps the timeout below the check time (default 120).
				if (value > (gupt = prefs.getLong("gupt", 90))) {
					prefKey = "guped";
				} else {
                    errorMessage = "GPS check time must be > GPS timeout";
                }
               	isLongPref = true;
                break;
            case 4:
                prefKey = "luped";
                isLongPref = true;
                break;
            case 5:
				long guped;
				if (value < (guped = prefs.getLong("guped", 120))) {
					prefKey = "gupt";
                } else {
                    errorMessage = "GPS check timeout must be < GPS check time";
                }
               	isLongPref = true;
                break;
            case 6:
                if (sows > value - 5)
                    errorMessage = "off check time must be at least 5 seconds > off check timeout";
                else if (value < 25)
                    errorMessage = "off check time must be > " + 25 + " secs";
                else {
                    prefKey = "lfdd";
                    isLongPref = true;
                }
                break;
            case 7:
                if (wip > value - 15)
                    errorMessage = "off check timeout must be at least 15 seconds > wifi timeout";
                else if (value > lfdd - 5)
                    errorMessage = "off check timeout must be minimally 5 secs < off check time";
                else {
                    prefKey = "sows";
                    isLongPref = true;
                }
                break;
            case 8:
				long btpiod;
                if (value > (btpiod = prefs.getLong("btpiod", 120)) - 15)
					errorMessage = "BT check timeout must be at least 15 secs < BT check time";
				else if (value > sows - 15)
					errorMessage = "BT check timeout must be at least 15 secs < off check timeout";
				else {
					prefKey = "bttp";
					isLongPref = true;
				}
                break;
            case 9:
				long wfpiod;
                if (value > (wfpiod = prefs.getLong("wfpiod", 120)) - 15)
					errorMessage = "wifi check timeout must be at least 15 secs < wifi check time";
                else if (value > sows - 15)
					errorMessage = "wifi check timeout must be at least 15 secs < off check timeout";
				else {
					prefKey = "wip";
					isLongPref = true;
				}
                break;
            case 10:
                prefKey = "csnipD";
                break;
            case 11:
                prefKey = "workForLoc";
				isBoolPref = true;
                break;
            case 12:
                prefKey = "wakeForLoc";
				isBoolPref = true;
                break;
            case 13:
                prefKey = "mFn";
				// For 13, 28 and 29 an unchanged value writes nothing, so no monitor message or
				// mirror write follows.
				if (bValue == prefs.getBoolean("mFn", true))
					prefKey = null;
				isBoolPref = true;
                break;
            case 14:
                prefKey = "accelWhenOff";
                break;
            case 15:
                prefKey = "proxWhenOff";
                break;
            case 16:
                prefKey = "lightWhenOff";
                break;
            case 17:
                prefKey = "pressureWhenOff";
                break;
            case 18:
                prefKey = "tempWhenOff";
                break;
            case 19:
                prefKey = "humidityWhenOff";
                break;
            case 20:
                prefKey = "magnetWhenOff";
                break;
            case 21:
                prefKey = "stepsWhenOff";
                break;
            case 22:
                prefKey = "clock_alarm";
                break;
            case 23:
                prefKey = "lpa";
				isBoolPref = true;
                break;
            case 24:
                prefKey = "leEnle";
				isBoolPref = true;
                break;
            case 25:
                prefKey = "dsd";
				isBoolPref = true;
                break;
            case 26:
                prefKey = "lcD";
                isStringPref = true;
                isLongPref = true;
                // When arg 1 is set directly rather than through a variable, the lcD key is
                // removed instead of written.
                if (!unset && !clearArg.hasVariable())
                    cleared = true;
                break;
            case 27:
                prefKey = "appcheckMethod";
                break;
			case 28:
                prefKey = "sigmotion";
				if (bValue == prefs.getBoolean("sigmotion", false))
					prefKey = null;
				isBoolPref = true;
                break;
			case 29:
				prefKey = "adbLogcat";
				if (bValue == prefs.getBoolean("adbLogcat", false))
					prefKey = null;
				isBoolPref = true;
				break;
            default:
                errorMessage = "unknown pref: " + pref;
                break;
        }

        // Every branch that sets errorMessage leaves prefKey null, so a rejected value is never
        // written.
        if (errorMessage != null) {
            rc = -3;
            TaskerLog.logWarning("E", taskName + ": " + errorMessage);
        }

        if (prefKey != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (cleared) {
                TaskerLog.logInfo("E", "setPref: " + prefKey + " -> cleared");
                editor.remove(prefKey);
            } else if (isStringPref) {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> ???");
				editor.putString(prefKey, String.valueOf(value));
			} else if (isLongPref) {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> " + value);
				editor.putLong(prefKey, value);
			} else if (isBoolPref) {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> " + bValue);
				editor.putBoolean(prefKey, bValue);
				// When Kid is active, mFn is mirrored into mSi.
				if (Kid.getForeignPackage() && prefKey.equals("mFn")) {
					TaskerLog.logInfo("E", "setPref: mSi -> " + bValue);
					editor.putBoolean("mSi", bValue);
				}
			} else {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> " + value);
				// Prefs with no type flag (10, 14-22, 27) are stored as ints.
				editor.putInt(prefKey, value);
			}
            // commit writes synchronously, so the services notified below read the new value.
            editor.commit();

            // 24 and 25 only reapply log settings, 23 and 26 notify nothing, and every other pref
            // is sent to MonitorService.
            switch (pref) {
                case 24:
				case 25:
                    TaskerLog.applySettings(prefs);
                    break;
                case 23:
                case 26:
                    break;
                default:
                    MonitorService.sendPrefMessage(this, prefKey);
                    break;
            }

            // Pref 22 also restarts the monitor after the message.
            if (pref == 22) {
                MonitorService.restart(this, true);
            }
        }
        return rc;
    }

    private int setTimeout(String str, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        int seconds = runWithFlags(action, 0, true, false, bundle);
        int minutes = runWithFlags(action, 1, true, false, bundle);
        int hours = runWithFlags(action, 2, true, false, bundle);
        int i = -3;
        if (seconds != Integer.MAX_VALUE && minutes != Integer.MAX_VALUE && hours != Integer.MAX_VALUE) {
            // An infinite timeout uses 2147482 seconds, so 2,147,482,000 ms stays just under
            // Integer.MAX_VALUE. Otherwise 30 s, 2 min and 1 h give (3600 + 30 + 120) * 1000 =
            // 3,750,000 ms. The int product fits only while the total is at most 2,147,483
            // seconds.
            int millis = (ActionSpecs.isInfiniteTimeout(action) ? 2147482 : hours * 3600 + (seconds + minutes * 60)) * 1000;
            TaskerLog.logInfo("E", str + ": set to " + millis + "ms");
            if (putIntSetting(str, action.getCode(), millis)) {
                TaskerLog.logInfo("E", str + ": ok");
                i = -5;
            }
        }
        return i;
    }

    private void showPreferences(SharedPreferences prefs) {
        Map<String, ?> map = prefs.getAll();
        String msg = "";
        Iterator<? extends Map.Entry<String, ?>> i = map.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry<String, ?> entry = i.next();

            String pName = entry.getKey();
            // The "*" key is shown as the localized word for all.
            if (pName.equals("*"))
                pName = ResourceUtil.getString(this, R.string.word_all);

            if (msg.length() > 0) msg += "\n";
            msg += pName + " --> " + entry.getValue();
        }

        // An empty map shows the localized word for none instead of a blank notification.
        sendNotification(ResourceUtil.getString(this, R.string.dt_diversions), (msg.length() > 0) ? msg : ResourceUtil.getString(this, R.string.word_none), 1);
    }

    // returns -1 if the profile intent was sent, -3 if the profile is unknown
    private int sendProfileIntent(Action action, Task task, String displayLabel, String profName, int profType)
    {
    	int result;

    	Intent intent = new Intent(this, MonitorService.class);
   		intent.setAction("net.ixletro.android.tasker.ANDPROFTUM"); 

   		// An unknown profile is reported on the task and no intent is sent.
   		if (TaskerData.get(this).hasProfile(profName))
   		{
	   		intent.putExtra("pfname", profName);
	   		intent.putExtra("pfttp", profType);
	   		intent.putExtra("eventType", 9986);
	   		
	        MonitorService.sendIntent(this, intent);
	        result = -1;
		}
   		else
        {
			String msg = displayLabel + ": unknown profile '" + profName + "'";
			TaskerLog.logWarning("E", msg);
        	task.setActionError(action, msg);
			result = -3;
        }
   		
    	return result;
    }

	private boolean keepTracking = false;

	private int worseFixCount = 0;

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
    private static List<File> musicFiles;

    private void warnCantGetSystemService(int res, Object... vars) {
        notifyWarningResource(res, vars);
    }

    // the wait the running action started, for holdForWait
    private volatile String startedWaitKey = null;

	/**
	 * An action that returned -1 after starting a wait keeps its task on it until the wait ends:
	 * the task is held under the wait's key in tasksByName.
	 */
	private boolean holdForWait(Task task, int code) {
		String key = startedWaitKey;
		startedWaitKey = null;
		if (code != -1 || key == null) {
			return false;
		}
		synchronized (taskQueue) {
			if (!activeTaskNames.contains(key)) {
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

	// The key of the wait the task is held on, or null.
	private String heldWaitKey(Task task) {
		synchronized (taskQueue) {
			for (Map.Entry<String, Task> e : tasksByName.entrySet()) {
				if (e.getValue() == task) {
					return e.getKey();
				}
			}
		}
		return null;
	}

    public boolean evaluateBoolArg(Action action, int varNameRef, Bundle taskVars) {
        return getBooleanArg(action, varNameRef, taskVars);
    }

    public int evaluateIntArg(Action action, int index, Bundle vars) {
        return runWithDefaults(action, index, vars);
    }

    // An int arg the user didn't set is 0.
    private int evaluateArgOrZero(Action action, int index, Bundle vars) {
        return action.getIntArg(index).isUserSet() ? runWithDefaults(action, index, vars) : 0;
    }

	private void seekPlayer(boolean up, int startSeconds)
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			final int ms = startSeconds * 1000;
			int playPositionMs = mediaPlayer.getCurrentPosition();

			if (up)
			{
				int newPositionMs = playPositionMs + ms;

				// A forward seek that would land at or past the end is ignored, not clamped.
				if (newPositionMs < mediaPlayer.getDuration())
				{
					mediaPlayer.seekTo(newPositionMs);
				}
			}
			else
			{
				int newPositionMs = playPositionMs - ms;
				// A backward seek is clamped to the start. Example: position 5000 ms, 10 s back
				// gives -5000, so 0.
				if (newPositionMs < 0) newPositionMs = 0;

				mediaPlayer.seekTo(newPositionMs);
			}
		}
	}

    private void updateNotification(NotificationManager nm, int id)
    {
        // A notification with a stored entry is cancelled through IpackUtil and its entry dropped;
        // otherwise the manager cancels it by id.
        if (hasVar(id))
        {
            IpackUtil.cancelNotification(this, getVar(id),id);
            removeVar(id);
        }
        else
        {
            nm.cancel(id);
        }
    }

    private void refreshNotifications(NotificationManager nm)
    {
        clearIntVars();

        Map<String, ?> keys = getStringPrefs().getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            // Preference keys must be numeric notification ids and the values strings; a
            // non-numeric key throws NumberFormatException.
            IpackUtil.cancelNotification(this, (String) entry.getValue(), Integer.parseInt(entry.getKey()));
        }
        clearVars();

        nm.cancelAll();
    }

    private static int nextNotificationId = -1;

    @TargetApi(Build.VERSION_CODES.M)
    private Integer setupNotification(Task task, Action action, String notTitle, String notText, Bundle vars) {
        // The event code picks which argument index holds each setting below; codes 523, 525, 536
        // and 538 are the only ones handled, and the index values come straight from each code's
        // argument layout.
        final int notCode = action.getEventCode();

        int count = 0;

        boolean dndON = DoNotDisturb.isAvailable();

        if (dndON) {
            // Do Not Disturb is checked first; a count of Integer.MAX_VALUE skips building the
            // notification and leaves the result at -3.
            count = runWithFlags(action, 3, true, false, vars);
        }

        int result = -3;

        NotificationManager nm = (NotificationManager) ServiceUtil.getSystemService(this, Context.NOTIFICATION_SERVICE, "E", "setupn");
        if (nm == null) {
            notifyErrorResource(R.string.err_no_notification_manager);
        } else if (count != Integer.MAX_VALUE) {
            Notification.Builder nb = new Notification.Builder(this);

            boolean ongoing = notCode == ActionSpecs.NOTIFY && action.getBoolArg(4).isTrue(this, vars);

            ActionArgIcon nI = action.getGenericArg(2);

            boolean canSetNonIDs = AlarmReflection.icon.isAvailable() && AlarmReflection.notificationBuilder.hasIconObjects();
            boolean canSetIPackIcon = false;

            Bitmap nB = null;
            int iconID = -1;

            // An unset icon argument leaves iconID at -1, so the default icon fallback below
            // applies.
            if (!nI.isUnset()) {
                if (nI.hasBitmap()) {
                    nB = getBitmap(false);
                } else {
                    String val = nI.getValue();
                    try {
                        nB = nI.loadBitmap(this, 128, 128, "executeservice");
                    } catch (Exception e) {
                        TaskerLog.logThrowable("E", "Error getting bitmap for notification icon", e);
                    }
                    String resolvedVal = VariableUtil.replaceVariables(this, val, vars);

                    if (nB == null) {
                        nB = BitmapKt.loadBitmapBlocking(this, resolvedVal, 128, 128);
                    }

                    if ((nB == null) && (resolvedVal != null) && !resolvedVal.startsWith("http")) {
                        nB = ImageLoader.loadBitmap(this, resolvedVal);
                    }
                }

                if (nI.isFile()) { // icon File
                    ActionArgIcon sFArg = nI.resolveVariables(this, vars);

                    Uri u = sFArg.getUri(this);

                    TaskerLog.logInfo("E", "notify: manual uri: " + u);

                    // An android.resource URI is turned into a named icon: another package's
                    // resource becomes a package-and-name icon, and our own package's resource
                    // becomes a local resource name. An empty last path segment leaves the
                    // argument unchanged.
                    if (Utils.hasScheme(u, ContentResolver.SCHEME_ANDROID_RESOURCE)) {

                        String pkgName = u.getAuthority();
                        String resName = u.getLastPathSegment();

                        TaskerLog.logInfo("E", "pkg: " + pkgName + " name: " + resName);

                        if (!TextUtils.isEmpty(resName)) {
                            if ((pkgName != null) && !pkgName.equals(getPackageName())) {
                                TaskerLog.logInfo("E", "convert to ipack");
                                sFArg = new ActionArgIcon();
                                sFArg.setPackageAndName(pkgName, resName);
                            } else {
                                TaskerLog.logInfo("E", "convert local resource");
                                sFArg = new ActionArgIcon(resName);
                            }
                        }
                    }

                    nI = sFArg;
                }

                if (nI.isResourceId()) { // tasker ID resource?

                    String repackedResourceName = nI.getName();
                    String n2 = UiTheme.getNoteDrawableName(this, repackedResourceName);
                    TaskerLog.logInfo("E", "name: " + repackedResourceName + " noteName " + n2);

                    // When the note-specific drawable name equals the original, the id is resolved
                    // from the argument itself. Otherwise the note variant is looked up by name in
                    // the app package.
                    if (repackedResourceName.equals(n2)) {
                        if (Kid.isKidApp(this)) {
                            iconID = nI.lookupResId(this, AppContext.getAppPackage());
                            TaskerLog.logInfo("E", " id " + iconID);
                        } else {
                            TaskerLog.logInfo("E", "get id from name");
                            iconID = nI.getResId(this);
                        }
                    } else {
                        iconID = getResources().getIdentifier(n2, "drawable", Kid.isKidApp(this) ? AppContext.getAppPackage() : getPackageName());
                    }

                    int color = nI.getTint();
                    if (color != -1) {
                        nb.setColor(color);
                    }

                } else if (nI.hasIpack()) { // ipack image

                    canSetIPackIcon = true;

                    String nn = nI.getName();
                    // When non-ID icon objects can be set, the icon pack name gets a trailing "_"
                    // before lookup.
                    if (canSetNonIDs) {
                        nn += "_";
                    }

                    iconID = IpackUtil.iconResourceId(getPackageManager(),
                            nI.getPackageName(), nn);

                } else if (nB == null) {
                    TaskerLog.logWarning("E", "setupNot: bad icon type for notification");
                }
            }

            TaskerLog.logInfo("E", "iconID1: " + iconID);

            // true when the icon did not come from the action's icon argument
            boolean fromBadArg = false;
            // A -1 id falls back to the default notification icon, and a 0 or -1 from that falls
            // back to the warning drawable. Either fallback disables icon pack posting.
            if (iconID == -1) {
                iconID = AndroidUtil.getDefaultNotificationIconId(this);
                fromBadArg = true;
                canSetIPackIcon = false;
            }

            if ((iconID == -1) || (iconID == 0)) {
                TaskerLog.logInfo("E", "still no icon, use warning");

                iconID = R.drawable.cust_warning;
                fromBadArg = true;
                canSetIPackIcon = false;
            }

            TaskerLog.logInfo("E", "iconID2: " + iconID);

            // Small icon precedence: an icon pack Icon object, then the loaded bitmap (only when
            // the argument gave no usable id, on API 23+), then the plain resource id.
            if (canSetIPackIcon && canSetNonIDs) {
                TaskerLog.logInfo("E", "canSetNonIDs");
                AlarmReflection.notificationBuilder.setSmallIcon(nb, AlarmReflection.icon.createWithResource(nI.getPackageName(), iconID));
                canSetIPackIcon = false;
            } else if (fromBadArg && AndroidVersions.isAtLeastApi23() && (nB != null))
                nb.setSmallIcon(Icon.createWithBitmap(nB));
            else {
                TaskerLog.logInfo("E", "set normal");

                nb.setSmallIcon(iconID);
            }

            nb.setWhen(System.currentTimeMillis());
            nb.setShowWhen(true);

            nb.setContentTitle(notTitle);
            nb.setTicker(notTitle);

            nb.setGroup("user");

            int notID = 0;

            boolean newIntVar;

            // A title that already has a stored integer reuses that notification ID, so posting
            // the same title again replaces the earlier notification.
            newIntVar = (notTitle.length() > 0) && hasIntVar(notTitle);
            if (newIntVar) {
                notID = getIntVar(notTitle);
                if (canSetIPackIcon != hasVar(notID)) {
                    updateNotification(nm, notID);
                }
            } else {
                // The ID counter starts at -1, meaning not yet set. On first use it becomes the
                // highest stored value plus 20. If the highest is 5, the first new title gets 25
                // and the next gets 26.
                if (nextNotificationId < 0) {
                    nextNotificationId = maxIntVarValue() + 20;
                    TaskerLog.logInfo("E", "initialized notify IDs to " + nextNotificationId);
                }
                notID = nextNotificationId;
                nextNotificationId++;

                // The new ID is stored under the title so later calls with this title find it.
                setIntVar(notTitle, notID);
            }

            if (ongoing) {
                nb.setOngoing(true);
            } else {
                nb.setAutoCancel(true);
            }

            if (dndON) {
                nb.setNumber(count);
            }

            boolean isNotify = notCode == ActionSpecs.NOTIFY;
            boolean isNotifyLed = notCode == ActionSpecs.NOTIFY_LED;
            boolean isNotifySound = notCode == ActionSpecs.NOTIFY_SOUND;
            boolean isNotifyVibrate = notCode == ActionSpecs.NOTIFY_VIBRATE;

            // argument deciding whether the notification alerts each time it is updated
            int onlyAlertOnceArg = 6;
            int defaultAlertArg = isNotify ? 6 : -1;
            // Code 525 reads its alert flag from argument 7, codes 523, 536 and 538 from argument
            // 6, and any other code uses -1, meaning always alert only once. The flag is inverted,
            // so a true argument lets every update alert again.
            if (isNotifyLed) {
                onlyAlertOnceArg = 7;
            } else if (!isNotifySound && !isNotifyVibrate) {
                onlyAlertOnceArg = defaultAlertArg;
            }
            nb.setOnlyAlertOnce(onlyAlertOnceArg == -1 ? true : !evaluateBoolArg(action, onlyAlertOnceArg, vars));

            Intent contentIntent = new Intent(this, ReceiverStaticNotification.class);
            contentIntent.setAction("net.ixletro.android.tasker.NOTORUM");
            // The notification ID is both the data URI and the request code. Intents that differ
            // only in extras would otherwise resolve to the same PendingIntent.
            contentIntent.setData(Uri.fromParts(ExecuteService.class.getName(), Integer.toString(notID), null));
            contentIntent.putExtra("title", (CharSequence) notTitle);
            contentIntent.putExtra("pkg", getPackageName());

            PendingIntent pending = PendingIntent.getBroadcast(this, notID, contentIntent,
                    TaskerUtils.getPendingIntentFlags(0, contentIntent));

            boolean hasMarkup = StringUtilsKt.hasMarkup(notText);
            CharSequence textNotText = StringUtilsKt.fromMarkup(notText);

            String tntString = textNotText.toString();

            if (textNotText != null) {
                // Text longer than 30 characters, with markup, or with a line break gets the
                // expanded big-text style, except on Xiaomi devices.
                if (((textNotText.length() > 30) || hasMarkup || tntString.contains("\n")) && !TaskerUtils.isXiaomi()) {
                    nb.setStyle(new Notification.BigTextStyle().bigText(textNotText));
                }
            }
            nb.setContentText(textNotText);
            nb.setContentIntent(pending);

            // vibration
            long[] vibPattern = null;
            int[] ledPattern = null;

            int defaultDefs = 0;

            if (isNotifyVibrate || isNotify) {

                // Code 536 reads its vibration pattern from argument 4 and code 523 from argument
                // 10. An empty pattern falls back to the default vibration only for 536.
                int patternIndex = isNotifyVibrate ? 4 : 10;

                String patternArg = action.getStringArg(patternIndex).getValue();

                String patternArgR = VariableUtil.replaceVariables(this, patternArg, vars);

                if (!patternArgR.isEmpty()) {
                    vibPattern = ActionSpecs.parseVibratePattern(patternArgR);
                    nb.setVibrate(vibPattern);
                } else if (isNotifyVibrate) {
                    defaultDefs |= Notification.DEFAULT_VIBRATE;
                }

                String ledPatternArg = null;
                if (isNotify) {
                    ledPatternArg = VariableUtil.replaceVariables(this, action.getStringArg(12).getValue(), vars);
                }

                if (!TextUtils.isEmpty(ledPatternArg)) {
                    ledPattern = StringUtilsKt.toIntArray(ledPatternArg);
                }
            }

            // lights
            Integer ledColour = null;

            if (isNotifyLed || isNotify) {
                boolean onLightsSet = false;

                int onLightsColorIndex = isNotifyLed ? 4 : 7;
                int onLightsFlagIndex = isNotifyLed ? 5 : 8;

                // The flag argument holds the light time in milliseconds, used for both on and
                // off. Zero, negative or Integer.MAX_VALUE leaves the lights unset.
                int onLightsTimeOffInt = evaluateArgOrZero(action, onLightsFlagIndex, vars);
                if ((onLightsTimeOffInt != Integer.MAX_VALUE) && (onLightsTimeOffInt > 0)) {
                    int ledColourIndex = action.getIntArg(onLightsColorIndex).getLiteralValue();
                    onLightsSet = true;

                    ledColour = ActionSpecs.getLedColour(ledColourIndex);

                    nb.setLights(ledColour, onLightsTimeOffInt, onLightsTimeOffInt);
                }

                // if flagged and lights on not set, use default
                if ((!onLightsSet) && isNotifyLed)
                    defaultDefs |= Notification.DEFAULT_LIGHTS;
            }

            // sound
            Uri soundUri = null;

            if (isNotifySound || isNotify) {
                // Code 538 reads its sound file from argument 4 and code 523 from argument 9. An
                // empty name falls back to the default sound only for 538.
                int soundArgIndex = isNotifySound ? 4 : 9;

                String fName = VariableUtil.replaceVariables(this, action.getStringArg(soundArgIndex).getValue(), vars);

                if (fName.length() != 0) {
                    File soundFile = getSdFile(fName, action.getName(), true, true, false);

                    if (soundFile != null) {
                        soundUri = Uri.parse(soundFile.toString());

                        nb.setSound(soundUri);
                    }
                } else if (isNotifySound)
                    defaultDefs |= Notification.DEFAULT_SOUND;
            }

            // The default flags gathered above are applied in one call, so this must come after
            // the vibration, light and sound checks.
            nb.setDefaults(defaultDefs);

            addNotificationActions(action, nb, notID, canSetIPackIcon, vars);
            Integer priority = applyNotificationPriority(action, nb, vars);

            // Effectively final copies are needed for the lambda because notID, canSetIPackIcon
            // and nI are reassigned above.
            int postId = notID;
            boolean postAsIpack = canSetIPackIcon;
            ActionArgIcon postIcon = nI;

            Runnable notRunnable = () -> postNotification(nb, postAsIpack, postIcon, postId, notTitle, textNotText, pending, nm);

            if (NotificationUtilsKt.areChannelsEnabled(this)) {

                // Only code 523 has a channel argument, at index 11. For other codes getArg(-1) is
                // expected to throw, the catch leaves the ID null, and the shared default channel
                // is used.
                int notificationChannelIndex = -1;
                if (notCode == ActionSpecs.NOTIFY) {
                    notificationChannelIndex = 11;
                }

                String notificationChannelId = null;
                try {

                    action.getArg(notificationChannelIndex);
                    notificationChannelId = evaluateArg(action, notificationChannelIndex, vars);

                } catch (Exception e) {
                    // the action has no channel argument
                }

                if (TextUtils.isEmpty(notificationChannelId))
                    helper.onDefaultChannelNotification();

                String chanName;
                String chanDesc;

                if (TextUtils.isEmpty(notificationChannelId)) {
                    notificationChannelId = "super_tasker_notifications_created_by_me_the_developer";
                    chanName = ResourceUtil.getString(this, R.string.dc_user_notification);
                    chanDesc = ResourceUtil.getString(this, R.string.dc_user_notification_description);
                } else {
                    chanName = notificationChannelId;
                    chanDesc = "User created notification category";
                }

                boolean lightsEnabled = priority > 0;
                // The channel is created before the builder is given its ID and the notification
                // is posted.
                new NotificationChannelInfo(
                        notificationChannelId,
                        chanName,
                        chanDesc,
                        TaskerNotification.importanceOf(priority),
                        ledColour,
                        vibPattern,
                        ledPattern,
                        lightsEnabled,
                        Integer.valueOf(1),
                        lightsEnabled,
                        soundUri,
                        TaskerNotification.getUserChannelDefault()
                ).createChannel(this);

                nb.setChannelId(notificationChannelId);

                notRunnable.run();
            } else
                notRunnable.run();

            result = -1;
        }

        return result;
    }

    private void postNotification(Notification.Builder nb, boolean canSetIPackIcon, ActionArgIcon nI, int notID, CharSequence notTitle, CharSequence notText, PendingIntent pending, NotificationManager nm) {
        Notification note = AlarmReflection.notificationBuilder.build(nb);
        // Icon pack notifications go through the icon pack helper. All others are posted directly
        // under the same ID.
        if (canSetIPackIcon) {
            IpackUtil.sendNotification(this, nI.getPackageName(), notID, note, notTitle.toString(), notText.toString(), pending);

            sendPackNotification(notID, nI.getPackageName());
        } else {
            nm.notify(notID, note);
        }
    }

    private void addNotificationActions(Action action, Notification.Builder nb, int notID, boolean canSetIPackIcon, Bundle vars) {
        if (action.hasSubActions() && AlarmReflection.notificationBuilder.hasActions()) {
            final List<SubAction> subActions = action.getSubActions();
            int acctCnt = 0;
            for (SubAction sa : subActions) {
                PendingIntent btnPendingIntent = null;
                int resourceID = 0;
                String titleString = null;
                if (sa.hasTask()) {
                    // A button with a task sends a broadcast carrying the button's single action,
                    // wrapped in a new task, as an action bundle.
                    String recvClass = AppContext.getAppPackage() + ".ReceiverStaticInternal";
                    Intent vkIntent = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                    vkIntent.setClassName(getPackageName(), recvClass);

                    if (vars != null) {
                        // Local variables are copied, with %nbutton set to the button label, so
                        // the task can tell which button was pressed.
                        Bundle b2 = Utils.copyBundle(vars, action.getName());
                        VariableUtil.storeVariable(VariableUtil.buildVariable("nbutton", sa.getLabel()), null, b2);
                        vkIntent.putExtra("lvars", b2);
                    }

                    Task t = TaskerData.newTask();
                    t.addAction(sa.getAction());
                    vkIntent.putExtra("mcro", t.getAction(0).toBundle());

                    // The request code gives each button its own PendingIntent. For notification
                    // 25, the second button gets 25 * 3 + 90000 + 1 = 90076.
                    int taskReqCode = notID * 3 + 90000 + acctCnt;
                    // The bundle goes into the value bridge. Dismissing the notification fires a
                    // delete intent that clears the bridged item.
                    String idForExtra = ValueBridge.attachBundle(vkIntent, true);
                    if (idForExtra != null) {
                        nb.setDeleteIntent(new ClearBridgeItemNotification(this, idForExtra).getPendingIntent());
                    }
                    vkIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(), Integer.toString(taskReqCode), null));

                    int btnPendingIntentFlags = TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, vkIntent);
                    btnPendingIntent = PendingIntent.getBroadcast(this, taskReqCode, vkIntent, btnPendingIntentFlags);

                }

                ActionArgIcon sI = sa.getIcon();
                // An unset icon, or the scene layout placeholder icon, gives resource 0, meaning a
                // button without an icon.
                if ((sI == null) || sI.isUnset() || SceneLayouts.getIconResourceName().equals(sI.getName()))
                    resourceID = 0;
                else {
                    resourceID = Kid.isKidApp(this) ? sI.lookupResId(this, AppContext.getAppPackage()) : sI.getResId(this);
                }

                if (sa.hasLabel())
                    titleString = VariableUtil.resolveText(this, sa.getLabel(), false, false, true, false, null, vars);

                AlarmReflection.notificationBuilder.addAction(nb, resourceID, titleString, btnPendingIntent);

                if (canSetIPackIcon)
                    nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.hd_zzz_note_navigation_expand));

                acctCnt++;
            }
        }
    }

    /**
     * Returns null when priority cannot be set or the code is not handled; otherwise returns the
     * priority that was applied.
     */
    private Integer applyNotificationPriority(Action action, Notification.Builder nb, Bundle vars) {
        if (AlarmReflection.notificationBuilder.hasPriority()) {
            int notCode = action.getEventCode();

            int numIntArgIndex = -1;

            switch (notCode) {
                case ActionSpecs.NOTIFY:
                case ActionSpecs.NOTIFY_VIBRATE:
                case ActionSpecs.NOTIFY_SOUND:
                    numIntArgIndex = 5;
                    break;

                case ActionSpecs.NOTIFY_LED:
                    numIntArgIndex = 6;
                    break;

                default:
                    TaskerLog.logError("E", "unhandled not code: " + notCode);
            }

            if (numIntArgIndex > -1) {
                int numberArgInt = evaluateArgOrZero(action, numIntArgIndex, vars);
                // A zero argument means the spec default. The priority is the value minus the spec
                // minimum minus 2, so min..min+4 maps to -2..2. With min 1 and value 3 the
                // priority is 0.
                int argValue = numberArgInt == 0 ? ActionSpecs.getIntArgDefault(notCode, numIntArgIndex) : numberArgInt;

                int minValue = ActionSpecs.getIntArgMin(notCode, numIntArgIndex);

                int countOffset = 2;
                Integer priority = argValue - minValue - countOffset;
                AlarmReflection.notificationBuilder.setPriority(nb, priority);
                return priority;
            }
        }
        return null;
    }

    /**
     * Returns true only when playback actually started. Everything runs under musicLock; Java
     * monitors are reentrant, so the nested block on the same lock does not block.
     */
    private boolean playMusicFile(File file, int timeOffSeconds, boolean localLooping, int streamType) {
        final FileEntry f = FileWrapperKt.getFileWrapper(file, this);

        synchronized (musicLock) {
            VariableUtil.resetMusicVariables(this);

            // check file exists
            if (!f.canRead()) {
                TaskerLog.logWarning("E", "musicplay: file doesn't exist: " + f.getPath());

                stopMediaPlayer(this, true, "pmf1");

                return false;
            }

            final FileInputStream fis = f.openFileInputStream();

            if (mediaPlayer == null) {
                TaskerLog.logInfo("E", "init mediaplayer creation");

                // The player is created on the handler's thread. This thread polls every 200 ms
                // for up to 10 seconds, or until cancelled.
                mediaPlayerHandler.sendEmptyMessage(0);

                TaskerLog.logInfo("E", "wait for mediaplayer creation");

                synchronized (musicLock) {
                    long startTime = System.currentTimeMillis();
                    while (!cancelled && (System.currentTimeMillis() - startTime < 10000)) {
                        synchronized (mediaLock) {
                            if (mediaPlayer != null)
                                break;
                        }
                        waitMillis(200);
                    }

                    if (mediaPlayer != null) {
                        // Listeners are attached only when the player appeared within the wait.
                        mediaPlayer.setOnCompletionListener(player -> onMusicCompletion(fis, player));
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> ExecuteService.this.onMusicError(mp, what, extra));
                    }
                }
            } else {
                stopMediaPlayer(this, false, "pmf2");
                // the reused player closes this file's stream when it completes
                mediaPlayer.setOnCompletionListener(player -> onMusicCompletion(fis, player));
            }

            // A cancelled single-file play stops here. Directory playback continues despite the
            // cancel flag.
            if (cancelled && (musicDir == null)) {
                TaskerLog.logInfo("E", "playMusicFile: time to leave, not playing dir, abort");
                stopMediaPlayer(this, true, "pmf3");
                Utils.closeQuietly(fis);
                return false;
            }

            if (mediaPlayer == null) {
                TaskerLog.logWarning("E", "no media player");
                Utils.closeQuietly(fis);
                return false;
            }

            mediaPlayer.setLooping(localLooping);
            mediaPlayer.setAudioStreamType(streamType);

            try {
                // Without an open stream, the player reads the file by path.
                if (fis == null)
                    mediaPlayer.setDataSource(f.toString());
                else {
                    mediaPlayer.setDataSource(fis.getFD());
                }

                mediaPlayer.prepare();

                if (timeOffSeconds > 0) {
                    final int timeOff = timeOffSeconds * 1000;  // seconds to milliseconds
                    // A start offset past the track length only warns, and the track plays from
                    // the beginning.
                    if (timeOff > mediaPlayer.getDuration())
                        notifyWarningResource(R.string.fi_seek);
                    else {
                        if (AndroidVersions.isAtLeastApi26()) {
                            mediaPlayer.seekTo(timeOff, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo(timeOff);
                        }
                    }
                }

                mediaPlayer.start();
            } catch (IllegalStateException e) {
                TaskerLog.logWarning("E", "playmusic: illegal state: " + e.toString());
                // Any failure releases and drops the player, so the next call creates a new one.
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IOException e) {
                TaskerLog.logWarning("E", "playmusic: IO exception: " + e.toString());
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalArgumentException e) {
                TaskerLog.logWarning("E", "playmusic: bad argument: " + e.toString());
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (mediaPlayer != null) { // not else of try
                VariableUtil.setTrackVariable(this, getTrackTitle(f.getRawFile()));

                if (continuous) {
                    List<File> files = musicFiles;
                    // In continuous mode, the title of the file at index trackIndex is announced,
                    // provided the index is within the list.
                    if ((files != null) && (files.size() > 0) && (trackIndex < files.size()))
                        sendNotification(null, getTrackTitle(files.get(trackIndex)), 1);
                }

                TaskerLog.logInfo("E", "playmusic: started track: " + f.getPath());

                return true;
            } else {
                TaskerLog.logWarning("E", "playmusic: failed to init music player for " + f.toString());
                Utils.closeQuietly(fis);
            }
        }

        return false;
    }

	private void onMusicCompletion(FileInputStream inputStream, MediaPlayer player)
	{
		// Runs under musicLock so mediaPlayer and musicDir can't change partway through.
		synchronized (musicLock)
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ie)
				{
					TaskerLog.logInfo("E", "playMusicFile: inputStream couldn't close");
				}
			}

			TaskerLog.logInfo("E", "playMusicFile: onCompletion: have player: " + (mediaPlayer != null));

			if (mediaPlayer != null)
			{
		   		VariableUtil.updateMusicState(this);
		   		
		   		// With no directory, this was single-file playback: the "Music" wait is removed
		   		// and the player released. Otherwise the same player moves on to the next track.
		   		if (musicDir == null)
		   		{
			        TaskerLog.logInfo("E", "no playing dir, release");        
			        removeWait("Music");
			        mediaPlayer.release();
			        mediaPlayer = null;
		   		}
		   		else
		   		{
			        TaskerLog.logInfo("E", "start dir player loop");        
			        playTrackLoop();
		   		}
			}
		}
	}

	/**
	 * Returning false makes MediaPlayer go on to call its completion listener, if one is set.
	 */
	private static boolean onMusicError(MediaPlayer mediaPlayer, int what, int extra)
	{
		TaskerLog.logWarning("E", "playMusicFile: media player onError: " + what + "," + extra);
        return false;
    }

    // pick tracks until one of them starts playing
    private void playTrackLoop()
    {
    	if (pickTrack())
		while (!playMusicFile(musicFiles.get(trackIndex), 0, false, AudioManager.STREAM_MUSIC))     // loop past all tracks that won't load
    	{
    		if (!pickTrack())
    			break;
    	}
    }

    private boolean pickTrack()
    {
    	// playedIndex counts the tracks picked in this run, not a list position. Shuffle may
    	// repeat tracks within that count.
    	if (playedIndex >= musicFiles.size())
    		return false;

		if (shuffleMusic)
    	{
			// spin until the pick differs from the current track
    		Random ri = new Random();
    		
    		if (musicFiles.size() > 1)
    		{ 
    			int newIndex = trackIndex;
    			// Redraws until the pick differs from the current track, so no track plays twice
    			// in a row. This is only done with two or more files; with one file the loop could
    			// never end.
    			while (newIndex == trackIndex)
    				newIndex = ri.nextInt(musicFiles.size());
    			trackIndex = newIndex;
    		}
    		else
    			trackIndex = 0;
    	}
		else
			trackIndex = ++trackIndex % musicFiles.size();        
		
		playedIndex++;
        TaskerLog.logInfo("E", "picktrack: track no " + playedIndex + " index: " + trackIndex + " name " + musicFiles.get(trackIndex).getName() + " count now: " + playedIndex);
        
        return true;
    }

	public String queryMediaColumn(File file, String column, int d)
    {
		String value = Utils.queryColumn(getContentResolver(), 
    							  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    							  "_data", file.toString(), column);
		
		// d of -1 means no fallback. Otherwise d is a string resource used when the media store
		// has no value.
		if (d != -1 && TextUtils.isEmpty(value))
			value = ResourceUtil.getString(this, d, new Object[0]);
    	
    	return value;
    }

    private String getTrackTitle(File file)
    {
		// see if Android knows this file
		
		String title = queryMediaColumn(file, MediaStore.Audio.Media.TITLE, -1);

		// Falls back to the file name minus the extension as returned by getExtension(fileName,
		// true).
		if (TextUtils.isEmpty(title))
		{					            	
			// otherwise use the file name without its extension
			
			String fileName = file.getName();
			
			String ext = Utils.getExtension(fileName, true);
				title = fileName.substring(0, fileName.length()-ext.length()); // stem
		}
		
		return title;
    }

    private boolean requestSpeechAudioFocus(int audioStream)
    {
    	AudioManager am = (AudioManager) ServiceUtil.getSystemService(this, Context.AUDIO_SERVICE, "E", "saf");
    	if (am != null)
    	{
    		audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    		{
    		    @Override
    		    public void onAudioFocusChange(int focusChange)
    		    {
    		    	ExecuteService.this.onFocusChange(focusChange);
    		    }
    		};
	
    	    // Requests transient, duckable focus. On denial the listener is dropped and false is
    	    // returned. With no AudioManager, speech proceeds without focus.
    	    if (am.requestAudioFocus(audioFocusChangeListener, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    	    {
    	    	TaskerLog.logInfo("E", "audio focus denied, stop");
    	    	
    	    	abandonSpeechAudioFocus();
    	    	return false;
    	    }
    	}
    	
    	return true;
    }

    private void onFocusChange(int focusChange)
    {
    	TaskerLog.logInfo("E", "focusChange: " + focusChange);
    	// Any loss of focus, even a transient or duckable one, ends the utterance as if it had
    	// completed. Gaining focus is ignored.
    	switch (focusChange)
    	{
    	case AudioManager.AUDIOFOCUS_GAIN:
    		break;
    	case AudioManager.AUDIOFOCUS_LOSS:
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    		onUtteranceCompleted("lostFocus", null, false);
    		break;
    	}
    }

    private volatile int ttsStatus;

    private void setTtsStatus(int newStatus, String source)
    {
    	TaskerLog.logInfo("E", "set TTSStatus to " + newStatus + " by " + source);
    	ttsStatus = newStatus;
    }

	/*
	 * returns -3 on failure, -1 when waiting for speech to finish, -5 when not waiting
	 */
	private int doSpeech(String taskLabel,
			 		   	 Action action, String toSpeak, 
			 		     String localeString, float speechPitch, float speechSpeed,
			 		     Bundle localVariables)
	{
		// Starts as failure, so any path that doesn't reach a successful speak or synth returns
		// -3.
		int result = -3;
		
		final String logHeader = taskLabel + ": ";
		
		// Action 559 speaks aloud; any other code synthesizes to a file. Argument positions differ
		// between the two modes.
		boolean speak = (action.getEventCode() == ActionSpecs.SAY);
		boolean speechGroup = action.getBoolArg(speak ? 7 : 6).evaluate(this, localVariables);

        onUtteranceCompleted(logHeader + ".speechStart", null, false);

		// arg 2 is the stream when speaking, the file otherwise
		int audioStream = speak ? action.getIntArg(2).getLiteralValue() : -1;
		boolean requestAudioFocus = getBooleanArg(action, 5, localVariables);
		
		boolean networkTTS = (speak && getBooleanArg(action, 6, localVariables)) ||
				(!speak && getBooleanArg(action, 5, localVariables));

        Integer maxSpeechLen = null;
	
        if (AlarmReflection.Tts.hasMaxSpeechLength())
        	maxSpeechLen = AlarmReflection.Tts.getMaxSpeechLength();
		
		// The text is cut to the engine limit. For example, with a limit of 4000, a 5000-character
		// text keeps its first 4000 characters.
		if (maxSpeechLen != null && maxSpeechLen > 0)
		{
			if (toSpeak.length() > maxSpeechLen)
			{
 				toSpeak = toSpeak.substring(0, maxSpeechLen);
				TaskerLog.logWarning("E", logHeader + "speech exceeds engine max chars (" + maxSpeechLen + ") truncated");
			}
		}

		// Accepts "engine:voice", for example "myengine:de-DE". Any other number of colons keeps
		// the default engine and uses the whole string as voice data.
		boolean engineSpec = localeString.contains(":");

		String engine = "default";
		String voiceData = localeString;
		if (engineSpec)
		{
			TaskerLog.logInfo("E", logHeader + "spec: " + localeString + " contains :");

			String[] parts = localeString.split(":");
			if (parts == null || parts.length != 2)
			{
				TaskerLog.logWarning("E", logHeader + "bad split engine:voice format");
			}
			else
			{
				engine     = parts[0];
                voiceData = parts[1];
			}
		}
		
		TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int onInitStatus)
			{
				TaskerLog.logInfo("E", logHeader + "got TTS init, status: " + onInitStatus);
		        setTtsStatus(onInitStatus, "on init listener");
			}
		};

		boolean defaultEngine = engine == null || engine.equals("default");
		TaskerLog.logInfo("E", logHeader + " engine: " + engine + " locale data: " + voiceData + " default engine: " + defaultEngine);

		// -34234: init not yet reported by the engine
		setTtsStatus(-34234, "doSpeech: init");

		if (defaultEngine)   
		{
			textToSpeech = new TextToSpeech(getApplicationContext(), initListener);
		}
		else
		{
			textToSpeech = new TextToSpeech(getApplicationContext(), initListener, engine);
		}
		
		long startTime = System.currentTimeMillis();
        TaskerLog.logInfo("E", logHeader + "start init loop");

		// Polls every 50 ms, for up to 20 s, for the init listener to replace the pending value,
		// or until cancelled.
		while ((ttsStatus == -34234) && 
			   ((System.currentTimeMillis() - startTime) < 1000 * 20) &&
               !cancelled)
			  
			waitMillis(50);

		long elapsedTime = System.currentTimeMillis() - startTime;

		TaskerLog.logInfo("E", logHeader + "oof: status; " + ttsStatus + " elapsed: " + elapsedTime);
            
		if (cancelled)
        {
			TaskerLog.logInfo("E", logHeader + "skipping speech, time to leave");
			result = -3;
        }
		else if (ttsStatus == -34234)
		{
			// Init timed out; the status gets its own value, distinct from "pending".
			setTtsStatus(-34235, "doSpeech: post init");
			notifyErrorResource(R.string.fi_tts_init, new Object[0]);
			result = -3;
		}
		else if (ttsStatus != TextToSpeech.SUCCESS)
		{
			notifyErrorResource(R.string.fi_tts_init_failed, new Object[0]);
			result = -3;
		}
        else
	    {
	      	Locale locale = null;

        	// "default" takes the engine's current language, then the configuration locale if the
        	// engine has none.
        	if (voiceData.equals("default"))
	        {
	            TaskerLog.logInfo("E", logHeader + "acquire engine lang loop");

	        	locale = textToSpeech.getLanguage();
	            if (locale == null)
	            {
		            TaskerLog.logInfo("E", logHeader + "null locale from tts, use system config");
		        
                    locale = getFallbackLocale();
	            }
	        }
	        else
	        {
	            // A hyphenated form such as "en-US" is parsed into language and country; anything
	            // else is taken as a bare language code.
	            if (voiceData.contains("-"))
	            	locale = StringUtilsKt.toLocale(voiceData);
	            else
	            	locale = new Locale(voiceData);
	        }

	        TaskerLog.logInfo("E", logHeader + "tts engine: " + engine + " voice data: " + voiceData + " loclang: " + locale.getLanguage());
        
	        HashMap<String, String> hm = new HashMap<String, String>();

	        // The locale must be available at language, country or variant level. An engine
	        // exception counts as not usable.
	        if (!isLocaleUsable(textToSpeech, locale))
	    		notifyErrorResource(R.string.fi_tts_bad_locale, new Object[] { localeString + " = " + engine + ":" + locale.toString() });
	        else
	        {
		    	textToSpeech.setPitch(speechPitch);
		        textToSpeech.setSpeechRate(speechSpeed);
				
		    	if (networkTTS)
		    		hm.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, String.valueOf(true));

		    	boolean completedListenerRegistered = registerUtteranceListener(textToSpeech);
        
		    	// Speech is only started when some completion listener is registered; otherwise
		    	// result stays -3.
		    	if (!completedListenerRegistered)
		            TaskerLog.logError("E", logHeader + "failed to register completion/progress listener");
		        else
	            {
		            int status = textToSpeech.setLanguage(locale);
		        
		            TaskerLog.logInfo("E", logHeader + "set locale to " + locale.toString() + ", support status: " + status);
		                
		            // The spoken text itself serves as the utterance id.
		            hm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, toSpeak);
		                
		            if (speak)
		            {
		        	    hm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));

		            	// Speaks only when focus isn't wanted or is granted. A denial returns -3
		            	// at once.
		            	if (!requestAudioFocus || requestSpeechAudioFocus(audioStream))
		            	{
		        	        if (textToSpeech.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, hm) != TextToSpeech.SUCCESS)
		        	        {
		        	        	notifyErrorResource(R.string.fi_tts_failed, new Object[0]);
		        			    result = -3;					
			        		}
		            		else
		                	{
				               TaskerLog.logInfo("E", logHeader + "made succesful call to speak()");
				               lastSpeechTime = System.currentTimeMillis();
				               result = -1;
		                	}	
		            	}
		            	else
		            		return -3;
		        	}
		        	else
                    {
	                    // synth to file
	                    File file = getSdFile(VariableUtil.replaceVariables(this, action.getStringArg(2).getValue(), localVariables), action.getLabel(), false, true, false);
	        	
			        	if (file == null)
			        		result = -3;
			        	else
			        	{
				            int synthStatus = textToSpeech.synthesizeToFile(toSpeak, hm, file.toString());
		                
				            if (synthStatus != TextToSpeech.SUCCESS) 
		                	{
				            	notifyErrorResource(R.string.fi_tts_failed, new Object[0]);
		        			    result = -3;
		                	}
		                	else
		                	{
				               lastSpeechTime = System.currentTimeMillis();
				               result = -1;
		                	}
			        	}
		            }
	            }
	        }
	    }

		// On success, builtin variable 76 gets the text. With speechGroup set, -5 tells the caller
		// not to wait; otherwise a "Speech Group" wait is started and -1 returned.
		if (result == -1)
		{
			VariableUtil.setBuiltinVariable(this, 76, toSpeak);

            if (speechGroup)
            	result = -5;
            else
            {
            	result = -1;
	        	startWait("Speech Group");
            }
		}
		else
		{
			// On every failure the engine reference is dropped. It is shut down only in
			// save-memory mode.
			TaskerLog.logInfo("E", logHeader + "not started, shutdown");

	    	if (Settings.isSaveMemory(this))
	    	{
	        	helper.shutdownTts(textToSpeech);	
	    	}

	    	textToSpeech = null;
	    	outputFile = null;
	    	
	    	abandonSpeechAudioFocus();
		}
		
		return result;
	}

	private boolean registerUtteranceListener(TextToSpeech tts)
	{
    	boolean completedListenerRegistered = false;

    	// The progress listener is preferred. The completed listener is tried only when the
    	// progress listener is unavailable or its setup threw. Both listener classes are loaded by
    	// name from the code package and given this service's handler.
    	if (AlarmReflection.Tts.hasProgressListener())
    	{
    		Class<?> ttsListenerClass = AlarmReflection.classForName(AppContext.getCodePackage() + ".MyUtteranceProgressListener");
		    
    		try
    		{
    			Object ttsListener = ttsListenerClass.newInstance();
    			Method setHandler = AlarmReflection.getMethod(ttsListenerClass, "setHandler", new Class[] { Handler.class });
    			AlarmReflection.invoke(setHandler, ttsListener, -1, ttsHandler);
           				           		
    			AlarmReflection.Tts.setProgressListener(tts, ttsListener);
    			completedListenerRegistered = true;
    		}
    		catch (Exception e)
    		{
    			TaskerLog.logErrorThrowable("E", "setProgressListener", e);
    			completedListenerRegistered = false;
    		}
	    }

    	if (!completedListenerRegistered && AlarmReflection.Tts.hasCompletedListener())
    	{
    		Class<?> ttsListenerClass = AlarmReflection.classForName(AppContext.getCodePackage() + ".MyUtteranceCompletedListener");

    		try
	        {
        		Object ttsListener = ttsListenerClass.newInstance();

        		Method setHandler = AlarmReflection.getMethod(ttsListenerClass, "setHandler", new Class[] { Handler.class });
        		AlarmReflection.invoke(setHandler, ttsListener, -1, ttsHandler);

        		int status = AlarmReflection.Tts.setCompletedListener(tts, ttsListener);
        		if (status == TextToSpeech.SUCCESS) 
        			completedListenerRegistered = true;
        		else 
               		TaskerLog.logError("E", "failed to register for utterance completed");
        	}
    		catch (Exception e)
    		{
        		TaskerLog.logErrorThrowable("E", "setCompletedListener", e);
    		}
    	}
    	
		return completedListenerRegistered;
	}

	private boolean isLocaleUsable(TextToSpeech tts, Locale locale)
	{
        int availableResult = -1;

	    try
        {
        	availableResult = tts.isLanguageAvailable(locale);
        }
        catch (Throwable e) 
        {
        }
	
        TaskerLog.logInfo("E", "tts: loc " + locale.toString() + " available: " + availableResult);
        
        return availableResult == TextToSpeech.LANG_AVAILABLE
		    || availableResult == TextToSpeech.LANG_COUNTRY_AVAILABLE
		    || availableResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
	}

	private Locale getFallbackLocale()
	{
    	Locale locale = LocaleUtil.getLocale(getResources().getConfiguration());
        
        if (locale == null)
        {
        	TaskerLog.logInfo("E", "tts: still no locale, use eng-usa");                    			
        	locale = new Locale("en", "US");
        }
                		
        return locale;
	}

    private void playMusicDir(String path, String root, Action action, Bundle bundle) {
        File dir = getSdFile(root, path, true, false, true);
        if(dir == null) {
            this.notifyWarningResource(R.string.fi_dir_not_exist, new Object[]{path, root});
        } else {
            synchronized(musicLock) {
                // Asking for the current directory again only resets once every track has been
                // played, which is when playedIndex equals the list size. Afterwards musicDir is
                // null, so playback does not restart.
                if(musicDir != null && musicDir.equals(dir)) {
                    if(playedIndex == musicFiles.size()) {
                        this.resetMusicState();
                        // musicLock is already held here. Java monitors are reentrant, so this
                        // nested block does not block.
                        synchronized(musicLock) {
                            stopMediaPlayer(this, true, "doMusicPlayDir");
                        }
                    }
                } else {
                    try {
                        Integer maxFiles = runWithDefaults(action, 5, bundle);
                        if(maxFiles != null) {
                            boolean shuffle = action.getBoolArg(3).evaluate(this, bundle);
                            boolean subdirs = action.getBoolArg(1).evaluate(this, bundle);
                            boolean audioOnly = action.getBoolArg(2).evaluate(this, bundle);
                            // The limit is applied while listing only when not shuffling, and a
                            // limit of 0 means no limit. A shuffle must see every file so that its
                            // random trim covers the whole directory.
                            musicFiles = Utils.getFileList(dir, subdirs, audioOnly, maxFiles.intValue() != 0 && !shuffle?maxFiles.intValue():Integer.MAX_VALUE, 0);
                            // when shuffling, trim the full list randomly down to the limit
                            if(shuffle && maxFiles.intValue() > 0) {
                                Random random = new Random();

                                // Random entries are removed until the limit is met. For example,
                                // 50 files with a limit of 10 loses 40 random files.
                                while(musicFiles.size() > maxFiles.intValue()) {
                                    musicFiles.remove(random.nextInt(musicFiles.size()));
                                }
                            }
                        }
                    } catch (OutOfMemoryError error) {
                        this.notifyWarningResource(R.string.fi_oom_file_list, new Object[]{path});
                    }

                    if(musicFiles != null) {
                        // An empty listing reports an error and leaves the previous playback state
                        // untouched.
                        if(musicFiles.size() == 0) {
                            this.notifyErrorResource(R.string.fi_no_files, new Object[]{dir});
                        } else {
                            musicDir = dir;
                            // shuffleMusic is read from the same argument as the shuffle option above.
                            shuffleMusic = action.getBoolArg(3).evaluate(this, bundle);
                            trackIndex = -1;
                            continuous = action.getBoolArg(4).evaluate(this, bundle);
                            playedIndex = 0;
                        }
                    }
                }

                if(musicDir != null) {
                    this.playTrackLoop();
                }

            }
        }
    }

    private void sendMusicCommand(int cmdIndex) {
        TaskerLog.i("E", "WIDGET CONTROL index " + cmdIndex);
        String[] commands = ResourceUtil.getStringArray(this, R.array.actionedit_array_action_choices_mediaplayer_commands);
        Intent intent = new Intent("com.android.music.musicservicecommand");
        // cmdIndex must be a valid index into the string array resource.
        intent.putExtra("command", commands[cmdIndex]);
        // This value is Intent.FLAG_RECEIVER_REGISTERED_ONLY, so only receivers registered at
        // runtime get the command.
        intent.addFlags(1073741824);
        this.sendBroadcast(intent);
    }

    // Maps a media command index to the key code sent for it.
    private int keyCodeFor(int cmdIndex) {
        // Indexes 1 and 5 use fixed codes instead of table entries. Any other index must lie
        // within mediaKeyCodes, which has 8 entries.
        return cmdIndex == 1?127:(cmdIndex == 5?126:mediaKeyCodes[cmdIndex]);
    }

    private void resetMusicState() {
        musicFiles = null;
        musicDir = null;
    }

    private void buttonMediaControl(int command, AppTarget context) {
        if(command == 1) {
            AudioManager audioManager = (AudioManager)ServiceUtil.getService(this, "audio", "E", "dmcvb");
            // Command 1 is dropped when no music is playing. If the audio service is unavailable,
            // the key is sent anyway.
            if(audioManager != null && !audioManager.isMusicActive()) {
                TaskerLog.i("E", "buttonMediaControl: music not active, don\'t toggle pause");
                return;
            }
        }

        int keyCode = this.keyCodeFor(command);
        String targetPackage = null;
        if(context != null && context.hasTargetPackage()) {
            targetPackage = context.getTargetPackage();
        }

        TaskerLog.i("E", "BUTTON CONTROL index " + command + " code " + keyCode);
        long uptime = SystemClock.uptimeMillis();
        // Both events share one down time, set 1 ms before the up event, so the pair forms a
        // single press.
        long downTime = uptime - 1L;
        ServiceUtil.sendMediaKey(this, targetPackage, downTime, downTime, 0, keyCode, 0);
        ServiceUtil.sendMediaKey(this, targetPackage, downTime, uptime, 1, keyCode, 0);
    }

    private SharedPreferences getStringPrefs() {
        return getSharedPreferences(AppConstants.STRING_PREFS_NAME, 0);
    }

    // The notification id carries an icon of the pack, so it is cancelled through the pack.
    private void sendPackNotification(int id, String packageName) {
        setVar(id, packageName);
    }

    public boolean hasVar(int i) {
        return getStringPrefs().contains(String.valueOf(i));
    }

    public void removeVar(int i) {
        // commit() writes synchronously, so a read straight after sees the change.
        getStringPrefs().edit().remove(String.valueOf(i)).commit();
    }

    public String getVar(int i) {
        return getStringPrefs().getString(String.valueOf(i), (String) null);
    }

    public void setVar(int i, String str) {
        getStringPrefs().edit().putString(String.valueOf(i), str).commit();
    }

    public void clearVars() {
        getStringPrefs().edit().clear().commit();
    }

    private SharedPreferences getIntPrefs() {
        return getSharedPreferences(AppConstants.INT_PREFS_NAME, 0);
    }

    public boolean hasIntVar(String str) {
        return getIntPrefs().contains(str);
    }

    private int maxIntVarValue() {
        int i = 0;
        int intValue;
        for (Object next : getIntPrefs().getAll().entrySet()) {
            // Every entry in the int store is read as an Integer, so only ints may be stored
            // there. The maximum starts at 0, so an empty store, or one with only negative values,
            // gives 0.
            intValue = ((Integer) ((Map.Entry) next).getValue()).intValue();
            if (intValue <= i) {
                intValue = i;
            }
            i = intValue;
        }
        return i;
    }

    public void removeIntVar(String str) {
        getIntPrefs().edit().remove(str).commit();
    }

    public int getIntVar(String str) {
        // A missing key reads as -1, so a stored -1 looks the same as no value.
        return getIntPrefs().getInt(str, -1);
    }

    public void setIntVar(String str, int i) {
        getIntPrefs().edit().putInt(str, i).commit();
    }

    public void clearIntVars() {
        getIntPrefs().edit().clear().commit();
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

    private int toggleAudioSetting(String logPrefix, int taskActionCode, int performValue) {
        // Codes 258 and 256 report -5 on success and every other code reports -1. Failure is -3
        // either way.
        int okResult = (taskActionCode != ActionSpecs.VIBRATE_ON_NOTIFY && taskActionCode != ActionSpecs.VIBRATE_ON_RINGER) ? -1 : -5;
        AudioManager am = (AudioManager) ServiceUtil.getSystemService(this, Context.AUDIO_SERVICE, "E", "dbaa");
        int result = -3;

        if (am == null) {
            notifyErrorResource(R.string.err_no_audio_manager);
        } else {
            String setValue = null;
            int setId;
            int curValue;

            // Each branch reduces the current state to 0 or 1 so that toggleWithPostState always
            // gets a boolean-like value.
            if (taskActionCode == ActionSpecs.BLUETOOTH_VOICE) {
                curValue = am.isBluetoothScoOn() ? 1 : 0;
                setId = -1;
            } else if (taskActionCode == ActionSpecs.SPEAKERPHONE) {
                curValue = am.isSpeakerphoneOn() ? 1 : 0;
                setId = -1;
            } else if (taskActionCode == ActionSpecs.MICROPHONE_MUTE) {
                curValue = am.isMicrophoneMute() ? 1 : 0;
                setId = -1;
            } else {
                if (taskActionCode == ActionSpecs.VIBRATE_ON_NOTIFY) {
                    setValue = "vibrate_when_notifying";
                    setId = 1;
                } else {
                    setValue = "vibrate_when_ringing";
                    setId = 0;
                }

                // From SDK 16 the vibrate flag is read from a system setting. Below that it comes
                // through reflection, and it counts as off (0) when the getter isn't there.
                if (Utils.sdkInt() >= 16) {
                    curValue = Utils.getSettingInt(getContentResolver(), setValue) == 1 ? 1 : 0;
                } else {
                    if (!AlarmReflection.VibrateReflection.isAvailable()) {
                        TaskerLog.logWarning("E", "no getVibrateSetting");
                        curValue = 0;
                    } else {
                        curValue = AlarmReflection.VibrateReflection.getVibrateSetting(am, setId) == 1 ?
                                1 : 0;
                    }
                }
            }

            int newValue = resolveToggle(curValue, performValue);

            // Nothing is written when the requested state already holds, and the success result is
            // still returned.
            if (curValue != newValue) {
                if (taskActionCode == ActionSpecs.BLUETOOTH_VOICE) {
                    am.setBluetoothScoOn((newValue == 1) ? true : false);
                } else if (taskActionCode == ActionSpecs.SPEAKERPHONE) {
                    am.setSpeakerphoneOn((newValue == 1) ? true : false);

                    if (com.fenvolia.taskerm.util.AndroidVersions.isAtLeastApi29())
                        helper.showNotification(com.fenvolia.taskerm.notification.TaskerNotification
                                .showWarning(this, "speakerphoneandroid10", getString(R.string.an_speakerphone_status), "Starting with Android 10 the Speakerphone action will no longer work on some devices due to internal Android changes. Unfortunately there's nothing Tasker can do about it,"));
                } else if (taskActionCode == ActionSpecs.MICROPHONE_MUTE) {
                    am.setMicrophoneMute((newValue == 1) ? true : false);
                } else if (Utils.sdkInt() >= 16) {
                    // A failed settings write returns -3 straight away, so the success result
                    // below is never reached.
                    if (!putSettingValue(logPrefix, setValue, (newValue == 1) ? 1 : 0))
                        return result;
                    // On API 29 and up, code 256 also writes ring_vibration_intensity, 2 for on
                    // and 0 for off. This happens only when the settings service is installed. Its
                    // outcome is discarded and does not change the result.
                    if (taskActionCode == ActionSpecs.VIBRATE_ON_RINGER && com.fenvolia.taskerm.util.AndroidVersions.isAtLeastApi29()) {
                        com.fenvolia.taskerm.securesettings.ValuedSetting valuedSetting =
                                new com.fenvolia.taskerm.securesettings.ValuedSetting(
                                        com.fenvolia.taskerm.securesettings.SettingsType.System,
                                        "ring_vibration_intensity",
                                        Integer.toString(newValue == 1 ? 2 : 0), false, 29, 999);
                        if (net.ixletro.android.tasker.TaskerSettingsKt.isSettingsServiceInstalled(this)) {
                            helper.requireSecureSetting(com.fenvolia.taskerm.securesettings.SecureSettings.enable(this, valuedSetting), ExecuteService::discardBoolean, ExecuteService::discardThrowable);
                        }
                    }
                } else if (AlarmReflection.VibrateReflection.isSetterAvailable()) {
                    AlarmReflection.VibrateReflection.setVibrateSetting(am, setId, (newValue == 1) ? 1 : 0);
                }
            }

            result = okResult;
        }

        return result;
    }

    private int sendUriMessage(String logPrefix,
                               int typeIndex,
                               String title,
                               int stream,
                               int pid,
                               String taskName)
    {
        int rc;

        int type = RingtoneUtils.getRingtoneType(typeIndex);
        // An empty title falls back to the ringtone type's default title.
        if (title.length() == 0)
            title = RingtoneUtils.getDefaultTitle(this, type);
        Uri uri = RingtoneUtils.getUri(this, type, title);
        if (uri == null)
        {
            rc = -3;
            TaskerLog.logWarning("E", logPrefix + "couldn't get Uri," +
                    " type " + type +
                    " title " + title);
        }
        else
        {
            TaskerLog.logInfo("E", logPrefix + "uri: " + (uri == null ? null : uri.toString()));

            // The Uri, the stream value under "stream", the pid and the task name travel
            // in the message bundle to ringtoneHandler.
            final Message message = ringtoneHandler.obtainMessage();
            final Bundle bundle = new Bundle();
            bundle.putString("uri", uri.toString());
            bundle.putInt("stream", stream);
            bundle.putInt("exeid", pid);
            bundle.putString("tname", taskName);
            message.setData(bundle);
            ringtoneHandler.sendMessage(message);
            rc = -1;
        }
        return rc;
    }

    private int startAudioRecord(String logPrefix, Action c_, Bundle contextDataForTask, Task task)
    {
        String recordFileName = evaluateArg(c_, 0, contextDataForTask);
        int type = getIntArg(c_, 4);
        // Type 4 shares the extension and output format of type 2.
        if (type == 4)
            type = 2;
        String ext = ActionSpecs.audioExtensions[type];
        int outputFormat = ActionSpecs.audioFormats[type];
        int encoder = helper.getAudioEncoder(outputFormat);

        boolean ok = true;
        // strip a known audio extension, the one for the chosen format is added below
        for (int i = 0; i < ActionSpecs.audioExtensions.length; i++)
        {
            if (recordFileName.endsWith("." + ActionSpecs.audioExtensions[i]))
            {
                // Only the first matching extension is stripped: "name.X" becomes "name" before
                // the chosen extension is added.
                recordFileName = recordFileName.substring(0,
                        recordFileName.length() - ActionSpecs.audioExtensions[i].length() - 1);
                break;
            }
        }

        File recordFile = getSdFile(recordFileName + "." + ext, logPrefix, false, true, false);
        int maxFileSizeK = runWithDefaults(c_, 2, contextDataForTask);
        int rc = -3;
        if (recordFile != null && maxFileSizeK != Integer.MAX_VALUE)
        {
            TaskerLog.logInfo("E", "record sync");
            // recorderLock guards the static mediaRecorder across concurrent record actions. An
            // existing recorder is reset and reused, not recreated.
            synchronized (recorderLock)
            {
                if (mediaRecorder == null)
                {
                    mediaRecorder = new MediaRecorder();
                    if (mediaRecorder == null)
                        notifyWarningResource(R.string.fi_no_media_recorder);
                    else
                        mediaRecorder.setOnErrorListener(this);
                }
                else
                    resetRecorder(false);

                if (mediaRecorder != null)
                {
                    String errMessage;
                    try
                    {
                        // MediaRecorder requires this order: audio source, then output format,
                        // then encoder and output file, then prepare, then start. Moving a setter
                        // across setOutputFormat throws IllegalStateException.
                        mediaRecorder.setAudioSource(c_.getInt(1).getValue());
                        if (outputFormat == 2 && encoder == 3)
                        {
                            mediaRecorder.setAudioEncodingBitRate(128000);
                            mediaRecorder.setAudioChannels(1);
                            mediaRecorder.setAudioSamplingRate(48000);
                        }
                        mediaRecorder.setOutputFormat(outputFormat);
                        mediaRecorder.setAudioEncoder(encoder);

                        // The size argument is in KiB: 500 gives 512000 bytes. Zero or negative
                        // sets no limit.
                        if (maxFileSizeK > 0)
                            mediaRecorder.setMaxFileSize((long) maxFileSizeK * 1024L);

                        // A file descriptor is preferred. The plain path is used only when none is
                        // available.
                        FileDescriptor descriptor = FileUtils.getFileDescriptor(recordFile, this);
                        if (descriptor != null)
                            mediaRecorder.setOutputFile(descriptor);
                        else
                            mediaRecorder.setOutputFile(recordFile.toString());

                        mediaRecorder.prepare();
                        // start() failures are caught apart so they are reported as a bad audio
                        // source, not a generic error.
                        try
                        {
                            mediaRecorder.start();
                            errMessage = null;
                        }
                        catch (RuntimeException re)
                        {
                            errMessage = CollectionUtil.formatString(R.string.fi_bad_audio_source, this, logPrefix);
                            if (c_.showErrors())
                                notifyErrorMessage(errMessage);
                            ok = false;
                        }
                    }
                    catch (Exception e)
                    {
                        errMessage = logPrefix + ": " + e.toString();
                        if (c_.showErrors())
                            TaskerLog.logError("E", errMessage);
                        ok = false;
                    }

                    if (!ok)
                    {
                        if (mediaPlayer != null)
                        {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        if (errMessage != null)
                            task.setErrorMessage(errMessage);
                        if (c_.showErrors())
                            notifyWarningResource(R.string.fi_init_media_recorder);
                    }
                    else
                        rc = -1;
                }
                else
                    rc = -1;
            }
        }
        return rc;
    }

    private int playMusic(String taskName, Action action, Bundle vars) {
		String name = evaluateArg(action, 0, vars);
		File file = getSdFile(name, taskName, true, true, false);

		int startSeconds = runWithFlags(action, 1, true, false, vars);
		int stream = getIntArg(action, 3);
		boolean wait = action.getBoolArg(4).evaluateBoolean(this, vars);

		// A startSeconds of Integer.MAX_VALUE means the arg gave no usable value; that, or a missing
		// file, returns -3.
		if (file != null && startSeconds != Integer.MAX_VALUE) {
			if (playMusicFile(file, startSeconds, action.getBoolArg(2).evaluateBoolean(this, vars), stream)) {
                int result;
                // When waiting, this returns -5 and stores getDelayMillis(99999) under "Music"
                // while holding the lastRunTimes lock. Otherwise it starts a timed wait and
                // returns -1.
                if (wait) {
                    result = -5;
					synchronized (lastRunTimes) {
						lastRunTimes.put("Music", getDelayMillis(99999));
						return result;
					}
				}
                result = -1;
				startTimedWait("Music", 99999);
				return result;
            }
            notifyErrorResource(R.string.fi_play_failed, new Object[] { taskName, getTrackTitle(file)});
		}

		return -3;

	}

    private int playBeep(String parameterPrefix, Action action, Bundle vars) {
        int result = -3;

        int freq = runWithFlags(action, 0, true, false, vars);
        int durMS = runWithFlags(action, 1, true, true, vars);
        int vol = runWithFlags(action, 2, true, true, vars);
        String doAtTime = evaluateArg(action, 4, vars);

        // Integer.MAX_VALUE from runWithFlags marks an argument that didn't evaluate; any one of
        // them skips the beep and returns -3.
        if (freq != Integer.MAX_VALUE &&
                durMS != Integer.MAX_VALUE &&
                vol != Integer.MAX_VALUE) {

            int mode = getIntArg(action, 3);

            TaskerLog.log("E", parameterPrefix + ": freq " + freq + " dur: " + durMS + " stream: " + mode);
            // Volume is narrowed to short, so values above 32767 wrap; 40000 becomes -25536.
            ToneGenerator ts = new ToneGenerator(freq, durMS, (short)vol);

            if(!TextUtils.isEmpty(doAtTime)) {
                Long doAtTimeNum = Utils.parseLong(doAtTime);
                if(doAtTimeNum == null) {
                    TaskerLog.error("E", "Do At Time must be a valid integer number, was " + doAtTime);
                    ts.release();
                    return -3;
                } else {
                    // Do At Time is an absolute time in ms on the GNSS clock and must be 0 to
                    // 60000 ms ahead. With the clock at 1,000,000 and a target of 1,030,000, this
                    // thread sleeps 30,000 ms before playing.
                    long timeToWait = doAtTimeNum - SystemClock.currentGnssTimeClock().millis();
                    if(timeToWait < 0L) {
                        TaskerLog.error("E", "Do At Time must be in the future, was " + (-timeToWait) + " ms in the past");
                        ts.release();
                        return -3;
                    } else {
                        if (timeToWait > 60000L) {
                            TaskerLog.error("E", "Do At Time must at most 1 minute in the future, was " + timeToWait + "ms in the future");
                            ts.release();
                            return -3;
                        } else {
                            try {
                                Thread.sleep(timeToWait);
                                TaskerLog.log("E", "Waiting " + timeToWait + "ms to do beep");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (ts.play(mode)) {
                TaskerLog.log("E", parameterPrefix + ": wait for track to finish");
                waitForMorseTone(ts, 100L);
                TaskerLog.log("E", parameterPrefix + ": done");
                result = -1;
            }

            // The tone is released whether or not play succeeded.
            ts.release();
        }

        return result;
    }

    /**
     * Returns -1 when the text has been played out or cancelled. Returns -3 when an argument
     * evaluated to Integer.MAX_VALUE, the text is empty, or a tone refused to play.
     */
    private int playMorse(final String name, final Action action, final Bundle scene) {
        // play the text of the action as morse code
        // with the supplied frequency, speed, volume and stream
        final int
            RC_ERROR = -3,
            RC_OK = -1,
            TEXT = 0,
            FREQ = 1,
            WPM = 2,
            VOLUME = 3,
            STREAM = 4;

        int localRC = RC_ERROR;

        int freq = runWithFlags(action, FREQ, true, false, scene);
        int wpm = runWithFlags(action, WPM, true, true, scene);
        int volume = runWithFlags(action, VOLUME, true, true, scene);

        if ((freq != Integer.MAX_VALUE) &&
                (wpm != Integer.MAX_VALUE) &&
                (volume != Integer.MAX_VALUE)) {
            final int stream = getIntArg(action, STREAM);
            volume = (short) volume;
            String message = evaluateArg(action, TEXT, scene);
            if (!TextUtils.isEmpty(message)) {
                // The two generators are built once and reused for every dot and dash. They are
                // released once after the loop, also after abort or cancel.
                final ToneGenerator
                    dotTone = new ToneGenerator(
                        freq,
                        MorseTable.duration(0, wpm),
                        (short) volume),
                    dashTone = new ToneGenerator(
                        freq,
                        MorseTable.duration(1, wpm),
                        (short) volume);

                // set when a tone could not be played
                boolean aborted = false;
                ToneGenerator tone;
                // Signs 0 and 1 are tones. Signs 2 to 4 are silent gaps timed by
                // MorseTable.duration at the same wpm. Other values are logged and skipped with no
                // pause.
                for (int sign : MorseTable.encode(message)) {
                    tone = null;
                    long delay = 0;
                    switch (sign) {
                        case 0:
                            tone = dotTone;
                            break;
                        case 1:
                            tone = dashTone;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            delay = MorseTable.duration(sign, wpm);
                            break;
                        default:
                            TaskerLog.logError("E",name + ": unknown morse sign: " + sign);
                            break;
                    }

                    if (tone != null) {
                        if (tone.play(stream)) {
                            // Waits until the tone reports finished or its own length has passed,
                            // checking every 7 ms.
                            waitForMorseTone(tone, 7L);
                        } else {
                            aborted = true;
                            break;
                        }
                    } else if (delay != 0) {
                        waitMillis(delay);
                    }

                    // Checked after every sign, so a stop takes effect within one tone or gap.
                    if (cancelled) {
                        break;
                    }
                }
                dotTone.release();
                dashTone.release();

                if (!aborted) {
                    localRC = RC_OK;
                }
            }
        }
        return localRC;
    }

    /**
     * The length deadline ends the wait even if isFinished never turns true. A 60 ms tone polled
     * every 7 ms ends after at most 9 waits.
     */
    private void waitForMorseTone(ToneGenerator tone, long w) {
        final long
            toneLength = tone.getLength(),
            toneStarted = System.currentTimeMillis();

        while (
                (!cancelled) &&
                (!tone.isFinished()) &&
                (System.currentTimeMillis() < toneStarted + toneLength)) {
            waitMillis(w);
        }
    }

  private int cancelNotification(Action action, String nid, Bundle taskVars) {
    int status = -1;

    NotificationManager nm = (NotificationManager) ServiceUtil.getService(this, Context.NOTIFICATION_SERVICE, "E", "execn");
    if (nm == null) {
      notifyErrorResource(R.string.err_no_notification_manager, new Object[0]);
      status = -3;
    } else {
      // An empty id refreshes all notifications. An unknown id returns -1 and warns only when
      // argument 1 is set.
      if (nid.length() == 0) {
        refreshNotifications(nm);
      } else {
        int id = getIntVar(nid);
        // getIntVar returns -1 for an unknown id. The stored id is removed before the notification
        // is updated.
        if (id != -1) {
          removeIntVar(nid);
          updateNotification(nm, id);
        } else if (action.getBoolArg(1).evaluateBool(this, taskVars)) {
          notifyWarningResource(R.string.fi_unknown_notification, new Object[]{nid});
        }
      }
    }
    return status;
  }

    /**
     * Argument 0: 1 is vibrate, 2 is silent, and any other value is normal. Returns -3 only when
     * AudioManager is unavailable.
     */
    private int setRingerMode(
        String logPrefix,
        Action action
    ) {
        int result = -1;
        AudioManager audioManager =
            (AudioManager) ServiceUtil.getServiceOrLog(this, Context.AUDIO_SERVICE, "E", "exesm");
        if(audioManager==null) {
            warnCantGetSystemService(R.string.err_no_audio_manager, new Object[0]);
            result = -3;
        }
        else {
            int newRingerMode;
            switch(action.getIntArg(0).getValue()) {
                case 1: newRingerMode = AudioManager.RINGER_MODE_VIBRATE; break;
                case 2: newRingerMode = AudioManager.RINGER_MODE_SILENT; break;
                default: newRingerMode = AudioManager.RINGER_MODE_NORMAL; break;
            }
            TaskerLog.logInfo(
                "E",
                logPrefix + ": " +
                    VariableUtil.ringerModeName(audioManager.getRingerMode()) +
                    " -> " + VariableUtil.ringerModeName(newRingerMode)
            );
            // From Lollipop on, silent is reached by setting the interruption filter to priority
            // instead of calling setRingerMode.
            if(Utils.isLollipopOrLater()){
                if (newRingerMode == AudioManager.RINGER_MODE_SILENT) {
                    TaskerLog.logInfo("E", "lollipop compat, set filter to priority");
                    DoNotDisturb.setFilter(
                        this,
                        NotificationManager.INTERRUPTION_FILTER_PRIORITY
                    );
                } else {
                    // Read before the ringer change because setRingerMode can change the
                    // interruption filter. The saved value is written back after the change.
                    int current = DoNotDisturb.getFilter(this);
                    TaskerLog.logInfo("E", "current filter " + current);
                    audioManager.setRingerMode(newRingerMode);

                    // restore the filter that was active before the ringer change
                    DoNotDisturb.setFilter(this, current);
                }
            }
            else {
                audioManager.setRingerMode(newRingerMode);
            }
            TaskerLog.logInfo(
                "E",
                "now: " + VariableUtil.ringerModeName(audioManager.getRingerMode())
            );
        }
        return result;
    }

    private int vibrate(Action action, Bundle extras) {
        if(ServiceUtil.getServiceOrLog(
            this,
            Context.VIBRATOR_SERVICE,
            "E",
            "exevib"
        ) == null) {
            warnCantGetSystemService(R.string.err_no_vibration_service, new Object[0]);
        }
        else {
            // A result of Integer.MAX_VALUE (no valid duration) skips vibrating and fails.
            int vib = evaluateIntArg(action, 0, extras);
            if(vib != Integer.MAX_VALUE) {
                Utils.vibrateFor(this, vib);
                return -1;
            }
        }

        return -3;
    }

    private void setGrab(String str, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        int grabArg = getIntArg(action, 0);
        boolean grab = grabArg == 0;
        boolean booleanArg = getBooleanArg(action, 1, bundle);
        // On 6.0+ an existing stored projection session forces the new API. Below 6.0 the new API
        // is always off.
        if (Utils.isMarshmallowOrLater()) {
            if (ScreenCapture.canStoreProjectionIntent()) {
                TaskerLog.logInfo("E", str + ": defaulting to use new API on Android 6.0+ since have existing session");
                booleanArg = true;
            }
        } else if (booleanArg) {
            TaskerLog.logInfo("E", str + ": defaulting to not use new API for grab pre-Android.6.0");
            booleanArg = false;
        }
        TaskerLog.logInfo("E", str + ": grab: " + grabArg + " useNewAPI: " + booleanArg);
        if (booleanArg) {
            // grabHandler must be set before this path runs; the field starts as null.
            Message obtainMessage = this.grabHandler.obtainMessage();
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("grab", grab);
            bundle2.putBoolean("newAPI", booleanArg);
            obtainMessage.setData(bundle2);
            this.grabHandler.sendMessage(obtainMessage);
        } else {
            Utils.grabMediaButtons(this, grab, false);
        }
    }

	private static void discardBoolean(Boolean b)
	throws Exception
	{
	}

	private static void discardThrowable(Throwable b)
	throws Exception
	{
	}

	private void sendEmailIntent(Action a, Task task, String prefix, Bundle lvs, String emailTag, String defaultEmailAddress)
	{				
		int emailAddressIndex = 2;
		int emailMessageIndex = 3;

		String emailAddresses = evaluateString(a.getStringArg(emailAddressIndex).getValue(), task);
		String emailMessage = evaluateString(a.getStringArg(emailMessageIndex).getValue(), task);

		startIntentWithFlag(com.fenvolia.taskerm.util.EmailIntents.buildEmailIntent(this, emailTag, defaultEmailAddress, emailAddresses, false, emailMessage), false);
	}

    private void storeSms(String number, String text) {
        // Nothing is written unless some app handles sms.
        if (Utils.hasAppFor(getPackageManager(), "sms")) {
            TaskerLog.logInfo("E", "store sms");
            // failed stays true only when the insert throws; a null insert result logs a warning
            // but still counts as stored.
            boolean failed = true;
            try {
                ContentValues values = new ContentValues();
                values.put("address", number);
                values.put("body", text);
                if (getContentResolver().insert(Uri.parse("content://sms/sent"), values) == null)
                    TaskerLog.logWarning("E", "storage of SMS sent to " + number + " failed");
                failed = false;

            } catch (Exception e) {
                TaskerLog.logWarning("E", "failed to write to messaging DB: " + e.toString());
            }
            if (!failed) TaskerLog.logInfo("E", "stored");
        } else TaskerLog.logWarning("E", "no messaging app");

    }

    private int sendSms(String logPrefix, Action c_, Bundle bundle)
    {
        Intent smsSentIntent = new Intent(this, ReceiverStaticInternal.class);
        smsSentIntent.setAction("net.ixletro.android.tasker.SMSEY");

        // arg 0: comma-separated numbers
        String smsNumArg = evaluateArg(c_, 0, bundle);
        String [] numbers = smsNumArg.split(",");
        String subId = evaluateArg(c_, 3, bundle);

        boolean logSms = getBooleanArg(c_, 4, bundle);

        SmsManager sm = SubscriptionLookup.getSmsManager(this, subId);

        if (numbers == null)
            TaskerLog.logWarning("E", "SMS Send: bad number list: " + smsNumArg);
        else if (sm == null)
        {
            TaskerLog.logError("E", "no SMS Manager available");
        }
        else {
            // arg 1: message
            String message = evaluateArg(c_, 1, bundle);
            ArrayList<String> messageParts = sm.divideMessage(message);

            for (int il = 0; il < numbers.length; il++) {
                // Entries are trimmed, and empty ones, as in "a,,b", are warned about and skipped.
                String messageDest = numbers[il].trim();
                if (messageDest.length() == 0)
                    notifyWarningResource(R.string.fi_empty_sms);
                else {
                    // deliver to correct receiver
                    smsSentIntent.setData(Uri.parse("tel:" + messageDest));

                    // With request code 0 and FLAG_UPDATE_CURRENT, the differing tel: data set
                    // just above is what makes each recipient's PendingIntent distinct; without
                    // it, every number would share and overwrite one PendingIntent.
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, smsSentIntent,
                            TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, smsSentIntent));

                    if (sentPI == null)
                        TaskerLog.logError("E", logPrefix + ": couldn't get pending intent");
                    else {
                        try {
                            TaskerLog.logInfo("E", logPrefix + ": sending " + messageParts.size() + " part(s)");
                            // A single part uses sendTextMessage. Multipart reuses the same sent
                            // PendingIntent once per part.
                            if (messageParts.size() == 1)
                                sm.sendTextMessage(messageDest, null, message, sentPI, null);
                            else {
                                ArrayList<PendingIntent> sentPIs = new ArrayList<>();
                                for (int msgPart = 0; msgPart < messageParts.size(); msgPart++)
                                    sentPIs.add(sentPI);
                                sm.sendMultipartTextMessage(messageDest, null, messageParts, sentPIs, null);
                            }
                            if (logSms)
                            {
                                try
                                {
                                    // When logging is on, a non-OK result code returns -3 at once,
                                    // so the remaining numbers are not sent and no SMS is stored.
                                    // An exception thrown while waiting is ignored and sending
                                    // goes on.
                                    HelperExecuteService.ResultCode resultCode = helper.waitForResultCode();
                                if (!resultCode.isOk()) {
                                    TaskerLog.logError("E", "SMS not sent: " + resultCode.getMessage(this));
                                    return -3;
                                }
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            if (c_.getBool(2).evaluate(this, bundle))
                                storeSms(messageDest, message);
                            // The 200 ms pause falls only between recipients, not after the last.
                            if (il < (numbers.length - 1))
                                waitMillis(200);
                        } catch (NullPointerException | IllegalArgumentException e) {
                            if (TextUtils.isEmpty(message))
                                notifyErrorResource(R.string.fi_sms_empty_body, logPrefix, messageDest);
                            else if (TextUtils.isEmpty(messageDest))
                                notifyErrorResource(R.string.fi_sms_empty_num, logPrefix, messageDest);
                            else {
                                notifyErrorResource(R.string.fi_sms_unknown, logPrefix, messageDest);
                                TaskerLog.logException("E", logPrefix, e);
                            }
                        }
                    }
                }
            }
        }
        // Reached after every number was tried, even if some failed. Only the logged result check
        // returns -3.
        return -1;
    }

    private void launchMessageIntent(String logCode, Action c_, Bundle bundle)
    {
        // Code 111 selects the MMS argument layout: subject at arg 1, message at arg 2,
        // attachment at arg 3. Otherwise the message is at arg 1.
        boolean isMms = c_.getCode() == ActionSpecs.COMPOSE_MMS;

        Intent intent = null;

        boolean kitKatOrLater = Utils.getSdkVersion() >= Build.VERSION_CODES.KITKAT;

        String who = evaluateArg(c_, 0, bundle);

        String message = isMms ? evaluateArg(c_, 2, bundle) : evaluateArg(c_, 1, bundle);

        if (kitKatOrLater)
        {
            // With no recipient, a generic ACTION_SEND is built. An attachment's MIME type
            // overrides text/plain, and the default SMS package is targeted when it can be found.
            if (who.length() == 0) {
                intent = new Intent(Intent.ACTION_SEND);

                String mayNeedType = null;

                if (!TextUtils.isEmpty(message))
                {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    mayNeedType = "text/plain";
                }

                if (isMms)
                {
                    String mediaFile = evaluateArg(c_, 3, bundle);
                    if (mediaFile.length() > 0)
                    {
                        String mediaType = attachFileToIntent(intent, logCode, mediaFile);
                        if (mediaType != null)
                            mayNeedType = mediaType;
                    }
                }

                if (mayNeedType != null)
                    intent.setType(mayNeedType);

                if (AlarmReflection.defaultSms.isAvailable())
                {
                    String smsPackage = AlarmReflection.defaultSms.getPackage(this);
                    if (smsPackage != null)
                        intent.setPackage(smsPackage);
                }
            }
            else
            {
                intent = new Intent("android.intent.action.SENDTO");
                // The recipient is Uri-encoded so characters such as '+' or spaces survive in the
                // smsto: URI.
                intent.setData(Uri.parse("smsto:" + Uri.encode(who)));
                if (!TextUtils.isEmpty(message))
                    intent.putExtra("sms_body", message);
            }
            if (isMms)
            {
                String subject = evaluateArg(c_, 1, bundle);
                if (!TextUtils.isEmpty(subject))
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }
        else
        {
            String action = isMms ? Intent.ACTION_SEND : Intent.ACTION_VIEW;
            intent = new Intent(action);
            intent.putExtra("address", who);
            intent.putExtra("sms_body", message);
            intent.putExtra("exit_on_sent", true);
            if (isMms)
            {
                String subject = evaluateArg(c_, 1, bundle);
                if (!TextUtils.isEmpty(subject))
                    intent.putExtra("subject", subject);
                String mediaFile = evaluateArg(c_, 3, bundle);
                if (mediaFile.length() > 0)
                {
                    String mediaType = attachFileToIntent(intent, logCode, mediaFile);
                    // On this path a failed attachment drops the whole intent, so nothing is
                    // launched.
                    if (mediaType == null)
                        intent = null;
                }
            }
            else
                intent.setType("vnd.android-dir/mms-sms");
        }

        if (intent != null)
            startIntentWithFlag(intent, false);
    }

    /**
     * Returns the MIME type set on the intent, or null when the file can't be found or has no MIME
     * type. Callers use null to detect a failed attach.
     */
    private String attachFileToIntent(Intent intent, String logPrefix, String fileName)
    {
        String type = null;

        File media = getSdFile(fileName, logPrefix,
                true, true, false);

        if (media != null)
        {
            String mimeType = Utils.getMimeType(media);
            if (mimeType.length() > 0)
            {
                Uri uri = Uri.parse("file://" + media.toString());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(mimeType);
                type = mimeType;
            }
            else
                TaskerLog.logWarning("E", "couldn't determine MIME type of " + media.toString());
        }
        return type;
    }

    /**
     * Sends one binary SMS per comma-separated recipient. Returns -1 after all sends, -3 on a bad
     * port, bad data, too much data or no recipients.
     */
    private int sendSmsData(String name, Action a, Bundle localVars) {
        int portCheck = runWithDefaults(a, 1, localVars);
        // Integer.MAX_VALUE is the value evaluateIntArg gives when the argument could not be
        // evaluated; the same check appears in every action below.
        if (portCheck == Integer.MAX_VALUE)
            return -3;

        String base64Encoded = evaluateArg(a, 2, localVars);
        byte[] bytes = Base64.decode(base64Encoded, Base64.DEFAULT);

        if (bytes == null) {
            TaskerLog.logWarning("E", "base64decode failed: " + base64Encoded);
            return -3;
        } else if (bytes.length > 133) {
            TaskerLog.logWarning("E", name +
                    ": binary data " + bytes.length + "bytes , max 133");
            return -3;
        }

        String numbersString = evaluateArg(a, 0, localVars);
        String[] numbers = numbersString.split(",");

        if (!Utils.isNullOrEmpty((Object[]) numbers)) {
            for (String recipientNumber : numbers) {
                // The cast keeps only the low 16 bits of the port, so 40000 is passed as -25536.
                SmsManager.getDefault().
                        sendDataMessage(recipientNumber, null, (short) portCheck, bytes,
                                null, null);

                TaskerLog.logInfo("E", name + ": sent " + base64Encoded + " as " + bytes.length + " bytes ");
            }
            return -1;
        }

        TaskerLog.logWarning("E", name + ": no recipients");
        return -3;
    }

    private int dialCall(Action action, Bundle vars) {
        String number = evaluateArg(action, 0, vars);
        boolean callNotDial = getBooleanArg(action, 1, vars);

        // quote numbers holding # or * so they are dialled as typed
        if (callNotDial
                && number != null
                && !(number.startsWith("\"") || number.endsWith("\""))
                && (number.contains("#") || number.contains("*")))
                number = "\"" + number + "\"";

        // Uri.encode escapes # and *, which would otherwise be parsed as URI syntax rather than as
        // digits. Returns -1 if the intent started, -3 otherwise.
        Intent intent = new Intent(callNotDial ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        TelephonyHelper.putPhoneAccountHandle(intent, this, evaluateArg(action, 2, vars));
        return startIntent(intent) ? -1 : -3;
    }

    private void updateCallLog(String taskName, Action action) {
        int what = getIntArg(action, 0);

        if (what == 0) {
            // Code 0 only opens the recent calls screen and changes no rows.
            startIntent(new Intent("com.android.phone.action.RECENT_CALLS"));
        } else {
            String where = null;
            ContentValues values = null;

            switch (what) {
                case 1:
                    where = android.provider.CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE;
                    break;
                case 2:
                    where = android.provider.CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE;
                    break;
                case 3:
                    where = android.provider.CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE;
                    break;
                case 5:
                    values = new ContentValues();
                    values.put(android.provider.CallLog.Calls.NEW, 0);
                    break;
                case 6:
                    values = new ContentValues();
                    values.put(android.provider.CallLog.Calls.IS_READ, 1);
                    break;
            }

            ContentResolver cr = getContentResolver();
            // With a null values object this deletes rows. Code 4, or any unlisted code, leaves
            // where null, which matches every call log row.
            int changes = values == null ? cr.delete(android.provider.CallLog.Calls.CONTENT_URI, where, null) : cr.update(CallLog.Calls.CONTENT_URI, values, where, null);
            TaskerLog.logInfo("E", taskName + ": updated " + changes + " records");
        }
    }

	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.O)
	private void takeCall() {
		// Tries three methods in order: TelecomManager on API 26+ once permissions are granted,
		// then a root key event, then an ordered headset-hook broadcast.
		if (Utils.getSdkVersion() >= 26 && helper.requestPermissionsDefault(PermissionRequest.getRequiredPermissions())) {
			TaskerLog.logInfo("E", "Taking Call with Oreo and permissions");
			TelecomManager telecomManager = getSystemService(TelecomManager.class);
			if (telecomManager != null) {
				telecomManager.acceptRingingCall();
			} else {
				TaskerLog.logError("E", "Taking Call telecomManager null");
			}
		} else if (ContextInit.isRootedCached(this, true)) {
			TaskerLog.logInfo("E", "Taking Call with root");
			ShellCommands.runKeyEvent( KeyEvent.KEYCODE_CALL).blockingGet();
		} else {
			TaskerLog.logInfo("E", "Taking Call ACTION_MEDIA_BUTTON");
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
		}
	}

    // Queues a task the service made itself (a scene's task runs with the scene's variables).
    private void runTask(Task task) {
        if (task != null)
            startTaskWithOptions(this, task, 1, -1, -1, -1, task.getOutputName(), null, "scene=" + task.getOutputName(), null);
    }

    // The screen comes on so the scene activity is seen.
    private void prepareForSceneActivity() {
        ServiceWakeLock.acquire(this, "S", false, true);
        ServiceWakeLock.releaseWakeLock(this, "S");
    }

    private int doShowScene(String errName, Action action, boolean isTest, String caller, int priority, boolean isEnter, boolean isLock, Bundle varsBundle, Task task) {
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
            this.helper.requestPermission(PermissionRequest.overlay(), new OverlayNotification(this));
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
                scene.setPriority(priority);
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

    private int doHideScene(String sceneName, Scene.TransitionType transition) {
        if (SceneManager.hide(this, sceneName, transition, "E#doHideScene")) {
            return -1;
        }
        return -3;
    }

    private int doTestScene(Task task, String sceneName, int dimIndex, String destVarName, Bundle taskVars) {
        String newValue;
        Scene scene = SceneManager.getScene(sceneName);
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
                    if (TaskerData.getActiveInterface(this).hasScene(sceneName)) {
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

    private int doCreateScene(String errName, String sceneName, Bundle taskVars) {
        TaskerData fs = TaskerData.getActiveInterface(this);
        if (!fs.hasScene(sceneName)) {
            Log2.logWarning("E", errName + ": unknown scene " + sceneName);
            return -3;
        } else if (SceneManager.create(getApplicationContext(), fs.getScene(sceneName), taskVars)) {
            Scene sc = SceneManager.getScene(sceneName);
            if (sc != null) {
                sc.setVariables(taskVars);
            }
            return -1;
        } else {
            Log2.logWarning("E", errName + ": failed to create scene " + sceneName);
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

    private int createElement(Action action, Bundle vars) {
        boolean ok = SceneManager.createElement(this,
                evaluateArg(action, 0, vars),
                evaluateArg(action, 3, vars),
                getBooleanArg(action, 2, vars));

        // Returns -1 when the scene manager reports success, otherwise -3.
        return ok ? -1 : -3;
    }

    private int destroyElement(Action action, Bundle vars) {
        boolean ok = SceneManager.destroyElement(this,
                evaluateArg(action, 0, vars),
                evaluateArg(action, 1, vars));

        return ok ? -1 : -3;
    }

  private int setElementVisibility(Action action, Bundle taskVars) {
    String elements = evaluateArg(action, 0, taskVars);
    String scenes = evaluateArg(action, 1, taskVars);

    return SceneManager.showElement(this, elements, scenes, getBooleanArg(action, 2, taskVars)) ?
        -1 : -3;
  }

	private int runElementMapControl(Action action,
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

	private int runElementWebControl(Action action,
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

	static Intent makeWidgetIntent(String id) {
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
		int orientation = action.getIntArg(1).getValue();
		// 0: both, 1: portrait, 2: landscape
		boolean modPortrait = orientation < 2,
				modLandscape = orientation == 0 ||
						orientation == 2;

		List<String> keys = new ArrayList<>();
		List<Integer> values = new ArrayList<>();

		if (code == ActionSpecs.WIDGET_ELEMENT_POSITION) {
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
		} else if (code == ActionSpecs.WIDGET_ELEMENT_SIZE) {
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
            case ActionSpecs.WIDGET_ELEMENT_VISIBLE:
                boolKey = "visible";
                break;
            case ActionSpecs.WIDGET_ELEMENT_STATE:
                intKey = "activeState";
                break;
            case ActionSpecs.WIDGET_ELEMENT_TEXT:
                stringKey = "text";
                break;
            case ActionSpecs.WIDGET_ELEMENT_TEXT_SIZE:
                intKey = "textSize";
                break;
            case ActionSpecs.WIDGET_ELEMENT_TEXT_COLOUR:
                stringKey = "textColour";
                break;
            case ActionSpecs.WIDGET_ELEMENT_ALPHA:
                intKey = "alpha";
                break;
            case ActionSpecs.WIDGET_ELEMENT_IMAGE:
                stringKey = "uri";
                break;
            case ActionSpecs.WIDGET_ELEMENT_GRADIENT:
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

	// "" when no variable is named, null when the name is no variable name
	private String shellVarName(Action action, int index, Bundle vars) {
		return action.getStringArg(index).getValue().isEmpty() ? "" : evaluateText(action, index, vars);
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
            case ActionSpecs.HTTP_POST:
                mstr = "POST";
                hasData = true;
                break;
            case ActionSpecs.HTTP_HEAD:
                mstr = "HEAD";
                isHead = true;
                break;
            case ActionSpecs.HTTP_GET:
                mstr = "GET";
                isGet = true;
                break;
        }
        int status = -1;
        String serverport = getVariableValue(this,0, action, vars);
        String path = getVariableValue(this,1, action, vars);
        // The argument layout differs for HEAD, which has no content type or save file, so this
        // flag sits at index 6 instead of 8.
        boolean trustAll = getBooleanArg(action,isHead ? 6 : 8,vars);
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
        sbUrl.append(protocol).append(serverport);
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
        Log2.logInfo("E", "prot: " + protocol + " serverport: " + serverport + " contenttype: " + contentType);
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
        String cookie = evaluateArg(action,3,vars);
        if (!TextUtils.isEmpty(cookie)) {
            // Strips "Set-Cookie: " so a header copied from a response can be sent back as a
            // cookie.
            cookie = cookie.replaceAll("Set-Cookie: ", "");
        }
        String userAgent = evaluateArg(action,4,vars);
        int timeoutSeconds = runWithDefaults(action,5, vars);
        // runWithDefaults reports an unusable argument as Integer.MAX_VALUE.
        if (timeoutSeconds == Integer.MAX_VALUE) {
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
                Log2.logInfo("E", "method: " + mstr + " url: " + sbUrl + " timout: " + timeoutMS + " dataisfile " + isFile + " save " + httpDataSaveFile);
                status = sendHttpRequest(mstr, sbUrl.toString(), userPass, data, isFile, timeoutMS, contentType, cookie, userAgent, httpDataSaveFile,vars, trustAll, trustAll, sceneDebug);
            }
        }

        return status;
    }

    private int sendHttpRequest(String method, String url, String userPass,
                                String postBody, boolean postBIsFile, int timeout, String contentType,
                                String cookie, String useragent, File outputFile,
                                Bundle extras, boolean sslTrustAll, boolean sslTrustHostname,
                                boolean notifyErrors) {
        VariableUtil.setSystemVar(this, 42, "");
        VariableUtil.setSystemVar(this, 41, "-1");

        VariableUtil.clearHeaderVars(this, "%header", extras);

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

            if (!TextUtils.isEmpty(userPass)) {
                con.setRequestProperty("Authorization", "Basic " + Base64Codec.encodeString(userPass));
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
                        // An error status with an empty body has no error stream.
                        InputStreamReader isr = new InputStreamReader(downloadStream == null ? new ByteArrayInputStream(new byte[0]) : downloadStream,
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
                        int totalLength = 0;

                        byte[] buf = new byte[8192];
                        while (!cancelled && ((bytesRead = dis.read(buf)) > 0)) {
                            fos.write(buf, 0, bytesRead);
                            totalLength += bytesRead;
                        }

                        contentLength = totalLength;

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

    private int sendKeyEvent(int direction, int count) {
        if (count == Integer.MAX_VALUE) {
            return -3;
        }
        if (count == 0) {
            count = 1;
        }
        // DPAD up, down, left, right and center
        int[] keyCodes = new int[]{
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER
        };
        String[] commands = new String[count];
        for (int i = 0; i < count; i++) {
            commands[i] = "input keyevent " + keyCodes[direction];
        }
        return ShellRunner.runCommandWithOutput(true, 8000L, commands, null, null, false) != 0 ? -3 : -1;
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

                        ComponentName completionComponent = null;
                        if (isServicePlugin) {
                            completionComponent = new ComponentName(this, ServicePluginFinished.class);
                        }

                        // For a service plugin the completion is addressed to
                        // ServicePluginFinished; otherwise no component is named.
                        PluginIntents.BundleKeys.addCompletionInfo(intent, ConditionRegistry.completionFor(this, actionCode), completionComponent, false);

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
                            if (!task.isFinished()) {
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
        if (task.getActiveAction().getEventCode() == ActionSpecs.RUN_SHELL) {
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

    /**
     * Clears the shared bitmap slot. A bitmap marked as requested is dropped but not recycled,
     * since recycling would invalidate it for its holder. gc runs after the lock is released.
     */
    private void recycleBitmap() {
        boolean gc = false;
        synchronized (bitmapLock) {
            if (cachedIcon != null) {
                if (!bitmapRequested)
                    cachedIcon.recycle();
                cachedIcon = null;
                bitmapRequested = false;
                gc = true;
            }
        }
        if (gc)
            System.gc();
    }

    private int loadImage(String name, Action a, Bundle localVars) {
        int result;

        // The old bitmap is released before loading, so two full images are never held at once.
        recycleBitmap();
        ActionArgIcon icon;
        // An unset size gives 0, which loads at -1 by -1, the natural size.
        int size = a.getIntArg(1).isUserSet() ? evaluateIntArg(a, 1, localVars) : 0;

        if (size == Integer.MAX_VALUE)
            result = -3;
        else {
            icon = a.getIconArg(0).resolveVariables(this, localVars);
            int width, height;

            if (size > 0)
                width = height = size;
            else
                width = height = -1;

            try {
                synchronized (bitmapLock) {
                    cachedIcon = icon.loadBitmap(this, width, height, "exe/doLoadImage");

                    if (cachedIcon == null) {
                        result = -3;
                        TaskerLog.logWarning("E", "no bitmap from icon " + icon.getFilePath(this));
                    } else {
                        Uri fileUri = icon.getFilePath(this);
                        // EXIF orientation is applied only to file: URIs, and only when argument 2
                        // is set.
                        if (fileUri != null && "file".equals(fileUri.getScheme()) &&
                                // apply exif orientation if explicitly requested
                                getBooleanArg(a, 2, localVars))
                            result = applyExifOrientation(name, fileUri, localVars);
                        else
                            result = -1;
                    }
                }
            } catch (OutOfMemoryError oome) {
                TaskerLog.logWarning("E", name + ": oom");
                result = -3;
            } catch (Exception e) {
                TaskerLog.logException("E", name, e);
                result = -3;
            }
        }

        return result;
    }

    /**
     * Returns -1 without changing anything for non-JPEG files and for normal orientation. It
     * returns -3 when the EXIF data cannot be read or the orientation is not one of the five
     * handled below.
     */
    private int applyExifOrientation(String name, Uri fileUri, Bundle localVars) {
        int result;
        String fileName = fileUri.getPath();

        TaskerLog.logInfo("E", "check orientation for " + fileName);
        String normalizedName = Utils.normalizePath(fileName, false);
        if (normalizedName.length() > 0 && BitmapSaver.isJpeg(normalizedName)) {
            TaskerLog.logInfo("E", "is jpg");

            ExifInterface exif;
            try {
                exif = new ExifInterface(fileName);
                result = -1;
            } catch (IOException e) {
                TaskerLog.logException("E", "applyExif", e);
                exif = null;
                result = -3;
            }

            if (exif != null) {
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    TaskerLog.logInfo("E", "has non-normal ori " + orientation);
                    Action action;
                    // Stays 3 only for ROTATE_180, the one case that does not assign rotation.
                    int rotation = 3;
                    int direction;
                    int mirror;

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                            direction = 0;
                            mirror = 0;
                            rotation = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                            direction = 0;
                            mirror = 1;
                            rotation = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_90: {
                            direction = 0;
                            mirror = -1;
                            rotation = 1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_180: {
                            direction = 0;
                            mirror = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270: {
                            direction = 1;
                            mirror = -1;
                            rotation = 1;
                            break;
                        }
                        // Any other non-normal value, such as the transposed orientations, leaves
                        // the image unchanged and gives -3.
                        default:
                            TaskerLog.logInfo("E", "unhandled exif orientation " + orientation);
                            direction = 0;
                            mirror = -1;
                            rotation = -1;
                            result = -3;
                    }

                    // The rotate branch returns at once, so mirror is never applied as well; every
                    // case that sets rotation also sets mirror to -1.
                    if (rotation != -1) {
                        TaskerLog.logInfo("E", "rotate: " + rotation + " dir " + direction);
                        action = new Action(ActionSpecs.IMAGE_ROTATE);
                        action.setNumberArg(0, direction);
                        action.setNumberArg(1, rotation);
                        return runImageAction(name, action, localVars);
                    }
                    if (mirror != -1) {
                        TaskerLog.logInfo("E", "flip: " + mirror);
                        action = new Action(ActionSpecs.IMAGE_FLIP);
                        action.setNumberArg(0, mirror);
                        result = runImageAction(name, action, localVars);
                    }
                }
            }
        } else {
            result = -1;
        }

        return result;
    }

    private int transformImage(String name, Action a, Bundle localVars) {
        int result;

        // The lock is held for the whole transform, so recycleBitmap cannot recycle the source
        // bitmap mid-operation.
        synchronized (bitmapLock) {
            if (cachedIcon == null) {
                result = -3;
                TaskerLog.logWarning("E", name + ": no image loaded");
            } else {
                Bitmap newBitmap = null;
                int transformArg = evaluateIntArg(a, 1, localVars);

                if (transformArg == Integer.MAX_VALUE)
                    result = -3;
                else {
                    try {
                        newBitmap = null;
                        // Modes 1 to 3 pass their transformBitmap code in reverse order (1→3, 2→2,
                        // 3→1). Mode 5 uses 0 with the flag set. An unknown mode leaves newBitmap
                        // null and gives -3.
                        switch (getIntArg(a, 0)) {
                            case 0:
                                newBitmap = BitmapSaver.rotateBitmap(cachedIcon, transformArg);
                                break;
                            case 1:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 3, false, transformArg);
                                break;
                            case 2:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 2, false, transformArg);
                                break;
                            case 3:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 1, false, transformArg);
                                break;
                            case 4:
                                newBitmap = BitmapSaver.sharpenBitmap(cachedIcon);
                                break;
                            case 5:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 0, true, transformArg);
                                break;
                            default:
                                TaskerLog.logWarning("E", name + ": unknown mode");
                        }

                        if (newBitmap != null) {
                            cachedIcon = newBitmap;
                            result = -1;
                        } else
                            result = -3;
                    } catch (OutOfMemoryError oome) {
                        TaskerLog.logWarning("E", name + ": oom");
                        result = -3;
                    }
                }
            }
        }

        return result;
    }

    private int saveImage(String name, Action a, Bundle localVars) {
        synchronized (bitmapLock) {
            int result;
            if (cachedIcon == null) {
                result = -3;
                TaskerLog.logWarning("E", name + ": no image loaded");
            } else {
                boolean clearCache = getBooleanArg(a, 2, localVars);
                String path = evaluateArg(a, 0, localVars);
                File targetFile = getSdFile(path, name, false, true, false);
                // Valid quality is 1 to 100 inclusive; 0 or 101 is refused before any file is
                // written.
                int quality = resolveActionParam(this, a, 1, true, true, localVars);

                if (quality < 1 || quality > 100) {
                    TaskerLog.logWarning("E", name + ": bad quality " + quality);
                    result = -3;
                } else {
                    if (quality == Integer.MAX_VALUE)
                        result = -3;
                    else if (targetFile == null)
                        result = -3;
                    else {
                        result = -3;
                        if (BitmapSaver.saveBitmap(cachedIcon, targetFile,
                                BitmapSaver.formatFor(targetFile), quality)) {
                            result = -1;

                            // recycleBitmap takes bitmapLock again from inside this block; Java
                            // monitors are re-entrant, so this does not deadlock.
                            if (clearCache)
                                recycleBitmap();
                        }
                    }
                }
            }
            return result;
        }
    }

    // The actions on the loaded image by their code: crop, flip, rotate and resize.
    private int runImageAction(String name, Action action, Bundle vars) {
        return transformImage2(name, action, vars);
    }

    private int transformImage2(String taskName, Action action, Bundle vars) {
        int rc = -3;

        // bitmapLock serialises every read and replacement of cachedIcon across threads.
        synchronized (bitmapLock) {
            if (cachedIcon == null) {
                TaskerLog.logWarning("E", taskName + ": no image loaded");
                rc = -3;
            } else {
                int cx = cachedIcon.getWidth();
                int cy = cachedIcon.getHeight();
                int left = 0;
                int top = 0;

                Matrix matrix = new Matrix();
                boolean build = true;

                // Any other event code leaves an identity matrix and rebuilds the whole image.
                switch (action.getEventCode()) {
                    case ActionSpecs.IMAGE_RESIZE: {
                        int fwidth = runWithDefaults(action, 0, vars);
                        int fheight = runWithDefaults(action, 1, vars);

                        if (fwidth == Integer.MAX_VALUE || fheight == Integer.MAX_VALUE) {
                            build = false;
                        } else {
                            // The aspect ratio fills in a missing side. For example, 200x100 has
                            // aspect 2.0; a requested height of 50 with width <= 0 gives width
                            // 100.
                            float aspect = (float) cx / (float) cy;

                            TaskerLog.logInfo("E", "old: " + cx + "*" + cy + " new " + fwidth + "*" + fheight + " aspect: " + aspect);

                            // If both sides are <= 0, nothing is built and rc stays -3.
                            if (fwidth <= 0) {
                                if (fheight <= 0)
                                    build = false;
                                else {
                                    fwidth = (int) (fheight * aspect);
                                }
                            } else {
                                if (fheight <= 0) {
                                    fheight = (int) (fwidth / aspect);
                                }
                            }

                            TaskerLog.logInfo("E", "new " + fwidth + "*" + fheight + " aspect: " + aspect);

                            if (build) {
                                // A size equal to the current one counts as success without making
                                // a new bitmap.
                                if (fwidth == cx && fheight == cy) {
                                    build = false;
                                    rc = -1;
                                } else
                                    matrix.postScale((float) fwidth / (float) cx, (float) fheight / (float) cy);
                            }
                        }

                        break;
                    }
                    case ActionSpecs.IMAGE_ROTATE: {
                        int dof = getIntArg(action, 0);
                        int hmult = getIntArg(action, 1);

                        // Arg 1 is zero-based, so 0 rotates 45 degrees and 1 rotates 90. dof 1
                        // turns the other way, e.g. dof=1, hmult=1 gives -90.
                        hmult++;

                        int sign = dof == 1 ? -1 : 1;
                        int degrees = sign * 45 * hmult;

                        matrix.postRotate(degrees);
                        break;
                    }
                    case ActionSpecs.IMAGE_FLIP: {
                        int dof = getIntArg(action, 0);

                        // dof 0 mirrors left to right; any other value mirrors top to bottom.
                        if (dof == 0)
                            matrix.preScale(-1, 1);
                        else
                            matrix.preScale(1, -1);
                        break;
                    }
                    case ActionSpecs.IMAGE_CROP: {
                        int lPercent = resolveActionParam(this, action, 0, true, true, vars);
                        int rPercent = resolveActionParam(this, action, 1, true, true, vars);
                        int tPercent = resolveActionParam(this, action, 2, true, true, vars);
                        int bPercent = resolveActionParam(this, action, 3, true, true, vars);

                        left = (int) ((lPercent / 100.0f) * cx);
                        // Right and left margins both come off the width. For example, cx=200 with
                        // 10% left and 20% right gives left=20 and width 200-(40+20)=140.
                        cx -= ((int) ((rPercent / 100.0f) * cx) + left);

                        top = (int) ((tPercent / 100.0f) * cy);
                        cy -= ((int) ((bPercent / 100.0f) * cy) + top);

                        // Margins adding up to 100% or more leave no pixels, so nothing is built
                        // and rc stays -3.
                        if (cy <= 0 || cx <= 0) {
                            build = false;
                            TaskerLog.logWarning("E", taskName + ": bad resolved dimensions: " + left + "," + top + " " + cx + "x" + cy);
                        }
                        // A null matrix makes createBitmap copy only the cropped region, with no
                        // transform.
                        matrix = null;
                        break;
                    }
                }

                Bitmap b = null;

                if (build) {
                    try {
                        // On OutOfMemoryError b stays null, so the old image is kept and rc stays
                        // -3.
                        b = Bitmap.createBitmap(cachedIcon, left, top, cx, cy, matrix, true);
                    } catch (OutOfMemoryError e) {
                        TaskerLog.logWarning("E", taskName + ": oom");
                    }
                }

                if (b != null) {
                    // The old bitmap is recycled only after its replacement exists.
                    cachedIcon.recycle();
                    cachedIcon = b;
                    rc = -1;
                }
            }
        }

        return rc;

    }

    private int setWallpaper(String target, Action action, Bundle vars) {
        int result = -1;

        File imageFile = null;

        String path = evaluateArg(action, 1, vars);
        WallpaperUtil.WallpaperType wt = WallpaperUtil.typeFromInt(getIntArg(action, 0));

        if (!WallpaperUtil.isUnavailable(wt, target)) {
            // "STORED" restores a saved image, and an empty path clears the image of this type.
            if (path.equals("STORED")) {
                System.gc();
                if (!WallpaperUtil.restoreStored(this, wt))
                    result = -3;
            } else if (TextUtils.isEmpty(path)) {
                WallpaperUtil.clear(this, wt);
            } else {

                int maxWidth = WallpaperUtil.getWidth(this);
                int maxHeight = WallpaperUtil.getHeight(this);

                Bitmap bitmap = null;

                if (path.startsWith(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://")) {
                    // For android.resource URIs only the last path segment is used, as the icon
                    // name.
                    String resPath = Uri.parse(path).getLastPathSegment();
                    try {
                        ActionArgIcon resIcon = new ActionArgIcon();
                        resIcon.setName(resPath, true);
                        bitmap = resIcon.loadBitmap(this, maxWidth, maxHeight, target);
                    } catch (Exception e) {
                        TaskerLog.logWarning("E", target + ": " + e.getMessage());
                        bitmap = null;
                    }
                } else {
                    imageFile = getSdFile(path, target, true, true, false);
                    if (imageFile != null)
                        bitmap = BitmapSaver.loadFile(imageFile.toString(), maxWidth, maxHeight);
                }

                System.gc();

                if (bitmap == null) {
                    notifyWarningResource(R.string.fi_load_bitmap, target);
                    result = -3;
                } else {

                    boolean scaleUp = getBooleanArg(action, 2, vars);
                    boolean scaleDown = getBooleanArg(action, 3, vars);
                    boolean keepAspect = getBooleanArg(action, 4, vars);

                    // Scaling up happens when either side is below the target size, scaling down
                    // when either side is above it. With both flags set, both checks run in turn
                    // on the current bitmap.
                    if (scaleUp) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (width < maxWidth || height < maxHeight)
                            bitmap = BitmapSaver.scaleUp(bitmap, maxWidth, maxHeight);
                    }

                    if (scaleDown) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (width > maxWidth || height > maxHeight)
                            bitmap = BitmapSaver.scaleDown(bitmap, maxWidth, maxHeight);
                    }

                    Rect r = keepAspect ? ImageLoader.getAspectRect(this, bitmap) : null;

                    System.gc();

                    if (!WallpaperUtil.setBitmap(this, bitmap, wt, r))
                        result = -3;

                }
            }
        } else {
            // A type unavailable for this target fails with -3 and nothing is loaded.
            result = -3;
        }

        return result;
    }

	private int runTimedAction(Action action, int level, Bundle vars) {
		int timeoutSeconds = 20;
		// Mode 1 with a fixed 20 s timeout. A failed start returns -3.
		return startProxyFromAction(1, level, timeoutSeconds, action, vars) ? -1 : -3;
	}

	private int takePhoto(Action action, int level, Bundle vars) {
		// Timeout is 10 s, plus 5 if bool arg 3 is set, plus the "csnipD" preference (default 2).
		// For example, with arg 3 set and the default preference it is 17 s.
		int additional = action.getBoolArg(3).evaluateBool(this, vars) ? 5 : 0;
		int timeoutSecs = 10 + additional +
			prefs.getInt("csnipD", 2);

		int mode;
		// Mode 3 is used when bool arg 4 is set or the keyguard is locked; otherwise mode 0.
		if (action.getBoolArg(4).evaluateBool(this, vars) || KeyguardHelper.isKeyguardLocked(this))
			mode = 3;
		else
			mode = 0;

		return startProxyFromAction(mode, level, timeoutSecs, action, vars) ? -1 : -3;
	}

	private static class RingtoneHandler
	extends Handler
	{
		WeakReference<ExecuteService> serviceRef;

		RingtoneHandler(ExecuteService es)
		{
			this.serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService service = serviceRef.get();

			Bundle b = msg.getData();
			String uri = b.getString("uri");
			final int stream = b.getInt("stream");
			final int exeid = b.getInt("exeid");
			final String tname = b.getString("tname");

			// Each ringtone gets its own player, tracked in mediaPlayers under
			// mediaPlayerKey(exeid, tname). A second ringtone with the same key replaces the map
			// entry.
			final MediaPlayer mp = new MediaPlayer();

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mp != null)
					{
						try
						{
							mp.release();
						}
						catch (Exception e)
						{
							TaskerLog.logException("E", "rtone: onCompletion exception", e);
						}
					}
					String key = null;
					synchronized(mediaPlayers)
					{
						// The entry is found by value because the listener only knows the player,
						// not its key.
						for (Map.Entry<String, MediaPlayer> e : mediaPlayers.entrySet())
							if (e.getValue().equals(mp))
							{
								key = e.getKey();
								break;
							}
						if (key != null)
							mediaPlayers.remove(key);
					}
				}
			});

			mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					final String msg = "rtone: media player onError: " + what + ",!" + extra;
					TaskerLog.logWarning("E", msg);
					// Returning false makes MediaPlayer call the completion listener, which
					// releases the player and removes it from the map.
					return false;
				}
			});

			try
			{
				mp.setLooping(false);
				mp.setAudioStreamType(stream);
				mp.setDataSource(service, Uri.parse(uri));
				mp.prepare();
				mp.start();
			}
			catch (IOException e)
			{
				TaskerLog.logException("E", "rtone: " + uri, e);
			}

			synchronized(mediaPlayers)
			{
				mediaPlayers.put(mediaPlayerKey(exeid, tname), mp);
			}
		}
	};

	/****************/
	private static class FlashHandler
	extends Handler
	{
		WeakReference<ExecuteService> serviceRef;

		FlashHandler(ExecuteService es)
		{
			serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService es = null;
			Bundle data = null;
			String title = null;
			String text = null;
			// Integer.MIN_VALUE shows in the failure log when the length was never read.
			int length = Integer.MIN_VALUE;
			try
			{
				es = serviceRef.get();

				if (es == null)
					TaskerLog.logWarning("E", "flash: no service");
				else
				{
					data = msg.getData();
					title = data.getString("ti");
					text = data.getString("tx");
					length = data.getInt("l");

					// With no text nothing is shown. With no title the text goes to a plain Toast,
					// using length as the Toast duration.
					if (text == null)
					{
						// nothing to show
					}
					else if (title == null)
						Toast.makeText(es, text, length).show();
					else
						Utils.showFlashMessage(es, title, text, length);
				}
			}
			catch (Exception e)
			{
				TaskerLog.logException("E",
					"flash failed: haveServ: " + (es != null) +
					" haveData: " + (data != null) + " title: " + title + " text: " + text + " dur " + length, e);
			}
		}
	};

	/**
	 * A null taskName becomes empty, for example (12, "bad") gives "bad\n12" and (3, null) gives
	 * "\n3".
	 */
	private static String mediaPlayerKey(int exeId, String taskName) {
        return (taskName == null ? "" : taskName) + "\n"+ exeId;
    }

    /**
     * The tempo argument is the beat length in ms. Returns -3, with a warning, when the USB
     * manager, the device or the MIDI output is missing.
     */
    private int playMidi(String name, Action action, Bundle scene) {
        final int
            RC_ERROR = -3,
            RC_OK = -1;

        int localRC = RC_ERROR;

        UsbManager usbManager = USBHandler.getManager(this);

        final int
            NOTE_FORMAT = 1,
            DELAY = 2,
            SCORE = 3;

        int tempo = runWithFlags(action, DELAY, true, false, scene);
        if (tempo != Integer.MAX_VALUE) {
            if (usbManager == null) {
                TaskerLog.logWarning("E","no USB manager");
            } else {
                UsbDevice usbMidiDevice =
                    USBHandler.findDevice(
                        usbManager,
                        1,
                        3);

                if (usbMidiDevice == null) {
                    TaskerLog.logWarning("E", name + ": no midi device");
                } else {
                    MidiOutput midiOut =
                        MIDIHandler.openOutput(usbManager, usbMidiDevice);
                    if (midiOut == null) {
                        TaskerLog.logWarning("E", name + ": no midi output device");
                    } else {
                        // NOTE_FORMAT indexes NoteFormat.values(), so it must stay within the
                        // enum's range.
                        int notes = getIntArg(action, NOTE_FORMAT);
                        if(playScore(midiOut, 0, MusicNotes.NoteFormat.values()[notes], evaluateArg(action, SCORE, scene), tempo)) {
                            localRC = RC_OK;
                        }
                        waitMillis((long) tempo);

                        midiOut.close();
                    }
                }
            }
        }
        return localRC;
    }

    /**
     * Score format: blank lines separate paragraphs, each line of a paragraph is one channel, and
     * whitespace separates beats. Every paragraph is appended after all channels are padded with
     * rests to the widest one, so paragraphs stay aligned in time. Always returns true.
     */
    public boolean playScore(MidiOutput midiOut, int dev, MusicNotes.NoteFormat notesFormat, String score, int tempo) {

        TaskerLog.logInfo("E", "got score\n" + score);

        final ArrayList<ArrayList<String>> chans = new ArrayList<>();
        final ArrayList<HashMap<Integer,Long>> stops = new ArrayList<>();
        final ArrayList<Integer> vels = new ArrayList<>();
        final ArrayList<String> programs = new ArrayList<>();
        final ArrayList<Boolean> ends = new ArrayList<>();

        // For example "a b\n\n  \nc d" gives two paragraphs. A single newline keeps both lines in
        // one paragraph as two channels.
        final String[] scoreParagraphs =
            score.split("\n+\\s*" + "\n+"); // paragraphs are separated by blank lines

        for (String paragraphRaw : scoreParagraphs) {
            final String paragraph = paragraphRaw.trim();

            TaskerLog.logInfo("E","process paragraph: " + paragraph);

            // The width is measured before this paragraph is read, so every channel used in it
            // starts at the same beat.
            int maxWidth = 0;

            for (int c = 0; c < chans.size(); c++) {
                final ArrayList<String> ch = chans.get(c);
                if (ch.size() > maxWidth) {
                    maxWidth = ch.size();
                }
            }

            // each line of a paragraph is one channel
            final String[] lines = paragraph.indexOf('\n') == -1 ?
                    new String[]{paragraph} :
                    paragraph.split("\n");

            for (int c = 0; c < lines.length; c++) {
                // A channel closed by a double quote ignores its lines in all later paragraphs.
                if ((c < ends.size()) && ends.get(c)) {
                    continue;
                }

                String line = lines[c];
                String[] stages = line.trim().split("\\s+");
                for (int s = 0; s < stages.length; s++) {
                    ArrayList<String> ch;
                    stages[s] = stages[s].trim();
                    if (stages[s].length() > 0) {
                        if (c < chans.size()) {
                            ch = chans.get(c);
                            // pad to the widest channel
                            while (ch.size() < maxWidth) {
                                ch.add(MusicNotes.REST);
                            }
                        } else {
                            ch = new ArrayList<>();
                            while (ch.size() < maxWidth) {
                                ch.add(MusicNotes.REST);
                            }
                            // The lists chans, stops, vels, programs and ends grow together, so
                            // one index addresses a channel in all of them. A new channel starts
                            // at velocity 100 with voice 0.0.0, and that voice is sent at once.
                            ends.add(false);
                            chans.add(ch);
                            stops.add(new HashMap<>());
                            vels.add(100);
                            programs.add("0.0.0");
                            setMidiInstrument(midiOut, dev, c, "0.0.0");
                        }

                        char diacritic = stages[s].charAt(0);

                        int quoteIndex = stages[s].indexOf('\'');
                        int dquoteIndex = stages[s].indexOf('"');

                        // a double quote ends the channel for good
                        if (dquoteIndex != -1) {
                            ends.set(c, true);
                            final String expanded = stages[s].substring(0, dquoteIndex);
                            if (expanded.length() > 0) {
                                ch.add(expanded);
                            }
                            break;
                        }

                        boolean addStage = true;
                        // a single quote ends the rest of the line
                        if (quoteIndex != -1) {
                            final String repeatedItem = stages[s].substring(0, quoteIndex);
                            if (repeatedItem.length() > 0) {
                                ch.add(repeatedItem);
                            }
                            break;
                        }
                        else if (diacritic == '|') {
                            addStage = false;
                        }
                        else if ((stages[s].length() > 1) && (diacritic == '-')) {
                                String e = stages[s].substring(1);

                                Integer reps = Utils.parseInteger(e);

                                if ((reps == null) || (reps < 0) || reps > 256) {
                                    TaskerLog.logWarning("E", "bad rest format: " + stages[s]);
                                } else {
                                    for (int i = 0; i < reps; i++) {
                                        ch.add(MusicNotes.REST);
                                    }
                                }
                                addStage = false;
                        }

                        if (addStage && (stages[s].length() > 0)) {
                            ch.add(stages[s]);
                        }

                    }
                }
            }
        }

        for (int c=0; c<chans.size(); c++) {
            TaskerLog.logInfo("E", "channel " + c + " beats: " + Utils.join(chans.get(c)));
        }

        // Each round stops expired notes on every channel. Once tempo ms have passed since the
        // last tick, it also takes one beat from every channel. Playback ends when a beat round
        // finds no channel with beats left and no note still sounding.
        boolean done = false;
        long tTick = 0;
        while (!done && !cancelled) {
            long t = System.currentTimeMillis();
            // tTick starts at 0, so the first round always plays a beat.
            boolean processBeats = ((t - tTick) >= tempo);

            int ac = 0; // active channels

            for (int c = 0; c < chans.size(); c++){
                stopExpiredNotes(midiOut, dev, c, vels.get(c), t, stops.get(c));

                if (processBeats) {
                    ArrayList<String> chan = chans.get(c);
                    if (chan.size() > 0) {
                        String e = chan.remove(0);
                        TaskerLog.logInfo("E","channel " + c + " beat " + e);

                        if (e.length() == 0) {
                            TaskerLog.logWarning("E","ignoring empty beat spec");
                        }
                        else if (e.charAt(0) == '-') {
                            TaskerLog.logInfo("E","rest");
                        } else {
                            // split beats/ arpeggios, anything that can appear in beat spec
                            String[] beatSpecs = e.indexOf(',') == -1 ?
                                new String[]{e} :
                                e.split(Pattern.quote(","));


                            for (String spec : beatSpecs) {
                                if (TextUtils.isEmpty(spec)) {
                                    TaskerLog.logWarning("E", "ignoring empty note spec in " + e);
                                }
                                else if (spec.charAt(0) == '@') {
                                    if (spec.length() == 1) {
                                        TaskerLog.logWarning("E", "ignoring empty voice in " + e);
                                    } else {
                                        programs.set(c, spec.substring(1));
                                        setMidiInstrument(midiOut, dev, c, spec.substring(1));
                                    }
                                }
                                else if (spec.charAt(0) == '!') {
                                    int velIndex = parseVelocity(c, spec);
                                    if (velIndex != -1) {
                                        vels.set(c, velIndex);
                                    }
                                }
                                else {
                                    // One spec can hold several pitches back to back. Each pass
                                    // takes one pitch and its optional modifier, then continues
                                    // with the rest, even when the pitch was not recognised.
                                    while (spec.length() > 0) {
                                        // just one pitch
                                        int nl = 1; // note length
                                        if (spec.length() > 1) {
                                            // The pitch is the first char, an optional '#' or '_',
                                            // then digits. For "C#4x" nl is 3.
                                            char cc = spec.charAt(1);
                                            if (cc == '#' || cc == '_') {
                                                nl++;
                                            }
                                            while (nl < spec.length() && Character.isDigit(spec.charAt(nl))) {
                                                nl++;
                                            }
                                        }

                                        TaskerLog.logInfo("E", "note length: " + nl + " rem: " + spec);

                                        int notei = MusicNotes.noteNumber(spec.substring(0, nl), notesFormat);
                                        spec = spec.substring(nl);

                                        float durationFactor = 1;
                                        String voiceSpec = null;
                                        int vel = -1;

                                        char spaceChar = spec.length() == 0 ? ' ' : spec.charAt(0);

                                        // optional duration, voice or velocity modifier after the note
                                        if (notei != -1 && spec.length() > 0) {
                                            // *N lengthens and /N shortens the note relative to
                                            // one beat. At tempo 500, *2 sounds for 1000 ms and /4
                                            // for 125 ms.
                                            if (spaceChar == '*' || spaceChar == '/') {
                                                int b2 = 1;
                                                while (b2 < spec.length() && Character.isDigit(spec.charAt(b2))) {
                                                    b2++;
                                                }
                                                final Integer rat = Utils.parseInteger(spec.substring(1, b2));
                                                if (rat != null) {
                                                    durationFactor = spaceChar == '/' ? 1 / (float)rat : rat;
                                                }
                                                spec = spec.substring(b2);
                                            }
                                            else if (spaceChar == '@') {
                                                int b2 = 1;
                                                while (b2 < spec.length() && (Character.isDigit(spec.charAt(b2)) || spec.charAt(b2) == '.')) {
                                                    b2++;
                                                }
                                                voiceSpec = spec.substring(1, b2);
                                                spec = spec.substring(b2);
                                            }
                                            else if (spaceChar == '!') {
                                                int velStart = 1;
                                                int b2 = velStart;
                                                while (b2 < spec.length() && Character.isDigit(spec.charAt(b2))) {
                                                    b2++;
                                                }
                                                Integer velAbs = parseVelocity(c, spec.substring(0, b2));
                                                if (velAbs != null) {
                                                    vel = velAbs;
                                                }
                                                spec = spec.substring(b2); // remove velocity part
                                            }
                                        }
                                        if (notei == -1) {
                                            TaskerLog.logWarning("E","bad note spec: " + spec);
                                        } else {
                                            if (voiceSpec != null && midiOut != null) {
                                                setMidiInstrument(midiOut, dev, c, voiceSpec);
                                            }

                                            if (vel == -1) {
                                                vel = vels.get(c);
                                            }

                                            TaskerLog.logInfo("E", "midi play channel " + c + " note " + notei + " vel " + vel);
                                            if (midiOut != null) {
                                                midiOut.noteOn(dev, c, notei, vel);
                                            }
                                            // Stop times are keyed by pitch. Repeating a pitch on
                                            // a channel before it ends replaces its stop time, so
                                            // it gets a single note-off.
                                            stops.get(c).put(notei, t + (long) (tempo * durationFactor) );
                                            // reset to channel default voice
                                            if (voiceSpec != null && midiOut != null) {
                                                setMidiInstrument(midiOut, dev, c, programs.get(c));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        ac++;
                    }
                    tTick = t;
                }
            }

            TaskerLog.logInfo("E","roundEnd: processBeats: " + processBeats + " activeChannels: " + ac + " notes#: " + countPendingNotes(stops));

            done = processBeats && (ac == 0) && (countPendingNotes(stops) == 0);
            if (!done) {
                // Sleep until the earlier of the next beat or the next note stop. A zero or
                // overdue wait becomes 20 ms, so the loop does not spin.
                long wait = nextNoteTime(stops, tTick, tempo, t);
                if (wait <= 0) {
                    wait = 20;
                }
                TaskerLog.logInfo("E","--- wait " + wait);
                waitMillis(wait);
            }
        }

        // On cancel, using Long.MAX_VALUE as now stops every sounding note immediately. Those
        // note-offs are sent with velocity 127.
        if (cancelled) {
            for (int c= 0; c< chans.size(); c++) {
                stopExpiredNotes(midiOut, dev, c, 127, Long.MAX_VALUE, stops.get(c)); // stop all remaining notes
            }
        }
        return true;
    }

    /**
     * The first voice part is sent as bank select MSB (controller 0), the second as LSB
     * (controller 32), and any later part as a program change. A part of -1 is skipped but still
     * counts toward the position.
     */
    private void setMidiInstrument(MidiOutput midiOut, int dev, int c, String voiceSpec) {
        final Integer[] voice = MusicNotes.parseVoice(voiceSpec);
        if (voice != null) {
            int v = 0;
            for (Integer i : voice) {
                if (i != -1) {
                    if (v == 0) {
                        TaskerLog.logInfo("E", "midi set channel " + c + " msb to " + i);
                        if (midiOut != null) { midiOut.controlChange(dev, c, 0, i); }
                    } else if (v == 1) {
                        TaskerLog.logInfo("E", "midi set channel " + c + " lsb to " + i);
                        if (midiOut != null) { midiOut.controlChange(dev, c, 32, i); }
                    } else {
                        TaskerLog.logInfo("E", "midi set channel " + c + " program to " + i);
                        if (midiOut != null) { midiOut.programChange(dev, c, i); }
                    }
                }
                v++;
            }
        }
    }

    private long countPendingNotes(ArrayList<HashMap<Integer, Long>> stops) {
        int c = 0;
        for (final HashMap<Integer, Long> chan : stops) {
            c += chan.size();
        }
        return c;
    }

    /**
     * Returns ms from now until the earliest of the next beat (tStart + delay) and every pending
     * stop. It can be zero or negative when something is overdue. Example: tStart 1000, delay 500,
     * a stop at 1200 and now 1100 give 100.
     */
    private long nextNoteTime(ArrayList<HashMap<Integer, Long>> stops, long tStart, long delay, long now) {
        long nt = tStart + delay;
        for (final HashMap<Integer,Long> chan : stops) {
            for (final long v : chan.values()) {
                if (v < nt) {
                    nt = v;
                }
            }
        }
        return nt - now;
    }

    /**
     * Skips the first char as a marker and expects 0-127 after it. Returns -1 when the value is
     * missing, not a number, or out of range.
     */
    private int parseVelocity(int c, String velocitySpec) {
        if (velocitySpec.length() == 1) {
            TaskerLog.logWarning("E","ignoring empty velocity in " + velocitySpec);
        } else {
            String q = velocitySpec.substring(1);
            Integer velMaybe = Utils.parseInteger(q);
            if (velMaybe == null) {
                TaskerLog.logWarning("E","bad o spec: " + q);
            } else if (velMaybe >= 0 && velMaybe <= 127) {
                return velMaybe;
            } else {
                TaskerLog.logWarning("E","bad velocity index: " + velMaybe);
            }
        }
        return -1;
    }

    /**
     * Iterates a copy of the keys so that entries can be removed inside the loop. A note whose
     * stop time is at or before now gets a note-off.
     */
    private void stopExpiredNotes(MidiOutput midiOut, int dev, int chan, int vel, long now, HashMap<Integer,Long> stopsMap) {
        Object[] notes = stopsMap.keySet().toArray();
        for (Object notei : notes) {
            int n = (int)notei;
            if (stopsMap.get(n) <= now) {
                stopsMap.remove(n);
                TaskerLog.logInfo("E", "midi channel " + chan + " stop note " + n);
                if (midiOut != null) {
                    midiOut.noteOff(dev, chan, n, vel);
                }
            }
        }
    }

    private void sendAction(int i, int i2) {
        sendActionFromList(i, ResourceUtil.getStringArray(this, i2), false);
    }

    private void sendActionTo(int i, int i2, ComponentName componentName) {
        sendActionIntent(i, ResourceUtil.getStringArray(this, i2), false, componentName);
    }

    private void sendActionFromList(int i, String[] strArr, boolean z) {
        sendActionIntent(i, strArr, z, null);
    }

    private void sendActionIntent(int i, String[] strArr, boolean z, ComponentName componentName) {
        // i indexes the action string array and must be within its bounds. With the activity flag
        // set, the intent is started as an activity instead of broadcast.
        Intent intent = new Intent(strArr[i]);
        if (componentName != null) {
            intent.setComponent(componentName);
        }
        if (z) {
            TaskerLog.logInfo("E", "send: (activity) " + strArr[i]);
            startIntentWithFlag(intent, true);
            return;
        }
        TaskerLog.logInfo("E", "send (receiver): " + strArr[i]);
        sendBroadcast(intent);
    }

    private void launchWidgetLockerIntent(String str, net.ixletro.android.taskerm.Action action) {
        // The index selects from widgetlocker_intents. Below 4 the intent starts a service, from 4
        // up an activity.
        int index = action.getIntArg(0).getValue();
        Intent intent = AppContext.resolveComponentIntent(getPackageManager(), index < 4 ? AppContext.ComponentType.Service : AppContext.ComponentType.Activity, new Intent(ResourceUtil.getStringArray(this, R.array.widgetlocker_intents)[index]));
        if (intent == null) {
            TaskerLog.logWarning("E", str + ": couldn't get explicit intent");
        } else if (index < 4) {
            TaskerLog.logInfo("E", str + ": start service: " + intent.getAction());
            startService(intent);
        } else {
            TaskerLog.logInfo("E", str + ": start activity: " + intent.getAction());
            startIntent(intent);
        }
    }

	private int launchScene(String loggedActionName,
	                        Action action,
	                        Bundle taskLocalVariables)
	{
			// Result codes for this action: -1 means success and -3 means failure. The same pair
			// is returned by the element methods below.
			final int OK = -1;
			final int E = -3;

			int result = OK;

			final String sceneName = evaluateArg(action, 0, taskLocalVariables);
			final String elementName = evaluateArg(action, 1, taskLocalVariables);

			TaskerLog.logInfo("E", loggedActionName + ": " + sceneName + "/" + elementName);

			// A true result here is treated as the UI already being active, so the scene is not
			// launched.
			if (Main.isActive())
			{
				TaskerLog.logWarning("E", loggedActionName + ": UI already active");
				result = E;
			}
			else
			{
				ArgContext argContext = TaskerData.getData(this);
				if (!argContext.hasScene(sceneName))
				{
					TaskerLog.logWarning("E", loggedActionName + ": unknown scene " + sceneName);
					result = E;
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);

					// The package list is loaded before the lock check, and only when locking is
					// enabled.
					if (CodeLock.isEnabled(this))
					{
						argContext.updateLocks(getPackageManager());
						if (argContext.isSceneLocked(sceneName))
						{
							TaskerLog.logWarning("E", loggedActionName + ": scene locked or implicit locked: " + sceneName);
							intent = null;
						}
					}

					if (intent != null)
					{
						// With an empty element name the scene opens with no subspec extra.
						if (TextUtils.isEmpty(elementName))
						{
						}
						else
						{
							if (!argContext.hasElement(sceneName, elementName, false))
							{
								TaskerLog.logWarning("E", loggedActionName + ": scene " + sceneName + ": unknown element " + elementName);
								intent = null;
							}
							else
							{
								intent.putExtra(Main.EXTRA_ELEMENT_NAME, elementName);
							}
						}
					}

					// The returned code comes only from this call, including when intent was set
					// to null above.
					if (startMainWithTask(intent, Main.EXTRA_SCENE_NAME, sceneName))
						result = OK;
					else
						result = E;
				}
			}

			// On any failure, the Passive slot is set active, but only if the theme call still
			// returns false.
			if (result != OK)
			{
				// no success
				if (!Main.isActive())
					TaskerData.setMode(TaskerData.Mode.Passive, true);
			}

			return result;
	}

    /**
     * Argument 0 selects the mode: 0 loads a named config into the active data, and 1 replaces the
     * active data with a file. Argument 2 is the name and must not be empty.
     */
    private int loadConfig(String logPrefix,
                           Action action,
                           Bundle extras) {
        int result = -3;

        int mode = getIntArg(action, 0);
        String name = evaluateArg(action, 2, extras);
        if(TextUtils.isEmpty(name)) {
            TaskerLog.logWarning("E", logPrefix + ": refusing to load empty config");
        } else if(mode==0) {
            // The active-data slot lock is held across load and merge, so no other writer sees a
            // half-loaded state.
            synchronized(TaskerData.slotLocks[TaskerData.DataSlot.Active.ordinal()]) {
                TaskerData td= TaskerData.loadActive(this);
                ConfigLoad configLoad = td.loadConfigByName(this, name, 0, false);
                Task t= (Task) configLoad.task;
                if(configLoad.isSuccess() && t != null)
                    result = -1;
            }
        }
        else if(mode==1) {
            // The file is parsed into a separate TaskerData first. A failed load leaves the active
            // data untouched.
            TaskerData td =new TaskerData();
            if(td.loadFrom(this, logPrefix, name)) {
                synchronized(TaskerData.slotLocks[TaskerData.DataSlot.Active.ordinal()]) {
                    // Running actions are stopped and tasks paused before the active slot is
                    // replaced, so nothing keeps running against the old data.
                    stopRunningActions(this);
                    setAllTasksPaused(true);
                    TaskerData.storeSlot(TaskerData.DataSlot.Active, td);
                    TaskerLog.logInfo("E", logPrefix + ": finished config load, restart monitor");
                    MonitorService.restart(this, true);
                    result = -4;
                }
            } else TaskerLog.logWarning("E", logPrefix + ": failed to load config");
        }
        else TaskerLog.logWarning("E", logPrefix + ": bad data type: "+mode);

        return result;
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
     * Opens the action editor in execute mode. Returns -1 while the editor is running and -4 if it
     * could not be started.
     */
    private int doQueryAction(String arg) {
        Intent editIntent = new Intent(this, ActionEdit.class);
        if (arg.length() > 0) {
            int actionCode = ActionSpecs.codeFromName(arg);
            // An unknown action name is reported, but the editor still opens with no action
            // preselected.
            if (actionCode == -1)
                notifyErrorResource(R.string.fi_bad_action, arg);
            else
                editIntent.putExtra("actionindex", actionCode);
        }
        editIntent.putExtra("raf", ActionEdit.RunMode.Exe.toString());
        editIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The wait and proxy mode are set before starting the activity and both undone if the
        // start fails, so neither is left behind.
        startWait("Proxy Group");
        setProxyMode(true, "doQueryAction");
        if (startIntent(editIntent))
            return -1;
        else {
            setProxyMode(false, "doQueryAction (failed)");
            removeWait("Proxy Group");
            return -4;
        }

    }

    private int removeCyanogenTile(
            String logPrefix,
            Action action,
            Bundle extras) {
        int result = -3;

        String label = evaluateArg(action, 0, extras);
        // The tile id is the label's hash code, so removal finds only a tile published under
        // exactly the same label.
        int id = label.hashCode();

        try {
            CMStatusBarManager.getInstance(this).removeTile(id);
            result = -1;
        } catch (Exception e) {
            TaskerLog.logException("E", logPrefix, e);
        }

        return result;
    }

    private int addQuickSetting(String logPrefix,
                                Action action,
                                Bundle extras) {
        int result = -3;
        // Both quick-setting actions return -3 and only log when the CyanogenMod API is absent.
        if(CyanogenSupport.isAvailable()) {
            result = publishQuickSetting(logPrefix, action, extras);
        } else {
            TaskerLog.logWarning("E", logPrefix + " no cyanogen quick setting API available");
        }
        return result;
    }

    private int removeQuickSetting(String logPrefix,
                                Action action,
                                Bundle extras){
        int result = -3;
        if(CyanogenSupport.isAvailable()) {
            result = removeCyanogenTile(logPrefix, action, extras);
        } else {
            TaskerLog.logWarning("E", logPrefix + " no cyanogen quick setting API available");
        }
        return result;
    }

    private int publishQuickSetting(
            String logPrefix,
            Action action,
            Bundle extras) {
        int result = -3;

        String label = evaluateArg(
            action,
            0,
            extras
        );

        Bitmap icon = null;
        ActionArgIcon ai = action.getGenericArg(1);
        if(!ai.isUnset()) try {
            icon = ai.loadBitmap(
                this,
                128,
                128,
                "doQuickSettingAdd"
            );
        } catch (Exception e) {
            TaskerLog.logException("E", logPrefix, e);
        }

        // With no custom bitmap, the status icon resource is used. If that lookup also yields -1,
        // the warning drawable is used instead.
        int iconId = -1;
        if(icon==null)
            iconId = com.fenvolia.taskerm.util.AndroidUtil.getStatusIconRes(this);
        else {
            iconId = -1;
        }

        if(iconId==-1)
            iconId = R.drawable.cust_warning;

        // The same label always maps to the same tile id. Publishing again with that label
        // replaces the existing tile.
        int id = label.hashCode();

        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.QSORUM");
        // The label goes into the data URI so that tiles with different labels get distinct
        // PendingIntents despite sharing one action.
        intent.setData(Uri.fromParts(ExecuteService.class.getName(),
                                     label,
                                     null));
        intent.putExtra("title", label);

        try {
            CustomTile.Builder builder= new CustomTile.Builder(this);

            if (action.hasSubActions()) {
                ArrayList<CustomTile.ExpandedGridItem> gridSubItems = new ArrayList<>();
                List<SubAction> subActions = action.getSubActions();
                for (int i=0; i<subActions.size(); i++) {
                    CustomTile.ExpandedGridItem item = new CustomTile.ExpandedGridItem();
                    SubAction subActionData = subActions.get(i);

                    PendingIntent intentClick;
                    if (subActionData.hasTask()) {
                        String receiver = AppContext.getAppPackage() + ".ReceiverStaticInternal";

                        Intent widgetIntent = new Intent(
                            "net.ixletro.android.tasker.WIDICKYUM");
                        widgetIntent.setClassName(this.getPackageName(), receiver);

                        if (extras != null)
                            widgetIntent.putExtra("lvars",
                                Utils.copyBundle(extras, action.getLabel()));

                        Task task = TaskerData.newTask();
                        task.addAction(subActionData.getAction());

                        widgetIntent.putExtra("mcro", task.getAction(0).toBundle());

                        // Gives each grid item its own request code. Example: id 5, item 2 gives
                        // 5*1000 + 1190000 + 2 = 1195002. The int arithmetic wraps silently for
                        // large hash codes.
                        int intentID = id * 1000 + 119 * 10000 + i;

                        // The data URI carries the request code so the Intents differ too. Without
                        // it, FLAG_UPDATE_CURRENT would let grid items overwrite each other's
                        // extras.
                        widgetIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(),
                                Integer.toString(intentID),
                                null));
                        intentClick = PendingIntent.getBroadcast(
                            this,
                            intentID,
                            widgetIntent,
                            com.fenvolia.taskerm.util.TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, widgetIntent));
                    } else {
                        intentClick = null;
                    }

                    net.ixletro.android.taskerm.ActionArgIcon iconData = subActionData.getIcon();

                    Bitmap iconBM = null;
                    if (iconData != null) {
                        if (!iconData.isUnset()) {
                            // An icon whose name equals the scene layouts' icon resource name gets
                            // no bitmap and shows the warning drawable.
                            if (!SceneLayouts.getIconResourceName().equals(iconData.getName())) {
                                iconBM = iconData.loadBitmap(this, 128, 128, "quickSettingAddItem");
                            }
                        }
                    }

                    if (iconBM != null) {
                        item.setExpandedGridItemBitmap(iconBM);
                    } else {
                        item.setExpandedGridItemDrawable(R.drawable.cust_warning);
                    }

                    if (subActionData.hasLabel()) {
                        String newTitle = VariableUtil.resolveText(this,
                            subActionData.getLabel(),
                            false,
                            false,
                            true,
                            false,
                            null,
                            extras);
                        item.setExpandedGridItemTitle(newTitle);
                    }

                    if (intentClick != null) {
                        item.setExpandedGridItemOnClickIntent(intentClick);
                    }

                    gridSubItems.add(item);
                }

                CustomTile.GridExpandedStyle style = new CustomTile.GridExpandedStyle();
                style.setGridItems(gridSubItems);

                builder.setExpandedStyle(style);

            } else {

                // Without sub-actions, a tap sends the label broadcast built above, with request
                // code id.
                PendingIntent pIntent = PendingIntent.getBroadcast(
                    this,
                    id,
                    intent,
                    com.fenvolia.taskerm.util.TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, intent));
                builder.setOnClickIntent(pIntent);
            }

            // Argument 2 controls whether a tap collapses the panel.
            builder.shouldCollapsePanel(getBooleanArg(action, 2, extras));
            if(icon != null)
                builder.setIcon(icon);
            else
                builder.setIcon(iconId);
            builder.setLabel(label);
            CMStatusBarManager.getInstance(this).publishTile(id, builder.build());

            result = -1;
        } catch (Exception e) {
            TaskerLog.logException("E", logPrefix, e);
        }

        return result;
    }

    /**
     * When the accessibility service is connected, the global action runs inline. It returns -1
     * only if the action is supported and runs.
     */
    private int runAccessibilityAction(
        int action,
        Action a,
        Task task
    ){
        if(MyAccessibilityService.isConnected()) {
            return MyAccessibilityService.isGlobalActionSupported(action) &&
                MyAccessibilityService.runGlobalAction(action)
                    ? -1
                    : -3;
        }
        // Otherwise a wait notification is shown and the action completes on a worker thread. -1
        // is returned at once, and the real outcome is recorded later by
        // runAccessibilityActionAsync.
        String notificationText = ServiceNotification.buildAccessibilityNotification(
            this, a, task.getPendingIds(), task.getLastResultCode()
        );
        startWait(notificationText);
        helper.execute(() ->
            this.runAccessibilityActionAsync(
                action,
                task,
                a,
                notificationText
            )
        );

        return -1;
    }

    private void runAccessibilityActionAsync(
        int action,
        Task task,
        Action a,
        String notificationText
    ) {
        // One-element array so the error callback lambda can hand back a message.
        String error[] = new String[] { null };
        int result = MyAccessibilityService.isGlobalActionSupported(action) &&
            com.fenvolia.taskerm.accessibility.ActionRegistry
                .runAccessibilityAction(this, action)
                .onErrorResumeNext(e -> errorToFalse(error, e))
                .blockingGet()
            ? -1
            : -3;

        // On failure, the error goes into result slot 1. A task whose action has side effects is
        // marked finished.
        if(result == -3) {
            String errorMessage = error[0] != null
                ? error[0]
                : "Error performing global accessibility action";
            task.setActionError(a, errorMessage);
            if (a.hasSideEffects()) {
                task.setFinished(true);
            }
        }
        // Runs on both the success and failure outcome, removing the notification that startWait
        // added.
        removeWait(notificationText);
    }

    /**
     * Arg 0 == 0 means expand, anything else collapse. The accessibility service is tried only
     * when expanding. SBS is tried whenever the result is still -3, and a successful SBS call
     * returns -5.
     */
    private int expandViaServices(String str, net.ixletro.android.taskerm.Action action, Task task) {
        boolean expand = getIntArg(action, 0) == 0;
        TaskerLog.logInfo("E", str + ": expand: " + expand);
        int result;
        if (expand && MyAccessibilityService.canPerformAction(4, false, str)) {
            TaskerLog.logInfo("E", str + ": accessibilityservice available, try using it");
            result = runAccessibilityAction(4, action, task);
        } else {
            // Collapse never uses accessibility; -3 routes it to SBS.
            result = -3;
        }
        if (result == -3) {
            TaskerLog.logInfo("E", str + ": accessibility service unavailable or failed, check SBS");
            if (AlarmReflection.sbs.isAvailable(this)) {
                TaskerLog.logInfo("E", str + ": SBS available, let's try it");
                if (expand) {
                    if (!AlarmReflection.sbs.setExpanded(this, true)) {
                        return result;
                    }
                } else {
                    if (!AndroidVersions.canCollapseStatusBar()) {
                        // When the status bar cannot be collapsed, the helper's result is returned
                        // and SBS is not used.
                        return this.helper.dismissNotificationShade(action, task);
                    }
                    if (!AlarmReflection.sbs.setExpanded(this, false)) {
                        return result;
                    }
                }
                result = -5;
            } else {
                TaskerLog.logInfo("E", str + ": no SBS");
            }
        }
        return result;
    }

    private int setDiscoverableTimeout(String str, net.ixletro.android.taskerm.Action action, int i, Bundle bundle) {
        int seconds = runWithFlags(action, 0, true, false, bundle);
        if (seconds == Integer.MAX_VALUE) {
            return -3;
        }
        // Delays under 20 seconds are raised to 20 unless arg 1 is set, so 5 becomes 20.
        int value = seconds < 20 && !action.getBooleanArg(1).evaluate(this, bundle) ? 20 : seconds;
        boolean needProxy = Utils.getSdkVersion() < 19 && action.getBooleanArg(3).evaluate(this, bundle);
        // Java precedence reads this as (!put && !arg2) || !needProxy. Whenever no proxy is
        // needed, -5 is returned even if putIntSetting failed; the proxy path runs only below SDK
        // 19 with arg 3 set.
        if (!putIntSetting(str, action.getCode(), value) && !action.getBooleanArg(2).evaluate(this, bundle) || !needProxy) {
            return -5;
        }
        if (!startProxyFromAction(1, i, 1, action, bundle)) {
            return -3;
        }
        // The 200 ms pause comes before broadcasting "99" once the proxy has started.
        waitMillis(200L);
        broadcastUri("99");
        return -1;
    }

    private List<String> collectTaskNames(String str, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        List<String> arrayList = new ArrayList<>();
        ArgContext data = TaskerData.getData(this);
        for (int i = 0; i < action.getArgCount(); i++) {
            String evaluateArg = evaluateArg(action, i, bundle);
            // Empty names are kept so their slots are cleared. Any unknown name makes the whole
            // list null.
            if (evaluateArg.length() == 0 || data.hasTask(evaluateArg)) {
                arrayList.add(evaluateArg);
            } else {
                TaskerLog.logWarning("E", str + ": unknown task " + evaluateArg);
            }
        }
        // null unless every arg was accepted, so the shortcuts are either all set or none are.
        if (arrayList.size() == action.getArgCount()) {
            return arrayList;
        }
        return null;
    }

    private int setTaskList(String str, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        List<String> collectTaskNames = collectTaskNames(str, action, bundle);
        if (collectTaskNames != null) {
            for (int i = 0; i < collectTaskNames.size(); i++) {
                Settings.setShortcutTask(this, i, collectTaskNames.get(i));
            }
            // Shortcuts are refreshed once, after every slot is written.
            TaskShortcuts.update(this, false);
            return -1;
        }
        return -3;
    }

    private int setQuickSettingTile(String str, net.ixletro.android.taskerm.Action action, Bundle bundle, Task task) {
        int index = getIntArg(action, 0);
        int state = runWithDefaults(action, 2, bundle);
        String evaluateArg = evaluateArg(action, 1, bundle);
        boolean booleanArg = getBooleanArg(action, 3, bundle);
        String evaluateArg2 = evaluateArg(action, 4, bundle);
        String evaluateArg3 = evaluateArg(action, 5, bundle);
        String evaluateArgRaw = evaluateArgRaw(action, 6, bundle);
        // Raw arg 8 is the status text and raw arg 7 the icon. Args 6 to 8 are read without
        // variable expansion.
        String evaluateArgRaw2 = evaluateArgRaw(action, 8, bundle);
        String evaluateArgRaw3 = evaluateArgRaw(action, 7, bundle);
        String evaluateArg4 = evaluateArg(action, 9, bundle);
        String evaluateArg5 = evaluateArg(action, 10, bundle);
        String evaluateArg6 = evaluateArg(action, 11, bundle);
        String evaluateArg7 = evaluateArg(action, 12, bundle);
        ArgContext data = TaskerData.getData(this);
        // An unknown tap task is skipped silently. Unknown long-click or double-click tasks return
        // -3 after earlier settings for this tile may already be stored.
        if (evaluateArg.length() == 0 || data.hasTask(evaluateArg)) {
            Settings.setTileTask(this, index, evaluateArg);
        }
        if (!TextUtils.isEmpty(evaluateArg2) && !data.hasTask(evaluateArg2)) {
            TaskerLog.logError("E", str + ": unknown task " + evaluateArg2);
            return -3;
        }
        Settings.setTileLongClickTask(this, index, evaluateArg2);
        if (!TextUtils.isEmpty(evaluateArg3) && !data.hasTask(evaluateArg3)) {
            TaskerLog.logError("E", str + ": unknown task " + evaluateArg3);
            return -3;
        }
        Settings.setTileDoubleClickTask(this, index, evaluateArg3);
        Settings.setTileSubtitle(this, index, evaluateArg4);
        Settings.setTileContentDescription(this, index, evaluateArg6);
        Settings.setTileStateDescription(this, index, evaluateArg5);
        Settings.setTileExtraText(this, index, evaluateArg7);
        Settings.setTileLabel(this, index, evaluateArgRaw);
        Settings.setTileIcon(this, index, evaluateArgRaw3);
        Settings.setTileStatusText(this, index, evaluateArgRaw2);
        Settings.setTileState(this, index, state);
        Settings.setTileSourceTask(this, index, Integer.valueOf(task.getId()), Integer.valueOf(task.getPriority()), Integer.valueOf(task.getProjectId(TaskerData.getProjectData(this))));
        com.fenvolia.taskerm.settings.ActionErrorSettings.setCanUseLockDevice(this, index, booleanArg);
        // The tile is refreshed only after all its settings are written.
        QuickSettingTiles.update(index);
        return -5;
    }

    /**
     * The message goes into messages[0], so the caller must pass an array of length at least 1.
     */
    private static io.reactivex.SingleSource<Boolean> errorToFalse(String[] messages, Throwable error) throws Exception {
        messages[0] = error.getMessage();
        return io.reactivex.Single.just(Boolean.valueOf(false));
    }

  private int configureWidget(String context, Action action, Bundle taskVars) {
    int status = -3;
    String widsStr = evaluateArg(action, 0, taskVars);
    TimerWidget.TimerAction timerAction = TimerWidget.actionFromIndex(getIntArg(action, 1));
    if (TaskerAppWidgetConfigure.applyConfig(this, timerAction, widsStr, null)) {
      status = -1;
    }
    return status;
  }

  private int setWidgetTime(String context, Action action, Bundle taskVars) {
    int status = -3;

    String widsStr = evaluateArg(action, 0, taskVars);
    int d = runWithFlags(action, 1, true, false, taskVars);
    int h = runWithFlags(action, 2, true, false, taskVars);
    int m = runWithFlags(action, 3, true, false, taskVars);
    int s = runWithFlags(action, 4, true, false, taskVars);

    if (d != Integer.MAX_VALUE && h != Integer.MAX_VALUE && m != Integer.MAX_VALUE && s != Integer.MAX_VALUE) {
      // The widget takes the time in the reverse of argument order: seconds first, days last. For
      // example, 1 d 2 h 3 m 4 s becomes {4, 3, 2, 1}.
      int[] ints = new int[]{s, m, h, d};
      if (TaskerAppWidgetConfigure.applyConfig(this, TimerWidget.TimerAction.SetTime, widsStr, ints)) {
        status = -1;
      }
    }

    return status;
  }

	private static Integer configureAppWidget(String prefix, ActionArgIcon actionArgIcon, Context context)
	{
        // -1 when reconfiguration succeeds, -3 when it fails.
        return TaskerAppWidgetConfigure.reconfigure(context, prefix, null, actionArgIcon) ? -1 : -3;
	}

    public String evaluateArgWithFormat(Action action, int varNameRef, Bundle taskVars, TextReplacer.ReplaceFormat replaceFormat) {
        return ProfileLauncher.replaceVariablesFormatted(this, action.getStringArg(varNameRef).getValue(), taskVars, replaceFormat);
    }

    public String evaluateArgRaw(Action action, int varNameRef, Bundle taskVars) {
        return VariableUtil.expandVariables(this, action.getStringArg(varNameRef).getValue(), false, true, true, false, null, taskVars);
    }

    private int checkFileAccess(String errName, String path, boolean write) {
        // Any path that cannot be remounted for the requested access fails with -3.
        if(!FileUtil.remount(path, write))
            return -3;
        return -1;
    }

    /**
     * Defaults to 1000 when the pref is absent. The value goes to waitMillis.
     */
    private int getLmp() { return prefs.getInt("lmp", 1000); }

    final void pauseForLmp()
    {
        waitMillis(getLmp());
    }

  private void dispatchStep(int snifferState, int runStackIndex, int codePointer, int taskQueuePos) {
    synchronized (listeners) {
      for (ExecuteListener listener : listeners) {
        listener.onCounter(snifferState, runStackIndex, codePointer, taskQueuePos);
      }
    }
  }

  private void dispatchTaskOutput(Task task, int runStackIndex, int taskQueuePos, int codePointer, Action.ActionStatus actionStatus, SpannableStringBuilder logEntry, int actionLevel, int index, Bundle taskVars, Action action) {
    // On Err or Exception, the error name and message are appended to logEntry before the
    // listeners receive it, so they see the error text. The message line is skipped when %errmsg
    // is unset.
    if (actionStatus == Action.ActionStatus.Err || actionStatus == Action.ActionStatus.Exception) {
      String name = taskVars.getString("%err");
      String desc = taskVars.getString("%errmsg");
      String msg = ResourceUtil.getString(this, R.string.word_error, new Object[0]) + ": " + name;
      TaskerLog.appendLogEntry(this, logEntry, 2, "E", msg);
      if (desc != null)
        TaskerLog.appendLogEntry(this, logEntry, 2, "E", desc);

      helper.showErrorNotification(task, action, actionStatus, taskQueuePos, codePointer, name, desc, logEntry);
    }
    synchronized (listeners) {
      for (ExecuteListener listener : listeners) {
        listener.onSpan(runStackIndex, taskQueuePos, codePointer, actionStatus, logEntry, actionLevel, index);
      }
    }
  }

  public int getTaskFlags(int stackIndex) {
    synchronized (taskQueue) {
      // Tasks are matched by getLastResultCode equal to stackIndex, and the first match wins.
      // These getters return 0, -1 or null when none matches.
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getFlags();
        }
      }
      return 0;
    }
  }

  public int getTaskCode(int stackIndex) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getActionIndex();
        }
      }
      return -1;
    }
  }

  public Action.ActionStatus[] getTaskResults(int stackIndex, int pc) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getActionStatuses(pc);
        }
      }
      return null;
    }
  }

  public int getTaskIndex(int stackIndex) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getId();
        }
      }
      return -1;
    }
  }

  public int getTaskGroup(int stackIndex) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          return t.getResumeId();
        }
      }
      return -1;
    }
  }

  public List<Integer> getTaskIds(int mask, boolean flaggedA) {
    synchronized (taskQueue) {
      List<Integer> taskIds = null;
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        // Tasks with flag 80 set are skipped unless flaggedA is true. A task is kept when any bit
        // of mask is set in its flags.
        if (flaggedA || !t.isFinished())
          if ((t.getFlags() & mask) > 0) {
            if (taskIds == null)
              taskIds = new LinkedList<Integer>();
            taskIds.add(t.getLastResultCode());
          }
      }
      // The result is null, not an empty list, when no task matches.
      return taskIds;
    }
  }

  public void setTaskVisible(int stackIndex, boolean b) {
    synchronized (taskQueue) {
      // Every matching task is updated, not only the first.
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          t.setShown(b);
        }
      }
    }
  }

  public void setTaskEnabled(int stackIndex, boolean b) {
    synchronized (taskQueue) {
      for (Iterator iterator = taskQueue.iterator(); iterator.hasNext();) {
        Task t = (Task) iterator.next();
        if (t.getLastResultCode() == stackIndex) {
          t.setFlag20(b);
        }
      }
    }
  }

    private void logPrefsException(int which, String name, Throwable e) {
        notifyErrorMessage("code "+ which +": " + e.toString());
        TaskerLog.logErrorThrowable("E", "prefsException/" + name, e);
    }

    private int clearVariables(Task task, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        boolean booleanArg = getBooleanArg(action, 1, bundle);
        boolean booleanArg2 = false;
        String evaluateText = evaluateTextChecked(action, 0, bundle, booleanArg);
        // Arg 2 takes effect only when arg 1 is set.
        if (booleanArg && getBooleanArg(action, 2, bundle)) {
            booleanArg2 = true;
        }
        boolean booleanArg3 = getBooleanArg(action, 3, bundle);
        if ("".equals(evaluateText) && !booleanArg3) {
            this.helper.onDefaultChannelNotification();
        }
        // A null text returns -3 without writing.
        if (evaluateText != null) {
            ProfileLauncher.clearVariables(this, evaluateText, booleanArg, !booleanArg2, bundle, booleanArg3);
            return -1;
        }
        return -3;
    }

	// forwards to postNotification
	public static void postNotificationDeferred(ExecuteService es,
		    Notification.Builder builder,
	        boolean canSetIPackIcon,
		    ActionArgIcon actionArgIcon,
		    int notifyID,
		    CharSequence title,
		    CharSequence text,
		    PendingIntent intent,
		    NotificationManager nm)
	{
		es.postNotification(builder,
	        canSetIPackIcon,
		    actionArgIcon,
			notifyID,
			title,
			text,
			intent,
			nm);
	}

	// throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	throws T
	{
		throw (T) thrown;
	}

    /**
     * Returns true when the action must not run now, with result.code set. -3 means an error. -1
     * means a proxy was started and the action mode is set to 2. Returns false only once nothing
     * is missing.
     */
    private boolean checkPermissions(String logTag, Action action, Task task, ActionResult result) {
        Set<String> permsSet = action.collectPermissionsFor(this, null, false).keySet();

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
                        action.setState(2);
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
                helper.requestPermissionsDefault(permsSet.toArray(new String[permsSet.size()]));

                List<String> permList = Utils.toList(permsSet);
                ArrayList permLabels = new ArrayList<>();
                for (String perm : permList) {
                    permLabels.add(PermissionNames.getLabel(perm, this));
                }
                TaskerLog.logWarning("E", logTag + ": don't have permission(s): " + Utils.joinWithSeparator(permLabels, ','));
                result.code = -3;
                return true;
            }
        }
        helper.onPermissionsGranted();
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        TaskerLog.logWarning("E", "low memory reported");

        // Music records are dropped only when a music dir is set; the check and the reset both
        // happen under musicLock.
        synchronized (musicLock) {
            // release resources
            if (musicDir != null) {
                resetMusicState();
                System.gc();
                TaskerLog.logWarning("E", "low mem, cleared music dir records");
            }
        }
    }

    /**
     * Returns true when the action code is supported. Otherwise one warning is shown: the
     * secure-settings message for codes in that list, then the minimum Android version if unmet,
     * else a generic unavailable message.
     */
    private boolean requireSetting(int code, String name) {
        boolean fail = !ActionSpecs.isSupported(code);
        if (fail) {
            if (Utils.indexOf(code, ActionSpecs.secureSettingsCodes()) != -1)
                notifyWarningMessage(ResourceUtil.getString(this, R.string.dc_need_secure_settings, ActionSpecs.getActionName(code), "4.2+"));
            else {
                ApiRequirement minVersion = MinApiRequirements.getActions().forCode(code);
                if (!minVersion.isMet())
                    notifyWarningResource(R.string.tip_need_min_api, AndroidVersions.getVersionName(minVersion.getMinApi()));
                else
                    notifyWarningResource(R.string.fi_action_unavailable, name);
            }
        }
        return !fail;
    }

	final boolean stopTtsIfFinished() {
		boolean finished = true;

		synchronized (ttsLock) {
			if (this.textToSpeech != null) {
				final long millisSinceSpeechStarted = System.currentTimeMillis() - lastSpeechTime;
				// Gives a new utterance 500 ms before isSpeaking() is trusted, because it may not
				// yet report true.
				if (millisSinceSpeechStarted < 1000/2) {
					TaskerLog.debug("E", "TTS just started speech, let it get moving");
					finished = false;
				} else {
					// -34234 is the value that marks the engine as still initializing, so
					// completion is not reported yet.
					if (ttsStatus == -34234) {
						TaskerLog.debug("E", "TTS still initializing");
						finished = false;
					} else {
						if (this.textToSpeech.isSpeaking()) {
							TaskerLog.debug("E", "TTS still speaking");
							finished = false;
						} else {
							onUtteranceCompleted("stopTTSIfFinished", null, false);
						}
					}
				}
			}
		}

		return finished;
	}

    // returns -1 when the script was handed on, -3 otherwise
    private int runActionScript(String prefix, Action a, int exeActionID, String taskDescription, int msgSource, Bundle localVars) {
        String script = ScriptRunner.getScriptFromAction(this, a, localVars);

        String label = evaluateArg(a, 1, localVars);
        boolean messagesExpected = a.getBooleanArg(2).resolve(this, localVars);

        int timeoutSeconds = runWithFlags(a, 3, true, false, localVars);

        int r = -1;

        if (timeoutSeconds != Integer.MAX_VALUE && script != null) {
            // Scripts without dialogs go to scriptHandler; scripts with dialogs need
            // startProxyFromAction, and if that fails the result is -3.
            if (!ScriptRunner.scriptHasDialogs(script)) {
                synchronized (jsInstances) {
                    // we carry page and action ID back to handler
                    Message message = scriptHandler.obtainMessage();
                    message.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("s", script);
                    bundle.putBundle("b", localVars);
                    bundle.putInt("p", exeActionID);
                    bundle.putString("src", taskDescription);
                    bundle.putBoolean("ae", messagesExpected);
                    bundle.putString("l", label);
                    bundle.putInt("id", msgSource);

                    message.setData(bundle);

                    // The task waits under the script's key until the script ends or times out.
                    startTimedWait(ActionSpecs.getName(msgSource), timeoutSeconds);

                    scriptHandler.sendMessage(message);
                    return r;
                }
            }
            if (startProxyFromAction(1, exeActionID, timeoutSeconds, a, localVars)) {
                // wait for HTML activity to reply to us
                return r;
            }
        }

        return -3;
    }

	private static class ServiceMessageHandler
	extends Handler
	{
		/**
		 * A weak reference means a queued message does not keep the service alive.
		 */
		WeakReference<ExecuteService> serviceRef;

		ServiceMessageHandler(ExecuteService es)
		{
			this.serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService es = serviceRef.get();
			if (es == null)
				return;
			Bundle b = msg.getData();
			int id = b.getInt("id");

			// Message codes: 0 load, 1 end, 2 error, 3 failed, 4 console log.
			switch (msg.what)
			{
			default:
				break;

			// load
			case 0:
				// A runner still registered under the same id is stopped before a new one is
				// created.
				synchronized (es.jsInstances)
				{
					ScriptRunner old = es.jsInstances.get(id);
					if (old != null)
					{
						TaskerLog.logWarning("E", "found hanging jsi");
						es.stopScript(id, false);
					}
				}

				try
				{
					// The handler passes itself in so the runner can post the end, error and log
					// codes back here.
					ScriptRunner runner = ScriptRunner.runPureScript(
						es.getBaseContext(),
						id,
						b.getString("src"),
						b.getInt("p"),
						b.getBoolean("ae"),
						b.getString("s"),
						b.getString("l"),
						b.getBundle("b"),
						this);

					if (runner != null)
						synchronized (es.jsInstances) { es.jsInstances.put(id, runner); }
					else
					{
						TaskerLog.logWarning("E", "jsi load failed");
						es.stopScript(id, true);
					}
				}
				catch (Throwable t)
				{
					TaskerLog.logErrorThrowable("E", "jsi exception", t);
					es.stopScript(id, true);
				}
				break;

			// end
			case 1:
				es.stopScript(id, false);
				// After a script stops, the work thread is kicked so the waiting task can
				// continue.
				es.kickWorkThread();
				break;

			// error
			case 2:
				ScriptRunner.flashErrorBundle(es, b);
				es.stopScript(id, true);
				es.kickWorkThread();
				break;

			// failed
			case 3:
				es.stopScript(id, true);
				es.kickWorkThread();
				break;

			// console log
			case 4:
				TaskerLog.logWarning("E", "jsi: " + ScriptRunner.formatConsoleMessageForLog(es, b));
				break;

			}
		}
	};

    private int runVpnAccess(String name, int actionType, Action a, Bundle localVars, Task task) {
        // The mode is an index into MyVpnService.Mode.values(); a value outside that range throws
        // before any branch runs.
        int modeNum = a.getIntArg(0).getLiteralValue();
        AppTarget accessContext = a.resolveAppArgs(this, 1, localVars);
        MyVpnService.Mode mode = MyVpnService.Mode.values()[modeNum];
        if (TaskerSettingsControl.notKidAllowed()) {
            TaskerLog.info("E", "Will run Network Access in Tasker Settings");
            return helper.runWithErrorHandling(a, localVars, task, "network access", c -> buildNetworkAccess(accessContext, mode, c));
        } else {

            // A non-null result from prepare means the user has not yet consented to this app's
            // VPN. The consent step goes through startProxyFromAction and returns -1; -5 is
            // returned only when the VPN is started directly.
            if (VpnService.prepare(this) != null) {
                if (startProxyFromAction(4, actionType, 20, a, localVars)) {
                    return -1;
                } else
                    return -3;
            } else {
                if (MyVpnService.startVpn(this, mode, accessContext.getPackageName())) {
                    return -5;
                } else
                    return -3;
            }
        }
    }

    private Single<Result> buildNetworkAccess(AppTarget accessContext, MyVpnService.Mode mode, Context c) {
        return TaskerSettingsControl.controlNetworkAccess(this, new InputNetworkAccess(accessContext.getPackageName(), mode, false, false));
    }
}
