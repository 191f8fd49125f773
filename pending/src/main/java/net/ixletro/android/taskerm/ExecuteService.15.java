package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Base64;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.FileOperationException;
import com.fenvolia.taskerm.util.FileUtils;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.StringUtilsKt;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.ixletro.android.tasker.InputNetworkAccess;
import net.ixletro.android.tasker.TaskerSettingsControl;

/**
 * Service that carries out task actions; the private methods here return -3 on every failure path,
 * and -1 or -5 when the action completed or was handed off.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static final Object lock = new Object();

    // images
    private static Object bitmapLock = new Object();
    /**
     * Shared image slot for the load, transform and save image actions; read and replaced only
     * while holding bitmapLock.
     */
    private static volatile Bitmap cachedIcon = null;
    /**
     * When set, recycleBitmap drops cachedIcon without recycling it, because the bitmap may still
     * be in use elsewhere.
     */
    private static volatile boolean bitmapRequested = false;

    // actions
    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";

    // audio focus
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    public ReportingList taskQueue = new ReportingList();
    public Map<String, Long> lastRunTimes = new HashMap<String, Long>();
    public HelperExecuteService helper = new HelperExecuteService(this);

    public class WorkThread extends Thread {
        boolean done = false;

        public WorkThread(ThreadGroup group, Runnable runnable, String name) {
            super(group, runnable, name);
        }
    }

    /**
     * Holds the service weakly so a queued message cannot keep a destroyed service alive.
     */
    private static class TtsCompletedHandler extends Handler {
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ExecuteService service = serviceRef.get();
            if (service == null) {
                TLog.info("E", "TTSCompletedHandler: no service");
                return;
            }

            // A null message, or a what other than 0 or 1, reports no completion but still falls
            // through to kick the work thread.
            if (msg == null)
                TLog.warning("E", "TTSCompletedHandler: null message");
            else {
                if (msg.what == 0) {
                    String idString = "ttscompHandler-ok";
                    service.onUtteranceCompleted(idString, null, false);
                } else if (msg.what == 1) {
                    String idString = "ttscompHandler-err";
                    service.onUtteranceCompleted(idString, null, true);
                }
            }

            // Runs on every message so the work thread is not left waiting on the speech result.
            service.kickWorkThread();
        }
    }

    private static class MediaSessionHandler extends Handler {
        /**
         * Keeps the application context rather than the passed one, and only weakly.
         */
        WeakReference<Context> contextRef;

        MediaSessionHandler(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            // Missing "grab" or "newAPI" extras read as false.
            Context context = contextRef.get();
            if (context == null)
                TLog.warning("E", "MediaSessionHandler: no context");
            else
                Utils.grabMediaSession(context, msg.getData().getBoolean("grab"), msg.getData().getBoolean("newAPI"));
        }
    }

    private int runVpnAccess(String name, int actionType, Action a, Bundle localVars, Task task) {
        // The mode is an index into MyVpnService.Mode.values(); a value outside that range throws
        // before any branch runs.
        int modeNum = a.getIntArg(0).getLiteralValue();
        AccelerometerContext accessContext = a.resolveAppArgs(this, 1, localVars);
        MyVpnService.Mode mode = MyVpnService.Mode.values()[modeNum];
        if (TaskerSettingsControl.notKidAllowed()) {
            TLog.info("E", "Will run Network Access in Tasker Settings");
            ExecuteService service = this;
            return helper.runWithErrorHandling(a, localVars, task, "network access", c -> service.buildNetworkAccess(accessContext, mode, c));
        } else {

            // A non-null result from prepare means the user has not yet consented to this app's
            // VPN. The consent step goes through startProxyFromAction and returns -1; -5 is
            // returned only when the VPN is started directly.
            if (VpnService.prepare(this) != null) {
                if (startProxyFromAction(4, actionType, 20, a, localVars)) {
                    return -1;
                } else
                    return -3;
            } else {
                if (MyVpnService.startVpn(this, mode, accessContext.getAddress())) {
                    return -5;
                } else
                    return -3;
            }
        }
    }

    private l_2 buildNetworkAccess(AccelerometerContext accessContext, MyVpnService.Mode mode, Context c) {
        return TaskerSettingsControl.controlNetworkAccess2(this, new InputNetworkAccess(accessContext.getAddress(), mode, false, false));
    }

    private int runSendIntent(String name, Action a, VariableStore arrays, Bundle localVars) {
        String action = evaluateArg(a, 0, localVars);
        Intent i;

        // An empty action string gives an intent with no action rather than one with an empty
        // action.
        if (action.length() == 0)
            i = new Intent();
        else
            i = new Intent(action);

        boolean implicitIntent;
        String packageName = evaluateArg(a, 7, localVars);
        String className = evaluateArg(a, 8, localVars);

        // A package without a class limits resolution to that package. Only an intent with no
        // package at all counts as implicit.
        if (packageName.length() > 0) {
            implicitIntent = false;
            if (className.length() > 0)
                i.setComponent(new ComponentName(packageName, className)); // explicit
            else
                i.setPackage(packageName);
        } else {
            implicitIntent = true;
        }

        String catString = ActionSpecs.categoryName(a.getIntArg(1).getLiteralValue());
        if (catString != null)
            i.addCategory(catString);

        String data = evaluateArg(a, 3, localVars);
        String toType = evaluateArg(a, 2, localVars);

        boolean gotData = !TextUtils.isEmpty(data);
        boolean gotType = toType.length() > 0;

        // Intent filters match MIME types case-sensitively, so the type is lower-cased before use.
        if (gotType) {
            if (AlarmReflection.lowerCaser.isEnabled()) {
                toType = AlarmReflection.lowerCaser.convert(toType);
            } else {
                toType = toType.toLowerCase();
            }
        }
        // A file URL is replaced by the share URI built for this intent. gotData was taken from
        // the original string, so a conversion does not change which setter runs.
        if (StringUtilsKt.isFileUrl(data)) {
            data = FileUtils.getShareUriWithIntent(getSdFileDefault("Sent Intent", StringUtilsKt.removeFilePrefix(data)), this, null, i).toString();
        }

        // setData clears the type and setType clears the data, so when both are present they must
        // be set together.
        if (gotData && gotType) {
            i.setDataAndType(Uri.parse(data), toType);
        } else if (gotData) {
            i.setData(Uri.parse(data));
        } else if (gotType) {
            i.setType(toType);
        }

        // Each of the three extra slots is added only when it evaluates to non-empty text.
        String extras;
        extras = evaluateArg(a, 4, localVars);
        if (!TextUtils.isEmpty(extras))
            addIntentExtra(name, i, extras, arrays, localVars);

        extras = evaluateArg(a, 5, localVars);
        if (!TextUtils.isEmpty(extras))
            addIntentExtra(name, i, extras, arrays, localVars);

        extras = evaluateArg(a, 6, localVars);
        if (!TextUtils.isEmpty(extras))
            addIntentExtra(name, i, extras, arrays, localVars);


        // Argument 9 indexes AppContext.ComponentType.values(); an out-of-range value throws here,
        // before the try.
        AppContext.ComponentType componentType = AppContext.ComponentType.values()[a.getIntArg(9).getLiteralValue()];
        int result = -3;

        try {
            switch (componentType) {
                case Service:
                    // Android refuses to start a service from an implicit intent, so the intent is
                    // resolved to one component first. A null resolution leaves the result at -3.
                    if (implicitIntent) {
                        TLog.info("E", "resolve implicit intent");
                        i = AppContext.resolveComponentIntent(getPackageManager(), componentType, i);
                    }
                    if (i != null) {
                        TLog.info("E", "start service...");
                        TLog.logIntentDetails("E", i, false);
                        Integer componentId = AndroidUtil.componentIdFor(this, i.getComponent());
                        ServiceNotificationHelper.startServiceOrForegroundBasic(this, i,
                                componentId == null ? AndroidUtil.defaultIdFor(this) : componentId.intValue(), true);
                        result = -1;
                    }
                    break;

                case Activity:
                    TLog.info("E", "start activity...");
                    startIntent(i);
                    // The result is set only after the start call returns, so a SecurityException
                    // leaves it at -3.
                    result = -1;
                    break;


                case Receiver:
                    TLog.info("E", "send broadcast...");
                    sendBroadcast(i, null);
                    result = -1;
                    break;

                default:
                    break;
            }
        } catch (SecurityException se) {
            notifyErrorResource(R.string.fi_permissions, new Object[]{name});
        }

        return result;
    }

    /**
     * Moves source to target. Returns -1 when document access has to be requested first, -5 after
     * the move, and -3 otherwise, including when source and target are the same file.
     */
    private int runFileAction(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        File source, target;

        // The source is checked and, if needed, access requested before the target is even
        // resolved.
        source = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, source, root, true, false)) {
            if (runWithDelay(a, actionType, localVars))
                return -1;
        } else if (checkSdPath(source, name, root, true, true, true)) {
            target = resolveFile(name, a, 1, localVars);
            if (FileUtil.needsRequestDocAccess(this, target, root, false, true)) {
                if (runWithDelay(a, actionType, localVars))
                    return -1;
            } else if (checkSdPath(source, name, root, false, true, true) && !source.equals(target)) {
                if (root) {
                    if (ShellRunner.runCommand(true, 7000L, "mv " +
                            Utils.quoteShellPath(source.toString()) + " " + Utils.quoteShellPath(target.toString()), waitForShell) != 0) {
                        return -3;
                    }
                } else if (!FileUtil.renameDocFile(this, source, target)) {
                    // When a plain rename fails and the target is a directory, the file is moved
                    // into it under its own name: /a/x.txt onto /b becomes /b/x.txt.
                    if (FileUtil.isDirectory(this, target)) {
                        target = new File(target, source.getName());
                    }
                    if (!FileUtil.renameFile(this, source, target)) {
                        notifyErrorResource(R.string.fi_rename_failed, new Object[]{source.toString(), target.toString()});
                        return -3;
                    }
                }
                return -5;
            }
        }
        return -3;
    }


    private int deleteFile(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);
        boolean reportErrors = a.hasSideEffects();

        File target = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, target, root, true, true)) {
            if (runWithDelay(a, actionType, localVars))
                return -1;
        } else if (checkSdPath(target, name, root, true, true, false)) {
            // Shredding runs before the delete. A shred failure is only logged, and the file is
            // still deleted.
            int shredPasses = evaluateIntArg(a, 1, localVars);
            if (shredPasses > 0 && shredPasses != Integer.MAX_VALUE) {
                File tf = target;
                if (FileUtil.shouldUseDocumentFile(this, tf, true)) {
                    TLog.info("E", name + ": shredding unsupported on Android 21+ external SD");
                } else if (!Utils.shredFile(tf, shredPasses))
                    TLog.log("E", reportErrors, name + ": failed to shred " + tf);
            }

            if (root) {
                String targetQuoted = Utils.quoteShellPath(target.toString());
                // The plain rm runs only when rm -f returned non-zero; the first zero exit wins.
                if (ShellRunner.runCommand(true, 7000L, "rm -f " + targetQuoted, waitForShell) == 0
                        || ShellRunner.runCommand(true, 7000L, "rm " + targetQuoted, waitForShell) == 0)
                    return -5;
            } else {
                if (FileUtil.deleteFile(this, target)) {
                    return -5;
                } else if (reportErrors)
                    notifyWarningResource(R.string.fi_failed_delete_file, new Object[]{target.toString()});
            }
        }

        return -3;
    }

    /**
     * Returns true only when access must be requested and runWithDelay took the action. It returns
     * false both when no request is needed and when runWithDelay declined.
     */
    private boolean checkFileAccess(File target, boolean root, boolean write, boolean useLocal, Action a, int actionType, Bundle localVars) {
        if (!FileUtil.needsRequestDocAccess(this, target, root, write, useLocal)) {
            return false;
        }
        if (!runWithDelay(a, actionType, localVars)) {
            return false;
        }
        return true;
    }

    private int copyFile(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        File sourceFile, targetFile;

        String sourcePath = evaluateArg(a, 0, localVars);
        String targetPath = evaluateArg(a, 1, localVars);

        sourceFile = getSdFileDefault(name, sourcePath);
        targetFile = getSdFileDefault(name, targetPath);

        if (checkFileAccess(sourceFile, root, true, false, a, actionType, localVars)) {
            return -1;
        }
        if (checkFileAccess(targetFile, root, false, true, a, actionType, localVars)) {
            return -1;
        }

        if (root) {
            int exitCode = ShellRunner.runCommand(true, 7000L, "cp " +
                    Utils.quoteShellPath(sourceFile.toString()) + " " +
                    Utils.quoteShellPath(targetFile.toString()), waitForShell);
            return (exitCode == 0)
                    ? -5
                    : -3;
        } else {
            try {
                // The non-root copy works from the raw evaluated path strings, not from the File
                // objects checked above.
                FileUtils.copyPathToPath(this, sourcePath, targetPath);
                return -5;
            } catch (FileOperationException e) {
                TLog.error("E", true, e.describe(this, name));
                return -3;
            } catch (Exception e) {
                TLog.error("E", true, e.getMessage());
                return -3;
            }
        }
    }

    /**
     * Unlike the other file actions, this method returns -1 by falling through to the end, only
     * when access was requested and runWithDelay accepted.
     */
    private int copyDirectory(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        File sourceFile, targetFile;

        sourceFile = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, sourceFile, root, true, false)) {
            if (!runWithDelay(a, actionType, localVars))
                return -3;
        } else {
            if (!checkSdPath(sourceFile, name, root, true, false, true))
                return -3;
            targetFile = resolveFile(name, a, 1, localVars);
            if (FileUtil.needsRequestDocAccess(this, targetFile, root, false, true)) {
                if (!runWithDelay(a, actionType, localVars))
                    return -3;
            } else {
                if (checkSdPath(sourceFile, name, root, false, false, true) && !sourceFile.equals(targetFile)) {
                    if (root) {
                        // Allows 60 seconds instead of the 7 used for single-path commands, since
                        // a whole tree is copied.
                        int exitCode = ShellRunner.runCommand(true, 60000L, "cp -r " +
                                Utils.quoteShellPath(sourceFile.toString()) + " " +
                                Utils.quoteShellPath(targetFile.toString()), waitForShell);
                        if (exitCode == 0)
                            return -5;
                    } else {
                        // An existing target receives the copy as a subdirectory named after the
                        // source, as cp -r does.
                        if (FileUtil.docFileExists(this, targetFile)) {
                            targetFile = new File(targetFile, sourceFile.getName());
                        }
                        if (FileUtil.copyFiles(this, sourceFile, targetFile, true)) {
                            return -5;
                        }
                    }
                }
                return -3;
            }
        }

        return -1;
    }

    private int deleteDirectory(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);
        boolean reportErrors = a.hasSideEffects();

        File target;
        int result = -3;

        target = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, target, root, true, true)) {
            if (runWithDelay(a, actionType, localVars)) {
                result = -1;
            }
        } else if (checkSdPath(target, name, root, true, false, true)) {
            boolean recursive = getBooleanArg(a, 1, localVars);

            // Only the exact path "/" is refused here.
            if (File.separator.equals(target.toString())) {
                TLog.log("E", reportErrors, "refusing to attempt root deletion");
            } else if (!recursive && FileUtil.hasEntries(this, target)) {
                logErrorResource(reportErrors, R.string.fi_dir_not_empty, new Object[]{target.toString()});
            } else {
                if (root) {
                    // rmdir fails on a non-empty directory, so the shell path also enforces the
                    // recursive flag.
                    String command = (recursive ? "rm -r -f " : "rmdir ") + Utils.quoteShellPath(target.toString());
                    result = (ShellRunner.runCommand(true, 7000L, command, waitForShell) == 0) ? -5 : -3;
                } else {
                    result = FileUtil.deleteRecursively(this, target) ? -5 : -3;
                }
                if (result != -5) {
                    logErrorResource(reportErrors, R.string.fi_dir_delete, new Object[]{target.toString()});
                }
            }
        }
        return result;
    }

    private int createDirectory(String name, Action a, int actionType, Bundle localVars) {
        final boolean root = getBooleanArg(a, 2, localVars);
        boolean waitForShell = getBooleanArg(a, 3, localVars);

        int result;

        File target = resolveFile(name, a, 0, localVars);
        if (FileUtil.needsRequestDocAccess(this, target, root, true, true)) {
            if (runWithDelay(a, actionType, localVars))
                result = -1;
            else
                result = -3;
        } else {
            if (checkSdPath(target, name, root, false, false, true)) {
                boolean recursive = getBooleanArg(a, 1, localVars);

                if (root) {
                    // mkdir -p also creates missing parents and succeeds when the directory
                    // already exists; plain mkdir fails in both cases.
                    String command = (recursive ? "mkdir -p " : "mkdir ") + Utils.quoteShellPath(target.toString());
                    result = ShellRunner.runCommand(true, 7000L, command, waitForShell) == 0 ? -5 : -3;
                } else {
                    result = FileUtil.makeDirectory(this, target, recursive) ? -5 : -3;
                }
                if (result == -3) {
                    notifyErrorResource(R.string.fi_mkdir_fail, new Object[]{target.toString()});
                }
            } else {
                result = -3;
            }
        }
        return result;
    }

    /**
     * Clears the shared bitmap slot. A bitmap marked as requested is dropped but not recycled,
     * since recycling would invalidate it for its holder. gc runs after the lock is released.
     */
    private void recycleBitmap() {
        boolean gc = false;
        synchronized (bitmapLock) {
            if (cachedIcon != null) {
                if (!bitmapRequested)
                    cachedIcon.recycle();
                cachedIcon = null;
                bitmapRequested = false;
                gc = true;
            }
        }
        if (gc)
            System.gc();
    }

    private int loadImage(String name, Action a, Bundle localVars) {
        int result;

        // The old bitmap is released before loading, so two full images are never held at once.
        recycleBitmap();
        ActionIcon icon;
        // An unset size gives 0, which loads at -1 by -1, the natural size.
        int size = a.getIntArg(1).isSet() ? evaluateIntArg(a, 1, localVars) : 0;

        if (size == Integer.MAX_VALUE)
            result = -3;
        else {
            icon = a.getIconArg(0).resolveLocalVars(this, localVars);
            int width, height;

            if (size > 0)
                width = height = size;
            else
                width = height = -1;

            try {
                synchronized (bitmapLock) {
                    cachedIcon = icon.loadBitmap(this, width, height, "exe/doLoadImage");

                    if (cachedIcon == null) {
                        result = -3;
                        TLog.warning("E", "no bitmap from icon " + icon.getFilePath(this));
                    } else {
                        Uri fileUri = icon.getFilePath(this);
                        // EXIF orientation is applied only to file: URIs, and only when argument 2
                        // is set.
                        if (fileUri != null && "file".equals(fileUri.getScheme()) &&
                                // apply exif orientation if explicitly requested
                                getBooleanArg(a, 2, localVars))
                            result = applyExifOrientation(name, fileUri, localVars);
                        else
                            result = -1;
                    }
                }
            } catch (OutOfMemoryError oome) {
                TLog.warning("E", name + ": oom");
                result = -3;
            } catch (Exception e) {
                TLog.exception("E", name, e);
                result = -3;
            }
        }

        return result;
    }

    /**
     * Returns -1 without changing anything for non-JPEG files and for normal orientation. It
     * returns -3 when the EXIF data cannot be read or the orientation is not one of the five
     * handled below.
     */
    private int applyExifOrientation(String name, Uri fileUri, Bundle localVars) {
        int result;
        String fileName = fileUri.getPath();

        TLog.info("E", "check orientation for " + fileName);
        String normalizedName = Utils.normalizePath(fileName, false);
        if (normalizedName.length() > 0 && BitmapSaver.isJpeg(normalizedName)) {
            TLog.info("E", "is jpg");

            ExifInterface exif;
            try {
                exif = new ExifInterface(fileName);
                result = -1;
            } catch (IOException e) {
                TLog.exception("E", "applyExif", e);
                exif = null;
                result = -3;
            }

            if (exif != null) {
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    TLog.info("E", "has non-normal ori " + orientation);
                    Action action;
                    // Stays 3 only for ROTATE_180, the one case that does not assign rotation.
                    int rotation = 3;
                    int direction;
                    int mirror;

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                            direction = 0;
                            mirror = 1;
                            rotation = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                            direction = 0;
                            mirror = 0;
                            rotation = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_90: {
                            direction = 0;
                            mirror = -1;
                            rotation = 1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_180: {
                            direction = 0;
                            mirror = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270: {
                            direction = 1;
                            mirror = -1;
                            rotation = 1;
                            break;
                        }
                        // Any other non-normal value, such as the transposed orientations, leaves
                        // the image unchanged and gives -3.
                        default:
                            TLog.info("E", "unhandled exif orientation " + orientation);
                            direction = 0;
                            mirror = -1;
                            rotation = -1;
                            result = -3;
                    }

                    // The rotate branch returns at once, so mirror is never applied as well; every
                    // case that sets rotation also sets mirror to -1.
                    if (rotation != -1) {
                        TLog.info("E", "rotate: " + rotation + " dir " + direction);
                        action = new Action(191);
                        action.setNumberArg(0, direction);
                        action.setNumberArg(1, rotation);
                        return runImageAction(name, action, localVars);
                    }
                    if (mirror != -1) {
                        TLog.info("E", "flip: " + mirror);
                        action = new Action(190);
                        action.setNumberArg(0, mirror);
                        result = runImageAction(name, action, localVars);
                    }
                }
            }
        } else {
            result = -1;
        }

        return result;
    }

    private int transformImage(String name, Action a, Bundle localVars) {
        int result;

        // The lock is held for the whole transform, so recycleBitmap cannot recycle the source
        // bitmap mid-operation.
        synchronized (bitmapLock) {
            if (cachedIcon == null) {
                result = -3;
                TLog.warning("E", name + ": no image loaded");
            } else {
                Bitmap newBitmap = null;
                int transformArg = evaluateIntArg(a, 1, localVars);

                if (transformArg == Integer.MAX_VALUE)
                    result = -3;
                else {
                    try {
                        newBitmap = null;
                        // Modes 1 to 3 pass their transformBitmap code in reverse order (1→3, 2→2,
                        // 3→1). Mode 5 uses 0 with the flag set. An unknown mode leaves newBitmap
                        // null and gives -3.
                        switch (getIntArg(a, 0)) {
                            case 0:
                                newBitmap = BitmapSaver.rotateBitmap(cachedIcon, transformArg);
                                break;
                            case 1:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 3, false, transformArg);
                                break;
                            case 2:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 2, false, transformArg);
                                break;
                            case 3:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 1, false, transformArg);
                                break;
                            case 4:
                                newBitmap = BitmapSaver.sharpenBitmap(cachedIcon);
                                break;
                            case 5:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 0, true, transformArg);
                                break;
                            default:
                                TLog.warning("E", name + ": unknown mode");
                        }

                        if (newBitmap != null) {
                            cachedIcon = newBitmap;
                            result = -1;
                        } else
                            result = -3;
                    } catch (OutOfMemoryError oome) {
                        TLog.warning("E", name + ": oom");
                        result = -3;
                    }
                }
            }
        }

        return result;
    }

    private int saveImage(String name, Action a, Bundle localVars) {
        synchronized (bitmapLock) {
            int result;
            if (cachedIcon == null) {
                result = -3;
                TLog.warning("E", name + ": no image loaded");
            } else {
                boolean clearCache = getBooleanArg(a, 2, localVars);
                String path = evaluateArg(a, 0, localVars);
                File targetFile = getSdFile(path, name, false, true, false);
                // Valid quality is 1 to 100 inclusive; 0 or 101 is refused before any file is
                // written.
                int quality = checkSdPathQuality(this, a, 1, true, true, localVars);

                if (quality < 1 || quality > 100) {
                    TLog.warning("E", name + ": bad quality " + quality);
                    result = -3;
                } else {
                    if (quality == Integer.MAX_VALUE)
                        result = -3;
                    else if (targetFile == null)
                        result = -3;
                    else {
                        result = -3;
                        if (BitmapSaver.saveBitmap(cachedIcon, targetFile,
                                BitmapSaver.formatFor(targetFile), quality)) {
                            result = -1;

                            // recycleBitmap takes bitmapLock again from inside this block; Java
                            // monitors are re-entrant, so this does not deadlock.
                            if (clearCache)
                                recycleBitmap();
                        }
                    }
                }
            }
            return result;
        }
    }

}
