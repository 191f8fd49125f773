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

    public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

	/**
	 * Static, so one player is shared by all instances; volatile makes a new assignment visible to
	 * other threads.
	 */
	private static volatile MediaPlayer TaskerP = null;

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

	private void handleActionResult(Task t, final ExecuteAction ea, final Action action, final String prefix)
	{
		// An earlier action has asked for a wait, so this blocks for up to 500 ms for the service
		// event before the next action runs.
		if (waitPending)
		{
			final long start = System.currentTimeMillis();
			logTaskStatus("Wait is pending. Waiting for DoingWait", t);
			helper.waitForServiceEvent(500);
			logTaskStatus("Waited " + (System.currentTimeMillis() - start) + "ms for DoingWait",t);
		}

		int result = ea.execute();

		switch (result)
		{
			case -3:
				action.setStatus(Action.ActionStatus.Err);

				// An error ends the task only when the action has side effects; other failing
				// actions leave the task running.
				if (action.hasSideEffects())
				{
					t.setFinished(true);
				}

				break;

			case -4:
				t.setFinished(false);
				break;

			default:
				break;
		}

		removeWait(prefix);
        kickWorkThreadWithRetries(t);
	}

	private void sendEmailIntent(Action a, Task task, String prefix, Bundle lvs, String emailTag, String defaultEmailAddress)
	{				
		int emailAddressIndex = 2;
		int emailMessageIndex = 3;

		String emailAddresses = evaluateString(a.getStringArg(emailAddressIndex).getValue(), task);
		evaluateString(a.getStringArg(emailMessageIndex).getValue(), task);

		startIntentWithFlag(com.fenvolia.taskerm.util.EmailIntents.buildEmailIntent(this, emailTag, defaultEmailAddress, emailAddresses, false, null), false);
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
