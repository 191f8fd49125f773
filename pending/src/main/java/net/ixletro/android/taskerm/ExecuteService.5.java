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

    private long lastStartTime;

    private Handler mediaPlayerHandler;

    public class WorkerThread extends Thread {
        boolean cancelled = false;

        public WorkerThread(ThreadGroup group, Runnable runnable, String name) {
            super(group, runnable, name);
        }
    }

    private static boolean musicFlag;

}
