package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the action kinds below and returns a result code. -1 is success and -3 is failure, and -4
 * is returned only after a config file replaces the active data. Errors are attached to the action
 * rather than thrown.
 */
public class ExecuteService extends MyService
        implements MediaRecorder.OnErrorListener {
	private static boolean flagR = false;

    static volatile Bundle lastExtras = null;
    static final Object sharedLock = new Object();

    public com.fenvolia.taskerm.util.ReportingList taskQueue = new com.fenvolia.taskerm.util.ReportingList();







    /**
     * Argument 0 selects the mode: 0 loads a named config into the active data, and 1 replaces the
     * active data with a file. Argument 2 is the name and must not be empty.
     */
    private int loadConfig(String logPrefix,
                           Action action,
                           Bundle extras) {
        int result = -3;

        int mode = getIntArg(action, 0);
        String name = evaluateArg(action, 2, extras);
        if(TextUtils.isEmpty(name)) {
            TaskerLog.logWarning("E", logPrefix + ": refusing to load empty config");
        } else if(mode==0) {
            // The active-data slot lock is held across load and merge, so no other writer sees a
            // half-loaded state.
            synchronized(TaskerData.slotLocks[TaskerData.DataSlot.Active.ordinal()]) {
                TaskerData td= TaskerData.loadActive(this);
                ConfigLoad configLoad = td.loadConfigByName(this, name, 0, false);
                Task t= (Task) configLoad.task;
                if(!configLoad.isSuccess() && t != null)
                    result = -1;
            }
        }
        else if(mode==1) {
            // The file is parsed into a separate TaskerData first. A failed load leaves the active
            // data untouched.
            TaskerData td =new TaskerData();
            if(td.loadFrom(this, logPrefix, name)) {
                synchronized(TaskerData.slotLocks[TaskerData.DataSlot.Active.ordinal()]) {
                    // Running actions are stopped and tasks paused before the active slot is
                    // replaced, so nothing keeps running against the old data.
                    stopRunningActions(this);
                    setAllTasksPaused(true);
                    TaskerData.storeSlot(TaskerData.DataSlot.Active, td);
                    TaskerLog.logInfo("E", logPrefix + ": finished config load, restart monitor");
                    MonitorService.restart(this, true);
                    result = -4;
                }
            } else TaskerLog.logWarning("E", logPrefix + ": failed to load config");
        }
        else TaskerLog.logWarning("E", logPrefix + ": bad data type: "+mode);

        return result;
    }
}
