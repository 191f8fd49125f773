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
	private boolean keepTracking = false;

	private Location lastFixLocation = null;
	private int worseFixCount = 0;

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

	private void stopLocationFixes(Action action, Bundle vars) {
		int mode = action.getIntArg(0).getValue();

		// 0: GPS, 1: net, 2: both
		removeLocationListeners(mode == 0 ||
				mode == 2,

				mode == 1 ||
						mode == 2,
				true, true);
	}

	private int startLocationFixes(Task task, Action action, Bundle vars) {
		int l = 0;
		int mode = action.getIntArg(l++).getValue();

		final int timeLimitS = runWithFlags(action, l++, true, false, vars);

		final boolean forceBackground = getBooleanArg(action, l++, vars);
		keepTracking = getBooleanArg(action, l++, vars);

		// 0: GPS, 1: net, 2: both
		boolean gps = (mode == 0) || (mode == 2);
		boolean net = (mode == 1) || (mode == 2);

		if (!forceBackground)
			helper.bringToForeground(task);

		lastFixLocation = null;
		worseFixCount = 0;

		LocationManager lm = (LocationManager) ServiceUtil.getService(this,
				Context.LOCATION_SERVICE, "E", "dgf");

		final String provider = LocationManager.GPS_PROVIDER;

		// Integer.MAX_VALUE from argument evaluation means the time limit could not be read, so no
		// listener is registered and -3 is returned.
		if (timeLimitS != Integer.MAX_VALUE) {
			// A single-pass loop, so that break can jump to the failure return.
			do {
				if (lm == null) {
					TaskerLog.warn("E", "no location manager");
					break;
				}

				if (net) {
					if (locationListener2 == null) {
						TaskerLog.debug("E", "register net listener");

						locationListener2 = new LocationListener() {

							@Override
							public void onLocationChanged(Location location) {
								TaskerLog.debug("E", "FIX: net: " + LocationContext.describe(location) + " acc " + location.getAccuracy());

								// The first net fix ends the net part of the fix group. With
								// keepTracking set, the listener stays registered.
								removeLocationListeners(false, true, !keepTracking, true);

								LocationContext.setNetLocation(ExecuteService.this, location);
								VariableUtil.updateNetLocationVars(ExecuteService.this);

								kickWorkThread();
							}

							@Override
							public void onProviderDisabled(String provider) {
							}

							@Override
							public void onProviderEnabled(String provider) {
							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {
							}
						};

						// 0,0 gets frequent fixes and lets a wait-test return
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								0L,
								0.0F,
								locationListener2, Looper.getMainLooper());

						fixGroupWaiting = true;
					}
					else
						TaskerLog.warn("E", "couldn't start net fixes, already have location listener");
				}

				if (gps) {
					if (locationListener == null) {
						TaskerLog.debug("E", "register GPS listener");

						locationListener = new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								TaskerLog.debug("E", "fix: GPS: " + LocationContext.describe(location) +
										" acc " + location.getAccuracy() +
										" alt " + location.getAltitude() +
										" spd " + location.getSpeed());

								// replace the fix's timestamp with the current time
								final long currentTime = System.currentTimeMillis();
								VariableUtil.setGpsFixAge(currentTime - location.getTime());
								location.setTime(currentTime);

								// stop fixes if getting worse
								if (LocationContext.isWorseAccuracy(lastFixLocation, location)) {
									worseFixCount++;
									TaskerLog.debug("E", "acc worse, count "+worseFixCount);
									if (worseFixCount > 1)
										removeLocationListeners(true, false, !keepTracking, true);
								} else
									worseFixCount = 0;

								LocationContext.setGpsLocation(ExecuteService.this, location);
								VariableUtil.updateGpsLocationVars(ExecuteService.this);
								lastFixLocation = location;

								kickWorkThread();
							}

							@Override
							public void onProviderDisabled(String provider) {
							}

							@Override
							public void onProviderEnabled(String provider) {
							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras) {
							}
						};

						// 0,0 gets frequent fixes and lets a wait-test return
						lm.requestLocationUpdates(provider,
								0L,
								0.0F,
								locationListener, Looper.getMainLooper());

						fixGroupBusy = true;
					}
					else
						TaskerLog.warn("E", "couldn't start GPS fixes, already have location listener");
				}

				// Returns -5 when running in the background, with only a deadline recorded for
				// isFixFinished. Otherwise it returns -1 after starting a timed wait. If neither
				// listener could be registered, the result is -3.
				if (hasLocationListener()) {
					if (forceBackground) {
						synchronized (lastRunTimes) {
							lastRunTimes.put("Fix Group", getWidgetIntentTime(timeLimitS));
						}
						return -5;
					}
					else {
						startTimedWait("Fix Group", timeLimitS);
						return -1;
					}
				}
			} while (false);
		}

		return -3;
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

	private void setPreferredNetworkMode(int code) {
		TelephonyManager tm = (TelephonyManager) ServiceUtil.getService(this, Context.TELEPHONY_SERVICE, "E", "doNM");

		int phoneMode = 0;

		if (tm != null) {
			phoneMode = tm.getPhoneType();
		}

		int currentMode = Utils.getSettingInt(getContentResolver(), "preferred_network_mode");

		// codes from 256 up give the mode directly
		int wantedMode;
		// Codes from 256 upward map directly, so 259 becomes mode 3. Lower codes are looked up by
		// phone type, which is 0 when no telephony service is available.
		if (code >= 256) {
			wantedMode = code - 256;
        }
        else
			wantedMode = ActionSpecs.getNetworkModeValue(code, phoneMode);

		TaskerLog.debug("E", "current mode: " + currentMode +
				" wanted: " + wantedMode +
				" phone type: " + phoneMode);

		// The broadcast is sent only when the wanted mode differs from the current setting.
		if (wantedMode != currentMode) {
			TaskerLog.debug("E", "send network modification broadcast");
			sendBroadcast(new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE").putExtra("networkMode", wantedMode));
		}
	}

}
