package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the action kinds below and returns a result code. -1 is success and -3 is failure, and -4
 * is returned only after a config file replaces the active data. Errors are attached to the action
 * rather than thrown.
 */
public class ExecuteService extends MyService
        implements MediaRecorder.OnErrorListener {
	private static volatile Bitmap cachedIcon = null;
	private static boolean flagR = false;
    /**
     * Guards waitAlarmIntent and waitEndTime, which are read by the screen receiver and cleared by
     * cancelWaitAlarm.
     */
    private static Object alarmLock = new Object();
    private static Map<File, Integer> fileUseCounts = new HashMap<>();

    static volatile Bundle lastExtras = null;
    static final Object sharedLock = new Object();

    private PendingIntent waitAlarmIntent = null;
    private BroadcastReceiver receiver = null;
    private static Object ioLock = new Object();
    private static LocationListener locationListener2 = null;
    public com.fenvolia.taskerm.util.ReportingList taskQueue = new com.fenvolia.taskerm.util.ReportingList();
	public Map<String, Long> lastRunTimes = new HashMap<>();
    public HelperExecuteService helper = new HelperExecuteService(this);
	public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
	public static String stopTaskAction = "ACTION_STOP_TASK";

    /**
     * Holds only a weak reference to the application context, so a queued message cannot keep the
     * context alive.
     */
    private static class MediaSessionHandler extends Handler {
        WeakReference<Context> contextRef;

        MediaSessionHandler(Context context){
            super();
            this.contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg){
            // If the context has been collected, the message is logged and dropped without
            // updating the media session.
            Context context = this.contextRef.get();
            if (context == null){
                TaskerLog.logWarning("E", "MediaSessionHandler: no context");
            }
            else {
                // Missing "grab" or "newAPI" keys read as false.
                Utils.updateMediaSession(
                    context,
                    msg.getData().getBoolean("grab"),
                    msg.getData().getBoolean("newAPI")
                );
            }
        }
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
        // Any text left in can at the end becomes the action's error. This applies even when a
        // warning path returns -3 without throwing.
        int result = -3;
        String can = null;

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
                    can = logPrefix + ": bad function spec: " + path;
                    TaskerLog.logWarning("E", can);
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
                        can = logPrefix + ": failed to init target class " + returnTypeSpec;
                        TaskerLog.logWarning("E", can);
                    } else if (returnClass == null) {
                        can = logPrefix + ": failed to init return class " + returnClassSpec;
                        TaskerLog.logWarning("E", can);
                    } else if (argzClasses == null) {
                        can = logPrefix + ": failed to init param classes";
                        TaskerLog.logWarning("E", can);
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

                            int index = i;
                            TaskerLog.logInfo("E", "param " + index + " class: " + argzClasses[index]);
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
                                        can = logPrefix + ": new " + actual.getName();
                                        TaskerLog.logException("E", can, e);
                                    }
                                } else {
                                    Constructor constructor = null;

                                    try {
                                        // getConstructor matches only public constructors with
                                        // exactly these parameter classes. A NoSuchMethodException
                                        // leaves constructor null, which is reported below.
                                        constructor = actual.getConstructor(argzClasses);

                                        if (constructor == null) {
                                            try {
                                                constructor = actual.getDeclaredConstructor(argzClasses);
                                            } catch (NoSuchMethodException e) {
                                                // swallow nsme
                                            }
                                        }
                                    } catch (NoSuchMethodException e) {
                                        // swallow nsme
                                    }

                                    if (constructor == null) {
                                        can = logPrefix + ": no matching constructor for " + path;
                                        TaskerLog.logWarning("E", can);
                                    } else {
                                        TaskerLog.logInfo("E", "constructor: " + constructor.toGenericString());
                                        logArguments(argzVals);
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
                                    can = logPrefix + ": no matching method for " + path;
                                    TaskerLog.logWarning("E", can);
                                } else {
                                    // A null value is allowed only when hasValue says null was
                                    // given on purpose. Method.invoke with a null receiver then
                                    // works for static methods.
                                    if (targetObject.value == null && !targetObject.hasValue) {
                                        can = logPrefix + ": null object: " + returnTypeSpec;
                                        TaskerLog.logWarning("E", can);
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
                                Class retClass = returnClass;
                                TaskerLog.logInfo("E", "return class: " + retClass + " return val: " + returnedValue);

                                if (GenericTypes.storeResult(
                                    this,
                                    value,
                                    retClass,
                                    returnedValue,
                                    taskRunContext,
                                    extras,
                                    task))
                                    result = -1;
                            }
                        } catch (Exception e) {
                            // Reflection failures, including exceptions thrown by the invoked
                            // code, become the action error as a full stack trace.
                            can = com.fenvolia.taskerm.util.ErrorUtils.stackTraceToString(e);
                            TaskerLog.logException("E", logPrefix, e);
                            TaskerLog.logStackTrace("E", 0, e);
                        }
                    }
                }
            }
        } catch (Throwable e1) {
            // Also catches Errors raised while parsing types or loading classes, so a bad spec
            // fails only this action.
            can = com.fenvolia.taskerm.util.ErrorUtils.stackTraceToString(e1);
        }

        if (can != null)
            task.setActionError(ac, can);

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
                if(!configLoad.isSuccess() && t != null)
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
        if(!ai.isBlank()) try {
            icon = ai.getBitmap(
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
                    if (subActionData.hasBroadcast()) {
                        String receiver = AppContext.getPackagePrefix() + ".ReceiverStaticInternal";

                        Intent widjetIntent = new Intent(
                            "net.ixletro.android.tasker.WIDICKYUM");
                        widjetIntent.setClassName(this.getPackageName(), receiver);

                        if (extras != null)
                            widjetIntent.putExtra("lvars",
                                Utils.encodeLocalVars(extras, action.getLabel()));

                        Task task = TaskerData.newTask();
                        task.setName(subActionData.getTaskName());

                        widjetIntent.putExtra("mcro", task.getActionAt(0).pack());

                        // Gives each grid item its own request code. Example: id 5, item 2 gives
                        // 5*1000 + 1190000 + 2 = 1195002. The int arithmetic wraps silently for
                        // large hash codes.
                        int intentID = id * 1000 + 119 * 10000 + i;

                        // The data URI carries the request code so the Intents differ too. Without
                        // it, FLAG_UPDATE_CURRENT would let grid items overwrite each other's
                        // extras.
                        widjetIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(),
                                Integer.toString(intentID),
                                null));
                        intentClick = PendingIntent.getBroadcast(
                            this,
                            intentID,
                            widjetIntent,
                            com.fenvolia.taskerm.util.TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, widjetIntent));
                    } else {
                        intentClick = null;
                    }

                    net.ixletro.android.taskerm.ActionArgIcon iconData = subActionData.getIcon();

                    Bitmap iconBM = null;
                    if (iconData != null) {
                        if (!iconData.isBlank()) {
                            // An icon whose name equals the scene layouts' icon resource name gets
                            // no bitmap and shows the warning drawable.
                            if (!SceneLayouts.getIconResourceName().equals(iconData.getName())) {
                                iconBM = iconData.getBitmap(this, 128, 128, "quickSettingAddItem");
                            }
                        }
                    }

                    if (iconBM != null) {
                        item.setExpandedGridItemBitmap(iconBM);
                    } else {
                        item.setExpandedGridItemDrawable(R.drawable.cust_warning);
                    }

                    if (subActionData.hasTitle()) {
                        String newTitle = VariableUtil.formatTitle(this,
                            subActionData.getTitle(),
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
        helper.runOnWorker(() ->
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
                .d(e -> recordAccessibilityError(error, e))
                .b()
            ? -1
            : -3;

        // On failure, the error goes into result slot 1. A task whose action has side effects is
        // marked finished.
        if(result == -3) {
            String errorMessage = error[0] != null
                ? error[0]
                : "Error performing global accessibility action";
            task.setActionResult(a, 1, errorMessage);
            if (a.hasSideEffects()) {
                task.setFinished(true);
            }
        }
        // Runs on both the success and failure outcome, removing the notification that startWait
        // added.
        removeWait(notificationText);
    }
}
