package net.ixletro.android.taskerm;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.m.SubscriptionLookup;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.FileUtils;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.TaskerUtils;
import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Runs task actions. In the methods here, -1 means success and -3 failure, and showOverlayCode
 * also returns -5.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    private static volatile MediaPlayer mediaPlayer = null;
    static private final Object recorderLock = new Object();
    static private MediaRecorder mediaRecorder = null;
    private static volatile Bitmap cachedIcon = null;
	public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
	public static String stopTaskAction = "ACTION_STOP_TASK";
	private Handler handlerAm;
    SharedPreferences prefs;
    private TextToSpeech textToSpeech = null;
    private long lastSpeechTime = -1;
    public ReportingList taskQueue = new ReportingList();
    public Map<String,Long> lastRunTimes = new HashMap<>();

    public HelperExecuteService helper = new HelperExecuteService(this);

    private int replaceVariablePattern(String logPrefix, Action c_, Bundle contextDataForTask, Task task) {
        String varNamePlain = readActionParamValue(this, c_, 0, contextDataForTask, true);
        String arrayName = readActionParam(this, c_, 5, contextDataForTask);

        if (varNamePlain != null && arrayName != null) {
            if (VariableUtil.isSet(this, varNamePlain, contextDataForTask)) {
                String patternStr = evaluateArg(c_, 1, contextDataForTask);
                boolean igCase = getBooleanArg(c_, 2, contextDataForTask);
                boolean doML = getBooleanArg(c_, 3, contextDataForTask);
                boolean stopFirst = getBooleanArg(c_, 4, contextDataForTask);
                boolean usingArray = arrayName.length() > 0;
                boolean doReplace = getBooleanArg(c_, 6, contextDataForTask);

                // The target array is emptied before the pattern is compiled, so a bad pattern
                // still leaves it empty.
                if (usingArray)
                    VariableUtil.clearArray(this, arrayName, contextDataForTask);

                String subject = VariableUtil.getValue(this, varNamePlain, contextDataForTask);

                int patFlags = igCase ? Pattern.CASE_INSENSITIVE : 0;
                Pattern pattern = null;
                int rc = -1;
                try
                {
                    if (doML) patFlags |= Pattern.MULTILINE;
                    pattern = Pattern.compile(patternStr, patFlags);
                }
                catch (PatternSyntaxException pse)
                {
                    TaskerLog.logWarning("E", logPrefix + ": bad search pattern: " + patternStr);
                    rc = -3;
                }

                if (rc == -1) {
                    Matcher m = pattern.matcher(subject);
                    int matchCount = 0;
                    while (m.find()) {
                        String match = m.group();
                        matchCount++;
                        if (usingArray) {
                            VariableUtil.setArrayElement(this, arrayName, Integer.MAX_VALUE, match, false, contextDataForTask);
                        }
                        // stopFirst limits both the array to the first match and the replacement
                        // to replaceFirst.
                        if (stopFirst) break;
                    }
                    if (doReplace && matchCount > 0) {
                        String replaceStr = evaluateArg(c_, 7, contextDataForTask);

                        // The find loop above consumed the matcher, so it is rewound before the
                        // replace. Replacement only runs when something matched, so a pattern with
                        // no match leaves the variable as it was.
                        m.reset();

                        try {
                            String newValue = stopFirst ? m.replaceFirst(replaceStr) : m.replaceAll(replaceStr);
                            // An empty result clears the variable instead of storing an empty
                            // string.
                            if (TextUtils.isEmpty(newValue))
                                VariableUtil.clearVariableForTask(this, varNamePlain, false, true, contextDataForTask, task);
                            else
                                VariableUtil.setVariable(this, varNamePlain, newValue, true, contextDataForTask,
                                        logPrefix,
                                        task.getRepeatCount(),
                                        new Integer[]{task.getRunningIndex()},
                                        task.getId());
                        } catch (Throwable ex) {
                            TaskerLog.logErrorThrowable("E", "Couldn't replace variable", ex);
                        }
                    }
                }
                return rc;
            } else {
                TaskerLog.logWarning("E",
                        logPrefix + ": undefined variable: " + varNamePlain);
                return -3;
            }
        } else {
            return -3;
        }
    }

    /**
     * Defaults to 1000 when the pref is absent. The value goes to waitMillis.
     */
    private int getLmp() { return prefs.getInt("lmp", 1000); }

    final void pauseForLmp()
    {
        waitMillis(getLmp());
    }

    private int sendUriMessage(String logPrefix,
                               int notificationCode,
                               String changesUri,
                               int buildVersionCode,
                               int pid,
                               String taskName)
    {
        int rc;

        int type = RingtoneUtils.getRingtoneType(notificationCode);
        // An empty title falls back to the ringtone type's default title.
        if (changesUri.length() == 0)
            changesUri = RingtoneUtils.getDefaultTitle(this, type);
        Uri changesU = RingtoneUtils.getUri(this, type, changesUri);
        if (changesU == null)
        {
            rc = -3;
            TaskerLog.logWarning("E", logPrefix + "couldn't get Uri," +
                    " type " + type +
                    " title " + changesUri);
        }
        else
        {
            TaskerLog.logInfo("E", logPrefix + "uri: " + (changesU == null ? null : changesU.toString()));

            // The Uri, the buildVersionCode value under "stream", the pid and the task name travel
            // in the message bundle to handlerAm.
            final Message message = handlerAm.obtainMessage();
            final Bundle bundle = new Bundle();
            bundle.putString("uri", changesU.toString());
            bundle.putInt("stream", buildVersionCode);
            bundle.putInt("exeid", pid);
            bundle.putString("tname", taskName);
            message.setData(bundle);
            handlerAm.sendMessage(message);
            rc = -1;
        }
        return rc;
    }

    private int insertCalendarEvent(Action c_, Bundle scratch) {
        int rc = -1;
        Integer start, duration;

        // The argument is "start" or "start/duration", both in minutes relative to now. Empty
        // means start now with a 1-minute event, and any other number of "/" parts is rejected.
        String startArg = evaluateArg(c_, 0, scratch);
        if (TextUtils.isEmpty(startArg))
            start = duration = 0;
        else
        {
            if (startArg.contains("/"))
            {
                String parts [] = startArg.split(Pattern.quote("/"));
                if (parts.length == 2)
                {
                    start = Utils.parseInteger(parts[0].trim());
                    duration = Utils.parseInteger(parts[1].trim());
                }
                else
                    start = duration = null;
            }
            else
            {
                start = Utils.parseInteger(startArg);
                duration = 0;
            }
        }

        // A null from either parse is reported as a bad start.
        if (start == null || duration == null)
        {
            rc = -3;
            TaskerLog.logWarning("E", "calendar Insert: bad start: " + startArg);
        }
        else
        {
            // A zero duration becomes one minute.
            if (duration == 0)
                duration = 1;
            long startMS = System.currentTimeMillis()/1000;
            // Times are in seconds: currentTimeMillis()/1000 despite the variable name. For
            // "30/90", the event starts now + 1800 s and lasts 5400 s.
            long startS = startMS + start*60L;
            long durationS = duration*60L;
            String title = evaluateArg(c_, 2, scratch);
            String description = evaluateArg(c_, 1, scratch);
            String location = evaluateArg(c_, 3, scratch);
            String calName = evaluateArg(c_, 4, scratch);
            boolean addReminders = getBooleanArg(c_, 5, scratch);
            boolean remindStartMillisec = getBooleanArg(c_, 6, scratch);

            if (!CalendarHelper.insertEvent(getContentResolver(),
                    startS, durationS,
                    description,
                    title,
                    location,
                    calName,
                    addReminders,
                    remindStartMillisec))
            {
                rc = -3;
                notifyWarningResource(R.string.fi_calendar_insert_failed,
                        title);
            }
        }

        return rc;
    }

    private int setSplitVariable(String logPrefix, Action c_, Bundle scratch)
    {
        String varName = evaluateText(c_, 0, scratch);
        String value = evaluateArg(c_, 1, scratch);
        String splits = evaluateArg(c_, 2, scratch);

        int rc;

        if (varName != null)
        {
            VariableUtil.clearArray(this, varName, scratch);
            rc = splitIntoVariables(logPrefix, varName, value, splits, false, scratch, false);
        }
        else
            rc = -3;

        return rc;
    }

    private int setVariableValue(String logPrefix, Action c_, Task task, Bundle contextDataForTask)
    {
        int rc;

        String varNamePlain = evaluateText(c_, 0, contextDataForTask);
        if (varNamePlain != null)
        {
            boolean vSet = c_.getBool(2).evaluate(this, contextDataForTask);
            VariableUtil.clearArray(this, varNamePlain, contextDataForTask);

            boolean exists = VariableUtil.isSet(this, varNamePlain, contextDataForTask);

            String subject;
            if (exists)
                subject = VariableUtil.getStoredValue(this, varNamePlain, contextDataForTask);
            else
            {
                // An unset name is evaluated as text. If nothing was substituted, the subject is
                // treated as empty, so splitIntoVariables returns -3.
                subject = evaluateString(varNamePlain, task);
                if (subject.equals(varNamePlain))
                    subject = "";
            }

            String splits = evaluateArg(c_, 1, contextDataForTask);
            // The base variable is removed only when it already existed and the option at arg 2 is
            // on.
            boolean removeOld = exists && vSet;

            rc = splitIntoVariables(logPrefix, varNamePlain, subject, splits,
                    removeOld, contextDataForTask, c_.getBool(3).evaluate(this, contextDataForTask));
        }
        else rc = -3;

        return rc;
    }

    private int splitIntoVariables(String logPrefix, String varNamePlain, String subject, String splitsStr,
                                   boolean deleteFirst, Bundle contextData, boolean regex)
    {
        int rc = -3;
        // An empty subject writes nothing and clears nothing, and returns -3.
        if (subject.length() > 0)
        {
            rc = -1;
            // No splitter means split on runs of whitespace. Literal splitters are quoted so
            // characters like "." or "|" are not read as regex.
            if (TextUtils.isEmpty(splitsStr))
                splitsStr = "\\s+"; // white space 1 or more times
            else if (!regex)
                splitsStr = Pattern.quote(splitsStr);

            // Java's split keeps inner empty fields and drops trailing ones. With splitter "," the
            // value "a,b,,c" gives name1=a, name2=b, name3="" and name4=c, while "a,b," gives only
            // name1 and name2.
            String [] values = subject.split(splitsStr);

            SharedPreferences.Editor ed = null;
            boolean isLocal = VariableUtil.isLocal(varNamePlain);
            // Local names go into the task bundle. Global names go to prefs and are committed once
            // after all elements are written.
            if (!isLocal)
                ed = VariableUtil.getPrefs(this).edit();

            for(int i=0; i < values.length; i++)
            {
                String toSet = values[i];
                // Elements are numbered from 1: name1, name2 and so on.
                String toSetPadded = varNamePlain + Integer.toString(i + 1);
                if (ed == null) contextData.putString(toSetPadded, toSet);
                else            ed.putString(toSetPadded, toSet);
            }

            if (ed != null) ed.commit();

            // The base variable is cleared only after the elements are written, then
            // onArrayChanged runs last.
            if (deleteFirst)
                VariableUtil.clearVariable(this, varNamePlain, true, true, contextData);

            VariableUtil.onArrayChanged(this, varNamePlain, contextData);
        }
        else
        {
            rc = -3;
            TaskerLog.logWarning("E", logPrefix + ": can't split unset value to set " + varNamePlain);
        }

        return rc;
    }

    private int sendSms(String logPrefix, Action c_, Bundle bundle)
    {
        Intent smsSentIntent = new Intent(this, ReceiverStaticInternal.class);
        smsSentIntent.setAction("net.ixletro.android.tasker.SMSEY");

        // arg 0: comma-separated numbers
        String smsNumArg = evaluateArg(c_, 0, bundle);
        String [] numbers = smsNumArg.split(",");
        String subId = evaluateArg(c_, 3, bundle);

        boolean logSms = getBooleanArg(c_, 4, bundle);

        SmsManager sm = SubscriptionLookup.getSmsManager(this, subId);

        if (numbers == null)
            TaskerLog.logWarning("E", "SMS Send: bad number list: " + smsNumArg);
        else if (sm == null)
        {
            TaskerLog.logError("E", "no SMS Manager available");
        }
        else {
            // arg 1: message
            String message = evaluateArg(c_, 1, bundle);
            ArrayList<String> messageParts = sm.divideMessage(message);

            for (int il = 0; il < numbers.length; il++) {
                // Entries are trimmed, and empty ones, as in "a,,b", are warned about and skipped.
                String messageDest = numbers[il].trim();
                if (messageDest.length() == 0)
                    notifyWarningResource(R.string.fi_empty_sms);
                else {
                    // deliver to correct receiver
                    smsSentIntent.setData(Uri.parse("tel:" + messageDest));

                    // With request code 0 and FLAG_UPDATE_CURRENT, the differing tel: data set
                    // just above is what makes each recipient's PendingIntent distinct; without
                    // it, every number would share and overwrite one PendingIntent.
                    PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, smsSentIntent,
                            TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, smsSentIntent));

                    if (sentPI == null)
                        TaskerLog.logError("E", logPrefix + ": couldn't get pending intent");
                    else {
                        try {
                            TaskerLog.logInfo("E", logPrefix + ": sending " + messageParts.size() + " part(s)");
                            // A single part uses sendTextMessage. Multipart reuses the same sent
                            // PendingIntent once per part.
                            if (messageParts.size() == 1)
                                sm.sendTextMessage(messageDest, null, message, sentPI, null);
                            else {
                                ArrayList<PendingIntent> sentPIs = new ArrayList<>();
                                for (int msgPart = 0; msgPart < messageParts.size(); msgPart++)
                                    sentPIs.add(sentPI);
                                sm.sendMultipartTextMessage(messageDest, null, messageParts, sentPIs, null);
                            }
                            if (logSms)
                            {
                                try
                                {
                                    // When logging is on, a non-OK result code returns -3 at once,
                                    // so the remaining numbers are not sent and no SMS is stored.
                                    // An exception thrown while waiting is ignored and sending
                                    // goes on.
                                    HelperExecuteService.ResultCode resultCode = helper.waitForResultCode();
                                if (!resultCode.isOk()) {
                                    TaskerLog.logError("E", "SMS not sent: " + resultCode.getMessage(this));
                                    return -3;
                                }
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            if (c_.getBool(2).evaluate(this, bundle))
                                storeSms(messageDest, message);
                            // The 200 ms pause falls only between recipients, not after the last.
                            if (il < (numbers.length - 1))
                                waitMillis(200);
                        } catch (NullPointerException e) {
                            if (TextUtils.isEmpty(message))
                                notifyErrorResource(R.string.fi_sms_empty_body, logPrefix, messageDest);
                            else if (TextUtils.isEmpty(messageDest))
                                notifyErrorResource(R.string.fi_sms_empty_num, logPrefix, messageDest);
                            else {
                                notifyErrorResource(R.string.fi_sms_unknown, logPrefix, messageDest);
                                TaskerLog.logException("E", logPrefix, e);
                            }
                        }
                    }
                }
            }
        }
        // Reached after every number was tried, even if some failed. Only the logged result check
        // returns -3.
        return -1;
    }

    private int startAudioRecord(String logPrefix, Action c_, Bundle contextDataForTask, Task task)
    {
        String recordFileName = evaluateArg(c_, 0, contextDataForTask);
        int type = getIntArg(c_, 4);
        // Type 4 shares the extension and output format of type 2.
        if (type == 4)
            type = 2;
        String ext = ActionSpecs.audioExtensions[type];
        int outputFormat = ActionSpecs.audioFormats[type];
        int encoder = helper.getAudioEncoder(outputFormat);

        boolean ok = true;
        // strip a known audio extension, the one for the chosen format is added below
        for (int i = 0; i < ActionSpecs.audioExtensions.length; i++)
        {
            if (recordFileName.endsWith("." + ActionSpecs.audioExtensions[i]))
            {
                // Only the first matching extension is stripped: "name.X" becomes "name" before
                // the chosen extension is added.
                recordFileName = recordFileName.substring(0,
                        recordFileName.length() - ActionSpecs.audioExtensions[i].length() - 1);
                break;
            }
        }

        File recordFile = getSdFile(recordFileName + "." + ext, logPrefix, false, true, false);
        int maxFileSizeK = runWithDefaults(c_, 2, contextDataForTask);
        int rc = -3;
        if (recordFile != null && maxFileSizeK != Integer.MAX_VALUE)
        {
            TaskerLog.logInfo("E", "record sync");
            // recorderLock guards the static mediaRecorder across concurrent record actions. An
            // existing recorder is reset and reused, not recreated.
            synchronized (recorderLock)
            {
                if (mediaRecorder == null)
                {
                    mediaRecorder = new MediaRecorder();
                    if (mediaRecorder == null)
                        notifyWarningResource(R.string.fi_no_media_recorder);
                    else
                        mediaRecorder.setOnErrorListener(this);
                }
                else
                    resetMediaRecorder(false);

                if (mediaRecorder != null)
                {
                    String errMessage;
                    try
                    {
                        // MediaRecorder requires this order: audio source, then output format,
                        // then encoder and output file, then prepare, then start. Moving a setter
                        // across setOutputFormat throws IllegalStateException.
                        mediaRecorder.setAudioSource(c_.getInt(1).getValue());
                        if (outputFormat == 2 && encoder == 3)
                        {
                            mediaRecorder.setAudioEncodingBitRate(128000);
                            mediaRecorder.setAudioChannels(1);
                            mediaRecorder.setAudioSamplingRate(48000);
                        }
                        mediaRecorder.setOutputFormat(outputFormat);
                        mediaRecorder.setAudioEncoder(encoder);

                        // The size argument is in KiB: 500 gives 512000 bytes. Zero or negative
                        // sets no limit.
                        if (maxFileSizeK > 0)
                            mediaRecorder.setMaxFileSize((long) maxFileSizeK * 1024L);

                        // A file descriptor is preferred. The plain path is used only when none is
                        // available.
                        FileDescriptor descriptor = FileUtils.getFileDescriptor(recordFile, this);
                        if (descriptor != null)
                            mediaRecorder.setOutputFile(descriptor);
                        else
                            mediaRecorder.setOutputFile(recordFile.toString());

                        mediaRecorder.prepare();
                        // start() failures are caught apart so they are reported as a bad audio
                        // source, not a generic error.
                        try
                        {
                            mediaRecorder.start();
                            errMessage = null;
                        }
                        catch (RuntimeException re)
                        {
                            errMessage = CollectionUtil.formatString(R.string.fi_bad_audio_source, this, logPrefix);
                            if (c_.showErrors())
                                notifyErrorMessage(errMessage);
                            ok = false;
                        }
                    }
                    catch (Exception e)
                    {
                        errMessage = logPrefix + ": " + e.toString();
                        if (c_.showErrors())
                            TaskerLog.logError("E", errMessage);
                        ok = false;
                    }

                    if (!ok)
                    {
                        if (mediaPlayer != null)
                        {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        if (errMessage != null)
                            task.setErrorMessage(errMessage);
                        if (c_.showErrors())
                            notifyWarningResource(R.string.fi_init_media_recorder);
                    }
                    else
                        rc = -1;
                }
                else
                    rc = -1;
            }
        }
        return rc;
    }

    private void launchMessageIntent(String logCode, Action c_, Bundle bundle)
    {
        int anum = c_.getCode();
        // Code 111 selects the mail argument layout: subject at arg 1, message at arg 2,
        // attachment at arg 3. Otherwise the message is at arg 1.
        boolean isMail = anum == 111;

        Intent intent = null;

        boolean mail = Utils.getSdkVersion() >= 19; // android.os.Build.VERSION_CODES.KITKAT

        String who = evaluateArg(c_, 0, bundle);

        String message = isMail ? evaluateArg(c_, 2, bundle) : evaluateArg(c_, 1, bundle);

        if (mail)
        {
            // With no recipient, a generic ACTION_SEND is built. An attachment's MIME type
            // overrides text/plain, and the default SMS package is targeted when it can be found.
            if (who.length() == 0) {
                intent = new Intent(Intent.ACTION_SEND);

                String mayNeedType = null;

                if (!TextUtils.isEmpty(message))
                {
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    mayNeedType = "text/plain";
                }

                if (isMail)
                {
                    String mediaFile = evaluateArg(c_, 3, bundle);
                    if (mediaFile.length() > 0)
                    {
                        String mediaType = attachFileToIntent(intent, logCode, mediaFile);
                        if (mediaType != null)
                            mayNeedType = mediaType;
                    }
                }

                if (mayNeedType != null)
                    intent.setType(mayNeedType);

                if (AlarmReflection.defaultSms.isAvailable())
                {
                    String smsPackage = AlarmReflection.defaultSms.getPackage(this);
                    if (smsPackage != null)
                        intent.setPackage(smsPackage);
                }
            }
            else
            {
                intent = new Intent("android.intent.action.SENDTO");
                // The recipient is Uri-encoded so characters such as '+' or spaces survive in the
                // smsto: URI.
                intent.setData(Uri.parse("smsto:" + Uri.encode(who)));
            }
            if (isMail)
            {
                String subject = evaluateArg(c_, 1, bundle);
                if (!TextUtils.isEmpty(subject))
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
        }
        else
        {
            String action = isMail ? Intent.ACTION_SEND : Intent.ACTION_VIEW;
            intent = new Intent(action);
            intent.putExtra("address", who);
            intent.putExtra("sms_body", message);
            intent.putExtra("exit_on_sent", true);
            if (isMail)
            {
                String subject = evaluateArg(c_, 1, bundle);
                if (!TextUtils.isEmpty(subject))
                    intent.putExtra("subject", subject);
                String mediaFile = evaluateArg(c_, 3, bundle);
                if (mediaFile.length() > 0)
                {
                    String mediaType = attachFileToIntent(intent, logCode, mediaFile);
                    // On this path a failed attachment drops the whole intent, so nothing is
                    // launched.
                    if (mediaType == null)
                        intent = null;
                }
            }
            else
                intent.setType("vnd.android-dir/mms-sms");
        }

        if (intent != null)
            startIntentWithFlag(intent, false);
    }

    /**
     * Returns the MIME type set on the intent, or null when the file can't be found or has no MIME
     * type. Callers use null to detect a failed attach.
     */
    private String attachFileToIntent(Intent intent, String logPrefix, String fileName)
    {
        String type = null;

        File media = getSdFile(fileName, logPrefix,
                true, true, false);

        if (media != null)
        {
            String mimeType = Utils.getMimeType(media);
            if (mimeType.length() > 0)
            {
                Uri uri = Uri.parse("file://" + media.toString());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(mimeType);
                type = mimeType;
            }
            else
                TaskerLog.logWarning("E", "couldn't determine MIME type of " + media.toString());
        }
        return type;
    }
}
