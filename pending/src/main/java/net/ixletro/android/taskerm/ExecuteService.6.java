package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.structuredoutput.StructureType;
import com.fenvolia.taskerm.util.ServiceData;
import com.fenvolia.taskerm.util.StringUtilsKt;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener  
{
    static final Object lock = new Object();

    // read position (line or paragraph number) per file
    private static Map<File, Integer> fileCountStore = new HashMap<File, Integer>();
    private static Object ttsLock = new Object();

    private static Set<String> enabledProfiles = new HashSet<String>();  

    private static int counter = -1;
    
    private TextToSpeech tts = null;
    private long lastTTSTime = -1;        // time of last speech or synth initiate
    private File recFile = null;
	
    private volatile static HashMap<String, MediaPlayer> mediaPlayers = new HashMap<String, MediaPlayer>();
    private volatile static MediaPlayer mediaPlayer = null;
    private static final Object musicLock = new Object();

    // music directory playback state
    private static File musicDir = null;
    private static List<File> musicFiles = null;
    /**
     * Index into musicFiles of the track currently picked.
     */
    private static int cacheLimit;
    
    private static boolean shuffle;
    private static int playedIndex;

    private Handler handler;

    public HelperExecuteService helper = new HelperExecuteService(this);

    public ServiceData serviceData = new ServiceData();

    public Map<String, Long> timestamps = new HashMap<String, Long>();
    
    Boolean cancelled = false;

    private long referenceTime;

	static public String stopTaskAction = "ACTION_STOP_TASK";
	
	/**
	 * Holds the service weakly, so queued messages don't keep a finished service alive. what 0
	 * means done, 1 means error; every message with a live service kicks the work thread.
	 */
	private static class TtsCompletedHandler extends Handler  
	{
    	WeakReference<ExecuteService> serviceRef;
		
		TtsCompletedHandler(ExecuteService service)
		{ 
			super(); 
			serviceRef = new WeakReference<ExecuteService>(service);
		}
		
		@Override
		public void handleMessage(Message message)
		{
			ExecuteService service = serviceRef.get();
			
			if (service == null)
				TaskerLog.logInfo("E", "TTSCompletedHandler: no service");
			else
			{
				if (message == null)
					TaskerLog.logWarning("E", "TTSCompletedHandler: null message");
				else if (message.what == 0)
					service.onUtteranceCompleted("ttscompHandler-ok", null, false);
				else if (message.what == 1)
					service.onUtteranceCompleted("ttscompHandler-err", null, true);
				
				service.kickWorkThread();				
			}
		}
	}

	/**
	 * Holds the application context weakly. Message data carries "grab" and "newAPI"; a missing
	 * key reads as false.
	 */
	private static class MediaSessionHandler extends Handler
	{
    	WeakReference<Context> contextRef;

		MediaSessionHandler(Context context)
		{ 
			super(); 

			contextRef = new WeakReference<Context>(context.getApplicationContext());
		}
		
		@Override
		public void handleMessage(Message message)
		{
			Context context = contextRef.get();
			
			if (context == null)
				TaskerLog.logWarning("E", "MediaSessionHandler: no context");
			else
				Utils.setMediaSessionGrab(context, message.getData().getBoolean("grab"), message.getData().getBoolean("newAPI"));
		}
	}

	
	/**
	 * Returns -1 when deferred through runWithDelay for alternate access, -5 once content is
	 * delivered, and -3 otherwise. Content goes to the variable named by argument 1 if given, else
	 * to the sink.
	 */
	private int readFileAction(String taskLabel, Action action, Task.OutputSink sink, int level, Bundle localVariables, Task task)
	{
		String logHeader = taskLabel;
		
		File file = resolveFile(logHeader, action, 0, localVariables);
		boolean alternateAccess = FileUtil.needsAlternateAccess(this, file, false, true, false);

		int result = -3;

		if (alternateAccess)
		{
			if (runWithDelay(action, level, localVariables))
				result = -1;
		}
		else if (checkSdPath(file, logHeader, false, true, true, false))
		{
			String content;
			
			try
			{
				content = FileUtil.readText(this, file);
			}
			catch (Throwable t)
			{
				TaskerLog.logErrorThrowable("E", "Error reading file", t);
				return -3;
			}
		    	
			if (content != null)
			{
				// variable for content, or output sink
				
				if (action.getStringArg(1).getValue().length() > 0)
				{
					String name = readActionParam(this, action, 1, localVariables);
                    // A name that resolves to empty returns -3 without setting anything.
                    if (TextUtils.isEmpty(name))
						return result;
					
					setVariableFull(name, content, task, logHeader, true, StructuredOutputArgs.getStructureType(action));
				}
				else
					if (sink != null)
						sink.write(content);

				result = -5;
			}
		}
		
		return result;
	}

	// reads the requested (or next) line, or paragraph for action 416, into a variable; "EOF" when past the end
	private boolean readLineFromFile(Task task, Action action, String taskLabel, int actionCode, File file, int lineNo, String varName, Bundle localVariables)
	{
		boolean ok = false;
		StringBuilder builder = null;
		String line = null;

		try
		{
			InputStreamReader streamReader = FileUtil.openReader(this, file);
			BufferedReader reader = new BufferedReader(streamReader);

			int target = (lineNo == 0) ? (fileCountStore.containsKey(file) ? fileCountStore.get(file).intValue() + 1 : 1) : lineNo;
			int count = 0;
			boolean atBlockStart = true;

			while (true)
			{
				line = reader.readLine();

				if (line != null)
				{
					if (line.length() > 0)
					{
						// Only non-empty lines are counted, and only at the start of a block. In
						// line mode atBlockStart never turns false, so every non-empty line is its
						// own block. Empty lines are skipped in both modes.
						if (atBlockStart && ++count == target)
							builder = new StringBuilder(1024);

						if (builder != null)
						{
							builder.append(line.trim());
							builder.append("\n");
						}

						// paragraph mode: a block runs until the next empty line
						if (actionCode == 416)
							atBlockStart = false;
					}
					else
						atBlockStart = true;

					// Keeps reading until the target block is found. In line mode it then stops
					// after that one line. In paragraph mode it goes on until an empty line ends
					// the block. A null line (end of file) always stops the loop.
					if (builder == null || !atBlockStart)
						continue;
				}

				break;
			}

			reader.close();

			StructureType type = StructuredOutputArgs.getStructureType(action);

			// When the target is past the end, the position is left as it was and the variable
			// gets "EOF".
			if (builder == null)
				setVariable(varName, "EOF", task, taskLabel, type);
			else
			{
				// Whether the read was sequential or by explicit number, the block just returned
				// becomes the position a later lineNo 0 continues from.
				fileCountStore.put(file, count);
				setVariable(varName, builder.toString().trim(), task, taskLabel, type);
			}

			ok = true;
		}
		catch (Exception e)
		{
			reportErrorResource(R.string.fi_file_read_error, new Object[] { taskLabel, file.toString() });
		}

		// The file ended before the target was reached, or reading failed before any block was
		// found. Forgetting the position makes the next sequential read start at block 1 again.
		if (line == null && builder == null)
			fileCountStore.remove(file);

		return ok;
	}
	
    // returns -1 if the profile intent was sent, -3 if the profile is unknown
    private int sendProfileIntent(Action action, Task task, String displayLabel, String profName, int profType)
    {
    	int result;

    	Intent intent = new Intent(this, MonitorService.class);
   		intent.setAction("net.ixletro.android.tasker.ANDPROFTUM"); 

   		// An unknown profile is reported on the task and no intent is sent.
   		if (TaskerData.get(this).hasProfile(profName))
   		{
	   		intent.putExtra("pfname", profName);
	   		intent.putExtra("pfttp", profType);
	   		intent.putExtra("eventType", 9986);
	   		
	        MonitorService.sendIntent(this, intent);
	        result = -1;
		}
   		else
        {
			String msg = displayLabel + ": unknown profile '" + profName + "'";
			TaskerLog.logWarning("E", msg);
        	task.reportActionError(action, msg);
			result = -3;
        }
   		
    	return result;
    }

	private void broadcastUri(String uri)
	{
        // Sent only when action 332 is available; send failures are ignored.
        if (ActionSpecs.isAvailable(332))
        {
			Intent intent = Utils.newBroadcastIntent();
	        intent.setData(Uri.parse(uri));
	        try 
	        {
	        	sendBroadcast(intent);
	        }  
	        catch (Exception e) 
	        {
	        }
        }
	}
	
	// installs a default socket factory using the platform trust managers, returns the previous default (null on failure)
	private SSLSocketFactory createSslSocketFactory()
	{
        // The previous default is kept so the caller can restore it. The new default applies to
        // every HttpsURLConnection in the process.
        SSLSocketFactory sslsocketfactory = HttpsURLConnection.getDefaultSSLSocketFactory();

        // Install the platform's certificate-validating trust managers
        try 
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default certificate store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } 
        catch (Exception e) 
        {
        	TaskerLog.logErrorThrowable("E", "trustAllHosts", e);
        	sslsocketfactory = null;
        }
        
        return sslsocketfactory;
	}
}
