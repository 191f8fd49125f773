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
