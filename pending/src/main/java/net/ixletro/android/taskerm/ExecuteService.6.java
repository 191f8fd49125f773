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

	private void onMusicCompletion(FileInputStream inputStream, MediaPlayer player)
	{
		// Runs under musicLock so mediaPlayer and musicDir can't change partway through.
		synchronized (musicLock)
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ie)
				{
					TaskerLog.logInfo("E", "playMusicFile: inputStream couldn't close");
				}
			}

			TaskerLog.logInfo("E", "playMusicFile: onCompletion: have player: " + (mediaPlayer != null));

			if (mediaPlayer != null)
			{
		   		VariableUtil.updateMusicState(this);
		   		
		   		// With no directory, this was single-file playback: the "Music" wait is removed
		   		// and the player released. Otherwise the same player moves on to the next track.
		   		if (musicDir == null)
		   		{
			        TaskerLog.logInfo("E", "no playing dir, release");        
			        removeWait("Music");
			        mediaPlayer.release();
			        mediaPlayer = null;
		   		}
		   		else
		   		{
			        TaskerLog.logInfo("E", "start dir player loop");        
			        playTrackLoop();
		   		}
			}
		}
	}

	/**
	 * Returning false makes MediaPlayer go on to call its completion listener, if one is set.
	 */
	private static boolean onMusicError(MediaPlayer mediaPlayer, int what, int extra)
	{
		TaskerLog.logWarning("E", "playMusicFile: media player onError: " + what + "," + extra);
        return false;
    }

    // pick tracks until one of them starts playing
    private void playTrackLoop()
    {
    	if (pickTrack())
		while (!playMusicFile(musicFiles.get(cacheLimit), 0, false, AudioManager.STREAM_MUSIC))     // loop past all tracks that won't load
    	{
    		if (!pickTrack())
    			break;
    	}
    }
    
    private boolean pickTrack()
    {
    	// playedIndex counts the tracks picked in this run, not a list position. Shuffle may
    	// repeat tracks within that count.
    	if (playedIndex >= musicFiles.size())
    		return false;

		if (shuffle)
    	{
			// spin until the pick differs from the current track
    		Random ri = new Random();
    		
    		if (musicFiles.size() > 1)
    		{ 
    			int newIndex = cacheLimit;
    			// Redraws until the pick differs from the current track, so no track plays twice
    			// in a row. This is only done with two or more files; with one file the loop could
    			// never end.
    			while (newIndex == cacheLimit)
    				newIndex = ri.nextInt(musicFiles.size());
    			cacheLimit = newIndex;
    		}
    		else
    			cacheLimit = 0;
    	}
		else
			cacheLimit = ++cacheLimit % musicFiles.size();        
		
		playedIndex++;
        TaskerLog.logInfo("E", "picktrack: track no " + playedIndex + " index: " + cacheLimit + " name " + musicFiles.get(cacheLimit).getName() + " count now: " + playedIndex);
        
        return true;
    }

	public String queryMediaColumn(File file, String column, int d)
    {
		String artist = Utils.queryColumn(getContentResolver(), 
    							  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    							  "_data", file.toString(), column);
		
		// d of -1 means no fallback. Otherwise d is a string resource used when the media store
		// has no value.
		if (d != -1 && TextUtils.isEmpty(artist))
			artist = ResourceUtil.getString(this, d, new Object[0]);
    	
    	return artist;
    }
    
    private String getTrackTitle(File file)
    {
		// see if Android knows this file
		
		String title = queryMediaColumn(file, MediaStore.Audio.Media.TITLE, -1);

		// Falls back to the file name minus the extension as returned by getExtension(fileName,
		// true).
		if (TextUtils.isEmpty(title))
		{					            	
			// otherwise use the file name without its extension
			
			String fileName = file.getName();
			
			String ext = Utils.getExtension(fileName, true);
				title = fileName.substring(0, fileName.length()-ext.length()); // stem
		}
		
		return title;
    }
    
    private boolean requestSpeechAudioFocus(int audioStream)
    {
    	AudioManager am = (AudioManager) ServiceUtil.getSystemService(this, Context.AUDIO_SERVICE, "E", "saf");
    	if (am != null)
    	{
    		audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
    		{
    		    @Override
    		    public void onAudioFocusChange(int focusChange)
    		    {
    		    	ExecuteService.this.onFocusChange(focusChange);
    		    }
    		};
	
    	    // Requests transient, duckable focus. On denial the listener is dropped and false is
    	    // returned. With no AudioManager, speech proceeds without focus.
    	    if (am.requestAudioFocus(audioFocusChangeListener, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    	    {
    	    	TaskerLog.logInfo("E", "audio focus denied, stop");
    	    	
    	    	abandonSpeechAudioFocus();
    	    	return false;
    	    }
    	}
    	
    	return true;
    }

    private void onFocusChange(int focusChange)
    {
    	TaskerLog.logInfo("E", "focusChange: " + focusChange);
    	// Any loss of focus, even a transient or duckable one, ends the utterance as if it had
    	// completed. Gaining focus is ignored.
    	switch (focusChange)
    	{
    	case AudioManager.AUDIOFOCUS_GAIN:
    		break;
    	case AudioManager.AUDIOFOCUS_LOSS:
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    		onUtteranceCompleted("lostFocus", null, false);
    		break;
    	}
    }
    
    private volatile int ttsStatus;
    private void setTtsStatus(int newStatus, String source)
    {
    	TaskerLog.logInfo("E", "set TTSStatus to " + newStatus + " by " + source);
    	ttsStatus = newStatus;
    }
    
	/*
	 * returns -3 on failure, -1 when waiting for speech to finish, -5 when not waiting
	 */
	private int doSpeech(String taskLabel,
			 		   	 Action action, String toSpeak, 
			 		     String localeString, float speechPitch, float speechSpeed,
			 		     Bundle localVariables)
	{
		// Starts as failure, so any path that doesn't reach a successful speak or synth returns
		// -3.
		int result = -3;
		
		final String logHeader = taskLabel + ": ";
		
		// Action 559 speaks aloud; any other code synthesizes to a file. Argument positions differ
		// between the two modes.
		boolean speak = (action.getEventCode() == 559);
		boolean speechGroup = action.getBoolArg(speak ? 7 : 6).evaluate(this, localVariables);

        onUtteranceCompleted(logHeader + ".speechStart", null, false);

		int audioStream = action.getIntArg(2).getLiteralValue();            
		boolean requestAudioFocus = getBooleanArg(action, 5, localVariables);
		
		boolean networkTTS = (speak && getBooleanArg(action, 6, localVariables)) ||
				(!speak && getBooleanArg(action, 5, localVariables));

        Integer maxSpeechLen = null;
	
        if (AlarmReflection.Tts.hasMaxSpeechLength())
        	maxSpeechLen = AlarmReflection.Tts.getMaxSpeechLength();
		
		// The text is cut to the engine limit. For example, with a limit of 4000, a 5000-character
		// text keeps its first 4000 characters.
		if (maxSpeechLen != null && maxSpeechLen > 0)
		{
			if (toSpeak.length() > maxSpeechLen)
			{
 				toSpeak = toSpeak.substring(0, maxSpeechLen);
				TaskerLog.logWarning("E", logHeader + "speech exceeds engine max chars (" + maxSpeechLen + ") truncated");
			}
		}

		// Accepts "engine:voice", for example "myengine:de-DE". Any other number of colons keeps
		// the default engine and uses the whole string as voice data.
		boolean engineSpec = localeString.contains(":");

		String engine = "default";
		String voiceData = localeString;
		if (engineSpec)
		{
			TaskerLog.logInfo("E", logHeader + "spec: " + localeString + " contains :");

			String[] parts = localeString.split(":");
			if (parts == null || parts.length != 2)
			{
				TaskerLog.logWarning("E", logHeader + "bad split engine:voice format");
			}
			else
			{
				engine     = parts[0];
                voiceData = parts[1];
			}
		}
		
		TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener()
		{
			@Override
			public void onInit(int onInitStatus)
			{
				TaskerLog.logInfo("E", logHeader + "got TTS init, status: " + onInitStatus);
		        setTtsStatus(onInitStatus, "on init listener");
			}
		};

		boolean defaultEngine = engine == null || engine.equals("default");
		TaskerLog.logInfo("E", logHeader + " engine: " + engine + " locale data: " + voiceData + " default engine: " + defaultEngine);

		// -34234: init not yet reported by the engine
		setTtsStatus(-34234, "doSpeech: init");

		if (defaultEngine)   
		{
			tts = new TextToSpeech(getApplicationContext(), initListener);
		}
		else
		{
			tts = new TextToSpeech(getApplicationContext(), initListener, engine);
		}
		
		long startTime = System.currentTimeMillis();
        TaskerLog.logInfo("E", logHeader + "start init loop");

		// Polls every 50 ms, for up to 20 s, for the init listener to replace the pending value,
		// or until cancelled.
		while ((ttsStatus == -34234) && 
			   ((System.currentTimeMillis() - startTime) < 1000 * 20) &&
               !cancelled)
			  
			waitMillis(50);

		long elapsedTime = System.currentTimeMillis() - startTime;

		TaskerLog.logInfo("E", logHeader + "oof: status; " + ttsStatus + " elapsed: " + elapsedTime);
            
		if (cancelled)
        {
			TaskerLog.logInfo("E", logHeader + "skipping speech, time to leave");
			result = -3;
        }
		else if (ttsStatus == -34234)
		{
			// Init timed out; the status gets its own value, distinct from "pending".
			setTtsStatus(-34235, "doSpeech: post init");
			notifyErrorResource(R.string.fi_tts_init, new Object[0]);
			result = -3;
		}
		else if (ttsStatus != TextToSpeech.SUCCESS)
		{
			notifyErrorResource(R.string.fi_tts_init_failed, new Object[0]);
			result = -3;
		}
        else
	    {
	      	Locale locale = null;

        	// "default" takes the engine's current language, then the configuration locale if the
        	// engine has none.
        	if (voiceData.equals("default"))
	        {
	            TaskerLog.logInfo("E", logHeader + "acquire engine lang loop");

	        	locale = tts.getLanguage();
	            if (locale == null)
	            {
		            TaskerLog.logInfo("E", logHeader + "null locale from tts, use system config");
		        
                    locale = getFallbackLocale();
	            }
	        }
	        else
	        {
	            // A hyphenated form such as "en-US" is parsed into language and country; anything
	            // else is taken as a bare language code.
	            if (voiceData.contains("-"))
	            	locale = StringUtilsKt.toLocale(voiceData);
	            else
	            	locale = new Locale(voiceData);
	        }

	        TaskerLog.logInfo("E", logHeader + "tts engine: " + engine + " voice data: " + voiceData + " loclang: " + locale.getLanguage());
        
	        HashMap<String, String> hm = new HashMap<String, String>();

	        // The locale must be available at language, country or variant level. An engine
	        // exception counts as not usable.
	        if (!isLocaleUsable(tts, locale))
	    		notifyErrorResource(R.string.fi_tts_bad_locale, new Object[] { localeString + " = " + engine + ":" + locale.toString() });
	        else
	        {
		    	tts.setPitch(speechPitch);
		        tts.setSpeechRate(speechSpeed);
				
		    	if (networkTTS)
		    		hm.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, String.valueOf(true));

		    	boolean completedListenerRegistered = registerUtteranceListener(tts);
        
		    	// Speech is only started when some completion listener is registered; otherwise
		    	// result stays -3.
		    	if (!completedListenerRegistered)
		            TaskerLog.logError("E", logHeader + "failed to register completion/progress listener");
		        else
	            {
		            int status = tts.setLanguage(locale);
		        
		            TaskerLog.logInfo("E", logHeader + "set locale to " + locale.toString() + ", support status: " + status);
		                
		            // The spoken text itself serves as the utterance id.
		            hm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, toSpeak);
		                
		            if (speak)
		            {
		        	    hm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));

		            	// Speaks only when focus isn't wanted or is granted. A denial returns -3
		            	// at once.
		            	if (!requestAudioFocus || requestSpeechAudioFocus(audioStream))
		            	{
		        	        if (tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, hm) != TextToSpeech.SUCCESS)
		        	        {
		        	        	notifyErrorResource(R.string.fi_tts_failed, new Object[0]);
		        			    result = -3;					
			        		}
		            		else
		                	{
				               TaskerLog.logInfo("E", logHeader + "made succesful call to speak()");
				               lastTTSTime = System.currentTimeMillis();
				               result = -1;
		                	}	
		            	}
		            	else
		            		return -3;
		        	}
		        	else
                    {
	                    // synth to file
	                    File file = getSdFile(VariableUtil.replaceVariables(this, action.getStringArg(2).getValue(), localVariables), action.getLabel(), false, true, false);
	        	
			        	if (file == null)
			        		result = -3;
			        	else
			        	{
				            int status2 = tts.synthesizeToFile(toSpeak, hm, file.toString());
		                
				            if (status2 != TextToSpeech.SUCCESS) 
		                	{
				            	notifyErrorResource(R.string.fi_tts_failed, new Object[0]);
		        			    result = -3;
		                	}
		                	else
		                	{
				               lastTTSTime = System.currentTimeMillis();
				               result = -1;
		                	}
			        	}
		            }
	            }
	        }
	    }

		// On success, builtin variable 76 gets the text. With speechGroup set, -5 tells the caller
		// not to wait; otherwise a "Speech Group" wait is started and -1 returned.
		if (result == -1)
		{
			VariableUtil.setBuiltinVariable(this, 76, toSpeak);

            if (speechGroup)
            	result = -5;
            else
            {
            	result = -1;
	        	startWait("Speech Group");
            }
		}
		else
		{
			// On every failure the engine reference is dropped. It is shut down only in
			// save-memory mode.
			TaskerLog.logInfo("E", logHeader + "not started, shutdown");

	    	if (Settings.isSaveMemory(this))
	    	{
	        	helper.shutdownTts(tts);	
	    	}

	    	tts = null;
	    	recFile = null;
	    	
	    	abandonSpeechAudioFocus();
		}
		
		return result;
	}

	private boolean registerUtteranceListener(TextToSpeech tts)
	{
    	boolean completedListenerRegistered = false;

    	// The progress listener is preferred. The completed listener is tried only when the
    	// progress listener is unavailable or its setup threw. Both listener classes are loaded by
    	// name from the code package and given this service's handler.
    	if (AlarmReflection.Tts.hasProgressListener())
    	{
    		Class<?> ttsListenerClass = AlarmReflection.classForName(AppContext.getCodePackage() + ".MyUtteranceProgressListener");
		    
    		try
    		{
    			Object ttsListener = ttsListenerClass.newInstance();
    			Method setHandler = AlarmReflection.getMethod(ttsListenerClass, "setHandler", new Class[] { Handler.class });
    			AlarmReflection.invoke(setHandler, ttsListener, -1, handler);
           				           		
    			AlarmReflection.Tts.setProgressListener(tts, ttsListener);
    			completedListenerRegistered = true;
    		}
    		catch (Exception e)
    		{
    			TaskerLog.logErrorThrowable("E", "setProgressListener", e);
    			completedListenerRegistered = false;
    		}
	    }

    	if (!completedListenerRegistered && AlarmReflection.Tts.hasCompletedListener())
    	{
    		Class<?> ttsListenerClass = AlarmReflection.classForName(AppContext.getCodePackage() + ".MyUtteranceCompletedListener");

    		try
	        {
        		Object ttsListener = ttsListenerClass.newInstance();

        		Method setHandler = AlarmReflection.getMethod(ttsListenerClass, "setHandler", new Class[] { Handler.class });
        		AlarmReflection.invoke(setHandler, ttsListener, -1, handler);

        		int status = AlarmReflection.Tts.setCompletedListener(tts, ttsListener);
        		if (status == TextToSpeech.SUCCESS) 
        			completedListenerRegistered = true;
        		else 
               		TaskerLog.logError("E", "failed to register for utterance completed");
        	}
    		catch (Exception e)
    		{
        		TaskerLog.logErrorThrowable("E", "setCompletedListener", e);
    		}
    	}
    	
		return completedListenerRegistered;
	}
    
	private boolean isLocaleUsable(TextToSpeech tts, Locale locale)
	{
        int availableResult = -1;

	    try
        {
        	availableResult = tts.isLanguageAvailable(locale);
        }
        catch (Throwable e) 
        {
        }
	
        TaskerLog.logInfo("E", "tts: loc " + locale.toString() + " available: " + availableResult);
        
        return availableResult == TextToSpeech.LANG_AVAILABLE
		    || availableResult == TextToSpeech.LANG_COUNTRY_AVAILABLE
		    || availableResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
	}
    
	
	private Locale getFallbackLocale()
	{
    	Locale locale = ConnectedBluetoothDevices.getLocale(getResources().getConfiguration());
        
        if (locale == null)
        {
        	TaskerLog.logInfo("E", "tts: still no locale, use eng-usa");                    			
        	locale = new Locale("eng-usa");
        }
                		
        return locale;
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
	
}
