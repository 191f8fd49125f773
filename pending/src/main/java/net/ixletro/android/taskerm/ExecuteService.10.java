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

}
