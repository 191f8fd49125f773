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

	private void logTaskMessage(String msg, Task task) {
		if (task == null) TaskerLog.debug("E", msg);
		else TaskerLog.debug("E", "Task " + task.getDisplayName() + ": " + msg);
	}

	private void setWaitAlarm(long time, Task task) {
		AlarmManager am = (AlarmManager) ServiceUtil.getService(this, Context.ALARM_SERVICE, "E", "setWA");

		final String mess = "set wait alarm for " + time + "ms";

		logTaskMessage(mess, task);

		if (am != null) {
			synchronized (alarmLock) {
				// Zero cancels any pending wait alarm. Negative times and times under 2 s leave
				// the alarm state unchanged.
				if (time == 0)
					cancelWaitAlarm(am, "setWaitAlarm");
				else {
					if (time < 0)
						TaskerLog.debug("E", "not setting wait alarm for negative time " + time + "ms");
					else {
						if (time < 2 * 1000L) {
							TaskerLog.debug("E", "don't bother setting wait alarm for < 2s");
						} else {
							Intent intent = buildAlwaysOnIntent(this);
							int flags = TaskerUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT, intent);
							// FLAG_CANCEL_CURRENT replaces any earlier wait alarm intent, so only
							// one wait alarm is pending at a time.
							waitAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, flags);

							waitEndTime = System.currentTimeMillis() + time;
							scheduleAlarm(am, "set");
						}
					}
				}
			}
		}
	}

	private void scheduleAlarm(AlarmManager am, String ctx) {
		// Whether the alarm wakes the device depends on TimeCondition and on the current screen
		// state.
		setAlarmWakeup(am, TimeCondition.shouldWake(this, isScreenOn3()), ctx);
	}

	@SuppressWarnings("deprecation")
	private boolean isScreenOn3() {
		PowerManager pm = (PowerManager) ServiceUtil.getService(getApplicationContext(), Context.POWER_SERVICE, "E", "screenOn");
		return pm.isScreenOn();
	}

	private void setAlarmWakeup(AlarmManager am, boolean screenOn, String ctx) {
		TimeCondition.setAlarm(am, 0, waitEndTime, waitAlarmIntent, screenOn, "E/" + ctx);
	}

	final boolean isFixFinished() {
		synchronized (ioLock) {
			// A fix still in progress is stopped once the "Fix Group" deadline has passed. A
			// missing or null deadline also counts as passed, so the flags cannot stay set
			// forever.
			if (fixGroupBusy || fixGroupWaiting) {
				Long timeoutTimestamp = 0L;
				boolean serviceFound;
				// lastRunTimes is guarded by its own monitor here and where the "Fix Group"
				// deadline is stored.
				synchronized (lastRunTimes) {
					serviceFound = lastRunTimes.containsKey("Fix Group");
					timeoutTimestamp = lastRunTimes.get("Fix Group");
				}

				if (!serviceFound || timeoutTimestamp == null || System.currentTimeMillis() > timeoutTimestamp) {
					TaskerLog.debug("E", "fix timed out, force stop");
					removeLocationListeners(true, true, true, true);
				}
			}

			// Checked after the timeout step, which may just have cleared both flags.
			boolean finished = !fixGroupBusy && !fixGroupWaiting;

			if (finished) {
				TaskerLog.debug("E", "fix finished, remove wait flag");
				removeWait("Fix Group");
			}

			return finished;
		}
	}

	public void onUtteranceCompleted(String utterance, String filenameS, boolean error) {
		TaskerLog.debug("E", "onUtteranceCompleted: " + utterance + " id: " + filenameS + " err: " + error);

		synchronized (ttsLock) {
			if (textToSpeech != null) {
				TaskerLog.debug("E", "TTS shutdown");
				VariableUtil.refreshVariable(this, 76);

				File finalFile = null;
				// The output file is moved to a ".save" name while the engine is shut down and
				// renamed back afterwards. The results of the renames are not checked.
				if (outputFile != null) {
					finalFile = new File(outputFile.toString() + ".save");
					outputFile.renameTo(finalFile);
				}

				if (Settings.useHelperTtsShutdown(this)) {
					helper.shutdownTts(this.textToSpeech);
				}
				textToSpeech = null;

				if (finalFile != null)
					finalFile.renameTo(outputFile);
			}

			outputFile = null;

			abandonSpeechAudioFocus();
		}

		// An error is recorded against the current action of the speech task, and the task ends
		// only if that action aborts on error. The speech wait is removed in every case.
		if (error) {
			Task speechTask = this.tasksByName.get("Speech Group");
			if (speechTask != null) {
				Action action = speechTask.getAction();
				if (action != null) {
					String mess = getString(R.string.word_unknown);
					speechTask.setActionError(speechTask.getAction(), mess);
					if (action.abortsOnError())
						speechTask.finish(true);
				}
			}
		}

		removeWait("Speech Group");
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

	private ActionResult runAction(Task task, Action action, int elseNesting, int inBlockCondNesting) {
		ActionResult ar = new ActionResult(-1);

		if (action == null) {
			TaskerLog.warn("E", "null action, end macro");
			task.finish(false);
		}
		else {
			int code = action.getCode();

			logAction("exe: " + task.getDisplayName(), action);

			// a wait that has already started skips condition evaluation
			boolean conditionSpecial = (code == 30) && (action.getWaitStartTime() != 0L);

			if (!action.isEnabled()) {
				// current enabled / disabled flags set for action, leave
				ar.code = -5;
			}
			else if (code == 43 && isConditionTrue(task, elseNesting)) {
				// an earlier branch of this if already ran, skip to its end
				skipToEndOfBlock(task, 37, -1, 38, false);
				ar.code = -1;
			}
			else if (!conditionSpecial &&
					(!GenericTypes.canEvaluate(this) || !action.conditionsMatch(this, true, task.getLocalVariables(),
							task.getParentVariables(), "doRunAction["+ action.getName()+"]"))) {
				// condition failed
				if (code == 37) {
					action.setConditionMet(false);
					skipToEndOfBlock(task, 37, 43, 38, false);
					ar.code = -1;
				}
				else if (code == 43) {
					setConditionState(task, elseNesting, false);
					skipToEndOfBlock(task, 37, 43, 38, false);
					ar.code = -1;
				}
				else if (code == 39) {
					skipToEndOfBlock(task, 39, -1, 40, true);
					ar.code = -1;
				}
				else if (code == 35) {
					action.markWaitStarted();
					ar = executeAction(action, task, elseNesting, inBlockCondNesting);
				}
				else {
					TaskerLog.debug("E", "condition failed");
					ar.code = -7;
				}
			}
			else if (code == 40) {
				// jump back to matching loop start
				skipToStartOfBlock(task, 39, 40, true);
				ar.code = -2;
			}
			else if (code == 35) {
				ar.code = -1;
			}
			else if (code == 37) {
				action.setConditionMet(true);
				ar.code = -1;
			}
			else if (code == 43) {
				setConditionState(task, elseNesting, true);
				ar.code = -1;
			}
			else {
				// run action normally
				ar = executeAction(action, task, elseNesting, inBlockCondNesting);
			}
		}

		return ar;
	}

	/**
	 * With no preceding condition header this returns true, so a stray else skips to the end of
	 * the block instead of running.
	 */
	private boolean isConditionTrue(Task task, int level) {
		List<Action> precedingConds = task.getActionsFrom(level, false, false, true);
		if (precedingConds.isEmpty()) {
			TaskerLog.warn("E", "task position " + level + ": else without header if");
			return true;
		} else {
			return precedingConds.get(0).isConditionMet();
		}
	}

	private void setConditionState(Task task, int level, boolean state) {
		List<Action> precedingConds = task.getActionsFrom(level, false, false, true);
		if (precedingConds.isEmpty()) {
			TaskerLog.warn("E", "task position " + level + ": else without header if");
		} else {
			precedingConds.get(0).setConditionMet(state);
		}
	}

	/**
	 * Moves forward to the block end that matches the current start. Start keys raise the nesting
	 * and end keys lower it. When nesting reaches zero the task is advanced past the end action,
	 * so execution resumes after it. A middle key such as else stops the scan only at the outer
	 * level (nesting 1), so an else inside a nested if is passed over. A code of -1 ends the scan
	 * at the end of the task.
	 */
	private void skipToEndOfBlock(Task task, int increasingKey, int middleKey, int decreasingKey, boolean clearInBetweenConditionStates) {
		// jump to a matching end of block, ignoring nested blocks in between
		int nesting = 1;
		while (true) {
			int key = task.peekNextActionCode();
			if (key == increasingKey) {
				nesting++;
			} else if (key == decreasingKey) {
				nesting--;
				if (nesting == 0) {
					task.advance();
					break;
				}
			} else {
				if ((key == middleKey) && (nesting == 1)) {
					break;
				} else if (key == -1) {
					break;
				}
			}
			task.advance();
			if (clearInBetweenConditionStates) {
				TaskerLog.debug("E", "in-between action: " + key + ": clear state");
				task.getAction().clearState();
			}
		}
		TaskerLog.debug("E", "skipToEndOfBlock, " + increasingKey + ", new action " + task.getActionIndex());
	}

	/**
	 * Mirror of skipToEndOfBlock going backwards. When nesting reaches zero the task steps back
	 * once more, so the next action run is the loop start itself and its condition is evaluated
	 * again.
	 */
	private void skipToStartOfBlock(Task task, int increasingKey, int decreasingKey, boolean clearInBetweenConditionStates) {
		// jump back to a matching start of block, ignoring nested blocks in between
		TaskerLog.debug("E", "skipToStartOfBlock, " + increasingKey);

		int nesting = 1;
		while (true) {
			int key = task.peekPreviousActionCode();
			if (key == decreasingKey) {
				nesting++;
			} else if (key == increasingKey) {
				nesting--;
				if (nesting == 0) {
					task.stepBack();
					break;
				}
			} else if (key == -1) {
				break;
			}
			task.stepBack();
			if (clearInBetweenConditionStates) {
				task.getAction().clearState();
			}
		}
	}

	private int maxTaskPriority() {
		// Returns Integer.MIN_VALUE when no active task is found in tasksByName or every such task
		// is suspended.
		int max = Integer.MIN_VALUE;
		Iterator<String> atni = activeTaskNames.iterator();
		while (atni.hasNext()) {
			String taskName = atni.next();
			Task task = tasksByName.get(taskName);
			if (task != null && !task.isSuspended()) {
				int tp = task.getPriority();
				if (tp > max)
					max = tp;
			}
		}
		return max;
	}

	/**
	 * clearVars unregisters and drops the listener. forceRemove only clears the busy or waiting
	 * flag that isFixFinished polls. Passing clearVars false with forceRemove true keeps updates
	 * coming but reports the fix as finished.
	 */
	private void removeLocationListeners(boolean gps, boolean net, boolean clearVars, boolean forceRemove) {
		synchronized (ioLock) {
			LocationManager lm = (LocationManager) ServiceUtil.getService(this,
					Context.LOCATION_SERVICE,
					"E", "sgf");

			if (net) {
				if (clearVars && locationListener2 != null) {
					TaskerLog.debug("E", "remove Net listener");
					lm.removeUpdates(locationListener2);
					locationListener2 = null;
				}
				if (forceRemove) {
					fixGroupWaiting = false;
				}
			}

			if (gps) {
				if (clearVars && locationListener != null) {
					TaskerLog.debug("E", "remove GPS listener");
					lm.removeUpdates(locationListener);
					locationListener = null;
				}
				if (forceRemove) {
					fixGroupBusy = false;
				}
			}
		}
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

	private boolean hasLocationListener() {
		return (locationListener != null) || (locationListener2 != null);
	}

	public HelperExecuteService helper = new HelperExecuteService(this);

	public void refreshTaskSets() {
		synchronized (runningTasks) {
			runningTasks.clear();
			enabledTasks.clear();

			// Only named tasks are tracked. enabledTasks is the subset of them that are reported.
			// Both sets are static and rebuilt from scratch on every call.
			for (Iterator ti = taskQueue.iterator(); ti.hasNext(); ) {
				Task t = (Task) ti.next();

				if (t.isNamed()) {
					String tname = t.getName();
					runningTasks.add(tname);
					if (t.isReported())
						enabledTasks.add(tname);
				}
			}
		}
		// Called after the lock on runningTasks is released.
		helper.setEnabledTaskNames(enabledTasks);
		VariableUtil.updateVariable(this, 77);
	}

	private Intent makeWidgetIntent(String id) {
		return new Intent("net.ixletro.android.zoom.ACTION_MAKE_CHANGES").setData(Uri.parse("widget://" + id));
	}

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
