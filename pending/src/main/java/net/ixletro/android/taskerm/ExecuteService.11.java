package net.ixletro.android.taskerm;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.AdminSettingsButton;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static final Object lock = new Object();
    public static String stopTaskAction = "ACTION_STOP_TASK";
    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    private static volatile boolean bitmapRequested = false;
    private long startTime;
    private BroadcastReceiver receiver = null;
    private int retryCount = 1;
    public ReportingList taskQueue = new ReportingList();
    volatile Set<String> activeTaskNames = new HashSet<>();
    Map<String, Task> tasksByName = new HashMap<>();
    public Map<String, Long> lastRunTimes = new HashMap<>();
    private volatile int ttsStatus;
    public HelperExecuteService helper = new HelperExecuteService(this);

    private static class TtsCompletedHandler extends Handler {
        /**
         * The handler holds the service only weakly, so queued messages do not keep a destroyed
         * service alive. When the service is gone, messages are dropped.
         */
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            ExecuteService service = this.serviceRef.get();
            if (service == null) {
                TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
                return;
            }
            // Message 0 reports that speech finished and 1 reports an error. Any other message, or
            // a null one, still wakes the worker.
            if (message == null) {
                TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
            } else if (message.what == 0) {
                service.onUtteranceCompleted("ttscompHandler-ok", null, false);
            } else if (message.what == 1) {
                service.onUtteranceCompleted("ttscompHandler-err", null, true);
            }
            service.kickWorkThread();
        }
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
        Intent intent = makeWidgetIntent(VariableUtil.evaluate(this, action.getStringArg(0).getText(), bundle).replaceFirst(" / ", "/"));
        int length = -3;
        if (intKey != null) {
            int value = runWithDefaults(action, 1, bundle);
            if (value != Integer.MAX_VALUE) {
                intent.putExtra(intKey, value);
                length = -1;
            }
        } else if (stringKey != null) {
            intent.putExtra(stringKey, VariableUtil.evaluate(this, action.getStringArg(1).getText(), bundle));
            length = -1;
        } else if (boolKey != null) {
            intent.putExtra(boolKey, action.getBoolArg(1).evaluate(this, bundle));
            length = -1;
        }
        // Only element 762 sets an end key, so the second string always goes with a string value.
        if (endKey != null) {
            intent.putExtra(endKey, VariableUtil.evaluate(this, action.getStringArg(2).getText(), bundle));
        }
        // An unknown element, or an int value that does not evaluate, leaves the result at -3, and
        // nothing is broadcast.
        if (length == -1) {
            sendBroadcast(intent);
        }
        return length;
    }

    private SharedPreferences getStringPrefs() {
        return getSharedPreferences(AppConstants.STRING_PREFS_NAME, 0);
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

    private void sendPowerOrAlarm(String str, boolean z) {
        Intent intent;
        // An empty alarm name switches the power state. A name enables or disables that one alarm.
        if (TextUtils.isEmpty(str)) {
            intent = new Intent("com.mobitobi.android.gentlealarm.POWER");
            intent.putExtra("power", z);
        } else {
            intent = new Intent("com.mobitobi.android.gentlealarm.ENABLE_ALARM");
            intent.putExtra("enable", z);
            intent.putExtra("name", str);
        }
        TaskerLog.logIntent(intent.getAction(), intent);
        sendBroadcast(intent);
    }

    private int validateParams(String str, int i, String str2, int i2, int i3) {
        // The governor and both frequencies are checked first, so nothing is applied unless all
        // three are valid for this CPU.
        if (!(i2 == Integer.MAX_VALUE || i3 == Integer.MAX_VALUE || !CpuUtils.isGovernorAvailable(i, str2, true) || !CpuUtils.isFreqAvailable(i, i2) || !CpuUtils.isFreqAvailable(i, i3))) {
            if (CpuUtils.applyGovernorAndFreqs(i, str2, i2, i3)) {
                return -1;
            }
        }
        return -3;
    }

    private int doReboot(Task task, Action action, int i) {
        String str = "reboot";
        // Mode 1 reboots into recovery, 2 into the bootloader and 3 powers off. Any other value
        // does a plain reboot.
        if (i == 1) {
            str = str + " recovery";
        } else if (i == 2) {
            str = str + " bootloader";
        } else if (i == 3) {
            str = str + " -p";
        }
        TaskerLog.logInfo("E", str);
        if (ShellRunner.runCommand(true, 10000L, str, false) != 0) {
            task.setActionError(action, "Reboot action failed. Your device needs to be rooted for it to work.");
            return -3;
        }
        return -1;
    }

    private int checkDeviceAdmin() {
        if (MyDeviceAdminReceiver.isDeviceAdminActive(this)) {
            if (MyDeviceAdminReceiver.lockDevice(this)) {
                return -1;
            }
        } else {
            TaskerLog.logWarning("E", "device admin disabled");
            // When device admin is inactive, the user is shown the admin settings, and the action
            // still reports failure.
            helper.showAdminSettings(PermissionRequest2.deviceAdmin(), new AdminSettingsButton(this));
        }
        return -3;
    }

    private void sendAction(int i, int i2) {
        sendActionFromList(i, ResourceUtil.getActions(this, i2), false);
    }

    private void sendActionTo(int i, int i2, ComponentName componentName) {
        sendActionIntent(i, ResourceUtil.getActions(this, i2), false, componentName);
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
            launchIntent(intent, true);
            return;
        }
        TaskerLog.logInfo("E", "send (receiver): " + strArr[i]);
        sendBroadcast(intent);
    }

    private void setCarMode(int i, boolean z) {
        UiModeManager uiModeManager = (UiModeManager) ServiceUtil.getSystemService(this, "uimode", "E", "dcm");
        int currentModeType = uiModeManager.getCurrentModeType();
        // Mode type 3 is the car UI mode. The toggle argument is resolved against the current
        // state, so it can switch car mode on or off.
        boolean z2 = currentModeType == 3;
        boolean booleanValue = getToggleValue(z2, i);
        TaskerLog.logInfo("E", "car: cur: " + currentModeType + " curBool: " + z2 + " set: " + i + " newbool: " + booleanValue);
        if (booleanValue) {
            // The flag value 1 also moves to the car home screen when enabling, and to the normal
            // home screen when disabling.
            uiModeManager.enableCarMode(z ? 1 : 0);
        } else {
            uiModeManager.disableCarMode(z ? 1 : 0);
        }
    }

    private void setNightMode(int i) {
        UiModeManager uiModeManager = (UiModeManager) ServiceUtil.getSystemService(this, "uimode", "E", "dnm");
        int nightMode = uiModeManager.getNightMode();
        // 0 maps to night mode off (1), 1 to on (2), and anything else to automatic (0). The mode
        // is only set when it differs from the current one.
        int i2 = i == 0 ? 1 : i == 1 ? 2 : 0;
        TaskerLog.logInfo("E", "night: cur: " + nightMode + " wanted: " + i2);
        if (nightMode != i2) {
            uiModeManager.setNightMode(i2);
        }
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
        } else if (from == Integer.MAX_VALUE) {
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

}
