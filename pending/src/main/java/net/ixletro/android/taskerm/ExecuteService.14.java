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
    static private final Object recorderLock = new Object();
    static private MediaRecorder mediaRecorder = null;
    private long lastSpeechTime = -1;
    public Map<String,Long> lastRunTimes = new HashMap<>();

    private int showScene(Action c_, int waitIndex, int iLayout, int messageLingerParamIndex, int priority,
                          Bundle contextDataForTask, Task task)
    {
        int rc = -1;
        // Integer.MAX_VALUE from runWithDefaults is treated as a failed argument, and the action
        // returns -3 without showing anything.
        int waitMSecs = runWithDefaults(c_, waitIndex, contextDataForTask);
        if (waitMSecs != Integer.MAX_VALUE)
        {
            waitForSceneCleanup();

            String layoutName = evaluateArg(c_, iLayout, contextDataForTask);
            if (layoutName.length() == 0)
                layoutName = ActionSpecs.getArgContextName(c_.getCode(), iLayout);

            ArgContext aic = TaskerData.getActiveInterface(this);
            int code = c_.getCode();
            Scene scene;
            if (aic.hasScene(layoutName))
            {
                scene = aic.getScene(layoutName);
                ResultMessage rm = ActionSpecs.checkSceneArg(this.getResources(), code, iLayout, scene);
                // A scene failing its argument check is dropped and reported, and then counts as
                // unknown.
                if (rm != null)
                {
                    rm.show(this, "E");
                    scene = null;
                }
            }
            else
                scene = ActionSpecs.loadScene(this, layoutName);

            if (scene == null)
            {
                rc = -3;
                TaskerLog.logError("E", "unknown scene: " + layoutName);
            }
            else
            {
                String contextPrefix = ActionSpecs.getArgContextName(code, iLayout);

                // Scene arguments are applied and the context prefix set before checkShowable,
                // which sees the final scene.
                ActionSpecs.applySceneArgs(this, TaskerData.getActiveInterface(this),
                        scene, c_, iLayout, contextDataForTask);

                scene.setContextPrefix(contextPrefix);

                if (SceneManager.checkShowable(this, scene, contextDataForTask))
                {
                    scene.setPriority(priority);
                    scene.setLocalVariables(contextDataForTask);
                    scene.prepareForDisplay();

                    // Without a linger parameter index (-1), the scene always self-destructs.
                    boolean selfDestruct = messageLingerParamIndex == -1 ? true
                            : getBooleanArg(c_, messageLingerParamIndex, contextDataForTask);

                    SceneManager.showScene(this,
                            268435460,
                            scene.getName(), Scene.SceneType.DialogDimBehind, 100, 100,
                            Scene.defaultAnimation,
                            selfDestruct,
                            task);

                    startSceneWait(ActionSpecs.getSceneWaitKey(this, c_, contextDataForTask, -1), waitMSecs);

                }
                else
                    rc = -3;
            }
        }
        else
            rc = -3;
        return rc;
    }

    private void startSceneWait(String waitKey, int waitMSecs)
    {
        // A value of 600 selects the untimed wait. Any other value is passed on as the timeout in
        // milliseconds.
        if (waitMSecs == 600)
            startWait(waitKey);
        else
            startTimedWait(waitKey, waitMSecs);
    }

    private int showOverlayCode(String logPrefix, Action c_, int priority, Bundle contextDataForTask, Task task) {
        int rc = -3;
        String code = evaluateArg(c_, 1, contextDataForTask);

        if (code.length() == 0)
            TaskerLog.logWarning("E", logPrefix + ": empty code");
        else if (containsTaskId(code))
            rc = -5;
        else if (TextUtils.isDigitsOnly(code))
        {
            String layoutName = evaluateArg(c_, 6, contextDataForTask);
            if (TextUtils.isEmpty(layoutName))
                layoutName = SceneLayouts.getDefaultName();

            Scene scene;
            ArgContext aic = TaskerData.getActiveInterface(this);
            if (aic.hasScene(layoutName))
                scene = aic.getScene(layoutName);
            else
                scene = SceneLayouts.createDefault(this);

            // Unlike showScene, scene arguments here are applied only after checkShowable passes.
            scene.setContextPrefix(ActionSpecs.getArgContextName(c_.getCode(), 6));

            if (SceneManager.checkShowable(this, scene, contextDataForTask))
            {

                ActionSpecs.applySceneArgs(this, TaskerData.getActiveInterface(this),
                        scene, c_, 6, contextDataForTask);

                // The digits-only code is handed to the scene through %bpar.
                scene.setDisplayValue("%bpar", code);
                scene.setPriority(priority);
                scene.prepareForDisplay();

                boolean fullscreen = c_.getBool(4).evaluate(this, contextDataForTask);

                SceneManager.showOverlay(this,
                        scene.getName(),
                        fullscreen ? Scene.SceneType.OverlayBlockingFullDisplay : Scene.SceneType.OverlayBlocking,
                        100, 100, task.getId(), false, false, false, false);

                startWait(ActionSpecs.getOverlayWaitKey());

                rc = -1;
            }
        }
        else
            TaskerLog.logWarning("E", c_.getName() + ": not showing, code has non-numerics");
        return rc;
    }

    /**
     * Defaults to 1000 when the pref is absent. The value goes to waitMillis.
     */
    private int getLmp() { return prefs.getInt("lmp", 1000); }

    final void pauseForLmp()
    {
        waitMillis(getLmp());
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
