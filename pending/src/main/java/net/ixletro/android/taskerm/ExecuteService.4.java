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

}
