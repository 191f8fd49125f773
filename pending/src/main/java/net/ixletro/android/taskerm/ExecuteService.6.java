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

    // read position (line or paragraph number) per file
    private static Map<File, Integer> fileCountStore = new HashMap<File, Integer>();

    private static Set<String> enabledProfiles = new HashSet<String>();  

    private static int counter = -1;
    
    private TextToSpeech tts = null;
    private long lastTTSTime = -1;        // time of last speech or synth initiate
    private File recFile = null;
	
    private volatile static HashMap<String, MediaPlayer> mediaPlayers = new HashMap<String, MediaPlayer>();
    private volatile static MediaPlayer mediaPlayer = null;

    // music directory playback state
    private static File musicDir = null;
    private static List<File> musicFiles = null;
    
    private static boolean shuffle;

    private Handler handler;

    public ServiceData serviceData = new ServiceData();

    public Map<String, Long> timestamps = new HashMap<String, Long>();
    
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

}
