package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static final Object lock = new Object();
    public static String stopTaskAction = "ACTION_STOP_TASK";
    private static LocationListener locationListener = null;
    private static Boolean flag = new Boolean(false);
    private static volatile Set<String> activeKeys = new HashSet<>();
    private static Set<String> runningTasks = new HashSet<>();
    private static Set<String> enabledTasks = new HashSet<>();
    Boolean cancelled = false;
    public com.fenvolia.taskerm.util.TaskQueue taskQueue = new com.fenvolia.taskerm.util.TaskQueue();
    public Map<String, Long> lastRunTimes = new HashMap<>();
    public HelperExecuteService helper = new HelperExecuteService(this);
    private Handler grabHandler = null;

    /**
     * Arg 0 == 0 means expand, anything else collapse. The accessibility service is tried only
     * when expanding. SBS is tried whenever the result is still -3, and a successful SBS call
     * returns -5.
     */
    private int expandViaServices(String str, net.ixletro.android.taskerm.Action action, Task task) {
        boolean expand = getIntArg(action, 0) == 0;
        Logger.logInfo("E", str + ": expand: " + expand);
        int result;
        if (expand && MyAccessibilityService.canPerformAction(4, false, str)) {
            Logger.logInfo("E", str + ": accessibilityservice available, try using it");
            result = runAccessibilityAction(4, action, task);
        } else {
            // Collapse never uses accessibility; -3 routes it to SBS.
            result = -3;
        }
        if (result == -3) {
            Logger.logInfo("E", str + ": accessibility service unavailable or failed, check SBS");
            if (AlarmReflection.sbs.isAvailable(this)) {
                Logger.logInfo("E", str + ": SBS available, let's try it");
                if (expand) {
                    if (!AlarmReflection.sbs.setExpanded(this, true)) {
                        return result;
                    }
                } else {
                    if (!com.fenvolia.taskerm.util.Versions.canCollapseStatusBar()) {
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
                Logger.logInfo("E", str + ": no SBS");
            }
        }
        return result;
    }

    private void launchWidgetLockerIntent(String str, net.ixletro.android.taskerm.Action action) {
        // The index selects from widgetlocker_intents. Below 4 the intent starts a service, from 4
        // up an activity.
        int index = action.getIntArg(0).getValue();
        Intent intent = AppContext.getExplicitIntent(getPackageManager(), AppContext.ComponentType.Service, new Intent(ResourceUtil.getStringArray(this, R.array.widgetlocker_intents)[index]));
        if (intent == null) {
            Logger.logWarning("E", str + ": couldn't get explicit intent");
        } else if (index < 4) {
            Logger.logInfo("E", str + ": start service: " + intent.getAction());
            startService(intent);
        } else {
            Logger.logInfo("E", str + ": start activity: " + intent.getAction());
            startIntent(intent);
        }
    }

    /**
     * Args: 0 mode, 1 URI or file, 2 table, 3 comma-separated columns, 4 where clause or SQL, 5
     * newline-separated selection args, 6 order by, 7 separator (default ","), 8 output array, 9
     * use root, 10 elevate. Each result row goes to outputArray1, outputArray2 and so on, with
     * columns joined by the separator.
     */
    private int queryDatabase(String str, net.ixletro.android.taskerm.Action action, int i, Bundle bundle, Task task) {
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
                if (!Utils.isEmpty(columns)) {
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
                    Logger.logError("E", str + ": URI cursor exception: " + e.toString());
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
                file = resolveFile(str, action, 1, bundle);
                // When document access is needed, -1 is returned only if runWithDelay succeeds;
                // otherwise -3 with "Need Doc Access".
                if (FileUtil.needsDocumentAccess(this, file, useRoot, true, needWrite)) {
                    if (runWithDelay(action, i, bundle)) {
                        result = -1;
                    }
                    error = "Need Doc Access";
                    copyBackFile = null;
                    file = null;
                    cursor = null;
                    database = null;
                } else {
                    cursor = null;
                    if (checkSdPath(file, str, useRoot, true, true, false)) {
                        boolean canRead = file.canRead();
                        boolean canWrite = file.canWrite();
                        Logger.logInfo("E", str + ": canRead: " + canRead + " canWrite: " + canWrite + " needWrite: " + needWrite + " useRoot: " + useRoot);
                        File dbFile;
                        // The file is opened in place when it is readable and either root is off,
                        // no write is needed, or it is writable. Every other case works on a temp
                        // copy named str + ".db".
                        if (canRead && (!useRoot || !needWrite || canWrite)) {
                            copyBackFile = null;
                            dbFile = file;
                            file = null;
                        } else {
                            Logger.logInfo("E", str + ": copy DB (" + file.length() + "b) to tmpfile, can't read or need use root");
                            File tempDir = Utils.getTempDir();
                            if (tempDir != null) {
                                dbFile = new File(tempDir, str + ".db");
                            } else {
                                dbFile = null;
                            }
                            if (dbFile == null) {
                                Logger.logInfo("E", "couldn't get tmpFile to copy db");
                                copyBackFile = null;
                                dbFile = null;
                                file = null;
                            } else if (!useRoot) {
                                if (FileUtil.copyFile(this, file, dbFile, false)) {
                                    Logger.logInfo("E", "copied to tmpfile " + dbFile);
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
                                    Logger.logInfo("E", "failed to copy to tmpfile " + dbFile);
                                    copyBackFile = null;
                                    dbFile = null;
                                    file = null;
                                }
                            } else if (RootShell.run(true, 15000L, "cp " + Utils.shellQuote(file.toString()) + " " + Utils.shellQuote(dbFile.toString()), elevate) == 0) {
                                if (needWrite) {
                                    copyBackFile = dbFile;
                                } else {
                                    copyBackFile = null;
                                    file = null;
                                }
                                Logger.logInfo("E", "copied DB to " + dbFile + " size " + dbFile.length() + " readable: " + dbFile.canRead());
                            } else {
                                Logger.logInfo("E", "failed to root-copy to tmpfile " + dbFile);
                                copyBackFile = null;
                                dbFile = null;
                                file = null;
                            }
                        }
                        if (dbFile != null) {
                            // Read-write only when the pattern above found a modifying statement.
                            // A write the pattern does not match runs against a read-only
                            // database.
                            database = SQLiteDatabase.openDatabase(dbFile.toString(), null, needWrite ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
                            // error stays null here, so the task gets no error message for an open
                            // failure.
                            if (database == null) {
                                Logger.logWarning("E", "failed to open " + dbFile);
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
                                    Logger.logError("E", str + ": cursor exception: " + error);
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
            VariableStore.clearArray(this, outputArray, bundle);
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
                VariableStore.setVariable(this, outputArray + String.valueOf(row), sb.toString(), false, bundle, str);
                row++;
                cursor.moveToNext();
            }
            cursor.close();
            VariableStore.finishArray(this, outputArray, bundle);
            result = -5;
            success = true;
        } else {
            success = false;
            Logger.logWarning("E", str + ": no cursor for query '" + query + "'");
        }
        // The database is closed before copy-back so the copied file holds the finished writes.
        if (database != null) {
            database.close();
        }
        // Copy-back happens only after a cursor was obtained and a temp copy was written to. A
        // failed copy-back is only logged and does not change the result.
        if (success && copyBackFile != null) {
            Logger.logInfo("E", "copy back modified DB " + copyBackFile + " -> " + file);
            if (useRoot) {
                if (RootShell.run(true, 10000L, "cp " + Utils.shellQuote(copyBackFile.toString()) + " " + Utils.shellQuote(file.toString()), elevate) != 0) {
                    Logger.logWarning("E", str + ": failed to root overwrite original DB file");
                }
            } else if (!FileUtil.copyFile(this, copyBackFile, file, true)) {
                Logger.logWarning("E", str + ": failed to overwrite original DB file");
            }
        }
        if (error != null) {
            task.setErrorMessage(error);
        }
        return result;
    }

    private int doFileTask(Task task, String str, net.ixletro.android.taskerm.Action action, int i, Bundle bundle) {
        String evaluateArg = evaluateArg(action, 1, bundle);
        String evaluateText = evaluateText(action, 2, bundle);
        if (evaluateText != null) {
            File resolveFile = resolveFile(str, action, 0, bundle);
            if (FileUtil.needsDocumentAccess(this, resolveFile, false, true, false)) {
                if (runWithDelay(action, i, bundle)) {
                    return -1;
                }
            } else if (checkSdPath(resolveFile, str, false, true, true, false)) {
                // An empty count or one starting with "%" is treated as 0. Other non-numeric text
                // gives null, which logs a warning and returns -3.
                Integer number = evaluateArg.length() == 0 || evaluateArg.startsWith("%") ? 0 : Utils.parseInteger(evaluateArg);
                if (number == null) {
                    Logger.logWarning("E", str + ": not a number: " + evaluateArg);
                } else if (readFileLines(task, action, str, action.getCode(), resolveFile, number.intValue(), action.getStringArg(2).getValue(), bundle)) {
                    return -5;
                }
            }
        }
        return -3;
    }

    private int shareFile(String str, net.ixletro.android.taskerm.Action action, int i, Bundle bundle) {
        File resolveFile = resolveFile(str, action, 0, bundle);
        if (FileUtil.needsDocumentAccess(this, resolveFile, false, true, false)) {
            return runWithDelay(action, i, bundle) ? -1 : -3;
        }
        if (checkSdPath(resolveFile, str, false, true, true, false)) {
            String evaluateArg = evaluateArg(action, 1, bundle);
            if (TextUtils.isEmpty(evaluateArg)) {
                evaluateArg = null;
            }
            boolean booleanArg = getBooleanArg(action, 2, bundle);
            String evaluateArg2 = evaluateArg(action, 3, bundle);
            String evaluateArg3 = evaluateArg(action, 4, bundle);
            Intent intent = com.fenvolia.taskerm.util.ShareIntents.create(resolveFile, this, evaluateArg, "android.intent.action.SEND",
                    message -> logShareError(str, message), booleanArg, evaluateArg2);
            intent.putExtra("android.intent.extra.CHOOSER_CUSTOM_ACTIONS", this.helper.getParcelableExtras(evaluateArg3, bundle));
            return startIntent(intent) ? -5 : -3;
        }
        return -3;
    }

    private static d.t logShareError(String str, String message) {
        Logger.logWarning("E", str + ": " + message);
        return d.t.a;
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
            Logger.logInfo("E", str + ": set to " + millis + "ms");
            if (putIntSetting(str, action.getCode(), millis)) {
                Logger.logInfo("E", str + ": ok");
                i = -5;
            }
        }
        return i;
    }

    private int runTaskWithDelay(String str, net.ixletro.android.taskerm.Action action, int i, Bundle bundle) {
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
        ArgContext data = TaskerData.getDataReadOnly(this);
        for (int i = 0; i < action.getArgCount(); i++) {
            String evaluateArg = evaluateArg(action, i, bundle);
            // Empty names are kept so their slots are cleared. Any unknown name makes the whole
            // list null.
            if (evaluateArg.length() == 0 || data.hasTask(evaluateArg)) {
                arrayList.add(evaluateArg);
            } else {
                Logger.logWarning("E", str + ": unknown task " + evaluateArg);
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

    private int saveTaskSettings(String str, net.ixletro.android.taskerm.Action action, Bundle bundle, Task task) {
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
        ArgContext data = TaskerData.getDataReadOnly(this);
        // An unknown tap task is skipped silently. Unknown long-click or double-click tasks return
        // -3 after earlier settings for this tile may already be stored.
        if (evaluateArg.length() == 0 || data.hasTask(evaluateArg)) {
            Settings.setTileTask(this, index, evaluateArg);
        }
        if (!TextUtils.isEmpty(evaluateArg2) && !data.hasTask(evaluateArg2)) {
            Logger.logError("E", str + ": unknown task " + evaluateArg2);
            return -3;
        }
        Settings.setTileLongClickTask(this, index, evaluateArg2);
        if (!TextUtils.isEmpty(evaluateArg3) && !data.hasTask(evaluateArg3)) {
            Logger.logError("E", str + ": unknown task " + evaluateArg3);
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

    private int postNotification(Task task, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        boolean booleanArg = getBooleanArg(action, 1, bundle);
        boolean booleanArg2 = false;
        String evaluateText = evaluateTextChecked(action, 0, bundle, booleanArg);
        // Arg 2 takes effect only when arg 1 is set.
        if (booleanArg && getBooleanArg(action, 2, bundle)) {
            booleanArg2 = true;
        }
        boolean booleanArg3 = getBooleanArg(action, 3, bundle);
        if ("".equals(evaluateText) && !booleanArg3) {
            this.helper.getDisposablesSet2();
        }
        // A null text returns -3 without writing.
        if (evaluateText != null) {
            VariableStore.writeText(this, evaluateText, booleanArg, !booleanArg2, false, true, bundle, booleanArg3, Integer.valueOf(task.getId()), Integer.valueOf(task.getProjectId(TaskerData.getProjectData(this))));
            return -1;
        }
        return -3;
    }

    private int launchTask(String str, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        String evaluateArg = evaluateArg(action, 0, bundle);
        String evaluateArg2 = evaluateArg(action, 1, bundle);
        Logger.logInfo("E", str + ": " + evaluateArg + "/" + evaluateArg2);
        int result;
        if (Main.isActive()) {
            Logger.logWarning("E", str + ": UI already active");
            result = -3;
        } else {
            ArgContext data = TaskerData.getData(this);
            if (!data.hasTask(evaluateArg)) {
                Logger.logWarning("E", str + ": unknown task " + evaluateArg);
                result = -3;
            } else {
                Task task = data.getTask(evaluateArg);
                Intent intent = new Intent("android.intent.action.MAIN");
                // With the code lock on, locks are refreshed before the check. A locked task nulls
                // the intent, so nothing is started.
                if (CodeLock.isEnabled(this)) {
                    data.updateLocks(getPackageManager());
                    if (task.isLocked()) {
                        Logger.logWarning("E", str + ": task locked or implicit locked: " + evaluateArg);
                        intent = null;
                    }
                }
                if (intent != null && !TextUtils.isEmpty(evaluateArg2)) {
                    // -1 means the action spec matched no action in the task.
                    int actionIndex = task.findActionIndex(getResources(), evaluateArg2, -1, -1);
                    if (actionIndex == -1) {
                        Logger.logWarning("E", str + ": bad action spec: " + evaluateArg2);
                        intent = null;
                    } else {
                        intent.putExtra(Main.EXTRA_ACTION_INDEX, String.valueOf(actionIndex));
                    }
                }
                if (startMainWithTask(intent, Main.EXTRA_TASK_NAME, evaluateArg)) {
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

    private boolean startMainWithTask(Intent intent, String str, String str2) {
        // A null intent starts nothing and returns false.
        if (intent != null) {
            intent.setComponent(new ComponentName(this, Main.class.getCanonicalName()));
            intent.putExtra(str, str2);
            return startIntent(intent);
        }
        return false;
    }

    /**
     * A weak reference keeps queued messages from holding the service alive. what 0 reports
     * success and 1 an error.
     */
    private static class TtsCompletedHandler extends Handler {
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService executeService) {
            this.serviceRef = new WeakReference<>(executeService);
        }

        @Override
        public void handleMessage(Message message) {
            ExecuteService executeService = serviceRef.get();
            if (executeService == null) {
                Logger.logInfo("E", "TTSCompletedHandler: no service");
                return;
            }
            if (message == null) {
                Logger.logWarning("E", "TTSCompletedHandler: null message");
            } else if (message.what == 0) {
                executeService.onUtteranceCompleted("ttscompHandler-ok", null, false);
            } else if (message.what == 1) {
                executeService.onUtteranceCompleted("ttscompHandler-err", null, true);
            }
            // Runs for every message, including null and other what values.
            executeService.kickWorkThread();
        }
    }

    /**
     * The message goes into messages[0], so the caller must pass an array of length at least 1.
     */
    private static c.a.p errorToFalse(String[] messages, Throwable error) throws Exception {
        messages[0] = error.getMessage();
        return l_2.a(Boolean.valueOf(false));
    }
}
