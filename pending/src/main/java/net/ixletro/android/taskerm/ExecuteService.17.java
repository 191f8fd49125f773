package net.ixletro.android.taskerm;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.shell.ShellOutput;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.Base64Util;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Several long waits below check cancelled, so a stop request ends them early.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static final Object lock = new Object();
    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";

    public ReportingList taskQueue = new ReportingList();

    Boolean cancelled = false;

    public Map<String,Long> lastRunTimes = new HashMap<>();

    private int lastActionCode = -1;
    private long lastActionTime = 0L;

    private static volatile Bitmap cachedIcon = null;

    public HelperExecuteService helper = new HelperExecuteService(this);

    // tts
    private static class TTSCompletedHandler extends Handler {
        /**
         * Holds the service weakly so that queued messages don't keep a destroyed service alive.
         */
        WeakReference<ExecuteService> serviceRef;

        TTSCompletedHandler(ExecuteService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message m) {
            ExecuteService service = serviceRef.get();
            if (service == null) {
                TaskerLog.log("E", "TTSCompletedHandler: no service");
                return;
            }
            if (m == null) {
                TaskerLog.warn("E", "TTSCompletedHandler: null message");
            } else {
                // what 0 reports completion and 1 an error; any other value reports nothing.
                if (m.what == 0) {
                    service.handleTtsDone("ttscompHandler-ok", null, false);
                } else if (m.what == 1) {
                    service.handleTtsDone("ttscompHandler-err", null, true);
                }
            }

            // Tasks resume for any message, including a null one or an unknown what code, as long
            // as the service is still alive.
            service.resumeTasks();
        }
    }

    /**
     * Re-runs the action through the proxy after delayMS; returns true if the proxy was started.
     */
    private boolean runWithDelay(Action action, int delayMS, Bundle extras) {
        return startProxyFromAction(4, delayMS, 20, action, extras);
    }

    // settings
    private void showSettings(Action action) {
        startIntentWithFlag(Settings.createOpenPrefsIntent(this, true,
                getIntArg(action, 0)), true);
    }

    private void showRunLog(Action action) {
        startIntentWithFlag(RunLog.getIntent(this), true);
    }

    // misc
    private File resolveFile(String parameterPrefix, Action action, int fileArg, Bundle extras) {
        return getSdFileDefault(parameterPrefix, evaluateArg(action, fileArg, extras));
    }

    private int runFileAction(String parameterPrefix, int delayMS, Action action, Bundle extras) {
        int result = -3;

        File file = resolveFile(parameterPrefix, action, 0, extras);

        // When document access must be requested, the action is re-run through the proxy after
        // delayMS instead; the result is -1 if that was started, otherwise -3.
        if (FileIO.needsRequestDocAccess(this, file, false, false, true))
            result = runWithDelay(action, delayMS, extras) ? -1 : result;
        else if (checkSdPath(file, parameterPrefix, false, false, true, false)) {
            String text0 = evaluateArg(action, 1, extras);
            // Arg 3 appends a newline to the text before it is written.
            if (FileIO.stringToFile(this, getBooleanArg(action, 3, extras) ?
                    text0 + "\n" : text0, file,
                    getBooleanArg(action, 2, extras), true))
                result = -5;
        }

        return result;
    }

    private int setBluetoothState(Action action, Bundle extras, Task task, String targetName, Action toggleAction) {
        int result = -3;

        BluetoothAdapter adapter = getBluetoothAdapter();

        if (adapter == null)
            TaskerLog.warn("E", targetName + ": no adapter");
        else {

            int currentState = adapter.getState();
            // TURNING_ON counts as on and TURNING_OFF as off. A request matching a transition
            // already in progress is therefore treated as no change and returns without waiting.
            int currentBtOn =
                    BluetoothAdapter.STATE_ON == currentState
                            || BluetoothAdapter.STATE_TURNING_ON == currentState ? 1 : 0;

            int targetBtOn = resolveToggle(currentBtOn,
                    toggleAction.getBoolArg(0).getLiteralValue());

            boolean needChange = currentBtOn != targetBtOn;
            if (!needChange) {
                // clearMediaHeld runs whenever the target is on: both when nothing changes and
                // after an enable attempt, including a cancelled one.
                if (targetBtOn == 1)
                    MonitorService.clearMediaHeld();
                result = -5;
            } else {
                boolean targetOn = targetBtOn == 1;

                // When none of these direct-control conditions hold, the toggle is handed to the
                // helper and its result is returned unchanged.
                if (!AndroidVersions.isBelowApi33Legacy()
                        && !AndroidVersions.isApi33Supported(this)
                        && !AndroidUtil.hasStorageAccess(this))
                    result = helper.toggleBluetooth(action, extras, task, targetOn);
                else {
                    if (targetBtOn == 1) {
                        // Waits for a turn-off in progress to finish so that enable() is issued
                        // from OFF.
                        if (currentState == BluetoothAdapter.STATE_TURNING_OFF)
                            waitForBtState(adapter, BluetoothAdapter.STATE_OFF);

                        // Checked after any wait so that a service being stopped does not start a
                        // new toggle; the action still reports -5.
                        if (cancelled) {
                            TaskerLog.log("E", targetName + ": skipping, time to leave");
                            result = -5;
                        } else {
                            if (currentState == BluetoothAdapter.STATE_TURNING_ON) {
                                result = -5;
                                waitForBtState(adapter, BluetoothAdapter.STATE_ON);
                            } else {
                                if (!adapter.enable())
                                    notifyWarningResource(R.string.fi_action_failed, new Object[]{targetName});
                                else {
                                    result = -5;
                                    waitForBtState(adapter, BluetoothAdapter.STATE_ON);
                                }
                            }
                        }
                        MonitorService.clearMediaHeld();

                    } else {

                        // Mirror of the enable path: a turn-on in progress settles before
                        // disabling.
                        if (currentState == BluetoothAdapter.STATE_TURNING_ON)
                            waitForBtState(adapter, BluetoothAdapter.STATE_ON);

                        if (cancelled) {
                            TaskerLog.log("E", targetName + ": skipping, time to leave");
                            result = -5;
                        } else {
                            if (currentState == BluetoothAdapter.STATE_TURNING_OFF) {
                                result = -5;
                                waitForBtState(adapter, BluetoothAdapter.STATE_OFF);
                            } else {
                                if (!adapter.disable())
                                    notifyWarningResource(R.string.fi_action_failed, new Object[]{targetName});
                                else {
                                    result = -5;
                                    waitForBtState(adapter, BluetoothAdapter.STATE_OFF);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if(BluetoothUtils.isBluetoothSupported())
            return BluetoothUtils.getAdapter();
        else {
            return BluetoothUtils.findAdapter(this);
        }
    }

    private void goHome(Action action, Bundle vars) {
        Intent intent = AppContext.createIntent();
        int pageNum = 0;

        // intent for page number
        ActionArgInt iai = action.getIntArg(0);
        if (iai != null) {
            if (iai.hasVariable())
                pageNum = iai.evaluateInt(this, vars);
            else
                pageNum = iai.getLiteralValue();
        }

        // Page numbers of 0 or less send no page extras. A positive page is sent under both extra
        // keys so that either receiver can use it.
        if (pageNum > 0) {
            intent.putExtra("net.ixletro.android.tasker.extras.HOME_PAGE", pageNum);
            intent.putExtra("com.fede.launcher.extra.SCREEN", pageNum);
        }

        // component
        StringArg sa = action.getStringArg(1);
        if (sa != null) {
            String appName = sa.getValue();

            if (appName != null) {
                ComponentName cn = AndroidUtil.getComponentFor(this, appName);
                intent.setComponent(cn);
            }
        }

        if (!startIntent(intent))
            notifyWarningResource(R.string.fi_no_home, new Object[0]);
    }

    private void waitForSceneCleanup() {
        // If one of these action codes ran less than 3000 ms ago, pause 200 ms first.
        // lastActionCode starts at -1, so the first call never waits.
        boolean isScene = (lastActionCode == 48
                || lastActionCode == 550
                || lastActionCode == 49);

        if (isScene &&
                System.currentTimeMillis() - lastActionTime < 3000L) {
            TaskerLog.log("E", "pre-show-scene wait for cleanup of old");
            waitMillis(200L);
        }
    }

    private int runFileOperationWithFlag(Action action, Bundle vars) {
        boolean ok = SceneManager.createElement(this,
                evaluateArg(action, 0, vars),
                evaluateArg(action, 3, vars),
                getBooleanArg(action, 2, vars));

        // Returns -1 when the scene manager reports success, otherwise -3.
        return ok ? -1 : -3;
    }

    private int readFileToVariable(String parameterPrefix, Action action, int delayMS, Bundle extras) {
        int result = -3;

        String encodedName = readActionParam(this, action, 1, extras);

        if (encodedName != null) {

            File file = resolveFile(parameterPrefix, action, 0, extras);

            if (FileIO.needsRequestDocAccess(this, file, false, true, false))
                result = runWithDelay(action, delayMS, extras) ? -1 : result;
            else if (checkSdPath(file, parameterPrefix, false, true, true, false)) {

                byte[] fileBytes = FileIO.fileToBytes(this, file);

                if (fileBytes != null) {
                    // Flag 0 is Base64.DEFAULT, which wraps output into lines. An empty file
                    // encodes to an empty string, so it is logged as an encoding failure and the
                    // action returns -3.
                    String encodedContents =
                            Base64.encodeToString(fileBytes, 0);

                    if (TextUtils.isEmpty(encodedContents))
                        TaskerLog.warn("E", parameterPrefix + ": base 64 encoding failed");
                    else {

                        VariableUtil.setVariableText(this, encodedName, encodedContents, true, extras, parameterPrefix);

                        result = -5;
                    }
                } else
                    TaskerLog.warn("E", parameterPrefix + ": " + encodedName + ": no value");
            }
        }

        return result;
    }

    private int decodeBase64ToFile(String parameterPrefix, Action action, int delayMS, Bundle vars) {
        int result = -3;

        String encodedName = readActionParamValue(this, action, 0, vars, true);

        if (encodedName != null) {
            File file = resolveFile(parameterPrefix, action, 1, vars);

            if (FileIO.needsRequestDocAccess(this, file, false, true, false))
                result = runWithDelay(action, delayMS, vars) ? -1 : result;
            else if (checkSdPath(file, parameterPrefix, false, false, true, false)) {

                String encodedData = evaluateArg(action, 0, vars);
                if (TextUtils.isEmpty(encodedData))
                    TaskerLog.warn("E", parameterPrefix + ": " + encodedName + ": no value");
                else {
                    // Decodes by streaming first. On any failure, the whole input is decoded in
                    // memory and written in one go.
                    try {
                        Base64Util.writeBase64Default(this, encodedData, file);
                        result = -5;
                    } catch (Throwable t) {
                        TaskerLog.error("E", parameterPrefix + ": decoding failed with stream. Trying putting it all in memory", t);
                        byte[] data = Base64.decode(encodedData.getBytes(), 0);

                        // An empty decode result counts as failure.
                        if (data == null || data.length == 0) {
                            TaskerLog.error("E", parameterPrefix + ": decoding failed with bytes in memory, is the data base 64 ?");
                        } else {
                            if (FileIO.bytesToFile(this, data, file))
                                result = -5;
                        }
                    }
                }
            }
        }

        return result;
    }

    private int runFileOperation(Action action, Bundle vars) {
        boolean ok = SceneManager.destroyElement(this,
                evaluateArg(action, 0, vars),
                evaluateArg(action, 1, vars));

        return ok ? -1 : -3;
    }

    private int scanMediaFolder(String parameterPrefix, Action action, String folder0) {
        int result = -1;

        if (folder0.length() > 0) {
            File scanFile = getSdFileChecked(folder0, parameterPrefix, true, false,
                    false, true, true);
            TaskerLog.log("E", parameterPrefix + ": scan " + scanFile);

            // A missing path or a plain file is scanned on its own, followed by a fixed 1 s wait;
            // the result stays -1 either way.
            if (!scanFile.exists() ||
                    !scanFile.isDirectory()) {
                MediaScanUtil.scanSingleFile(this, scanFile);

                waitMillis(1000L);
            } else {
                if (!scanFile(scanFile, 12500L))
                    result = -3;
            }
        } else {
            File sdRoot = Utils.getSdRoot();

            TaskerLog.log("E", parameterPrefix + ": no file spec, scan root " + sdRoot);

            if (sdRoot == null) {
                notifyWarningResource(R.string.fi_no_card, new Object[0]);
                result = -3;
            } else {
                // Below API 19 the whole card is rescanned by broadcast. Newer versions walk the
                // root through the scanner with the same 12.5 s budget.
                if (Utils.getSdkInt() < 19) {
                    sendBroadcast(Utils.getRescanIntent());
                } else {
                    if (!scanFile(sdRoot, 12500L))
                        result = -3;
                }
            }
        }

        return result;
    }

    /**
     * Returns true whenever the scanner connected, even if the walk then stopped on timeout or
     * cancel. It returns false only for a null folder or when no connection is made within
     * timeoutMs.
     */
    private boolean scanFile(File folder, long timeoutMs) {
        if (folder != null) {
            MediaScannerConnection msc = new MediaScannerConnection(this, null);
            msc.connect();
            TaskerLog.log("E", "wait for media scanner connection...");
            long startTime = System.currentTimeMillis();
            // Polls every 300 ms and stops early on connection, timeout or cancel.
            while (!msc.isConnected() &&
                    System.currentTimeMillis() - startTime < timeoutMs &&
                    !cancelled) {
                waitMillis(300L);
            }

            if (msc.isConnected()) {
                TaskerLog.log("E", "connected, starting scan");

                if (!cancelled)
                    scanFileRecursive(folder, msc, startTime, timeoutMs);

                TaskerLog.log("E", "scan finished, disconnect");
                msc.disconnect();
                return true;
            } else {
                TaskerLog.warn("E", "failed to connect to media scanner service");
            }
        }

        return false;
    }

    private boolean scanFileRecursive(File file, final MediaScannerConnection msc, final long startTime, final long timeoutMs) {
        if (cancelled) {
            TaskerLog.log("E", "scanFileAux: interrupted");
            return false;
        }

        final long now = System.currentTimeMillis();
        // whole scan shares one deadline measured from startTime
        if (now - timeoutMs < startTime) {
            // This is the same test as now < startTime + timeoutMs. With startTime 1000 and
            // timeoutMs 12500, files are queued only until now reaches 13500, and time spent
            // waiting for the connection counts against that budget.
            if (file.isDirectory()) {
                File[] faf = file.listFiles();

                if (!Utils.isEmptyArray(faf)) {
                    for (File f : faf) {
                        // A false from any child, whether from timeout or cancel, aborts the whole
                        // walk, including the remaining siblings.
                        if (!scanFileRecursive(f, msc, startTime, timeoutMs))
                            return false;
                    }
                }
            } else
                msc.scanFile(file.toString(), null);
        } else {
            TaskerLog.warn("E", "scanFile: timeout scanning " + file);
            return false;
        }

        return true;
    }

    private int playBeep(String parameterPrefix, Action action, Bundle vars) {
        int result = -3;

        int freq = runWithFlags(action, 0, true, false, vars);
        int durMS = runWithFlags(action, 1, true, true, vars);
        int vol = runWithFlags(action, 2, true, true, vars);
        String doAtTime = evaluateArg(action, 4, vars);

        // Integer.MAX_VALUE from runWithFlags marks an argument that didn't evaluate; any one of
        // them skips the beep and returns -3.
        if (freq != Integer.MAX_VALUE &&
                durMS != Integer.MAX_VALUE &&
                vol != Integer.MAX_VALUE) {

            int mode = getIntArg(action, 3);

            TaskerLog.log("E", parameterPrefix + ": freq " + freq + " dur: " + durMS + " stream: " + mode);
            // Volume is narrowed to short, so values above 32767 wrap; 40000 becomes -25536.
            BeepTone ts = new BeepTone(freq, durMS, (short)vol);

            if(!TextUtils.isEmpty(doAtTime)) {
                Long doAtTimeNum = Utils.parseLong(doAtTime);
                if(doAtTimeNum == null) {
                    TaskerLog.error("E", "Do At Time must be a valid integer number, was " + doAtTime);
                    return -3;
                } else {
                    // Do At Time is an absolute time in ms on the GNSS clock and must be 0 to
                    // 60000 ms ahead. With the clock at 1,000,000 and a target of 1,030,000, this
                    // thread sleeps 30,000 ms before playing.
                    long timeToWait = doAtTimeNum - SystemClock.currentGnssTimeClock().millis();
                    if(timeToWait < 0L) {
                        TaskerLog.error("E", "Do At Time must be in the future, was " + (-timeToWait) + " ms in the past");
                        return -3;
                    } else {
                        if (timeToWait > 60000L) {
                            TaskerLog.error("E", "Do At Time must at most 1 minute in the future, was " + timeToWait + "ms in the future");
                            return -3;
                        } else {
                            try {
                                Thread.sleep(timeToWait);
                                TaskerLog.log("E", "Waiting " + timeToWait + "ms to do beep");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (ts.play(mode)) {
                TaskerLog.log("E", parameterPrefix + ": wait for track to finish");
                waitForMorseTone(ts, 100L);
                TaskerLog.log("E", parameterPrefix + ": done");
                result = -1;
            }

            // The tone is released whether or not play succeeded.
            ts.release();
        }

        return result;
    }
}
