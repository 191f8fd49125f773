package net.ixletro.android.taskerm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import com.fenvolia.taskerm.bitmap.BitmapKt;
import com.fenvolia.taskerm.bitmap.ImageLoader;
import com.fenvolia.taskerm.files.FileEntry;
import com.fenvolia.taskerm.files.FileWrapperKt;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.ClearBridgeItemNotification;
import com.fenvolia.taskerm.notification.NotificationChannelInfo;
import com.fenvolia.taskerm.notification.NotificationUtilsKt;
import com.fenvolia.taskerm.notification.TaskerNotification;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.StringUtilsKt;
import com.fenvolia.taskerm.util.TaskerUtils;
import com.fenvolia.taskerm.util.ValueBridge;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static volatile Bundle lastExtras;
    static final Object lock = new Object();

    private static volatile Bitmap cachedIcon = null;

    private static Object ioLock = new Object();

    private static Set<String> runningTasks = new HashSet<>();

    private static volatile MediaPlayer mediaPlayer = null;
    private static final Object musicLock = new Object();
    private static final Object mediaLock = new Object();

    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";

    private long lastStartTime;

    private int retryCount = 1;

    public ReportingList taskQueue = new ReportingList();

    Boolean cancelled = false;

    public Map<String, Long> lastRunTimes = new HashMap<>();

    private static class MediaSessionHandler extends Handler {
        WeakReference<Context> contextRef;
        MediaSessionHandler(Context c) {
            contextRef = new WeakReference<>(c.getApplicationContext());
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context == null) {
                TaskerLog.logWarning("E", "MediaSessionHandler: no context");
                return;
            }
            Bundle b = msg.getData();
            boolean grab = b.getBoolean("grab");
            boolean newAPI = b.getBoolean("newAPI");
            Utils.setMediaButtonGrab(context, grab, newAPI);
        }
    }

    private Handler mediaPlayerHandler;

    public HelperExecuteService helper = new HelperExecuteService(this);

    public class WorkerThread extends Thread {
        boolean cancelled = false;

        public WorkerThread(ThreadGroup group, Runnable runnable, String name) {
            super(group, runnable, name);
        }
    }

    private void showPreferences(SharedPreferences prefs) {
        Map<String, ?> map = prefs.getAll();
        String msg = "";
        Iterator<? extends Map.Entry<String, ?>> i = map.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry<String, ?> entry = i.next();

            String pName = entry.getKey();
            // The "*" key is shown as the localized word for all.
            if (pName.equals("*"))
                pName = ResourceUtil.getString(this, R.string.word_all);

            if (msg.length() > 0) msg += "\n";
            msg += pName + " --> " + entry.getValue();
        }

        // An empty map shows the localized word for none instead of a blank notification.
        sendNotification(ResourceUtil.getString(this, R.string.dt_diversions), (msg.length() > 0) ? msg : ResourceUtil.getString(this, R.string.word_none), 1);
    }

    private static boolean continuous;
    private static boolean musicFlag;
    private static int cacheLimit;
    private static List<File> musicFiles;
    private static File musicDir;

    private static class TtsCompletedHandler extends Handler {
        /**
         * A weak reference so a queued message does not keep the service alive. Nothing runs if
         * the service has been collected.
         */
        WeakReference<ExecuteService> serviceRef;
        TtsCompletedHandler(ExecuteService s) {
            this.serviceRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            ExecuteService service = serviceRef.get();
            if (service == null) {
                TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
                return;
            }

            if (msg == null)
                TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
            else {
                // A what of 0 reports success and 1 reports an error; other values only wake the
                // worker thread, which is woken in every case.
                if (msg.what == 0)
                    service.onUtteranceCompleted("ttscompHandler-ok", null, false);
                else if (msg.what == 1)
                    service.onUtteranceCompleted("ttscompHandler-err", null, true);
            }

            service.kickWorkThread();
        }
    }

    public interface ActionCallback {
        void onChange(int t, int pid, int changeCount);
        void onSpan(int t, int pid, int spanIndex, Action.ActionStatus as,
                         SpannableStringBuilder ssb, int start, int end);

        void onPair(int runningCount, int vfi);

        void onCounter(int state, int size, int startTime, int duration);
    }

}
