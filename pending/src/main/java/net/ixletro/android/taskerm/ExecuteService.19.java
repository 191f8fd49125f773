package net.ixletro.android.taskerm;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
  static final Object lock = new Object();

  private static volatile Bitmap cachedIcon = null;
  private static volatile boolean bitmapRequested = false;
  public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
  public static String stopTaskAction = "ACTION_STOP_TASK";
  private long lastCheckTime;
  public ReportingList taskQueue = new ReportingList();
  private List<ExecuteListener> listeners = new ArrayList<ExecuteListener>();
  public Map<String, Long> longValuesByKey = new HashMap<>();
  public HelperExecuteService helper = new HelperExecuteService(this);

  private static class TtsCompletedHandler extends Handler {
    /**
     * The handler holds the service only weakly, so a pending message does not keep a destroyed
     * service alive.
     */
    WeakReference<ExecuteService> serviceRef;

    TtsCompletedHandler(ExecuteService es) {
      serviceRef = new WeakReference<>(es);
    }

    public void handleMessage(Message msg) {
      ExecuteService service = serviceRef.get();
      if (service == null) {
        TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
      } else {
        if (msg == null) {
          TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
        } else if (msg.what == 0) {
          service.onUtteranceCompleted("ttscompHandler-ok", null, false);
        } else if (msg.what == 1) {
          service.onUtteranceCompleted("ttscompHandler-err", null, true);
        }
        service.kickWorkThread();
      }
    }
  }

  private static class MediaSessionHandler extends Handler {
    WeakReference<Context> contextRef;

    MediaSessionHandler(Context context) {
      // The application context is held weakly. Each message must carry the "grab" and "newAPI"
      // booleans.
      contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public void handleMessage(Message msg) {
      Context context = contextRef.get();
      if (context == null) {
        TaskerLog.logWarning("E", "MediaSessionHandler: no context");
      } else {
        Utils.setMediaSession(context, msg.getData().getBoolean("grab"), msg.getData().getBoolean("newAPI"));
      }
    }
  }

  private int setVariableJoined(String context, Action action, Task task, Bundle taskVars) {
    int status = -3;

    String varName = evaluateText(action, 0, taskVars);
    if (varName != null) {
      status = -1;

      boolean delete = action.getBoolArg(2).evaluateBool(this, taskVars);
      String separator = evaluateArgForTask(action, 1, task);

      StringBuilder sb = new StringBuilder(1024);
      List<String> varNames = VariableUtil.getListValues(this, varName, true, taskVars);

      // Separators go only between values. For example, a, b and c with "," give "a,b,c". An empty
      // list stores an empty string and still returns -1.
      for (String name : varNames) {
        String value = VariableUtil.resolveValue(this, name, taskVars);
        if (sb.length() > 0) {
          sb.append(separator);
        }
        sb.append(value);
      }

      // Clearing runs only after every value has been read into the joined string.
      if (delete) {
        for (String name : varNames) {
          VariableUtil.clearValue(this, name, true, true, taskVars);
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

  private int editPreference(Action action, String key, String value, Bundle taskVars) {
    int code = action.getEventCode();
    SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    boolean contains = sp.contains(key);

    if (code == 99) {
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
        if (code == 95)
          editor.putString(key, "block");
        else
          editor.putString(key, value);
      }
    }

    // commit writes synchronously, so the widgets refreshed next already see the new values.
    editor.commit();
    Utils.refreshWidgets(this, false, "exe");
    // The show flag is argument 2 for code 97 and argument 1 for every other code.
    boolean eval = (code == 97) ? action.getBoolArg(2).evaluateBool(this, taskVars) : action.getBoolArg(1).evaluateBool(this, taskVars);
    if (eval) showPreferences(sp);
    return -1;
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
        zipFile = Utils.appendExtension(zipFile, ".zip");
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

  private void toggleMasterSync(Action action) {
    int oldSync = ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
    int defValue = action.getBoolArg(0).getLiteralValue();
    int newSync = resolveToggle(oldSync, defValue);
    // Nothing is written or broadcast when the state already matches. After a change, the
    // broadcast waits 300 ms.
    if (oldSync != newSync) {
      ContentResolver.setMasterSyncAutomatically(newSync == 1);
      waitMillis(300L);
      broadcastUri("99");
    }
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
          return t.getCurrentAction();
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
        if (flaggedA || !t.isFlag80Set())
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
          t.setFlag40(b);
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
}
