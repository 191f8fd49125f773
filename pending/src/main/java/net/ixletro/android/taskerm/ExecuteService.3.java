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




    private void setAllTasksPaused(boolean value) {
        synchronized (taskQueue) {
            for (Iterator<Task> iterator = taskQueue.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                task.setFinished(value);
            }
        }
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
