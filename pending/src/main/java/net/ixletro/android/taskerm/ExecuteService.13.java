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

    private static List<File> files;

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

    private int doHttpRequest(Action action, Task task) {
        String serverportMaybe;
        this.helper.showOldHttpNotification(task);
        StringBuilder sbUrl = new StringBuilder();
        Bundle vars = task.getVarsBundle();
        String mstr = null;
        boolean isGet = false;
        boolean hasData = false;
        boolean isHead = false;
        // Only codes 116–118 set a method; any other code leaves mstr null.
        switch (action.getEventCode()) {
            case 116:
                mstr = "POST";
                hasData = true;
                break;
            case 117:
                mstr = "HEAD";
                isHead = true;
                break;
            case 118:
                mstr = "GET";
                isGet = true;
                break;
        }
        int status = -1;
        String serverport = getVariableValue(this,0, action, vars);
        String path = getVariableValue(this,1, action, vars);
        // The argument layout differs for HEAD, which has no content type or save file, so this
        // flag sits at index 6 instead of 8.
        boolean showErrorsAsGroup = getBooleanArg(action,isHead ? 6 : 8,vars);
        boolean sceneDebug = action.hasSideEffects();
        String protocol = null;
        if (serverport.startsWith("https://")) {
            protocol = "https://";
            serverport = serverport.substring(8);
        } else if (serverport.startsWith("http://")) {
            protocol = "http://";
            serverport = serverport.substring(7);
        }
        String userPass = null;
        // lastIndexOf leaves any earlier '@' inside the credentials. For example, "u:p@x@host:80"
        // splits into "u:p@x" and "host:80".
        int atSeparatorIndex = serverport.lastIndexOf('@');
        if (atSeparatorIndex != -1) {
            // An '@' in first or last place would leave an empty user or host. Status -3 stops the
            // request further down.
            if (atSeparatorIndex >= serverport.length() - 1 || atSeparatorIndex == 0) {
                Log2.logErrorIf("E", sceneDebug, "@ at start/end of server-port spec " + userPass);
                serverport = null;
                status = -3;
            } else {
                serverportMaybe = serverport.substring(atSeparatorIndex + 1);
                userPass = serverport.substring(0, atSeparatorIndex);
                serverport = serverportMaybe;
            }
        }
        if (protocol == null) {
            protocol = "http://";
        }
        String protocolMaybe = protocol;
        serverportMaybe = serverport;
        sbUrl.append(protocolMaybe).append(serverportMaybe);
        if (path.length() > 0) {
            // A leading '/' is added if missing. Only spaces in the path are escaped.
            if (!path.startsWith("/")) {
                sbUrl.append("/");
            }
            sbUrl.append(path.replace(" ", "%20"));
        }
        String contentType =null;
        if (!isHead) {
            contentType = evaluateString(action.getStringArg(6).getValue(),task);
            // POST with no content type defaults to form encoding, which also decides how the data
            // is built below.
            if (hasData && TextUtils.isEmpty(contentType)) {
                contentType = "application/x-www-form-urlencoded";
            }
        }
        String data = evaluateString(action.getStringArg(2).getValue(),task);
        Log2.logInfo("E", "prot: " + protocolMaybe + " serverport: " + serverportMaybe + " contenttype: " + contentType);
        boolean isFile = false;
        if (data.length() > 0) {
            // Data is taken as a file path only for POST, and only when it starts with the path
            // separator and holds no newline or '='. Anything else is inline data.
            if (!hasData || !data.startsWith(File.separator) || data.contains("\n") || data.contains("=")) {
                // HEAD leaves contentType null. The isGet || isHead tests come first, so equals is
                // never called on null.
                if (isGet || isHead || contentType.equals("application/x-www-form-urlencoded")) {
                    Log2.logInfo("E", "get/head or null");
                    StringBuilder dataBuiltGet = new StringBuilder();
                    if (data.length() > 0) {
                        // Each line is one name=value pair. Pairs are URL-encoded and joined with
                        // '&', so "a=1\nb=2" becomes "a=1&b=2".
                        String[] parts = data.split("\n");
                        int line = 0;
                        while (true) {
                            int line2 = line;
                            if (line2 >= parts.length) {
                                break;
                            }
                            // Limit 2 keeps any further '=' inside the value, so "q=a=b" gives
                            // name "q" and value "a=b". Lines with no '=' are logged and dropped.
                            String[] nv = parts[line2].split(Pattern.quote("="), 2);
                            if (nv.length != 2) {
                                Log2.logDebugIf("E", sceneDebug, "bad attribute: no = :" + parts[line2]);
                            } else {
                                if (dataBuiltGet.length() > 0) {
                                    dataBuiltGet.append("&");
                                }
                                dataBuiltGet.append(ViewUtil.urlEncode(nv[0]));
                                dataBuiltGet.append("=");
                                dataBuiltGet.append(ViewUtil.urlEncode(nv[1]));
                            }
                            line = line2 + 1;
                        }
                    }
                    // GET and HEAD carry the pairs in the query string and send no body. A form
                    // POST with no valid pairs sends no body.
                    if (isGet || isHead) {
                        if (dataBuiltGet.length() > 0) {
                            sbUrl.append("?");
                            sbUrl.append(dataBuiltGet.toString());
                        }
                        data = null;
                    } else if (dataBuiltGet.length() > 0) {
                        data = dataBuiltGet.toString();
                    } else {
                        data = null;
                    }
                } else {
                    // For POST with another content type, the text goes out unchanged as the body.
                    if (!hasData) {
                        data = null;
                    }
                }
            } else {
                File dataFileFile = getSdFile(data, action.getLabel(), true, true, false);
                Log2.logInfo("E", "handle post from file " + data);
                // A POST file that cannot be resolved fails the action with no request.
                if (dataFileFile == null) {
                    status = -3;
                    data = null;
                } else {
                    isFile = true;
                    data = dataFileFile.toString();
                }
            }
        } else {
            data = null;
        }
        boolean isFile2 = isFile;
        String data2 = data;
        String cookie = evaluateArg(action,3,vars);
        if (!TextUtils.isEmpty(cookie)) {
            // Strips "Set-Cookie: " so a header copied from a response can be sent back as a
            // cookie.
            cookie = cookie.replaceAll("Set-Cookie: ", "");
        }
        String extraHeaders = evaluateArg(action,4,vars);
        int timeoutSeconds = runWithDefaults(action,5, vars);
        // runWithDefaults reports an unusable argument as Integer.MAX_VALUE.
        if (timeoutSeconds == 2147483647) {
            status = -3;
        }
        if (status != -3) {
            String httpDataSaveFileName;
            File httpDataSaveFile;
            int timeoutMS = timeoutSeconds * 1000;
            String filenameSaveHttpResult = null;
            if (!isHead) {
                File saveFile;
                filenameSaveHttpResult = evaluateString(action.getStringArg(7).getValue(),task);
                httpDataSaveFileName = filenameSaveHttpResult;
                if (filenameSaveHttpResult.length() > 0) {
                    saveFile = getSdFile(httpDataSaveFileName, action.getLabel(), false, true, false);
                } else {
                    saveFile = null;
                }
                httpDataSaveFile = saveFile;
            } else {
                httpDataSaveFile = null;
                httpDataSaveFileName = filenameSaveHttpResult;
            }

            // If a save file name is given but cannot be resolved, no request is sent.
            if (isHead || httpDataSaveFileName.length() == 0 || httpDataSaveFile != null) {
                Log2.logInfo("E", "method: " + mstr + " url: " + sbUrl + " timout: " + timeoutMS + " dataisfile " + isFile2 + " save " + httpDataSaveFile);
                status = sendHttpRequest(mstr, sbUrl.toString(), userPass, data2, isFile2, timeoutMS, contentType, cookie, extraHeaders, httpDataSaveFile,vars, showErrorsAsGroup, showErrorsAsGroup, sceneDebug);
            }
        }

        return status;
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
