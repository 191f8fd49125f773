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
}
