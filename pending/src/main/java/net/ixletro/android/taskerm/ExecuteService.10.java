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
