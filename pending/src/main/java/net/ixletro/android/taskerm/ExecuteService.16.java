package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.m.TelephonyHelper;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ShellCommands;
import com.fenvolia.taskerm.util.ShellResult;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    private static Object bitmapLock = new Object();
    private static volatile Bitmap cachedIcon = null;
    private static volatile boolean bitmapRequested = false;

    /**
     * Static, so players are shared by all service instances; every access synchronizes on this
     * map.
     */
    private static volatile HashMap<String, MediaPlayer> mediaPlayers = new HashMap<String,MediaPlayer>();

    public static String stopAllAction = "ACTION_STOP_ALL_RUNNING_TASKS";
    public static String stopTaskAction = "ACTION_STOP_TASK";


    SharedPreferences prefs;
    private File outputFile = null;
    private boolean fixGroupBusy = false;

    public ReportingList taskQueue = new ReportingList();

    Map<String,Task> tasksByName = new HashMap<String,Task>();

    /**
     * Guarded by synchronizing on the map itself.
     */
    public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

    private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<Integer, ScriptRunner>();

    public HelperExecuteService helper = new HelperExecuteService(this);

    private int transformImage2(String taskName, Action action, Bundle vars) {
        int rc = -3;

        // bitmapLock serialises every read and replacement of cachedIcon across threads.
        synchronized (bitmapLock) {
            if (cachedIcon == null) {
                TaskerLog.logWarning("E", taskName + ": no image loaded");
                rc = -3;
            } else {
                int cx = cachedIcon.getWidth();
                int cy = cachedIcon.getHeight();
                int left = 0;
                int top = 0;

                Matrix matrix = new Matrix();
                boolean build = true;

                // Any other event code leaves an identity matrix and rebuilds the whole image.
                switch (action.getEventCode()) {
                    case 193: {
                        int fwidth = runWithDefaults(action, 0, vars);
                        int fheight = runWithDefaults(action, 1, vars);

                        if (fwidth == Integer.MAX_VALUE || fheight == Integer.MAX_VALUE) {
                            build = false;
                        } else {
                            // The aspect ratio fills in a missing side. For example, 200x100 has
                            // aspect 2.0; a requested height of 50 with width <= 0 gives width
                            // 100.
                            float aspect = (float) cx / (float) cy;

                            TaskerLog.logInfo("E", "old: " + cx + "*" + cy + " new " + fwidth + "*" + fheight + " aspect: " + aspect);

                            // If both sides are <= 0, nothing is built and rc stays -3.
                            if (fwidth <= 0) {
                                if (fheight <= 0)
                                    build = false;
                                else {
                                    fwidth = (int) (fheight * aspect);
                                }
                            } else {
                                if (fheight <= 0) {
                                    fheight = (int) (fwidth / aspect);
                                }
                            }

                            TaskerLog.logInfo("E", "new " + fwidth + "*" + fheight + " aspect: " + aspect);

                            if (build) {
                                // A size equal to the current one counts as success without making
                                // a new bitmap.
                                if (fwidth == cx && fheight == cy) {
                                    build = false;
                                    rc = -1;
                                } else
                                    matrix.postScale((float) fwidth / (float) cx, (float) fheight / (float) cy);
                            }
                        }

                        break;
                    }
                    case 191: {
                        int dof = getIntArg(action, 0);
                        int hmult = getIntArg(action, 1);

                        // Arg 1 is zero-based, so 0 rotates 45 degrees and 1 rotates 90. dof 1
                        // turns the other way, e.g. dof=1, hmult=1 gives -90.
                        hmult++;

                        int dirm = dof == 1 ? -1 : 1;
                        int degrees = dirm * 45 * hmult;

                        matrix.postRotate(degrees);
                        break;
                    }
                    case 190: {
                        int dof = getIntArg(action, 0);

                        // dof 0 mirrors left to right; any other value mirrors top to bottom.
                        if (dof == 0)
                            matrix.preScale(-1, 1);
                        else
                            matrix.preScale(1, -1);
                        break;
                    }
                    case 189: {
                        int lPercent = resolveActionParam(this, action, 0, true, true, vars);
                        int rPercent = resolveActionParam(this, action, 1, true, true, vars);
                        int tPercent = resolveActionParam(this, action, 2, true, true, vars);
                        int bPercent = resolveActionParam(this, action, 3, true, true, vars);

                        left = (int) ((lPercent / 100.0f) * cx);
                        // Right and left margins both come off the width. For example, cx=200 with
                        // 10% left and 20% right gives left=20 and width 200-(40+20)=140.
                        cx -= ((int) ((rPercent / 100.0f) * cx) + left);

                        top = (int) ((tPercent / 100.0f) * cy);
                        cy -= ((int) ((bPercent / 100.0f) * cy) + top);

                        // Margins adding up to 100% or more leave no pixels, so nothing is built
                        // and rc stays -3.
                        if (cy <= 0 || cx <= 0) {
                            build = false;
                            TaskerLog.logWarning("E", taskName + ": bad resolved dimensions: " + left + "," + top + " " + cx + "x" + cy);
                        }
                        // A null matrix makes createBitmap copy only the cropped region, with no
                        // transform.
                        matrix = null;
                        break;
                    }
                }

                Bitmap b = null;

                if (build) {
                    try {
                        // On OutOfMemoryError b stays null, so the old image is kept and rc stays
                        // -3.
                        b = Bitmap.createBitmap(cachedIcon, left, top, cx, cy, matrix, true);
                    } catch (OutOfMemoryError e) {
                        TaskerLog.logWarning("E", taskName + ": oom");
                    }
                }

                if (b != null) {
                    // The old bitmap is recycled only after its replacement exists.
                    cachedIcon.recycle();
                    cachedIcon = b;
                    rc = -1;
                }
            }
        }

        return rc;

    }

    private void sendToMonitor(Action action, Bundle vars) {
        boolean set = action.getGenericArg(0).evaluateValue(this, vars).isTrue();
        MonitorService.restart(this, set);
    }

    private int setPref(String taskName, Action action, Bundle vars) {
        int rc = -1;

        int pref = getIntArg(action, 0);
        int value = runWithDefaults(action, 1, vars);
        ActionArgInt clearArg = action.getIntArg(1);
        boolean unset = clearArg.isUnset();
        boolean cleared = false;
		boolean bValue = getBooleanArg(action, 2, vars);

        long wip = prefs.getLong("wip", 10), bttp = prefs.getLong("bttp", 15), sows = prefs.getLong("sows", 60), lfdd = prefs.getLong("lfdd", 600);
        String errorMessage = null;
        String prefKey = null;

        boolean isStringPref = false;
        boolean isLongPref = false;
		boolean isBoolPref = false;

        switch (pref) {
            case 0:
                if (value < 100)
                    errorMessage = "min value 100";
                else {
                    prefKey = "lperiod";
                    isLongPref = true;
                }
                break;
            case 1:
                if (value < 25)
                    errorMessage = "BT check time must be at least " + 25 + " secs";
                else if (wip > value - 15)
                    errorMessage = "BT check time must be at least 15 secs greater than BT timeout";
                else {
                    prefKey = "btpiod";
                    isLongPref = true;
                }
                break;
            case 2:
                if (value < 25)
                    errorMessage = "wifi check time must be at least " + 25 + " secs";
                else if (wip > value - 15)
                    errorMessage = "wifi check time must be at least 15 secs greater than wifi timeout";
                else {
                    prefKey = "wfpiod";
                    isLongPref = true;
                }
                break;
            case 3:
				long gupt;
				// The GPS check time must stay above the stored GPS timeout (default 90), and case
				// 5 keeps the timeout below the check time (default 120).
				if (value > (gupt = prefs.getLong("gupt", 90))) {
					prefKey = "guped";
				} else {
                    errorMessage = "GPS check time must be > GPS timeout";
                }
               	isLongPref = true;
                break;
            case 4:
                prefKey = "luped";
                isLongPref = true;
                break;
            case 5:
				long guped;
				if (value < (guped = prefs.getLong("guped", 120))) {
					prefKey = "gupt";
                } else {
                    errorMessage = "GPS check timeout must be < GPS check time";
                }
               	isLongPref = true;
                break;
            case 6:
                if (sows > value - 5)
                    errorMessage = "off check time must be at least 5 seconds > off check timeout";
                else if (value < 25)
                    errorMessage = "off check time must be > " + 25 + " secs";
                else {
                    prefKey = "lfdd";
                    isLongPref = true;
                }
                break;
            case 7:
                if (wip > sows - 15)
                    errorMessage = "off check timeout must be at least 15 seconds > wifi timeout";
                else if (sows > lfdd - 5)
                    errorMessage = "off check timeout must be minimally 5 secs < off check time";
                else {
                    prefKey = "sows";
                    isLongPref = true;
                }
                break;
            case 8:
				long btpiod;
                if (bttp > (btpiod = prefs.getLong("btpiod", 120)) - 15)
					errorMessage = "BT check timeout must be at least 15 secs < BT check time";
				else if (wip > sows - 15)
					errorMessage = "BT check timeout must be at least 15 secs < off check timeout";
				else {
					prefKey = "bttp";
					isLongPref = true;
				}
                break;
            case 9:
				long wfpiod;
                if (wip > (wfpiod = prefs.getLong("wfpiod", 120)) - 15)
					errorMessage = "wifi check timeout must be at least 15 secs < wifi check time";
                else if (wip > sows - 15)
					errorMessage = "wifi check timeout must be at least 15 secs < off check timeout";
				else {
					prefKey = "wip";
					isLongPref = true;
				}
                break;
            case 10:
                prefKey = "csnipD";
                break;
            case 11:
                prefKey = "workForLoc";
				isBoolPref = true;
                break;
            case 12:
                prefKey = "wakeForLoc";
				isBoolPref = true;
                break;
            case 13:
                prefKey = "mFn";
				// For 13, 28 and 29 an unchanged value writes nothing, so no monitor message or
				// mirror write follows.
				if (bValue == prefs.getBoolean("mFn", true))
					prefKey = null;
				isBoolPref = true;
                break;
            case 14:
                prefKey = "accelWhenOff";
                break;
            case 15:
                prefKey = "proxWhenOff";
                break;
            case 16:
                prefKey = "lightWhenOff";
                break;
            case 17:
                prefKey = "pressureWhenOff";
                break;
            case 18:
                prefKey = "tempWhenOff";
                break;
            case 19:
                prefKey = "humidityWhenOff";
                break;
            case 20:
                prefKey = "magnetWhenOff";
                break;
            case 21:
                prefKey = "stepsWhenOff";
                break;
            case 22:
                prefKey = "clock_alarm";
                break;
            case 23:
                prefKey = "lpa";
				isBoolPref = true;
                break;
            case 24:
                prefKey = "leEnle";
				isBoolPref = true;
                break;
            case 25:
                prefKey = "dsd";
				isBoolPref = true;
                break;
            case 26:
                prefKey = "lcD";
                isStringPref = true;
                isLongPref = true;
                // When arg 1 is set directly rather than through a variable, the lcD key is
                // removed instead of written.
                if (!unset && !clearArg.hasVariable())
                    cleared = true;
                break;
            case 27:
                prefKey = "appcheckMethod";
                break;
			case 28:
                prefKey = "sigmotion";
				if (bValue == prefs.getBoolean("sigmotion", false))
					prefKey = null;
				isBoolPref = true;
                break;
			case 29:
				prefKey = "adbLogcat";
				if (bValue == prefs.getBoolean("adbLogcat", false))
					prefKey = null;
				isBoolPref = true;
				break;
            default:
                errorMessage = "unknown pref: " + pref;
                break;
        }

        // Every branch that sets errorMessage leaves prefKey null, so a rejected value is never
        // written.
        if (errorMessage != null) {
            rc = -3;
            TaskerLog.logWarning("E", taskName + ": " + errorMessage);
        }

        if (prefKey != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (cleared) {
                TaskerLog.logInfo("E", "setPref: " + prefKey + " -> cleared");
                editor.remove(prefKey);
            } else if (isStringPref) {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> ???");
				editor.putString(prefKey, String.valueOf(value));
			} else if (isLongPref) {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> " + value);
				editor.putLong(prefKey, value);
			} else if (isBoolPref) {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> " + bValue);
				editor.putBoolean(prefKey, bValue);
				// When Kid is active, mFn is mirrored into mSi.
				if (Kid.isActive() && prefKey.equals("mFn")) {
					TaskerLog.logInfo("E", "setPref: mSi -> " + bValue);
					editor.putBoolean("mSi", bValue);
				}
			} else {
				TaskerLog.logInfo("E", "setPref: " + prefKey + " -> " + value);
				// Prefs with no type flag (10, 14-22, 27) are stored as ints.
				editor.putInt(prefKey, value);
			}
            // commit writes synchronously, so the services notified below read the new value.
            editor.commit();

            // 24 and 25 only reapply log settings, 23 and 26 notify nothing, and every other pref
            // is sent to MonitorService.
            switch (pref) {
                case 24:
				case 25:
                    TaskerLog.applySettings(prefs);
                    break;
                case 23:
                case 26:
                    break;
                default:
                    MonitorService.sendPrefMessage(this, prefKey);
                    break;
            }

            // Pref 22 also restarts the monitor after the message.
            if (pref == 22) {
                MonitorService.restart(this, true);
            }
        }
        return rc;
    }

    private int dialCall(Action action, Bundle vars) {
        String number = evaluateArg(action, 0, vars);
        boolean callNotDial = getBooleanArg(action, 1, vars);

        // quote numbers holding # or * so they are dialled as typed
        if (callNotDial
                && number != null
                && !(number.startsWith("\"") || number.endsWith("\""))
                && (number.contains("#") || number.contains("*")))
                number = "\"" + number + "\"";

        // Uri.encode escapes # and *, which would otherwise be parsed as URI syntax rather than as
        // digits. Returns -1 if the intent started, -3 otherwise.
        Intent intent = new Intent(callNotDial ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        TelephonyHelper.putPhoneAccountHandle(intent, this, evaluateArg(action, 2, vars));
        return startIntent(intent) ? -1 : -3;
    }

    private int playMusic(String taskName, Action action, Bundle vars) {
		String name = evaluateArg(action, 0, vars);
		File file = getSdFile(name, taskName, true, true, false);

		int volume = runWithFlags(action, 1, true, false, vars);
		int loops = getIntArg(action, 3);
		boolean wait = action.getBoolArg(4).evaluateBoolean(this, vars);

		// A volume of Integer.MAX_VALUE means the arg gave no usable value; that, or a missing
		// file, returns -3.
		if (file != null && volume != Integer.MAX_VALUE) {
			if (playMusicFile(file, volume, action.getBoolArg(2).evaluateBoolean(this, vars), loops)) {
                int result;
                // When waiting, this returns -5 and stores getDelayMillis(99999) under "Music"
                // while holding the lastRunTimes lock. Otherwise it starts a timed wait and
                // returns -1.
                if (wait) {
                    result = -5;
					synchronized (lastRunTimes) {
						lastRunTimes.put("Music", getDelayMillis(99999));
						return result;
					}
				}
                result = -1;
				startTimedWait("Music", 99999);
				return result;
            }
            notifyErrorResource(R.string.fi_play_failed, new Object[] { taskName, getTrackTitle(file)});
		}

		return -3;

	}

    private void updateCallLog(String taskName, Action action) {
        int what = getIntArg(action, 0);

        if (what == 0) {
            // Code 0 only opens the recent calls screen and changes no rows.
            startIntent(new Intent("com.android.phone.action.RECENT_CALLS"));
        } else {
            String where = null;
            ContentValues values = null;

            switch (what) {
                case 1:
                    where = android.provider.CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE;
                    break;
                case 2:
                    where = android.provider.CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE;
                    break;
                case 3:
                    where = android.provider.CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE;
                    break;
                case 5:
                    values = new ContentValues();
                    values.put(android.provider.CallLog.Calls.NEW, 0);
                    break;
                case 6:
                    values = new ContentValues();
                    values.put(android.provider.CallLog.Calls.IS_READ, 1);
                    break;
            }

            ContentResolver cr = getContentResolver();
            // With a null values object this deletes rows. Code 4, or any unlisted code, leaves
            // where null, which matches every call log row.
            int changes = values == null ? cr.delete(android.provider.CallLog.Calls.CONTENT_URI, where, null) : cr.update(CallLog.Calls.CONTENT_URI, values, where, null);
            TaskerLog.logInfo("E", taskName + ": updated " + changes + " records");
        }
    }

	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.O)
	private void takeCall() {
		// Tries three methods in order: TelecomManager on API 26+ once permissions are granted,
		// then a root key event, then an ordered headset-hook broadcast.
		if (AndroidVersion.getSdkInt() >= 26 && helper.requestPermissionsDefault(PermissionRequest2.getRequiredPermissions())) {
			TaskerLog.logInfo("E", "Taking Call with Oreo and permissions");
			TelecomManager telecomManager = getSystemService(TelecomManager.class);
			if (telecomManager != null) {
				telecomManager.acceptRingingCall();
			} else {
				TaskerLog.logError("E", "Taking Call telecomManager null");
			}
		} else if (ContextInit.isRootedCached(this, true)) {
			TaskerLog.logInfo("E", "Taking Call with root");
			ShellResult shellResult = ShellCommands.runKeyEvent( KeyEvent.KEYCODE_CALL).getOutText();
		} else {
			TaskerLog.logInfo("E", "Taking Call ACTION_MEDIA_BUTTON");
			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
		}
	}

}
