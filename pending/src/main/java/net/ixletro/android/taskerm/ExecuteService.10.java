package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.TaskerUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
	static volatile FixMode fixMode;
	static volatile Bundle lastExtras = null;

	public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
	public static String stopTaskAction = "ACTION_STOP_TASK";

	private static volatile Bitmap cachedIcon = null;

	private PendingIntent waitAlarmIntent = null;
	private long waitEndTime;
	private static Object alarmLock = new Object();
	private static Object ttsLock = new Object();
	private static Object ioLock = new Object();
	static Object stateLock = new Object();
	private static volatile boolean statusFlag = false;
	private static volatile HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
	private TextToSpeech textToSpeech = null;
	private volatile int ttsStatus;
	private long lastSpeechTime = -1L;

	private File outputFile = null;

	SharedPreferences prefs;

	private static LocationListener locationListener2 = null;
	private static LocationListener locationListener = null;
	private boolean fixGroupBusy = false;
	private boolean fixGroupWaiting = false;

	private Location lastFixLocation = null;

	// task-related
	public ReportingList taskQueue = new ReportingList();
	volatile Set<String> activeTaskNames = new HashSet<>();
	Map<String,Task> tasksByName = new HashMap<String,Task>();
	public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

	private static Set<String> runningTasks = new HashSet<>();
	private static Set<String> enabledTasks = new HashSet<>();

	private static class TTSCompletedHandler extends Handler {
		WeakReference<ExecuteService> serviceRef;

		TTSCompletedHandler(ExecuteService service) {
			serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ExecuteService service = serviceRef.get();
			if (service == null) {
				TaskerLog.debug("E", "TTSCompletedHandler: no service");
			}
			else {
				// Message 0 reports success and 1 reports an error. Any other message, including
				// null, still kicks the work thread.
				if (msg == null)
					TaskerLog.error("E", "TTSCompletedHandler: null message");
				else if (msg.what == 0)
					service.onUtteranceCompleted("ttscompHandler-ok", null, false);
				else if (msg.what == 1)
					service.onUtteranceCompleted("ttscompHandler-err", null, true);

				service.kickWorkThread();
			}
		}
	}

	private static class MediaSessionHandler extends Handler {
		WeakReference<Context> contextRef;

		MediaSessionHandler(Context context) {
			// Holds the application context through a weak reference, so a queued message cannot
			// keep the service alive.
			contextRef = new WeakReference<>(context.getApplicationContext());
		}

		@Override
		public void handleMessage(Message msg) {
			Context context = contextRef.get();
			if (context == null) {
				TaskerLog.error("E", "MediaSessionHandler: no context");
			}
			else {
				boolean add = msg.getData().getBoolean("grab");
				boolean newAPI = msg.getData().getBoolean("newAPI");

				Utils.setMediaSessionGrab(context, add, newAPI);
			}
		}
	}

	private int runTimedAction(Action action, int level, Bundle vars) {
		int timeoutSeconds = 20;
		// Mode 1 with a fixed 20 s timeout. A failed start returns -3.
		return startProxyFromAction(1, level, timeoutSeconds, action, vars) ? -1 : -3;
	}

	private int runConnectAction(Action action, int level, Bundle vars) {
		// Timeout is 10 s, plus 5 if bool arg 3 is set, plus the "csnipD" preference (default 2).
		// For example, with arg 3 set and the default preference it is 17 s.
		int additional = action.getBoolArg(3).evaluateBool(this, vars) ? 5 : 0;
		int timeoutSecs = 10 + additional +
			prefs.getInt("csnipD", 2);

		int mode;
		// Mode 3 is used when bool arg 4 is set or the keyguard is locked; otherwise mode 0.
		if (action.getBoolArg(4).evaluateBool(this, vars) || KeyguardHelper.isKeyguardLocked(this))
			mode = 3;
		else
			mode = 0;

		return startProxyFromAction(mode, level, timeoutSecs, action, vars) ? -1 : -3;
	}

	final boolean stopTtsIfFinished() {
		boolean finished = true;

		synchronized (ttsLock) {
			if (this.textToSpeech != null) {
				final long millisSinceSpeechStarted = System.currentTimeMillis() - lastSpeechTime;
				// Gives a new utterance 500 ms before isSpeaking() is trusted, because it may not
				// yet report true.
				if (millisSinceSpeechStarted < 1000/2) {
					TaskerLog.debug("E", "TTS just started speech, let it get moving");
					finished = false;
				} else {
					// -34234 is the value that marks the engine as still initializing, so
					// completion is not reported yet.
					if (ttsStatus == -34234) {
						TaskerLog.debug("E", "TTS still initializing");
						finished = false;
					} else {
						if (this.textToSpeech.isSpeaking()) {
							TaskerLog.debug("E", "TTS still speaking");
							finished = false;
						} else {
							onUtteranceCompleted("stopTTSIfFinished", null, false);
						}
					}
				}
			}
		}

		return finished;
	}

	private int runFlashlightAction(String mess, Action action, Bundle vars) {
		int rval = -3;

		Intent intent = AppContext.resolveIntent(getPackageManager(),
				AppContext.ComponentType.Service,
				new Intent("com.teslacoilsw.intent.FLASHLIGHT"));

		if (intent == null)
			TaskerLog.error("E", mess + ": failed to resolve service intent com.teslacoilsw.intent.FLASHLIGHT");
		else {
			//noinspection SpellCheckingInspection
			String[] extraTitles = new String[] { "off", "on", "toggle"};

			// A strobe delay is read only for "on" (which == 1). A positive delay sends a "strobe"
			// extra in place of the "on" flag. Integer.MAX_VALUE from evaluation skips the start
			// and returns -3.
			int strobeDelay = 0;
			int which = action.getIntArg(0).getValue();
			if (which == 1) {
				strobeDelay = runWithDefaults(action, 1, vars);
			}

			if (strobeDelay != Integer.MAX_VALUE) {
				// which indexes extraTitles, so it must be 0, 1 or 2.
				String extraString = extraTitles[which];

				if (strobeDelay > 0)
					intent.putExtra("strobe", strobeDelay);
				else
					intent.putExtra(extraString, true);

				if (startService(intent) != null)
					rval = -1;
				else {
					TaskerLog.debug("E", action.getName() + ": failed to start service");
				}
			}
		}

		return rval;
	}

	private int sendSleepbotIntent(boolean sleep, String alarmName) {
		Intent intent;

		intent = new Intent("android.intent.action.RUN");
		intent.setClassName("com.lslk.sleepbot",
				"com.lslk.sleepbot.IntentAPI");
		intent.putExtra("key","user@mail.example");
		intent.putExtra("api",1);
		intent.putExtra("debug", "alarm1");

		if (sleep)
			intent.putExtra("Sleep", true);
		else {
			intent.putExtra("Wake up", true);
			// A note is added only when waking and only when the alarm name is not empty.
			if (alarmName.length() > 0)
				intent.putExtra("Note", alarmName);
		}

		intent.putExtra("DialogFree", true);

		return startIntent(intent) ? -1 : -3;
	}

	public HelperExecuteService helper = new HelperExecuteService(this);

	private Intent makeWidgetIntent(String id) {
		return new Intent("net.ixletro.android.zoom.ACTION_MAKE_CHANGES").setData(Uri.parse("widget://" + id));
	}

	private boolean setWidgetState(int whichWidget, String id, String packageName, int stateCmd, int stateParam, int flags, long tag) {
		// stateCmd 0 means both orientations, 1 portrait only, and 2 landscape only.
		boolean portrait = stateCmd < 2;
		boolean landscape = (stateCmd == 0) || (stateCmd == 2);
		return SceneManager.setWidgetState(this, whichWidget, id, packageName, portrait, landscape,
				stateParam, flags, tag);
	}

	private int sendZoomBroadcast(int code, Action action, Bundle vars) {
		int orchint = action.getIntArg(1).getValue();
		// 0: both, 1: portrait, 2: landscape
		boolean modPortrait = orchint < 2,
				modLandscape = orchint == 0 ||
						orchint == 2;

		List<String> keys = new ArrayList<>();
		List<Integer> values = new ArrayList<>();

		if (code == 794) {
			if (modPortrait) {
				keys.add("xPort");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("yPort");
				values.add(runWithDefaults(action, 3, vars));
			}
			if (modLandscape) {
				keys.add("xLand");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("yLand");
				values.add(runWithDefaults(action, 3, vars));
			}
		} else if (code == 795) {
			if (modPortrait) {
				keys.add("widthPort");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("heightPort");
				values.add(runWithDefaults(action, 3, vars));
			}
			if (modLandscape) {
				keys.add("widthLand");
				values.add(runWithDefaults(action, 2, vars));
				keys.add("heightLand");
				values.add(runWithDefaults(action, 3, vars));
			}
		}
		else
        {
			TaskerLog.warn("E", "unknown action code " + code);
        }

		//remove space around slash:
		String cn = action.getStringArg(0).getValue().replaceFirst(" / ", "/");

		Intent widgetBroadcastIntent = makeWidgetIntent(cn);

		int result = -1;
		// Any value of Integer.MAX_VALUE marks a failed argument. In that case nothing is
		// broadcast and -3 is returned.
		for (int vi = 0; vi < keys.size(); vi++) {
			int v = values.get(vi);
			if (v == Integer.MAX_VALUE) {
				result = -3;
				break;
			}
			widgetBroadcastIntent.putExtra(keys.get(vi), v);
		}

		if (result == -1)
			sendBroadcast(widgetBroadcastIntent);

		return result;
	}
}
