package net.ixletro.android.taskerm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteService
extends MyService
implements MediaRecorder.OnErrorListener
{
	/**
	 * volatile covers only the field reference. Map contents are guarded by
	 * synchronized(mediaPlayers).
	 */
	private static volatile HashMap<String, MediaPlayer> mediaPlayers = new HashMap<String, MediaPlayer>();

	public ReportingList reportingList = new ReportingList();
	public Map<String, Long> timestamps = new HashMap<String, Long>();
	private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<Integer, ScriptRunner>();

	/****************/

	public enum ResultCode
	{
		None,
		Cancelled,
		Error,
		NeedRestart
	};

	/****************/

	/*******************************************/

	private int runElementLoad(Action action,
	                           Bundle taskLocalVariables)
	{
		// typeIndex must be a valid ordinal, or values()[typeIndex] throws
		// ArrayIndexOutOfBoundsException.
		final int typeIndex = runWithDefaults(action, 2, taskLocalVariables);
		// For Load, argument 3 is used as raw text without variable evaluation. Every other type
		// evaluates it.
		final String value = typeIndex == ElementMapAction.ElementActionType.Load.ordinal()
							? action.getStringArg(3).getStringValue()
							: evaluateArg(action, 3, taskLocalVariables);

		return SceneElementControl.setElementMapControl(this,
		                               evaluateArg(action, 0, taskLocalVariables),
		                               evaluateArg(action, 1, taskLocalVariables),
									   ElementMapAction.ElementActionType.values()[typeIndex],
									   value) ?
			-1 :
		    -3;
	}

	/*******************************************/

	// forwards to postNotification
	public static void postNotificationDeferred(ExecuteService es,
		    Notification.Builder builder,
	        boolean cancelAfterAppearing,
		    ActionArgIcon actionArgIcon,
		    int notifyID,
		    CharSequence title,
		    CharSequence text,
		    PendingIntent intent,
		    NotificationManager nm)
	{
		es.postNotification(builder,
	        cancelAfterAppearing,
		    actionArgIcon,
			notifyID,
			title,
			text,
			intent,
			nm);
	}

	// throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	throws T
	{
		throw (T) thrown;
	}

	/****************/

	/****************/

	private static class TtsCompletedHandler
	extends Handler
	{
		WeakReference<ExecuteService> serviceRef;

		TtsCompletedHandler(ExecuteService es)
		{
			serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService es = serviceRef.get();
			if (es == null)
				TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
			else
			{
				if (msg == null)
					TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
				else
				{
					// what 0 reports success and 1 reports error. Any other value only kicks the
					// work thread.
					if (msg.what == 0)
						es.onUtteranceCompleted("ttscompHandler-ok", null, false);
					else
					if (msg.what == 1)
						es.onUtteranceCompleted("ttscompHandler-err", null, true);
				}
				es.kickWorkThread();
			}

		}
	};

	/****************/

	private static class RingtoneHandler
	extends Handler
	{
		WeakReference<ExecuteService> serviceRef;

		RingtoneHandler(ExecuteService es)
		{
			this.serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService myer = serviceRef.get();

			Bundle b = msg.getData();
			String uri = b.getString("uri");
			final int stream = b.getInt("stream");
			final int exeid = b.getInt("exeid");
			final String tname = b.getString("tname");

			// Each ringtone gets its own player, tracked in mediaPlayers under
			// formatErrorLine(exeid, tname). A second ringtone with the same key replaces the map
			// entry.
			final MediaPlayer mp = new MediaPlayer();

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mp != null)
					{
						try
						{
							mp.release();
						}
						catch (Exception e)
						{
							TaskerLog.logException("E", "rtone: onCompletion exception", e);
						}
					}
					String key = null;
					synchronized(mediaPlayers)
					{
						// The entry is found by value because the listener only knows the player,
						// not its key.
						for (Map.Entry<String, MediaPlayer> e : mediaPlayers.entrySet())
							if (e.getValue().equals(mp))
							{
								key = e.getKey();
								break;
							}
						if (key != null)
							mediaPlayers.remove(key);
					}
				}
			});

			mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					final String msg = "rtone: media player onError: " + what + ",!" + extra;
					TaskerLog.logWarning("E", msg);
					// Returning false makes MediaPlayer call the completion listener, which
					// releases the player and removes it from the map.
					return false;
				}
			});

			try
			{
				mp.setLooping(false);
				mp.setAudioStreamType(stream);
				mp.setDataSource(myer, Uri.parse(uri));
				mp.prepare();
				mp.start();
			}
			catch (IOException e)
			{
				TaskerLog.logException("E", "rtone: " + uri, e);
			}

			synchronized(mediaPlayers)
			{
				mediaPlayers.put(formatErrorLine(exeid, tname), mp);
			}
		}
	};

	/****************/

	private static class MediaSessionHandler
	extends Handler
	{
		WeakReference<Context> contextRef;

		MediaSessionHandler(Context c)
		{
			// Only the application context is held, so this handler does not keep the service
			// alive.
			contextRef = new WeakReference<Context>(c.getApplicationContext());
		}

		@Override
		public void handleMessage(Message msg)
		{
			Context c = contextRef.get();

			if (c == null)
				TaskerLog.logWarning("E", "MediaSessionHandler: no context");
			else
				Utils.setMediaButtonGrab(c, msg.getData().getBoolean("grab"), msg.getData().getBoolean("newAPI"));
		}
	};

	/****************/
	private static class MediaPlayerHandler
	extends Handler
	{
		MediaPlayerHandler() {}

		@Override
		public void handleMessage(Message msg)
		{
			// At most one shared player is created, and it is guarded by mediaLock.
			synchronized(mediaLock)
			{
				if (mediaPlayer == null)
					mediaPlayer = new MediaPlayer();
				else
					TaskerLog.logWarning("E", "pc: already have media player");
			}
		}
	};

	/****************/
	private static class FlashHandler
	extends Handler
	{
		WeakReference<ExecuteService> serviceRef;

		FlashHandler(ExecuteService es)
		{
			serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService es = null;
			Bundle data = null;
			String title = null;
			String text = null;
			// Integer.MIN_VALUE shows in the failure log when the length was never read.
			int length = Integer.MIN_VALUE;
			try
			{
				es = serviceRef.get();

				if (es == null)
					TaskerLog.logWarning("E", "flash: no service");
				else
				{
					data = msg.getData();
					title = data.getString("ti");
					text = data.getString("tx");
					length = data.getInt("l");

					// With no text nothing is shown. With no title the text goes to a plain Toast,
					// using length as the Toast duration.
					if (text == null)
					{
						// nothing to show
					}
					else if (title == null)
						Toast.makeText(es, text, length).show();
					else
						Utils.showFlashMessage(es, title, text, length);
				}
			}
			catch (Exception e)
			{
				TaskerLog.logException("E",
					"flash failed: haveServ: " + (es != null) +
					" haveData: " + (data != null) + " title: " + title + " text: " + text + " dur " + length, e);
			}
		}
	};

	/****************/

	public class WorkerThread
	extends Thread
	{
		/**
		 * This flag is read by code that checks whether the thread should stop.
		 */
		boolean cancelled = false;

		public WorkerThread(ThreadGroup group, Runnable operation, String s)
		{
			super(group, operation, s);
		}
	};

	/****************/

	public interface ActionCallback
	{
		void onChange(int taskId, int eid, int pc);
		void onPair (int taskId, int eid);
		void onCounter(int taskId, int eid, int loopStartId, int loopEndId);

		void onSpan
		 (
		  int eid,
		  int pos,
		  int len,
		  Action.ActionStatus actionStatus,
		  SpannableStringBuilder ssb,
		  int errorLength,
		  int src
		  );
	}

	/****************/

	private int launchScene(String loggedActionName,
	                        Action action,
	                        Bundle taskLocalVariables)
	{
			// Result codes for this action: -1 means success and -3 means failure. The same pair
			// is returned by the element methods below.
			final int OK = -1;
			final int E = -3;

			int result = OK;

			final String sceneName = evaluateArg(action, 0, taskLocalVariables);
			final String elementName = evaluateArg(action, 1, taskLocalVariables);

			TaskerLog.logInfo("E", loggedActionName + ": " + sceneName + "/" + elementName);

			// A true result here is treated as the UI already being active, so the scene is not
			// launched.
			if (Main.isActive())
			{
				TaskerLog.logWarning("E", loggedActionName + ": UI already active");
				result = E;
			}
			else
			{
				ArgContext argContext = TaskerData.getDataInterface(this);
				if (!argContext.isKnownScene(sceneName))
				{
					TaskerLog.logWarning("E", loggedActionName + ": unknown scene " + sceneName);
					result = E;
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);

					// The package list is loaded before the lock check, and only when locking is
					// enabled.
					if (CodeLock.isEnabled(this))
					{
						argContext.updateLocks(getPackageManager());
						if (argContext.isSceneLocked(sceneName))
						{
							TaskerLog.logWarning("E", loggedActionName + ": scene locked or implicit locked: " + sceneName);
							intent = null;
						}
					}

					if (intent != null)
					{
						// With an empty element name the scene opens with no subspec extra.
						if (TextUtils.isEmpty(elementName))
						{
						}
						else
						{
							if (!argContext.hasElement(sceneName, elementName, false))
							{
								TaskerLog.logWarning("E", loggedActionName + ": scene " + sceneName + ": unknown element " + elementName);
								intent = null;
							}
							else
							{
								intent.putExtra(Main.subspecExtra, elementName);
							}
						}
					}

					// The returned code comes only from this call, including when intent was set
					// to null above.
					if (startMainWithTask(intent, Main.sceneNameExtra, sceneName))
						result = OK;
					else
						result = E;
				}
			}

			// On any failure, the Passive slot is set active, but only if the theme call still
			// returns false.
			if (result != OK)
			{
				// no success
				if (!Main.isActive())
					TaskerData.setSlotActive(TaskerData.DataSlot.Passive, true);
			}

			return result;
	}
}
