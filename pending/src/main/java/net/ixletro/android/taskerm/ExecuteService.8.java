package net.ixletro.android.taskerm;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;
import com.fenvolia.taskerm.call.AcceptCallActivity;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.bitmap.ImageLoader;
import com.fenvolia.taskerm.notification.InstallAppAction;
import com.fenvolia.taskerm.notification.NotificationChannelInfo;
import com.fenvolia.taskerm.plugin.ServicePluginFinished;
import com.fenvolia.taskerm.rx.RxRunner;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.ApiRequirement;
import com.fenvolia.taskerm.util.IntentHolder;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.StringUtilsKt;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static volatile Bundle lastExtras;

    private static File musicDir = null;

    private long waitStartTime;

    public class WorkerThread extends Thread {
        /**
         * Belongs to this thread and is separate from the service's own cancelled field.
         */
        boolean cancelled = false;

        public WorkerThread(ThreadGroup group, Runnable target, String name) {
            super(group, target, name);
        }
    }

    /**
     * Fires the plugin action. Returns -1 when the task must wait for the plugin's reply, -5 when
     * nothing needs waiting for or plugins may not run, and -3 on any failure.
     */
    private int firePluginTask(Action action, final Task task, Bundle vars) {
        int actionCode = task.getLastResultCode();

        if (VariableUtil.canRunPlugins(this)) {
            int event = action.getEventCode();
            final String name = action.getName();
            ActionArgBundle argBundle = action.getBundleArg(0);

            // Argument 3 is the timeout in seconds. Above zero means the plugin is expected to
            // reply. Integer.MAX_VALUE keeps the plugin from firing even when an intent is found.
            int timeout = runWithFlags(action, 3, true, true, vars);

            boolean pluginWillReturnResult = timeout > 0;

            Intent intent = null;
            boolean isServicePlugin = false;

            // A service-based plugin is looked up only when a result is expected; fire-and-forget
            // plugins always go out as a broadcast.
            if (pluginWillReturnResult) {
                intent = ConditionRegistry.findIntent(
                        this,
                        ConditionRegistry.Kind.Action,
                        event,
                        argBundle.getArgs(),
                        true);
                isServicePlugin = intent != null;
            }

            if (intent == null) {
                try {
                    intent = ConditionRegistry.buildIntent(
                            this,
                            ConditionRegistry.Kind.Action,
                            event,
                            argBundle.getArgs(),
                            false, true);
                } catch (SecurityException e) {
                    // If building the intent is refused, intent stays null so the missing-plugin
                    // branch runs. The message is kept in %errmsg only when there are variables to
                    // hold it.
                    if (vars != null)
                        vars.putString("%errmsg", e.getMessage());
                }
            }

            // A valid intent with a timeout of Integer.MAX_VALUE skips this block and ends with
            // -3, without any notification.
            if (intent != null && timeout != Integer.MAX_VALUE) {
                // plugin valid
                if (argBundle.isAvailable()) {
                    PluginApi.BundleKeys.checkArgs(argBundle.getArgs());
                    Bundle injectExtras = argBundle.applyVariables(this, name, vars);
                    intent.putExtras(injectExtras);
                    TaskerLog.logInfo("E", "FIRE PLUGIN: " + name + " / " + intent.getAction() + ": " + injectExtras.size() + " bundle keys");
                } else {
                    TaskerLog.logInfo("E", "FIRE PLUGIN: " + name + " / " + intent.getAction() + ": no extras");
                }

                ComponentName pluginCN = intent.getComponent();
                if (pluginCN == null)
                    TaskerLog.logError("E", name + ": null component name");
                else {
                    TaskerLog.logInfo("E", name + ": plugin comp: " +
                            pluginCN.getPackageName() + "/" + pluginCN.getClassName());
                }

                // The timeout is stored in milliseconds, so 30 seconds becomes 30000.
                PluginApi.BundleKeys.setTimeoutMs(intent, timeout * 1000);

                // With no result expected there is nothing to wait for: the broadcast is sent and
                // -5 is returned at once.
                if (!pluginWillReturnResult) {
                    // return no result
                    sendBroadcast(intent, null);
                    return -5;
                } else {
                    String waitName = ActionSpecs.waitNameFor(this, action, vars, actionCode);
                    // The wait is registered before the plugin is started or broadcast, and
                    // removed again if anything in this block throws.
                    try {
                        if (timeout == ConditionRegistry.infiniteTimeout())
                            startWait(waitName);
                        else
                            startTimedWait(waitName, timeout);

                        ComponentName responseCompList = null;
                        if (isServicePlugin) {
                            responseCompList = new ComponentName(this, ServicePluginFinished.class);
                        }

                        // For a service plugin the completion is addressed to
                        // ServicePluginFinished; otherwise no component is named.
                        PluginApi.BundleKeys.addCompletionInfo(intent, ConditionRegistry.completionFor(this, actionCode), responseCompList, false);

                        if (isServicePlugin) {
                            IntentHolder finishedCallback = null;

                            // The callback that strips the fire-setting extra is attached only
                            // when the plugin carries that extra; otherwise the action gets a null
                            // callback.
                            if (intent.getBooleanExtra("net.ixletro.android.tasker.EXTRA_CAN_BIND_FIRE_SETTING", false)) {
                                finishedCallback = new IntentHolder(ExecuteService::clearFireSettingExtra);
                            }

                            action.setFinishedCallback(finishedCallback);

                                    com.fenvolia.taskerm.util.ServiceNotificationHelper.startServiceOrForeground(
                                            this,
                                            intent,
                                            intent.getIntExtra("net.ixletro.android.tasker.EXTRA_TARGET_API", Build.VERSION.SDK_INT),
                                            false, false,
                                            finishedCallback
                            );

                            // For service plugins the finish handler runs straight after the start
                            // request, with code 3 and no extras.
                            handlePluginFinish(3, null, task);
                        } else {
                            sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    TaskerLog.logInfo("E", "plugin handler, onReceive");
                                    // The reply is handed to RxRunner instead of being handled
                                    // inside onReceive.
                                    RxRunner.post(() -> {
                                        handleResult(task);
                                    });
                                }

                                private void handleResult(Task task) {
                                    handlePluginFinish(getResultCode(), getResultExtras(true), task);
                                }
                            }, null, -1, null, null);
                        }
                        // -1 tells the caller the task now waits for the plugin's reply.
                        return -1;

                    } catch (Exception e) {
                        notifyErrorResource(R.string.fi_plugin_err, name, e.toString());
                        removeWait(waitName);
                    }
                }
            } else if (intent == null) {
                // Only a plugin with a known package gets the install notification; either way the
                // result is -3.
                String missingPackage = action.getPluginPackage();

                if (missingPackage != null) {
                    String missingClass = StringUtilsKt.toJavaClassName(missingPackage);

                    com.fenvolia.taskerm.notification.TaskerNotification notification =
                            new com.fenvolia.taskerm.notification.TaskerNotification(this);
                    // The id is built per package, so each missing plugin has its own notification
                    // id.
                    notification.setId(missingPackage + "missing");
                    notification.setTitle(R.string.dt_missing_app);
                    notification.setText(
                            R.string.dc_missing_component_can_download,
                            ResourceUtil.getString(this, R.string.cn_plugin).toLowerCase(),
                            missingClass
                    );
                    notification.setAction(
                            new InstallAppAction(
                                    this,
                                    missingPackage,
                                    false)
                    );
                    notification.setChannel(
                            new NotificationChannelInfo(
                                    "missingapp",
                                    getApplicationContext().getString(R.string.dt_missing_app),
                                    "Notifications for when a required plugin is missing.")
                    );
                    notification.build().show();
                }
            }

            // Also reached after an exception once the wait was started; the wait has been removed
            // by then.
            return -3;
        } else {
            // Plugins not allowed to run end with -5, the same code as a plugin that returns no
            // result.
            return -5;
        }
    }

    /**
     * Static so it can be passed as a method reference to IntentHolder; it removes only the
     * fire-setting extra.
     */
    private static void clearFireSettingExtra(Intent i) {
        i.removeExtra("net.ixletro.android.tasker.EXTRA_CAN_BIND_FIRE_SETTING");
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        TaskerLog.logWarning("E", "low memory reported");

        // Music records are dropped only when a music dir is set; the check and the reset both
        // happen under musicLock.
        synchronized (musicLock) {
            // release resources
            if (musicDir != null) {
                resetMusicState();
                System.gc();
                TaskerLog.logWarning("E", "low mem, cleared music dir records");
            }
        }
    }

    /**
     * Opens the action editor in execute mode. Returns -1 while the editor is running and -4 if it
     * could not be started.
     */
    private int doQueryAction(String arg) {
        Intent editIntent = new Intent(this, ActionEdit.class);
        if (arg.length() > 0) {
            int resid = ActionSpecs.codeFromName(arg);
            // An unknown action name is reported, but the editor still opens with no action
            // preselected.
            if (resid == -1)
                notifyErrorResource(R.string.fi_bad_action, arg);
            else
                editIntent.putExtra("actionindex", resid);
        }
        editIntent.putExtra("raf", ActionEdit.RunMode.Exe.toString());
        editIntent.addFlags(262144);
        // The wait and proxy mode are set before starting the activity and both undone if the
        // start fails, so neither is left behind.
        startWait("Proxy Group");
        setProxyMode(true, "doQueryAction");
        if (startIntent(editIntent))
            return -1;
        else {
            setProxyMode(false, "doQueryAction (failed)");
            removeWait("Proxy Group");
            return -4;
        }

    }

    private int setShortcutImage(String target, Action action, Bundle vars) {
        int result = -1;

        File imageFile = null;

        String path = evaluateArg(action, 1, vars);
        WallpaperUtil.WallpaperType wt = WallpaperUtil.typeFromInt(getIntArg(action, 0));

        if (!WallpaperUtil.isUnavailable(wt, target)) {
            // "STORED" restores a saved image, and an empty path clears the image of this type.
            if (path.equals("STORED")) {
                System.gc();
                if (!WallpaperUtil.restoreStored(this, wt))
                    result = -3;
            } else if (TextUtils.isEmpty(path)) {
                WallpaperUtil.clear(this, wt);
            } else {

                int maxLength = WallpaperUtil.getWidth(this);
                int maxHeight = WallpaperUtil.getHeight(this);

                Bitmap bitmap = null;

                if (path.startsWith(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://")) {
                    // For android.resource URIs only the last path segment is used, as the icon
                    // name.
                    String resPath = Uri.parse(path).getLastPathSegment();
                    try {
                        ActionArgIcon resIcon = new ActionArgIcon();
                        resIcon.setName(resPath, true);
                        bitmap = resIcon.loadBitmap(this, maxLength, maxHeight, target);
                    } catch (Exception e) {
                        TaskerLog.logWarning("E", target + ": " + e.getMessage());
                        bitmap = null;
                    }
                } else {
                    imageFile = getSdFile(path, target, true, true, false);
                    if (imageFile != null)
                        bitmap = BitmapSaver.loadFile(imageFile.toString(), maxLength, maxHeight);
                }

                System.gc();

                if (bitmap == null) {
                    notifyWarningResource(R.string.fi_load_bitmap, target);
                    result = -3;
                } else {

                    boolean scaleUp = getBooleanArg(action, 2, vars);
                    boolean scaleDown = getBooleanArg(action, 3, vars);
                    boolean keepAspect = getBooleanArg(action, 4, vars);

                    // Scaling up happens when either side is below the target size, scaling down
                    // when either side is above it. With both flags set, both checks run in turn
                    // on the current bitmap.
                    if (scaleUp) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (width < maxLength || height < maxHeight)
                            bitmap = BitmapSaver.scaleUp(bitmap, maxLength, maxHeight);
                    }

                    if (scaleDown) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        if (width > maxLength || height > maxHeight)
                            bitmap = BitmapSaver.scaleDown(bitmap, maxLength, maxHeight);
                    }

                    Rect r = keepAspect ? ImageLoader.getAspectRect(this, bitmap) : null;

                    System.gc();

                    if (!WallpaperUtil.setBitmap(this, bitmap, wt, r))
                        result = -3;

                }
            }
        } else {
            // A type unavailable for this target fails with -3 and nothing is loaded.
            result = -3;
        }

        return result;
    }

    /**
     * Returns true when the action code is supported. Otherwise one warning is shown: the
     * secure-settings message for codes in that list, then the minimum Android version if unmet,
     * else a generic unavailable message.
     */
    private boolean requireSetting(int code, String name) {
        boolean fail = !ActionSpecs.isSupported(code);
        if (fail) {
            if (Utils.indexOf(code, ActionSpecs.secureSettingsCodes()) != -1)
                notifyWarningMessage(ResourceUtil.getString(this, R.string.dc_need_secure_settings, ActionSpecs.nameOf(code), "4.2+"));
            else {
                ApiRequirement minVersion = com.fenvolia.taskerm.util.MinApiRequirements.getActions().forCode(code);
                if (!minVersion.isMet())
                    notifyWarningResource(R.string.tip_need_min_api, AndroidVersions.getVersionName(minVersion.getMinApi()));
                else
                    notifyWarningResource(R.string.fi_action_unavailable, name);
            }
        }
        return !fail;
    }

}
