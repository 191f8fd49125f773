package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.helper.actions.execute.UsbTetherAction;
import com.fenvolia.taskerm.helper.actions.execute.WifiTetherAction;
import com.fenvolia.taskerm.rx.EventBusRx;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.ErrorResult;
import com.fenvolia.taskerm.util.Result;
import com.fenvolia.taskerm.util.ShellCommands;
import com.fenvolia.taskerm.util.ShellResult;
import com.fenvolia.taskerm.util.TaskQueue;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.ixletro.android.tasker.InputToggleWifi;
import net.ixletro.android.tasker.TaskerSettingsControl;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static final int[] codes = new int[]{87, 85, 88, 85, 86, 85, 89, 90};
    private static volatile Set<String> runningTasks = new HashSet<>();
    private static Set<String> activeKeys = new HashSet<>();
    private static Set<String> pendingKeys = new HashSet<>();
    private long lastEventTime;
    public TaskQueue taskQueue = new TaskQueue();

}
