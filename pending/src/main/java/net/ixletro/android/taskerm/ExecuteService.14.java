package net.ixletro.android.taskerm;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.m.SubscriptionLookup;
import com.fenvolia.taskerm.util.CollectionUtil;
import com.fenvolia.taskerm.util.FileUtils;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.TaskerUtils;
import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Runs task actions. In the methods here, -1 means success and -3 failure, and showOverlayCode
 * also returns -5.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    static private final Object recorderLock = new Object();
    static private MediaRecorder mediaRecorder = null;
    private long lastSpeechTime = -1;
    public Map<String,Long> lastRunTimes = new HashMap<>();

}
