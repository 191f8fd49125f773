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

	/****************/

	private static class ServiceMessageHandler
	extends Handler
	{
		/**
		 * A weak reference means a queued message does not keep the service alive.
		 */
		WeakReference<ExecuteService> serviceRef;

		ServiceMessageHandler(ExecuteService es)
		{
			this.serviceRef = new WeakReference<ExecuteService>(es);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ExecuteService es = serviceRef.get();
			Bundle b = msg.getData();
			int id = b.getInt("id");

			// Message codes: 0 load, 1 end, 2 error, 3 failed, 4 console log.
			switch (msg.what)
			{
			default:
				break;

			// load
			case 0:
				// A runner still registered under the same id is stopped before a new one is
				// created.
				synchronized (es.jsInstances)
				{
					ScriptRunner old = es.jsInstances.get(id);
					if (old != null)
					{
						TaskerLog.logWarning("E", "found hanging jsi");
						es.stopScript(id, false);
					}
				}

				try
				{
					// The handler passes itself in so the runner can post the end, error and log
					// codes back here.
					ScriptRunner newj = ScriptRunner.runPureScript(
						es.getBaseContext(),
						id,
						b.getString("src"),
						b.getInt("p"),
						b.getBoolean("ae"),
						b.getString("s"),
						b.getString("l"),
						b.getBundle("b"),
						this);

					if (newj != null)
						synchronized (es.jsInstances) { es.jsInstances.put(id, newj); }
					else
					{
						TaskerLog.logWarning("E", "jsi load failed");
						es.stopScript(id, true);
					}
				}
				catch (Throwable t)
				{
					TaskerLog.logErrorThrowable("E", "jsi exception", t);
					es.stopScript(id, true);
				}
				break;

			// end
			case 1:
				es.stopScript(id, false);
				// After a script stops, the work thread is kicked so the waiting task can
				// continue.
				es.kickWorkThread();
				break;

			// error
			case 2:
				ScriptRunner.flashErrorBundle(es, b);
				es.stopScript(id, true);
				es.kickWorkThread();
				break;

			// failed
			case 3:
				es.stopScript(id, true);
				es.kickWorkThread();
				break;

			// console log
			case 4:
				TaskerLog.logWarning("E", "jsi: " + ScriptRunner.formatConsoleMessageForLog(es, b));
				break;

			}
		}
	};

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
}
