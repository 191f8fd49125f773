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

    private static File musicDir;
    private static List<File> musicFiles;
    private static int cacheLimit;
    private static boolean flagR;
    private static boolean continuous;
    private static int playedIndex;
    private static final int[] codes = new int[]{87, 85, 88, 85, 86, 85, 89, 90};
    static final Object lock = new Object();
    private static volatile Bitmap cachedIcon = null;
    private static volatile boolean bitmapRequested = false;
    private static LocationListener locationListener = null;
    private static volatile Set<String> runningTasks = new HashSet<>();
    private static Set<String> activeKeys = new HashSet<>();
    private static Set<String> pendingKeys = new HashSet<>();
    private static final Object musicLock = new Object();
    private static MediaRecorder mediaRecorder = null;
    private static final Object recorderLock = new Object();
    public static String stopTaskAction = "ACTION_STOP_TASK";
    private long lastEventTime;
    public TaskQueue taskQueue = new TaskQueue();
    /**
     * doWaitAction compares this with the queue size captured when a task was chosen.
     */
    int counterAe = 0;
    Boolean cancelled = false;
    volatile Set<String> activeTaskNames = new HashSet<>();
    /**
     * doWaitAction reads these values as wall-clock expiry times in ms, under this map's own
     * monitor.
     */
    public Map<String, Long> lastRunTimes = new HashMap<>();
    public HelperExecuteService helper = new HelperExecuteService(this);

    private static class MediaSessionHandler extends Handler {
        WeakReference<Context> contextRef;

        MediaSessionHandler(Context context) {
            // Only a weak reference to the application context is held, so queued messages do not
            // keep it alive. If it has been collected, the message is logged and dropped.
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message message) {
            Context context = contextRef.get();
            if (context == null) {
                TaskerLog.w("E", "MediaSessionHandler: no context");
            } else {
                Utils.setMediaButtonGrab(context, message.getData().getBoolean("grab"), message.getData().getBoolean("newAPI"));
            }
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
                            status = this.doWifiStatus(task, action, bundle, ActionSpecs.getActionName(425), 0, false);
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
                                    TaskerLog.e("E", ((ErrorResult)enableResult).getMessage());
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

                    TaskerLog.e("E", ((ErrorResult)disableResult).getMessage());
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
    private static d.t logTetherStatus(String msg, String status) {
        TaskerLog.i("E", msg + ": " + status);
        return d.t.a;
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
        if(AndroidVersions.isBelowApi29() || AndroidVersions.isApi29Sdk(this) || AndroidUtil.canToggleWifiDirectly(this)) {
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

    private l_2 toggleWifiRx(boolean enable, Context context) {
        return ContextInit.rootObservable(this, true).a((c.a.d.g_2<Boolean, c.a.p>) (rooted) -> {
            return toggleWifiTask(enable, context, rooted);
        });
    }

    // Uses the shell when rooted, otherwise the settings helper.
    private static c.a.p toggleWifiTask(boolean enable, Context context, Boolean rooted) throws Exception {
        // Root uses the svc shell command. Without root, the settings helper does the toggle.
        if(rooted) {
            return ShellCommands.runCommand("svc wifi " + (enable?"enable":"disable")).c(ShellResult::toResult);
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

}
