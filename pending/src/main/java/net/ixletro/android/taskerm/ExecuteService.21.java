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
    public com.fenvolia.taskerm.util.TaskQueue taskQueue = new com.fenvolia.taskerm.util.TaskQueue();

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

    /**
     * The message goes into messages[0], so the caller must pass an array of length at least 1.
     */
    private static c.a.p errorToFalse(String[] messages, Throwable error) throws Exception {
        messages[0] = error.getMessage();
        return l_2.a(Boolean.valueOf(false));
    }

}
