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

    // list
    private int applyListOperation(Action action, Bundle extras) {
        int result = -1;
        String name = evaluateText(action, 0, extras);

        if (name != null) {
            // Arg 1 holds the enum ordinal, so reordering ListProcessor.Operation changes what
            // saved actions do, and an out-of-range value throws.
            ListProcessor.Operation operation = ListProcessor.Operation.values()[getIntArg(action, 1)];
            boolean notSquash = operation != ListProcessor.Operation.Squash;
            boolean positionalOp = operation == ListProcessor.Operation.Squash
                    || operation == ListProcessor.Operation.RotateLeft
                    || operation == ListProcessor.Operation.RotateRight
                    || operation == ListProcessor.Operation.Reverse
                    || operation == ListProcessor.Operation.RemoveDuplicates;
            boolean compacting = operation == ListProcessor.Operation.Squash
                    || operation == ListProcessor.Operation.RemoveDuplicates;

            List<String> names = VariableUtil.getArrayNames(this, name, notSquash, extras);
            List<String> values = VariableUtil.getArrayValues(this, name, positionalOp, compacting, extras);
            TaskerLog.log("E", "names: " + Utils.listToString(names));
            TaskerLog.log("E", "values: " + Utils.listToString(values));

            switch (operation) {
                case RemoveDuplicates: {
                    // Keeps the first occurrence of each value and records later repeats. For
                    // values [a, b, a, c, b] this collects indices 2 and 4, removes 4 then 2, and
                    // leaves [a, b, c]. Names are removed at the same positions, so each name
                    // stays paired with its value.
                    List<Integer> duplicateIndices = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < values.size(); i++) {
                        String value = values.get(i);
                        if (seen.contains(value)) {
                            duplicateIndices.add(Integer.valueOf(i));
                        } else {
                            seen.add(value);
                        }
                    }
                    // highest index first so earlier removals don't shift later ones
                    Collections.sort(duplicateIndices, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer first, Integer second) {
                            return second.compareTo(first);
                        }
                    });
                    for (Integer index : duplicateIndices) {
                        // Unboxing to int matters here: List.remove(Integer) would remove the
                        // first element equal to that number instead of the element at that index.
                        int position = index;
                        names.remove(position);
                        values.remove(position);
                    }
                    TaskerLog.log("E", "new names: " + Utils.listToString(names));
                    TaskerLog.log("E", "new values: " + Utils.listToString(values));
                    break;
                }
                case Reverse:
                    Collections.reverse(values);
                    break;
                case RotateLeft:
                    Collections.rotate(values, -1);
                    break;
                case RotateRight:
                    Collections.rotate(values, 1);
                    break;
                case Shuffle:
                    Collections.shuffle(names);
                    break;
                case SortAlphaCasefull:
                    Collections.sort(values);
                    break;
                case SortAlphaCasefullReverse:
                    Collections.sort(values);
                    Collections.reverse(values);
                    break;
                case SortAlphaCaseless:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return first.compareToIgnoreCase(second);
                        }
                    });
                    break;
                case SortNumericFloatingPoint:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            Double firstNum = Utils.parseDouble(first);
                            Double secondNum = Utils.parseDouble(second);
                            // Strings that don't parse whole fall back to a number extracted from
                            // the text. Values with no number at all sort after every numeric one,
                            // and caselessly among themselves.
                            if (firstNum == null) {
                                firstNum = Utils.extractDouble(first);
                            }
                            if (secondNum == null) {
                                secondNum = Utils.extractDouble(second);
                            }
                            if (firstNum == null) {
                                if (secondNum == null) {
                                    return first.compareToIgnoreCase(second);
                                }
                                return 1;
                            }
                            if (secondNum == null) {
                                return -1;
                            }
                            return firstNum.compareTo(secondNum);
                        }
                    });
                    break;
                case SortNumericInteger:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            // Same ordering rules as the floating-point sort, using longs.
                            Long firstNum = Utils.parseLong(first);
                            Long secondNum = Utils.parseLong(second);
                            if (firstNum == null) {
                                firstNum = Utils.extractLong(first);
                            }
                            if (secondNum == null) {
                                secondNum = Utils.extractLong(second);
                            }
                            if (firstNum == null) {
                                if (secondNum == null) {
                                    return first.compareToIgnoreCase(second);
                                }
                                return 1;
                            }
                            if (secondNum == null) {
                                return -1;
                            }
                            return firstNum.compareTo(secondNum);
                        }
                    });
                    break;
                case SortAlphaCaselessReverse:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return second.compareToIgnoreCase(first);
                        }
                    });
                    break;
                case SortLengthShortestFirst:
                    // Collections.sort is stable, so strings of equal length keep their previous
                    // relative order.
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return Integer.valueOf(first.length()).compareTo(Integer.valueOf(second.length()));
                        }
                    });
                    break;
                case SortLengthLongestFirst:
                    Collections.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String first, String second) {
                            return Integer.valueOf(second.length()).compareTo(Integer.valueOf(first.length()));
                        }
                    });
                    break;
                default:
                    break;
            }

            // Squash writes the compacted values back under the array name. Every other operation
            // writes value i to name i, locally or globally depending on the array name.
            if (operation == ListProcessor.Operation.Squash) {
                VariableUtil.setArrayValues(this, name, values, extras, true);
            } else if (VariableUtil.isLocalName(name)) {
                VariableUtil.setLocalVariables(names, values, extras);
            } else {
                VariableUtil.setGlobalVariables(this, names, values);
            }
            VariableUtil.notifyArrayChanged(this, name, extras);
        } else {
            result = -3;
        }

        return result;
    }

    // var
    private int clearVariable(Action action, Bundle extras) {
        String name = evaluateText(action, 0, extras);

        if(name != null) {
            // Clearing is skipped when the variable has no items. The result is -1 in both cases,
            // and -3 only when the name can't be evaluated.
            if(VariableUtil.countVariableItems(this, name, extras) > 0)
                VariableUtil.clearVariableItems(this, name, extras);
            return -1;
        } else
            return -3;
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
