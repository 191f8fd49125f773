package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.fenvolia.compose.runningtasks.actions.RunningTasksActions;
import com.fenvolia.oldtaskercompat.CoroutineCompat;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.rx.RxSchedulers;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.ValueBridge;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static boolean continuous = false;

    private static Boolean step = new Boolean(false);

    private static kotlinx.coroutines.a.a_2<Task> taskChannel = kotlinx.coroutines.a.c_2.a(null);

	/**
	 * A null message becomes empty, for example (12, "bad") gives "bad\n12" and (3, null) gives
	 * "\n3".
	 */
	private static String formatErrorLine(int lineNum, String message) {
        return (message == null ? "" : message) + "\n"+ lineNum;
    }

	public Map<String, Long> lastRunTimes = new HashMap<String, Long>();
	private long durationAl = 0;

    private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<Integer, ScriptRunner>();

    public Handler handler2;

    private Handler handlerAm, handlerAn;

	/**
	 * startWorkThread reads this flag to decide whether a still-running thread should be joined
	 * and replaced.
	 */
	public class WorkerThread extends Thread {
		boolean cancelled = false;

		public WorkerThread(ThreadGroup tg, Runnable r, String name) {
			super(tg, r, name);
		}
	}

    private void logPrefsException(int which, String name, Throwable e) {
        notifyErrorMessage("code "+ which +": " + e.toString());
        TaskerLog.logErrorThrowable("E", "prefsException/" + name, e);
    }

}
