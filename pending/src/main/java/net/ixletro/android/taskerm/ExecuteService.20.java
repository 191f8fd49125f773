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



}
