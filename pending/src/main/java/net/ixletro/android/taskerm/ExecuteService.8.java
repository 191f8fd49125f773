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
