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
}
