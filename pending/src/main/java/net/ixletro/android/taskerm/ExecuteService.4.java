package net.ixletro.android.taskerm;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementing OnErrorListener lets a recorder error release the shared recorder.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    public ReportingList taskQueue = new ReportingList();
	Boolean cancelled = false;

    public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

    public HelperExecuteService helper = new HelperExecuteService(this);

	private static final Object recorderLock = new Object();
	/**
	 * Static, so one player is shared by all instances; volatile makes a new assignment visible to
	 * other threads.
	 */
	private static volatile MediaPlayer TaskerP = null;
	private static MediaRecorder mediaRecorder = null;

	static final Object lock = new Object();

	private boolean waitPending = false;
	private long pendingWaitTime;

    private Boolean setElementMapControl(boolean results[], Action a, Task task, int eventOffset, Integer passes)
    {
        Boolean done = false;

        try
        {
            // The ControlType lookup is inside the try, so an out-of-range eventOffset is reported
            // as a retry just like a failed call; results[0] is written only on success.
            results[0] = SceneManager.setElementMapControl(this, evaluateArgForTask(a, 0, task),
                evaluateArgForTask(a, 1, task),
                    MapControl.ControlType.values()[eventOffset],
                    evaluateArgForTask(a, 3, task));
            done = true;
        }
        catch (Throwable t)
        {
            // reported below so the caller can retry
        }

        if (!done) TaskerLog.logInfo("E", "Need retry setElementMapControl: " + passes);

        return done;
    }

	private Integer runNamedAction(String prefix, Action a, Bundle includeVariables, Context context)
	{
		return playBeep(prefix, a, includeVariables);
	}

	private static Integer configureAppWidget(String prefix, ActionArgIcon actionArgIcon, Context context)
	{
        // -1 when reconfiguration succeeds, -3 when it fails.
        return TaskerAppWidgetConfigure.reconfigure(context, prefix, null, actionArgIcon) ? -1 : -3;
	}

	private Integer startAction(final Task t, Action a, final String prefix, String s, Bundle lvs, Context context)
	{
		return setupNotification(t, a, prefix, s, lvs);
	}

	private Integer startActionByName(Task t, final String taskName, Action a, Bundle lvars, Context context)
	{
		return listInstalledComponents(t, taskName, a, lvars);
	}

	private void sendEmailIntent(Action a, Task task, String prefix, Bundle lvs, String emailTag, String defaultEmailAddress)
	{				
		int emailAddressIndex = 2;
		int emailMessageIndex = 3;

		String emailAddresses = evaluateString(a.getStringArg(emailAddressIndex).getValue(), task);
		evaluateString(a.getStringArg(emailMessageIndex).getValue(), task);

		startIntentWithFlag(com.fenvolia.taskerm.util.EmailIntents.buildEmailIntent(this, emailTag, defaultEmailAddress, emailAddresses, false, null), false);
	}

	private File getSdFileDefault(String prefix, String pathSpec)
    {
        return resolveSdFile(prefix, pathSpec, true);
    }

    private boolean checkSdPath(File f, String prefix, boolean wantRoot, boolean shouldExist, boolean canbeFile, boolean canbeDir)
    {
        return checkSdPathFull(f,prefix, true,  wantRoot, shouldExist, canbeFile, canbeDir);
    }

    public boolean getToggleValue(boolean oldVal, int is)
    {
        // Only a resolved value of 1 gives true, so a toggle of an unknown value comes out as
        // false.
        return resolveToggle(oldVal ? 1 : 0, is) == 1;
    }

    /**
     * "is" is 0 (off), 1 (on) or 2 (toggle), and -1 marks an unknown current value. Example:
     * oldVal 1 with is 2 gives 0, while oldVal -1 with is 2 stays -1.
     */
    private int resolveToggle(int oldVal, int is)
    {
        int newVal = is;

        // 2 means toggle the current value
        if (is == 2)
        {
            if (oldVal == -1)
            {
                TaskerLog.logWarning("E", "ignoring toggle of unknown value");
                newVal = -1;
            }
            else
            {
                newVal = 1 - oldVal;
            }
        }
        return newVal;
    }

    private boolean startProxyFromAction(int type, int returnEvent, int waitSeconds, Action a, Bundle lvs)
    {
        return startProxy(type, returnEvent, waitSeconds, a.toXml(0), 0, lvs);
    }

	private boolean startProxy(int type, int waitEvent, int waitSeconds, ActionData a, int actFlags, Bundle lvs)
	{
		boolean result = false;

		// Only one proxy may run at a time; a second request fails at once.
		if (isProxyRunning())
		{
			TaskerLog.logError("E","startProxy: already running.. ");
		}
		else
		{
			Class<?> proxyClass = null;
			boolean useNavigationOverlay = false;
			boolean waitResponse = false;

			switch (type)
			{
				case 0:
					proxyClass = CameraProxy.class;
					break;

				case 1:
					proxyClass = ProxyTransparent.class;
					useNavigationOverlay = true;
					break;

				case 4:
					proxyClass = ProxyTransparent.class;
					waitResponse = true;
					break;

				case 3:
					proxyClass = CameraProxyDiscrete.class;
					break;

				// Type 2 and unknown types are not mapped to a proxy class and end in the failure
				// path.
				default:
					TaskerLog.logError("E", "startProxy: bad proxy type: " + type);
					break;
			}

			String proxyName = ((proxyClass == null) ? "unknown" : proxyClass.getSimpleName());

			if (proxyClass != null)
			{
				Intent proxy = new Intent(this, proxyClass);

				proxy.putExtra("aci", a.pack());
				proxy.putExtra("flags", actFlags);
                proxy.putExtra("pri", waitEvent);

				if (lvs != null)
				{
					proxy.putExtra("lvars", lvs);
				}

				Utils.addProxyFlags(proxy, waitResponse);

				// Integer.MAX_VALUE starts a wait with no time limit, a positive value starts a
				// timed wait, and zero or less starts no wait.
				if (waitSeconds == Integer.MAX_VALUE)
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, no time limit");

					startWait("Proxy Group");
					setProxyMode(true, "startProxy");
				}
				else
				{
					if (waitSeconds > 0)
					{
						TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, time limit " + waitSeconds + "s");

						startTimedWait("Proxy Group", waitSeconds);
						setProxyMode(true, "startProxy");
					}
					else
					{
						TaskerLog.logInfo("E", "start proxy " + proxyName + ", no wait");
					}
				}

				if (useNavigationOverlay)
				{
                    com.fenvolia.taskerm.util.ValueBridge.attachBundle(proxy);
				}

				result = Utils.startActivity(this, proxy);
			}
			else
			{
				result = false;
			}

			// On failure, proxy mode and the "Proxy Group" wait are undone so no task is left
			// waiting for a proxy that never started.
			if (!result)
			{
				TaskerLog.logWarning("E","proxy " + proxyName + ": failed to start");
				setProxyMode(false, "startProxy (failed)");

				removeWait("Proxy Group");
			}
		}

		return result;
	}

	private int showAlarms(Action a)
	{
        return startIntentWithFlag(new Intent("android.intent.action.SHOW_ALARMS"), true) ? -1 : -3;
	}

    private int setAlarm(String prefix, Action a, Bundle lvs)
	{
		Intent intent = null;

		ServiceNotification.AlarmAction aa = ServiceNotification.AlarmAction.values()[getIntArg(a,0)];

		if (aa == ServiceNotification.AlarmAction.SnoozeCurrent)
		{
			int g = runWithDefaults(a, 2, lvs);

			// Integer.MAX_VALUE means no usable duration, so no intent is built and -3 is
			// returned.
			if (g != Integer.MAX_VALUE)
			{
				intent = new Intent("android.intent.action.SNOOZE_ALARM");
				intent.putExtra("android.intent.extra.alarm.SNOOZE_DURATION", g);
			}
		}
		else
		{
			switch(aa)
			{
				case DisableCurrentOrNext:
					intent = new Intent("android.intent.action.DISMISS_ALARM");
					intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.next");
					break;

				case DisableByTime:
				{
					int hour = runWithDefaults(a, 1, lvs);
					int minute = runWithDefaults(a, 2, lvs);

					if (!(hour < 0 || hour > 23))
					{
                        if (!(minute < 0 || minute > 59))
                        {

                            boolean pm = false;
                            // The alarm intent takes a 12-hour clock with a separate PM flag.
                            // Example: 15:30 is sent as hour 3, minute 30, IS_PM true.
                            if (hour > 12)
                            {
                                hour -= 12;
                                pm = true;
                            }

                            TaskerLog.logInfo("E", prefix + ": " + hour + "." + minute + " " + (pm ? "pm" : "am"));

                            intent = new Intent("android.intent.action.DISMISS_ALARM");
                            intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.time");
                            intent.putExtra("android.intent.extra.alarm.IS_PM", pm);
                            intent.putExtra("android.intent.extra.alarm.HOUR", hour);
                            intent.putExtra("android.intent.extra.alarm.MINUTES", minute);
                        }
                        else
                        {
                            TaskerLog.logWarning("E", prefix + ": bad minute: " + minute);
                        }
					}
					else
					{
						TaskerLog.logWarning("E", prefix + ": bad hour: " + hour);
					}
					break;
				}

				case DisableByLabel:
				{
					String message = evaluateArg(a, 3, lvs);

					if (TextUtils.isEmpty(message))
					{
						TaskerLog.logWarning("E", prefix + ": disableByTime: no time specified");
					}
					else
					{
						intent = new Intent("android.intent.action.DISMISS_ALARM");
						intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.label");
						intent.putExtra("android.intent.extra.alarm.MESSAGE", message);
					}
					break;
				}

				default:
					intent = new Intent("android.intent.action.DISMISS_ALARM");
					intent.putExtra("android.intent.extra.alarm.SEARCH_MODE", "android.all");
					break;
			}
		}

		// -1 means success and -3 means error; a null intent counts as an error.
		return (intent != null && startIntent(intent)) ? -1 : -3;
	}

	private int openSettingsIntent(Action a, Bundle lvs)
	{
		final int rID = a.getEventCode();

		String si = (String) ServiceNotification.getSettingsActionMap().get(rID);

		if (si == null)
		{
			return -3;
		}

		Intent intent = null;

		// For code 216, a non-empty package opens that app's details page; without one the generic
		// settings action is used.
		if (rID == 216)
		{
			String pkg = evaluateArg(a, 0, lvs);

			if (!TextUtils.isEmpty(pkg))
			{
				intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", pkg, null));
			}
			else
			{
				intent = new Intent(si);
			}
		}
		else
		{
			if (si.equals("android.intent.action.POWER_USAGE_SUMMARY"))
			{
				intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
			}
			else
			{
				if (si.equals("com.android.settings.fuelgauge.PowerUsageSummary"))
				{
					intent = ServiceNotification.getComponentIntent("com.android.settings.fuelgauge.PowerUsageSummary");
				}
				else
				{
					intent = new Intent(si);
				}
			}
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// -1 when the activity started, -3 otherwise.
		return startIntent(intent) ? -1 : -3;
	}

	private void seekPlayer(boolean up, int startSeconds)
	{
		if (TaskerP != null && TaskerP.isPlaying())
		{
			final int ms = startSeconds * 1000;
			int playPositionMs = TaskerP.getCurrentPosition();

			if (up)
			{
				int newPositionMs = playPositionMs + ms;

				// A forward seek that would land at or past the end is ignored, not clamped.
				if (newPositionMs < TaskerP.getDuration())
				{
					TaskerP.seekTo(newPositionMs);
				}
			}
			else
			{
				int newPositionMs = playPositionMs - ms;
				// A backward seek is clamped to the start. Example: position 5000 ms, 10 s back
				// gives -5000, so 0.
				if (newPositionMs < 0) newPositionMs = 0;

				TaskerP.seekTo(newPositionMs);
			}
		}
	}

	private boolean putIntSetting(String prefix, int ID, int newval)
	{
		String s = ServiceNotification.getSettingName(ID);

		// For setting 808, if the named system setting does not exist, "screen_auto" is written
		// instead.
		if (ID == 808)
		{
            if (!Utils.systemSettingExists(getContentResolver(),s))
			{
				TaskerLog.logInfo("E","putIntSetting: no auto-brightness found, try hero version");
				s = "screen_auto";
			}
		}
				
		return putSettingValue(prefix, s, newval);
	}

	private boolean putSettingValue(String prefix, String name, int value)
	{
        return putSettingValueChecked(prefix, name, value, true);
    }

	private boolean putSettingValueChecked(String prefix, String name, int value, boolean tagError)
	{
		boolean done = false;
		
		try
		{
			ContentResolver CR = getContentResolver();
			
			// wifi_sleep_policy is read with a default of 0, so a missing entry still gets
			// written; any other missing setting throws SettingNotFoundException and nothing is
			// written.
			final int curval = name.equals("wifi_sleep_policy") ? 
			        Settings.System.getInt(CR, name, 0) : Settings.System.getInt(CR, name);
			
			TaskerLog.logInfo("E",prefix + ": curval: " + curval + " new: "+ value);
			
			// An unchanged value counts as success without writing, which also skips the 100 ms
			// pause.
			if (curval != value)
			{
				if (Settings.System.putInt(CR, name, value))
				{
					done = true;
				}
				else
				{
					TaskerLog.logWarning("E", prefix + ": putInt " + name + "/" + value + " failed");
				}

				// The 100 ms pause follows every write attempt, including one that failed.
				waitMillis(100);
			}
			else
			{
				done = true;
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
            if (tagError) notifyWarningResource(R.string.fi_sysset_not_found, name);
		}
		catch (SecurityException e)
		{
            notifyErrorResource(R.string.fi_permissions, prefix);
		}
		catch (Exception e)
		{
			TaskerLog.logErrorThrowable("E", "putIntSetting",  e);
		}
		
		return done;
	}

    private void updateNotification(NotificationManager nm, int id)
    {
        // A notification with a stored entry is cancelled through IpackUtil and its entry dropped;
        // otherwise the manager cancels it by id.
        if (hasVar(id))
        {
            IpackUtil.cancelNotification(this, getVar(id),id);
            removeVar(id);
        }
        else
        {
            nm.cancel(id);
        }
    }

    private void refreshNotifications(NotificationManager nm)
    {
        clearIntVars();

        Map<String, ?> keys = getPreferences().getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            // Preference keys must be numeric notification ids and the values strings; a
            // non-numeric key throws NumberFormatException.
            IpackUtil.cancelNotification(this, (String) entry.getValue(), Integer.parseInt(entry.getKey()));
        }
        clearVars();

        nm.cancelAll();
    }

}
