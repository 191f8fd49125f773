package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.fenvolia.compose.runningtasks.actions.RunningTasksActions;
import com.fenvolia.oldtaskercompat.CoroutineCompat;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.rx.RxSchedulers;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.ValueBridge;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static boolean continuous = false;
	static final Object lock = new Object();
	private static Object bitmapLock = new Object();
    private static volatile Bitmap cachedIcon = null;
    private static volatile boolean bitmapRequested = false;

    private static LocationListener locationListener = null;

    private static Boolean step = new Boolean(false);

    /**
     * Every access is synchronized on the set itself.
     */
    private static volatile Set<String> activeKeys = new HashSet<>();

    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";
    public static String stopTaskIdExtra = "EXTRA_STOP_TASK_ID";

    private static kotlinx.coroutines.a.a_2<Task> taskChannel = kotlinx.coroutines.a.c_2.a(null);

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

	/**
	 * A null message becomes empty, for example (12, "bad") gives "bad\n12" and (3, null) gives
	 * "\n3".
	 */
	private static String formatErrorLine(int lineNum, String message) {
        return (message == null ? "" : message) + "\n"+ lineNum;
    }

	public Map<String, Long> lastRunTimes = new HashMap<String, Long>();
	private long durationAl = 0;

	private Handler grabHandler = null;

    private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<Integer, ScriptRunner>();

	public ReportingList taskQueue = new ReportingList();
    public Handler notificationHandler;

    SharedPreferences prefs;
    private int retryCount = 1;
    public Handler handler2;
    private Handler handler; // TtsCompletedHandler
    int counterAe = 0;
    Boolean cancelled = false;
    public HelperExecuteService helper = new HelperExecuteService(this);

    private Handler handlerAm, handlerAn;

    private c.a.b_2 startupObservable;

    // body of the work thread
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            runWorkLoop();
        }
    };

	/**
	 * startWorkThread reads this flag to decide whether a still-running thread should be joined
	 * and replaced.
	 */
	public class WorkerThread extends Thread {
		boolean cancelled = false;

		public WorkerThread(ThreadGroup tg, Runnable r, String name) {
			super(tg, r, name);
		}
	}

	WorkerThread workThread = null;
	private boolean fixGroupBusy = false;
	private int counterAd = 0;
	private List<ExecuteListener> listeners = new ArrayList<ExecuteListener>();

    /**
     * Keeps only a weak reference, so a pending message does not keep a destroyed service alive.
     * what 0 reports success and 1 reports an error; other values only kick the worker.
     */
    private static class TtsCompletedHandler extends Handler {
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService r) {
            serviceRef = new WeakReference<ExecuteService>(r);
        }

        @Override
        public void handleMessage(Message msg) {
            ExecuteService r = serviceRef.get();
            if (r == null) {
                TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
            } else {
                if (msg == null)
                    TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
                else if (msg.what == 0)
                    r.onUtteranceCompleted("ttscompHandler-ok", null, false);
                else if (msg.what == 1)
                    r.onUtteranceCompleted("ttscompHandler-err", null, true);

                // This runs for every message, including a null or unknown one, so the worker is
                // woken whenever the service still exists.
                r.kickWorkThread();
            }
        }
    }

    /**
     * Holds only the application context, weakly. A missing "grab" or "newAPI" key reads as false.
     */
    private static class MediaSessionHandler extends Handler {
        WeakReference<Context> appContextRef;
        MediaSessionHandler(Context c) {
            appContextRef = new WeakReference<Context>(c.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            Context c = appContextRef.get();
            if (c == null) {
                TaskerLog.logWarning("E","MediaSessionHandler: no context");
            } else {
                Bundle b = msg.getData();
                Utils.grabMediaSession(c, b.getBoolean("grab"), b.getBoolean("newAPI"));
            }
        }
    }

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
	private synchronized c.a.b_2 getStartupObservable() {
        if (startupObservable == null) {
            startupObservable = AndroidUtil.onInitialized(this)
                    .g()
                    .b(RxSchedulers.IO_SCHEDULER)
                    .c(createStartupObservable())
                    .d();
        }
        return startupObservable;
    }

    /**
     * r runs only after the startup chain finishes, so the handlers created in startupInit exist
     * when intents are processed.
     */
    private void runInBackground(Runnable r, String name) {
        TaskerLog.logInfo("E", "Doing in background after init execute: " +  name);
        helper.runAfter(getStartupObservable().a(RxSchedulers.IO_SCHEDULER), r);
    }

    private c.a.b_2 createStartupObservable() {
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
        synchronized(step) {
            if (step)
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
            step = false;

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
                        newTask.setActionCount(b.getInt("ppri"));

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

    private void logPrefsException(int which, String name, Throwable e) {
        notifyErrorMessage("code "+ which +": " + e.toString());
        TaskerLog.logErrorThrowable("E", "prefsException/" + name, e);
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

    // returns -1 when the script was handed on, -3 otherwise
    private int runActionScript(String prefix, Action a, int exeActionID, String taskDescription, int msgSource, Bundle localVars) {
        if (a.getCode() == 129) {}

        String script = ScriptRunner.getScriptFromAction(this, a, localVars);

        String label = evaluateArg(a, 1, localVars);
        boolean messagesExpected = a.getBooleanArg(2).resolve(this, localVars);

        int idFlags = runWithFlags(a, 3, true, false, localVars);

        int r = -1;

        if (idFlags != Integer.MAX_VALUE && script != null) {
            // Scripts without dialogs go to handler2; scripts with dialogs need
            // startProxyFromAction, and if that fails the result is -3.
            if (!ScriptRunner.scriptHasDialogs(script)) {
                synchronized (jsInstances) {
                    // we carry page and action ID back to handler
                    Message suspectedExecuteService = handler2.obtainMessage();
                    suspectedExecuteService.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("s", script);
                    bundle.putBundle("b", localVars);
                    bundle.putInt("p", exeActionID);
                    bundle.putString("src", taskDescription);
                    bundle.putBoolean("ae", messagesExpected);
                    bundle.putString("l", label);
                    bundle.putInt("id", msgSource);

                    suspectedExecuteService.setData(bundle);

                    // The toggle is resolved before the message is sent.
                    resolveToggle(ScriptIds.fromId(msgSource), idFlags);

                    handler2.sendMessage(suspectedExecuteService);
                    return r;
                }
            }
            if (startProxyFromAction(1, exeActionID, idFlags, a, localVars)) {
                // wait for HTML activity to reply to us
                return r;
            }
        }

        return -3;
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
}
