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

    private static volatile boolean bitmapRequested = false;

    private static LocationListener locationListener = null;

    private static final Object musicLock = new Object();
    private static final Object mediaLock = new Object();

    private static File musicDir = null;
    private static MediaRecorder mediaRecorder = null;

    public static String stopTaskAction = "ACTION_STOP_TASK";

    private long waitStartTime;

    public ReportingList taskQueue = new ReportingList();
    Boolean cancelled = false;

    public Map<String, Long> lastRunTimes = new HashMap<>();

    public HelperExecuteService helper = new HelperExecuteService(this);

    public class WorkerThread extends Thread {
        /**
         * Belongs to this thread and is separate from the service's own cancelled field.
         */
        boolean cancelled = false;

        public WorkerThread(ThreadGroup group, Runnable target, String name) {
            super(group, target, name);
        }
    }

    public enum ResultCode {
        None,
        Cancelled,
        Error,
        NeedRestart,
    }

    public interface ActionCallback {
        void onCounter(int taskId, int taskProgress, int counter, int alertThreshold);
        void onSpan(int taskId, int taskProgress, int level, Action.ActionStatus status, SpannableStringBuilder sb,
                    int resources, int spanStartIndex);
        void onChange(int taskId, int taskProgress, int level);
        void onPair(int taskId, int taskProgress);
    }

    private static class TtsCompletedHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep the service alive.
         */
        WeakReference<ExecuteService> serviceRef;

        TtsCompletedHandler(ExecuteService service) {
            serviceRef = new WeakReference<ExecuteService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ExecuteService s = serviceRef.get();
            if (s == null) {
                TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
                return;
            }
            // what 0 reports success and 1 an error; any other value or a null message only kicks
            // the worker thread.
            if (msg == null)
                TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
            else if (msg.what == 0)
                s.onUtteranceCompleted("ttscompHandler-ok", null, false);
            else if (msg.what == 1)
                s.onUtteranceCompleted("ttscompHandler-err", null, true);
            s.kickWorkThread();
        }
    }

    private static class MediaSessionHandler extends Handler {
        WeakReference<Context> contextRef;

        MediaSessionHandler(Context context) {
            // Only the application context is kept, and weakly.
            this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            Context c = contextRef.get();
            if (c == null) {
                TaskerLog.logWarning("E", "MediaSessionHandler: no context");
                return;
            }
            // Missing "grab" or "newAPI" keys read as false.
            Utils.setMediaSessionGrab(c, msg.getData().getBoolean("grab"), msg.getData().getBoolean("newAPI"));
        }
    }


    /**
     * Polls every 100 ms until the wanted state, 10 seconds, or cancellation. Only STATE_ON and
     * STATE_OFF are ever read, so any other target state runs to the timeout.
     */
    private void waitForBtState(BluetoothAdapter btAdapter, int state) {
        long startTime = System.currentTimeMillis();
        TaskerLog.logInfo("E", "wait for BT state " + state);
        boolean done = false;
        while (!done && !cancelled) {
            int btState = btAdapter.isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
            if (btState == state || (System.currentTimeMillis() - startTime) > 10000L)
                done = true;
            if (!done) waitMillis(100);
        }
        TaskerLog.logInfo("E", "done");
    }

    /**
     * Polls every 500 ms for up to 12 seconds until state 1 or 3 is read. Returns the last state
     * read, or -1 if cancelled before the first read.
     */
    private int waitForWimaxState() {
        long startTime = System.currentTimeMillis();
        TaskerLog.logInfo("E", "wait for stable wimax state...");
        boolean done = false;

        int state = -1;
        while (!done && !cancelled) {
            if ((System.currentTimeMillis() - startTime) >= 12000L)
                done = true;
            else {
                state = Compat.Wimax.getState(this);
                if (state == 1 || state == 3)
                    done = true;
                else {
                    TaskerLog.logInfo("E", "wimax state: " + state);
                    waitMillis(500);
                }
            }
        }
        TaskerLog.logInfo("E", "done wimax wait, state: " + state);
        return state;
    }

    /**
     * Polls every 200 ms for up to 10 seconds; wifiAP selects the tether state instead of the wifi
     * state. The outcome is only logged, not returned.
     */
    private void waitForWifiState(WifiManager wm, int state, boolean wifiAP) {
        long startTime = System.currentTimeMillis();

        if (wifiAP)
            TaskerLog.logInfo("E", "wait for wifi tether state " + state);
        else
            TaskerLog.logInfo("E", "wait for wifi state " + state);
        boolean done = false;

        while (!done && !cancelled && (System.currentTimeMillis() - startTime) < 10000L) {
            done = (
                    !wifiAP && wm.getWifiState() == state)
                    || (wifiAP && Compat.WifiAp.getApState(wm) == state);

            if (!done)
                waitMillis(200);
        }

        if (done) {
            TaskerLog.logInfo("E", "ap: " + wifiAP + ", got wanted state " + state);
        } else {
            TaskerLog.logInfo("E", "timout/timetoleave");
        }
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
     * Opens a map for coordinates or an address. Mode 0 is a point, 1 Street View, any other value
     * navigation. Returns -1 unless input is bad or the intent cannot start, then -3. label must
     * not be null.
     */
    private int openMap(Action action, String address, String label, Bundle vars) {

        int result = -1;
        Uri mapUri;

        int mode = action.getIntArg(0).getLiteralValue();
        boolean addressMode = !TextUtils.isEmpty(address);

        String uriString;
        if (mode == 0)
            uriString = "geo:";
        else if (mode == 1)
            uriString = "google.streetview:cbll=";
        else {
            // navigation
            uriString = "google.navigation:q=";
        }

        if (!addressMode) {
            String locationUriText = VariableUtil.replaceVariables(this, action.getStringArg(2).getValue(), vars);
            // Coordinates must be exactly "lat,long", e.g. "51.5,-0.12"; text with no comma or
            // with more than one is rejected.
            String[] parts = locationUriText.split(Pattern.quote(","));
            if (parts.length != 2) {
                notifyWarningResource(R.string.fi_bad_lat_long, action.getLabel(), locationUriText);
                result = -3;
            } else {
                // With a label the point is sent as a query so the label can go with it, e.g.
                // "geo:0,0?q=51.5,-0.12 (Home)".
                if (mode == 0 && label.length() > 0)
                    uriString += "0,0?q=" + locationUriText + " (" + label + ")";
                else
                    uriString += locationUriText;
            }
        } else {
            if (mode == 1) {
                // streetview / address
                TaskerLog.logError("E", "Open Map: addresses not supported for streetview");
                result = -3;
            } else {
                if (mode == 2)
                    uriString += address;
                else {
                    uriString += "0,0?q=" + address;
                    if (label.length() > 0)
                        uriString += " (" + label + ")";
                }
            }
        }

        if (result == -1) {
            int zoom = runWithDefaults(action, 3, vars);
            // A zoom of Integer.MAX_VALUE or 1 adds nothing to the URI.
            if (zoom != Integer.MAX_VALUE && zoom != 1) {
                if (mode == 2)
                    TaskerLog.logWarning("E", "Open Map: zoom not valid for Navigate mode ");
                else {
                    if (mode == 1) {
                        if (addressMode)
                            TaskerLog.logWarning("E", "Open Map: zoom not valid for StreetView / Address");
                        else
                            uriString += "&mz=" + Integer.toString(zoom);
                    } else {
                        // show point
                        if (addressMode)
                            TaskerLog.logWarning("E", "Open Map: zoom not valid for Point / Address");
                        else if (label.length() > 0)
                            TaskerLog.logWarning("E", "OpenMap: zoom not valid with label");
                        else
                            uriString += "?z=" + Integer.toString(zoom);
                    }
                }
            }
        }

        // Parsed even when result is already -3, but only used when nothing has failed.
        mapUri = Uri.parse(uriString);

        if (result == -1) {
            try {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                startIntent(mapIntent);
            } catch (Exception e) {
                TaskerLog.logWarning("E", "Open Map: " + e.toString());
                result = -3;
            }
        }

        return result;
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
     * Sends a change request to APNDroid with 1 or 0 target states. If no app takes it, a warning
     * is logged and nothing else happens.
     */
    private void setMobileData(boolean enable, boolean mms, boolean showStatus) {
        Intent controlIntent = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
        controlIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", mms ? 1 : 0);
        controlIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", enable ? 1 : 0);
        controlIntent.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", showStatus);
        if (!startIntent(controlIntent))
            TaskerLog.logWarning("E", "Mobile Data: APNDroid not installed");
    }

    /**
     * Handles answer (731), silence ringer (734), radio (732) and mobile data (433). Any failed
     * step sets -3; without a telephony service the call is only logged.
     */
    private int doHandlePhone(int action, String caller, Action act, Bundle vars, Task task) {
        int result = -1;
        boolean targetState = false;

        ITelephony telephonyService = TelephonyHelper.getService(this, "do handle phone exec service");
        if (telephonyService == null) {
            TaskerLog.logWarning("E", caller + ": no telephony service");

        } else {
            // The first switch works out the target state; if reading the current radio state
            // fails, the second switch is skipped entirely.
            boolean doNextAction = true;
            switch (action) {
                case 731: // answer
                    break;
                case 734: // silence ringer
                    break;
                case 732: // radio
                    try {
                        boolean callActive = telephonyService.isRadioOn();

                        boolean arg1_b = act.getBoolArg(0).isChecked();
                        targetState = getToggleValue(callActive, arg1_b);
                    } catch (NoSuchMethodError e) {
                        TaskerLog.logInfo("E", caller + ": couldn't get current value: no method");
                        doNextAction = false;
                        result = -3;
                    } catch (Exception e) {
                        TaskerLog.logInfo("E", caller + ": couldn't get current value");
                        doNextAction = false;
                        result = -3;
                    }
                    break;
                case 433: { // mobile data
                    boolean dataOn = Utils.isDataEnabled(this, 0);
                    boolean arg1_b = act.getBoolArg(0).isChecked();
                    targetState = getToggleValue(dataOn, arg1_b);
                    TaskerLog.logInfo("E", "cur data status: " + targetState);
                    break;
                }
                default:
                    break;
            }
            if (doNextAction) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) SystemServices.get(this, Context.TELEPHONY_SERVICE, "E", "dhp");
                    int callState = telephonyManager.getCallState();
                    switch (action) {
                        case 731:
                        case 734:
                            // Answer and silence act only while the phone is ringing, and the
                            // ringer is silenced first in both cases.
                            if (callState == TelephonyManager.CALL_STATE_RINGING) {
                                telephonyService.silenceRinger();
                                if (action == 731) {

                                    // Below Oreo the call is accepted through AcceptCallActivity;
                                    // from Oreo on the telephony service answers it directly.
                                    if (com.fenvolia.taskerm.util.ServiceNotificationHelper.isBelowOreo(this)) {
                                        AcceptCallActivity.launch(this);
                                    } else {
                                        telephonyService.answerRingingCall();
                                    }
                                }
                            } else TaskerLog.logInfo("E", caller + ": not in call");
                            break;
                        case 732:
                            try {
                                if (!telephonyService.setRadio(targetState)) {
                                    TaskerLog.logWarning("E", caller + ": failed");
                                    result = -3;
                                }
                            } catch (NoSuchMethodError e) {
                                TaskerLog.logWarning("E", "doHandlePhone: no such method setRadio");
                                result = -3;
                            } catch (SecurityException e) {
                                TaskerLog.logWarning("E", "doHandlePhone: security exception from telephony service: " + e.toString());
                                result = -3;
                            } catch (Exception e) {
                                TaskerLog.logWarning("E", caller + "exception setting radio to " + targetState + ": " + e.getMessage());
                                result = -3;
                            }
                            // If the telephony route failed and the compat connectivity route is
                            // supported, that route gets a second try, and success there turns the
                            // result back to -1.
                            if (result != -1 && Compat.Connectivity.isSupported()) {
                                if (Compat.Connectivity.setRadio(
                                        (ConnectivityManager) SystemServices.get(this, Context.CONNECTIVITY_SERVICE, "E", "dhp"),
                                        0, targetState))
                                    result = -1;
                                else
                                    TaskerLog.logWarning("E", caller + ": setRadio failed");
                            }
                            break;
                        case 433:
                            if (targetState) {
                                if (!telephonyService.enableDataConnectivity()) {
                                    TaskerLog.logWarning("E", caller + ": " + targetState + ": failed");
                                    result = -3;
                                }
                            } else {
                                if (!telephonyService.disableDataConnectivity()) {
                                    TaskerLog.logWarning("E", caller + ": " + targetState + ": failed");
                                    result = -3;
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    TaskerLog.logError("E", caller + ": " + e.toString());
                    result = -3;
                }
            }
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

    private void storeSms(String number, String text) {
        // Nothing is written unless some app handles sms.
        if (Utils.hasAppFor(getPackageManager(), "sms")) {
            TaskerLog.logInfo("E", "store sms");
            // failed stays true only when the insert throws; a null insert result logs a warning
            // but still counts as stored.
            boolean failed = true;
            try {
                ContentValues values = new ContentValues();
                values.put("address", number);
                values.put("body", text);
                if (getContentResolver().insert(Uri.parse("content://sms/sent"), values) == null)
                    TaskerLog.logWarning("E", "storage of SMS sent to " + number + " failed");
                failed = false;

            } catch (Exception e) {
                TaskerLog.logWarning("E", "failed to write to messaging DB: " + e.toString());
            }
            if (!failed) TaskerLog.logInfo("E", "stored");
        } else TaskerLog.logWarning("E", "no messaging app");

    }

}
