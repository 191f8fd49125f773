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

	static Object stateLock = new Object();
	private static volatile boolean statusFlag = false;
	private volatile int ttsStatus;

	private boolean keepTracking = false;

	private int worseFixCount = 0;

	Map<String,Task> tasksByName = new HashMap<String,Task>();
	public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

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
