package net.ixletro.android.taskerm;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.OverlayNotification;
import com.fenvolia.taskerm.structuredoutput.StructureType;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Action handlers here return -1 when the action is done and -3 when it failed. doFor also returns
 * -6 when its loop has run out of values, and doShowScene returns -5 in test mode.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static Pattern intPattern = null;

    private static List<File> files;
    public ReportingList taskQueue = new ReportingList();
    public HelperExecuteService helper = new HelperExecuteService(this);

    public String evaluateArgWithFormat(Action action, int varNameRef, Bundle taskVars, TextReplacer.ReplaceFormat replaceFormat) {
        return ProfileLauncher.replaceVariablesFormatted(this, action.getStringArg(varNameRef).getValue(), taskVars, replaceFormat);
    }

    public String evaluateArgRaw(Action action, int varNameRef, Bundle taskVars) {
        return ProfileLauncher.replaceVariablesWithOptions(this, action.getStringArg(varNameRef).getValue(), false, true, true, false, null, taskVars, false);
    }

    private int checkFileAccess(String errName, String path, boolean write) {
        // Any path that cannot be remounted for the requested access fails with -3.
        if(!FileUtil.remount(path, write))
            return -3;
        return -1;
    }

    private int doSetAlarm(String errName, Action action, Bundle varsBundle) {
        String tone = evaluateArg(action,2,varsBundle);
        String message = evaluateArg(action,3, varsBundle);
        int val = getIntArg(action,4);
        boolean bool = getBooleanArg(action,5, varsBundle);
        int hour = runWithDefaults(action,0, varsBundle);
        int minute = runWithDefaults(action,1,varsBundle);
        // Hour must be 0–23 and minute 0–59. An out-of-range value, or a failed task start, gives
        // -3.
        if (hour < 0 || hour > 23) {
            Log2.logWarning("E", errName + ": bad hour: " + hour);
        } else if (minute < 0 || minute > 59) {
            Log2.logWarning("E", errName + ": bad minute: " + minute);
        } else if (startTask(TaskFactory.alarmTask(this, hour, minute, tone, message, val, bool), true)) {
            return -1;
        }
        return -3;
    }

    private int doShowScene(String errName, Action action, boolean isTest, String caller, int maxLoop, boolean isEnter, boolean isLock, Bundle varsBundle, Task task) {
        String sceneName = passThrough(evaluateArg(action,0, varsBundle));
        Scene.DisplayType displayType = Scene.DisplayType.values()[action.getIntArg(1).getIntValue()];
        // Full-display blocking overlays always sit at 0,0, and their position arguments are not
        // read.
        int x = displayType == Scene.DisplayType.OverlayBlockingFullDisplay ? 0 : runWithFlags(action,2,false,false, varsBundle);
        int y = displayType == Scene.DisplayType.OverlayBlockingFullDisplay ? 0 : runWithFlags(action,3,false,false, varsBundle);
        boolean ignoreFocus = getBooleanArg(action,8, varsBundle);
        // Dimming applies only to blocking overlays and accessibility display only to plain
        // overlays. Either one requires accessibility.
        boolean dimBackground = Scene.isBlockingOverlay(displayType) && getBooleanArg(action,9, varsBundle);
        boolean fromAccessibility = Scene.isPlainOverlay(displayType) && getBooleanArg(action,10, varsBundle);
        if (!helper.requireAccessibilityWithDefaults(errName, dimBackground || fromAccessibility, sceneName)) {
            return -3;
        }
        if (Scene.isPlainOverlay(displayType) && AndroidVersions.isModern()) {
            this.helper.execute(AndroidUtil.prepareOverlay(this));
        }
        Scene.TransitionType transition = Scene.TransitionType.values()[action.getIntArg(4).getIntValue()];
        boolean fromCloser = getBooleanArg(action,5, varsBundle);
        boolean onTop = getBooleanArg(action,6, varsBundle);
        boolean disableUpdates = getBooleanArg(action,7, varsBundle);
        // Integer.MAX_VALUE is the unusable-argument value from the position reads.
        if (x == Integer.MAX_VALUE || y == Integer.MAX_VALUE) {
            return -3;
        }
        // On the lock screen the passive data is used when it is loaded and defines the scene.
        // Otherwise the current data is used.
        FileStore fs = isLock && FileStore.isLoaded(FileStore.DataSlot.Passive) && FileStore.getPassiveIfLoaded(this).hasScene(sceneName) ? FileStore.getPassive(this) : FileStore.getCurrent(this);
        if (!fs.hasScene(sceneName)) {
            Log2.logWarning("E", "doShowScene: " + sceneName + ": not defined in data");
            return -3;
        }
        Scene definition = fs.getScene(sceneName);
        if (Scene.isOverlay(displayType) && !PermissionHelper.isOverlayPermitted(this)) {
            Log2.logError("E", "no permission to display scene as an overlay: " + sceneName);
            this.helper.requestPermission(PermissionRequest2.overlay(), new OverlayNotification(this));
            return -3;
        } else if (definition.isOverlayCompatible() || !definition.isDisplayedAsOverlay()) {
            Scene scene;
            if (SceneManager.exists(sceneName)) {
                scene = SceneManager.getScene(sceneName);
                // An active scene whose overlay mode differs from the requested display is hidden
                // and destroyed, then rebuilt from a copy. The 200 ms wait lets its exit animation
                // finish first.
                if (scene.isActive() && Scene.isOverlay(displayType) != scene.isDisplayedAsOverlay()) {
                    Log2.logInfo("E", "scene display type of " + sceneName + " changed, hide and destroy old");
                    if (SceneManager.isShowing(sceneName)) {
                        SceneManager.hide(this, sceneName, null, "E#doShowScene");
                        if (scene.hasExitAnimation()) {
                            waitMillis(200L);
                        }
                    }
                    SceneManager.destroy(this, sceneName, false);
                    scene = definition.copy();
                }
            } else {
                // Copying keeps runtime changes off the stored definition.
                scene = definition.copy();
            }
            if (scene.isDisplayedAsOverlay() && !scene.isOverlayCompatible()) {
                notifyErrorResource(R.string.f_overlay_restricted_elements, new Object[0]);
                return -3;
            } else if (!SceneManager.ensureCreated(this, scene, varsBundle)) {
                Log2.logWarning("E", "doShowScene: not existing and failed to create: " + sceneName);
                return -3;
            } else if (scene.isVisible()) {
                Log2.logWarning("E", "doShowScene: scene already visible: " + sceneName);
                return -3;
            } else {
                if (isLock) {
                    scene.markPassive();
                }
                scene.setPriority(maxLoop);
                // The caller's local variables are read before the scene receives the bundle, then
                // copied in tagged with the calling task.
                List myVars = ProfileLauncher.getLocalVariables(varsBundle);
                scene.setVariables(varsBundle);
                ProfileLauncher.setBundleType(scene.getVariables(), 1);
                ProfileLauncher.copyVariables("task=" + caller, myVars, scene.getVariables());
                SceneUtil.setup(this, fromCloser, scene);
                int status = -1;
                scene.resetState();
                if (Scene.isOverlay(displayType)) {
                    SceneManager.showOverlay(this, sceneName, displayType, x, y, Integer.valueOf(task.getId()), ignoreFocus, dimBackground || fromAccessibility, action.getArgOption(2), action.getArgOption(3));
                } else {
                    prepareForSceneActivity();
                    SceneManager.showActivity(this, 268435460, sceneName, displayType, x, y, transition, onTop, task);
                }
                if (!disableUpdates) {
                    if (isEnter || !isTest) {
                        action.setState(1);
                        runTask(TaskFactory.sceneTask(sceneName, disableUpdates));
                    } else {
                        // In test mode without entry, no scene task is started and -5 is returned.
                        status = -5;
                    }
                }
                if (!isTest) {
                    scene.scheduleRefresh(2000L, 100L);
                }
                return status;
            }
        } else {
            Log2.logError("E", "scene " + sceneName + " not suitable for overlay");
            return -3;
        }
    }

    private int doHideScene(String caller, Scene.TransitionType transition) {
        if (SceneManager.hide(this, caller, transition, "E#doHideScene")) {
            return -1;
        }
        return -3;
    }

    private int doTestScene(Task task, String caller, int dimIndex, String destVarName, Bundle taskVars) {
        String newValue;
        Scene scene = SceneManager.getScene(caller);
        int resultCode = -1;
        switch (Scene.SceneDimension.values()[dimIndex]) {
            case Height:
                if (scene != null) {
                    newValue = String.valueOf(scene.getHeight());
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case Width:
                if (scene != null) {
                    newValue = String.valueOf(scene.getWidth());
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case HorizontalOffset:
                if (scene != null) {
                    // Offsets are reported 100 lower than stored, so a stored 130 becomes "30".
                    newValue = String.valueOf(scene.getHorizontalOffset() - 100);
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case VerticalOffset:
                if (scene != null) {
                    newValue = String.valueOf(scene.getVerticalOffset() - 100);
                    break;
                }
                resultCode = -3;
                newValue = null;
                break;
            case Status:
                // A scene that is defined but not yet created reports "uncreated" with status -1.
                // An unknown scene clears the variable and gives -3.
                if (scene == null) {
                    if (FileStore.getCurrent(this).hasScene(caller)) {
                        newValue = "uncreated";
                        break;
                    }
                    resultCode = -3;
                    newValue = null;
                    break;
                }
                // Visible and in front gives "visible", visible behind something gives
                // "background", and otherwise "hidden".
                newValue = scene.isVisible() ? scene.isInForeground() ? "visible" : "background" : "hidden";
                break;
            default:
                resultCode = -3;
                newValue = null;
                break;
        }
        // A missing value clears the destination variable rather than leaving an old one.
        if (newValue == null) {
            ProfileLauncher.clearVariableForTask(this, destVarName, false, true, taskVars, task);
        } else {
            ProfileLauncher.setVariableValue(this, destVarName, newValue, true, taskVars, "testScene", null, new Integer[]{Integer.valueOf(task.getRunningIndex())}, Integer.valueOf(task.getId()));
        }
        return resultCode;
    }

    private int doCreateScene(String errName, String caller, Bundle taskVars) {
        FileStore fs = FileStore.getCurrent(this);
        if (!fs.hasScene(caller)) {
            Log2.logWarning("E", errName + ": unknown scene " + caller);
            return -3;
        } else if (SceneManager.create(getApplicationContext(), fs.getSceneDefinition(caller), taskVars)) {
            Scene sc = SceneManager.getScene(caller);
            if (sc != null) {
                sc.setVariables(taskVars);
            }
            return -1;
        } else {
            Log2.logWarning("E", errName + ": failed to create scene " + caller);
            return -3;
        }
    }

}
