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

    private static List<File> musicFiles;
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
                            // flagR is read from the same argument as the shuffle option above.
                            flagR = action.getBoolArg(3).evaluate(this, bundle);
                            cacheLimit = -1;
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
        // within codes, which has 8 entries.
        return cmdIndex == 1?127:(cmdIndex == 5?126:codes[cmdIndex]);
    }

    private void resetMusicState() {
        musicFiles = null;
        musicDir = null;
    }

    private void buttonMediaControl(int command, AccelerometerContext context) {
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

}
