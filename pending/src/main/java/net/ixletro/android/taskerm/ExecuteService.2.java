package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.fenvolia.compose.runningtasks.actions.RunningTasksActions;
import com.fenvolia.oldtaskercompat.CoroutineCompat;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.rx.RxSchedulers;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.ValueBridge;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    // returns -1 when the script was handed on, -3 otherwise
    private int runActionScript(String prefix, Action a, int exeActionID, String taskDescription, int msgSource, Bundle localVars) {
        if (a.getCode() == 129) {}

        String script = ScriptRunner.getScriptFromAction(this, a, localVars);

        String label = evaluateArg(a, 1, localVars);
        boolean messagesExpected = a.getBooleanArg(2).resolve(this, localVars);

        int idFlags = runWithFlags(a, 3, true, false, localVars);

        int r = -1;

        if (idFlags != Integer.MAX_VALUE && script != null) {
            // Scripts without dialogs go to handler2; scripts with dialogs need
            // startProxyFromAction, and if that fails the result is -3.
            if (!ScriptRunner.scriptHasDialogs(script)) {
                synchronized (jsInstances) {
                    // we carry page and action ID back to handler
                    Message suspectedExecuteService = handler2.obtainMessage();
                    suspectedExecuteService.what = 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("s", script);
                    bundle.putBundle("b", localVars);
                    bundle.putInt("p", exeActionID);
                    bundle.putString("src", taskDescription);
                    bundle.putBoolean("ae", messagesExpected);
                    bundle.putString("l", label);
                    bundle.putInt("id", msgSource);

                    suspectedExecuteService.setData(bundle);

                    // The toggle is resolved before the message is sent.
                    resolveToggle(ScriptIds.fromId(msgSource), idFlags);

                    handler2.sendMessage(suspectedExecuteService);
                    return r;
                }
            }
            if (startProxyFromAction(1, exeActionID, idFlags, a, localVars)) {
                // wait for HTML activity to reply to us
                return r;
            }
        }

        return -3;
    }

}
