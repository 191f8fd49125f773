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

}
