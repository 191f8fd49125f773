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


}
