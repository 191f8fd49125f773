package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    private static volatile Bitmap cachedIcon = null;

    /**
     * Holds the service weakly so queued messages don't keep a destroyed service alive. If it is
     * gone, the message is only logged.
     */
    private static class TtsCompletedHandler extends Handler {
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService service) {
            super();
            serviceRef = new WeakReference<ExecuteService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ExecuteService service = serviceRef.get();
            if (service == null)
                TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
            else {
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
            super();
            // store app context to prevent leaks
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            // The referent can be collected while a message waits in the queue, so the update is
            // dropped with a warning.
            if (context == null) {
                TaskerLog.logWarning("E", "MediaSessionHandler: no context");
                return;
            }

            Utils.updateMediaSession(context,
                    msg.getData().getBoolean("grab"),
                    msg.getData().getBoolean("newAPI"));
        }
    }

    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";

    public interface ActionCallback {
        public void onChange(int level, int labelId, int label2Id);
        public void onPair(int position, int id);
        public void onCounter(int position, int id, int level, int levels);
        public void onSpan(int position, int id, int type, Action.ActionStatus actionStatus, SpannableStringBuilder actionBar, int ttid, int nestCount);
    }

    public com.fenvolia.taskerm.util.ExecuteServiceState serviceState = new com.fenvolia.taskerm.util.ExecuteServiceState();

    public Map<String, Long> lastRunTimes = new HashMap<>();

    Boolean cancelled = false;

    public HelperExecuteService helper = new HelperExecuteService(this);

    /**
     * Changes state only when the current state is stable. An unstable state returns -3 and
     * nothing is touched. The result stays -1 even if the state is wrong after the change, which
     * is only logged.
     */
    private int toggleWimax(String logPrefix, int taskActionCode) {
        int result = -1;

        if (AlarmReflection.WimaxReflection.isAvailable(this)) {
            int wimaxState = waitForWimaxState();
            boolean enable = false;
            int curState;
            // 3: enabled, 1: disabled, anything else is unstable
            if (wimaxState == 3) {
                result = -1;
                curState = 1;
            } else {
                if (wimaxState == 1) {
                    result = -1;
                } else {
                    TaskerLog.logWarning("E", logPrefix + ": failed: wimax state unstable");
                    result = -3;
                }
                curState = 0;
            }

            // waitForWimaxState can take a while, so the cancel flag is checked again after each
            // wait before acting or reporting.
            if (cancelled) {
                TaskerLog.logInfo("E", logPrefix + ": skipping, time to leave");
            } else if (result == -1) {
                int newState = toggleWithPostState(curState, taskActionCode);
                TaskerLog.logInfo("E", logPrefix + ": state: " + wimaxState +
                        " cur: " + curState + " new: " + newState);

                // The post state can equal the current state (for example, enabling while already
                // enabled), and then no call is made.
                if (curState != newState) {
                    if (newState == 1)
                        enable = true;
                    AlarmReflection.WimaxReflection.setEnabled(this, enable);
                    int wimaxState2 = waitForWimaxState();
                    if (cancelled) {
                        TaskerLog.logInfo("E", logPrefix + ": skipping, time to leave");
                    } else if ((enable && wimaxState2 != 3) ||
                                (!enable && wimaxState2 != 1)) {
                        TaskerLog.logInfo("E", logPrefix + ": set " + enable +
                                    ": state still not correct: " + wimaxState2);
                    }
                }
            }
        } else {
            TaskerLog.logWarning("E", logPrefix + ": no wimax available");
        }
        return result;
    }

    /**
     * The converted value replaces var itself unless toVar is non-empty. It is also appended to
     * outputSink when one is given. Any conversion that yields null reports "failed" and returns
     * -3.
     */
    private int convertAndSetVariable(Task caller, String task, String var,
                                      int type, int varFlags, String toVar,
                                      Task.OutputSink outputSink, Bundle vd) {
        int result = -3;

        String existing = VariableUtil.evaluate(this, var, null, true, vd);

        if (var == null)
            result = -3;
        else if (existing == null) {
            notifyErrorMessage(task + ": " + var + ": no value");
            result = -3;
        } else {
            String newValue = null;
            switch (type) {
                case 0: // bytes to kilobytes
                    {
                        Long l = Utils.parseLong(existing);
                        if (l != null) {
                            // Integer division truncates, so 1536 bytes gives "1".
                            newValue = String.valueOf(l/1024);
                        }
                    }
                    break;
                case 1: // bytes to megabytes
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null) {
                            d /= (1024 * 1024);
                            // "%f" always gives six decimals, so the result is cut to at most one.
                            // 1572864 bytes is 1.5 MB, giving "1.500000" and then "1.5". 15728640
                            // is 15.0 and becomes "15". Anything above 10 MB keeps no decimals.
                            newValue = Utils.format("%f", d);
                            final char dp = ConfigUtil.decimalSeparator();
                            final int position = newValue.indexOf(dp);
                            if (position != -1) {
                                if (d > 10.0 || newValue.charAt(position + 1) == '0') {
                                    newValue = newValue.substring(0, position);
                                } else {
                                    newValue = newValue.substring(0, position + 2);
                                }
                                // The separator comes from the locale, so it is normalised to '.'
                                // afterwards. "1,500000" becomes "1.5".
                                newValue = newValue.replace(dp, '.');
                            }
                        }
                    }
                    break;
                case 2: // bytes to gigabytes
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null) {
                            d /= (1024 * 1024 * 1024);
                            newValue = Utils.format("%f", d);

                            final char dp = ConfigUtil.decimalSeparator();
                            final int position = newValue.indexOf(dp);
                            if (position != -1) {
                                // Unlike megabytes there is no above-10 rule. 16.5 GB stays
                                // "16.5", while 15.0 GB becomes "15".
                                if (newValue.charAt(position + 1) == '0') {
                                    newValue = newValue.substring(0, position);
                                } else {
                                    newValue = newValue.substring(0, position + 2);
                                }
                                newValue = newValue.replace(dp, '.');
                            }
                        }
                    }
                    break;
                case 3: // date time to seconds
                    {
                        Calendar c = CalendarHelper.parseDateTime(this, existing);
                        if (c == null)
                            ;
                        else
                            newValue = String.valueOf(c.getTimeInMillis()/1000);
                    }
                    break;
                case 4: // seconds to local date time
                    {
                        Long l = Utils.parseLong(existing);
                        if (l != null) {
                            // Input is epoch seconds, so it is scaled to milliseconds.
                            Calendar c = CalendarHelper.calendarForMillis(l * 1000);

                            newValue = CalendarHelper.formatLocalDate(this, c);
                            newValue += " " + CalendarHelper.formatTimeHm(c);
                        }
                    }
                    break;
                case 5:
                case 6:
                    {
                        Long l = Utils.parseLong(existing);
                        if (l != null) {
                            // Type 6 gives the long form with a 12-hour clock and AM/PM. Type 5
                            // gives the short month with a 24-hour clock.
                            newValue = DateFormat.format(type == 6 ? "EEEE, MMMM dd, yyyy hh:mmaa"
                                    : "MMM dd, yyyy kk:mm",
                                    l * 1000).toString();
                        }
                    }
                    break;
                case 7: // strip html
                        {
                            newValue = Html.fromHtml(existing).toString();
                        }
                        break;
                case 8: // celsius to fahrenheit
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null)
                            newValue = String.valueOf(((d * 9) / 5) + 32);
                    }
                    break;
                case 9: // fahrenheit to celsius
                    {
                        Double d = Utils.parseDouble(existing);
                        if (d != null)
                            newValue = String.valueOf(((d - 32) * 5) / 9);
                    }
                    break;
                case 10:
                    // Plain multiplication. 10 with factor 2.5 gives "25.0". A non-numeric input
                    // gives null and so a failure.
                    newValue = scaleValue(existing, 0.4);
                        break;
                case 11:
                    newValue = scaleValue(existing, 2.5);
                    break;

                case 12:
                    newValue = scaleValue(existing, 3.28083);
                    break;
                case 13:
                    newValue = scaleValue(existing, 0.3048);
                    break;
                case 14:
                    newValue = scaleValue(existing, 2.2046226218);
                    break;
                case 15:
                    newValue = scaleValue(existing, 0.45359237);
                    break;
                case 16:
                    newValue = scaleValue(existing, 0.621371192);
                    break;
                case 17:
                    newValue = scaleValue(existing, 1.60934);
                    break;
                case 18:
                    newValue = Utils.kphToMph(existing);
                    break;
                case 19:
                    newValue = Utils.mphToKph(existing);
                    break;


                case 20:
                case 21:
                case 22:
                case 23:
                        // 21: decimal to binary, "10" becomes "1010". 23: decimal to hex, "255"
                        // becomes "ff". 22: hex to decimal, "ff" becomes "255". A negative decimal
                        // comes out as the 64-bit two's complement form.
                        try {
                            if (type == 21)
                                newValue = Long.toBinaryString(Long.parseLong(existing, 10));
                            else if (type == 23)
                                newValue = Long.toHexString(Long.parseLong(existing, 10));
                            else if (type == 22)
                                newValue = String.valueOf(Long.parseLong(existing, 16));
                            else // binary to decimal
                                newValue = String.valueOf(Long.parseLong(existing, 2));
                        } catch (Exception e) {
                            // Input that doesn't parse in the source radix, such as "ff" for
                            // decimal, ends here and gives the failed result.
                            TaskerLog.logException("E", task, e);
                            newValue = null;
                        }
                    break;
                case 24:
                    // NO_WRAP keeps the encoding on one line. The bytes use the platform default
                    // charset.
                    newValue = Base64.encodeToString(existing.getBytes(), Base64.NO_WRAP);
                    break;
                case 25:
                    {
                        // varFlags 1 selects the URL-safe alphabet. Otherwise the standard
                        // alphabet is used.
                        byte[] bytes = Base64.decode(existing,
                                varFlags == 1 ?
                                Base64.URL_SAFE : 0 );
                        if (bytes != null)
                            newValue = new String(bytes);
                    }
                    break;

                case 26:
                    newValue = Hashing.md5(existing);
                    break;
                case 27:
                    newValue = Hashing.sha1(existing);
                    break;

                case 28:
                    newValue = existing.toLowerCase();
                    break;
                case 29:
                    newValue = existing.toUpperCase();
                    break;

                case 30:
                   newValue = Utils.urlEncode(existing);
                   break;

                case 31: // escape as a JSON string without the surrounding quotes
                    {
                        final com.google.gson.Gson g = new com.google.gson.Gson();
                        // Gson quotes the string, and the outer quotes are then cut off. The input
                        // a"b becomes a\"b.
                        newValue = g.toJson(existing);
                        if ((newValue != null) && (newValue.length() > 1))
                            newValue = newValue.substring(1, newValue.length() - 1);
                    }
                    break;
                default:
                    TaskerLog.logError("E", "bad conversion: " + type);
                    break;
            }

            if (newValue == null) {
                notifyErrorMessage(task + ": " + var + ": failed");
                result = -3;
            } else {
                if (outputSink != null)
                    outputSink.append(newValue);

                if (TextUtils.isEmpty(toVar))
                    setVariable(var, newValue, caller, task);
                else
                    setVariable(toVar, newValue, caller, task);
                result = -1;
            }
        }

        return result;
    }

    private String scaleValue(String rawValue, double factor) {
        String result;
        Double d = Utils.parseDouble(rawValue);

        if (d == null)
            result = null;
        else
            result = String.valueOf(d * factor);

        return result;
    }

    /**
     * Returns -5 when the test ran, including when it asked to be skipped, and -3 when it threw or
     * produced no values. A file test that needs document access is deferred and returns -1.
     */
    private int convertAndRunTest(Task caller, String task, Action action,
                                  int index, Bundle vd) {
        int result = -3;

        int callType = action.getCode();
        boolean sideEffectsEnabled = action.isSideEffectsEnabled();
        int type = getIntArg(action, 0);
        String testValue = evaluateArg(action, 1, vd);
        String toList = evaluateText(action, 2, vd);

        try {
            final TestResult testResult;
            switch(callType) {
                case 341:
                    testResult = TestDispatch.NetTest.evaluate(this, task, type, testValue, vd);
                    break;
                case 346: // phone
                    testResult= TestDispatch.PhoneContactTest.evaluate(this, task, type, testValue, vd);
                    break;
                case 344:
                    testResult =  TestDispatch.AppTest.evaluate(this, task, type, testValue, vd, toList);
                    break;
                case 345:
                    testResult = TestDispatch.TextTest.evaluate(this, task, type, testValue, vd);
                    break;
                case 349:
                    testResult = TestDispatch.SystemTest.evaluate(this, task, type, testValue, vd);
                    break;
                case 342:
                    {
                        boolean useShell = getBooleanArg(action, 3, vd);
                        boolean useRoot = getBooleanArg(action, 4, vd);
                        File file = resolveFile(task, action, 1, vd);
                        if (FileUtil.needsRequestDocAccess(this, file, useShell, true, false)) {
                            if (runWithDelay(action, index, vd))
                                return -1;
                            // Access is needed but not deferred. A null result falls through to -5
                            // with no variables touched.
                            testResult = null;
                            break;
                        }
                        testResult = TestDispatch.FileTest.evaluate(this, task, type, file, sideEffectsEnabled, useShell, useRoot, vd);
                    }
                    break;
                case 347:
                    testResult = TestDispatch.TaskerTest.evaluate(this, caller, task, type, testValue, vd);
                    break;
                case 348: // Display
                    testResult = TestDispatch.DisplayTest.evaluate(this, task, type, testValue, vd);
                    break;
                case 343: // media
                    testResult = TestDispatch.MediaTest.evaluate(this, task, type, testValue, musicLock, mediaPlayer, sideEffectsEnabled, vd);
                    break;
                default:
                    testResult = null;
                    break;
            }
            if(testResult != null && !testResult.skip) {
                if(testResult.values != null) {
                    // Old entries are cleared first so a shorter result leaves no stale items.
                    // Items are written from index 1, as toList1, toList2, and so on.
                    VariableUtil.clearList(this,toList,vd);
                    int iteration = 1;
                    for(String eachValue : testResult.values){
                        setVariable(toList+String.valueOf(iteration),eachValue, caller, task);
                        iteration++;
                    }
                }
                if(testResult.single != null){
                    setVariable(toList,testResult.single,caller,task);
                }
                // A test with neither values nor a single value leaves an empty list and reports
                // failure.
                if(testResult.values == null && testResult.single == null){
                    VariableUtil.setEmptyList(this, toList, false, false, vd, caller);
                    return result;
                }
            }
            result = -5;
        } catch (OutOfMemoryError e) {
            TaskerLog.logError("E", "Can't perform test operation because of memory constraints: " + e.getMessage());
        } catch (Throwable t) {
            TaskerLog.logErrorThrowable("E", "error testing", t);
        }

        return result;
    }

    private static final Object musicLock = new Object();
    private static final Object mediaLock = new Object();
    private static volatile MediaPlayer mediaPlayer = null;

    private int listMatchingFiles(String task, Action action,
                                  Task.OutputSink output, int startPc,
                                  Bundle vd) {
        int result = -3;

        String filter = evaluateArg(action, 1, vd);
        boolean showHidden = getBooleanArg(action, 2, vd);
        boolean useShell = getBooleanArg(action, 3, vd);
        int sortType = getIntArg(action, 4);
        boolean rooted = getBooleanArg(action, 6, vd);
        String listVar = evaluateText(action, 5, vd);
        boolean javaMethod = !useShell;

        File dir = resolveFile(task, action, 0, vd);

        final FileUtil.SortOrder so = FileUtil.SortOrder.values()[sortType];

        // Document access is requested first. The action is then deferred (-1), or fails with -3
        // if it can't be deferred.
        if (FileUtil.needsRequestDocAccess(this, dir, useShell, true, false)) {
            if (runWithDelay(action, startPc, vd))
                result = -1;
        } else if ((listVar == null) || !checkSdPath(dir, task, useShell, javaMethod, false, true)) {
            result = -3;
        } else {
            // Cleared before listing so entries from an earlier, longer run don't survive.
            VariableUtil.clearList(this, listVar, vd);

            boolean filterOn = !TextUtils.isEmpty(filter);

            String[] files = null;
            if (javaMethod) {
                TaskerLog.logInfo("E", task + ": run listWrapper");
                final ExecuteService service = this;
                files = FileUtil.listFiles(this, dir, (file, name) -> service.fileMatchesFilter(showHidden, filterOn, filter, file, name));

                // A null listing is treated as an empty directory, so an empty result still
                // succeeds with an empty list.
                if (files == null)
                    files = new String[0];

                TaskerLog.logInfo("E", task + " found " + files.length +
                        " matching files");
            } else {
                List<String> out = new ArrayList<>();
                List<String> err = new ArrayList<>();
                // The shell listing is limited to 10 seconds. The directory is quoted so that
                // spaces and quotes in the path reach ls as one argument.
                int errCode = ShellRunner.runCommandWithOutput(true,
                        10000L,
                        new String[]{"ls " + quoteForShell(dir.toString())},
                        out, err,
                        rooted);
                // A non-zero exit leaves files null, and the action fails with -3.
                if (errCode != 0) {
                    TaskerLog.logWarning("E", task + ": " + dir + ": code " + errCode +
                            " " + Utils.join(err, '\n'));
                } else {
                    ArrayList<String> results = new ArrayList<>();
                    for (String f : out) {
                        // Blank lines from ls are dropped before filtering.
                        if ((f.length() > 0) && passesFileFilter(f, showHidden, filterOn, filter))
                            results.add(f);
                    }
                    if (results.size() > 0)
                        files = Utils.toArray(results);
                    else
                        files = new String[0];
                }
            }

            if (files == null)
                result = -3;
            else {
                files = FileUtil.sortFiles(this, dir, files, so);

                // Names are stored as full paths. For example, "a.txt" in /sdcard/x becomes
                // "/sdcard/x/a.txt".
                String dirPrefix = dir.toString() + File.separator;

                int counter = 1;
                for (String fName : files) {
                    // With an empty list name, the paths go to the output sink one per line
                    // instead of into variables.
                    if (listVar.length() > 0) {
                        VariableUtil.setIndexed(this,
                                listVar + String.valueOf(counter),
                                dirPrefix + fName,
                                false,
                                vd,
                                task);
                        counter++;
                    } else if (output != null) {
                        if (output.length() > 0)
                            output.append('\n');
                        output.append(dirPrefix).append(fName);
                    }
                }

                VariableUtil.finishList(this, listVar, vd);
                result = -5;
            }
        }

        return result;
    }

    private static String quoteForShell(String arg) {
        // Each ' is closed, escaped and reopened. it's becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private boolean fileMatchesFilter(boolean showHidden, boolean filterOn, String filter, File dir, String fa) {
        return passesFileFilter(fa, showHidden, filterOn, filter);
    }

    private boolean passesFileFilter(String name, boolean showHidden, boolean filterOn, String filter) {
        TaskerLog.logInfo("E", "fa: " + name + " haveMatch: " +
                filterOn + " match " + filter);

        // A leading '.' marks a hidden name. The filter applies only when it is non-empty.
        return ((showHidden || !name.startsWith(".")) &&
                (!filterOn || Expr.matches(filter, name)));
    }

    /**
     * Position is 1-based. Integer.MAX_VALUE or a null field fails silently with -3. A position
     * below 1 is logged.
     */
    private int setListItemFlagged(int type, String task, String field,
                                   int position, String value,
                                   boolean clear, Bundle vd) {
        int result = -3;

        if (position != Integer.MAX_VALUE && field != null) {
            if (position >= 1) {
                VariableUtil.setItemAt(this, field, position, value, clear, vd);
                result = -1;
            } else {
                TaskerLog.logWarning("E", task + ": bad position: " + position);
            }
        }

        return result;
    }

    /**
     * Same rules as setListItemFlagged, without the clear flag.
     */
    private int setListItem(int type, String task, String field,
                            int position, String value,
                            Bundle vd) {
        int result = -3;

        if (position != Integer.MAX_VALUE && field != null) {
            if (position >= 1) {
                VariableUtil.setItemAt(this, field, position, value, vd);
                result = -1;
            } else {
                TaskerLog.logWarning("E", task + ": bad position: " + position);
            }
        }

        return result;
    }
}
