package net.ixletro.android.taskerm;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.shell.ShellOutput;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.Base64Util;
import com.fenvolia.taskerm.util.ReportingList;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Several long waits below check cancelled, so a stop request ends them early.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    public Map<String,Long> lastRunTimes = new HashMap<>();

    // tts
    private static class TTSCompletedHandler extends Handler {
        /**
         * Holds the service weakly so that queued messages don't keep a destroyed service alive.
         */
        WeakReference<ExecuteService> serviceRef;

        TTSCompletedHandler(ExecuteService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message m) {
            ExecuteService service = serviceRef.get();
            if (service == null) {
                TaskerLog.log("E", "TTSCompletedHandler: no service");
                return;
            }
            if (m == null) {
                TaskerLog.warn("E", "TTSCompletedHandler: null message");
            } else {
                // what 0 reports completion and 1 an error; any other value reports nothing.
                if (m.what == 0) {
                    service.handleTtsDone("ttscompHandler-ok", null, false);
                } else if (m.what == 1) {
                    service.handleTtsDone("ttscompHandler-err", null, true);
                }
            }

            // Tasks resume for any message, including a null one or an unknown what code, as long
            // as the service is still alive.
            service.resumeTasks();
        }
    }
}
