package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.helper.actions.execute.UsbTetherAction;
import com.fenvolia.taskerm.helper.actions.execute.WifiTetherAction;
import com.fenvolia.taskerm.rx.EventBusRx;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.ErrorResult;
import com.fenvolia.taskerm.util.Result;
import com.fenvolia.taskerm.util.ShellCommands;
import com.fenvolia.taskerm.util.ShellResult;
import com.fenvolia.taskerm.util.TaskQueue;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.ixletro.android.tasker.InputToggleWifi;
import net.ixletro.android.tasker.TaskerSettingsControl;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static final int[] codes = new int[]{87, 85, 88, 85, 86, 85, 89, 90};
    private static volatile Set<String> runningTasks = new HashSet<>();
    private static Set<String> activeKeys = new HashSet<>();
    private static Set<String> pendingKeys = new HashSet<>();
    private long lastEventTime;
    public TaskQueue taskQueue = new TaskQueue();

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

}
