package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    public com.fenvolia.taskerm.util.TaskQueue taskQueue = new com.fenvolia.taskerm.util.TaskQueue();

    private int postNotification(Task task, net.ixletro.android.taskerm.Action action, Bundle bundle) {
        boolean booleanArg = getBooleanArg(action, 1, bundle);
        boolean booleanArg2 = false;
        String evaluateText = evaluateTextChecked(action, 0, bundle, booleanArg);
        // Arg 2 takes effect only when arg 1 is set.
        if (booleanArg && getBooleanArg(action, 2, bundle)) {
            booleanArg2 = true;
        }
        boolean booleanArg3 = getBooleanArg(action, 3, bundle);
        if ("".equals(evaluateText) && !booleanArg3) {
            this.helper.getDisposablesSet2();
        }
        // A null text returns -3 without writing.
        if (evaluateText != null) {
            VariableStore.writeText(this, evaluateText, booleanArg, !booleanArg2, false, true, bundle, booleanArg3, Integer.valueOf(task.getId()), Integer.valueOf(task.getProjectId(TaskerData.getProjectData(this))));
            return -1;
        }
        return -3;
    }

}
