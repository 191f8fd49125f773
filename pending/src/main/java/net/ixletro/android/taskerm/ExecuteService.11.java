package net.ixletro.android.taskerm;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.AdminSettingsButton;
import com.fenvolia.taskerm.structuredoutput.StructuredOutputArgs;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    private long startTime;

    private void sendAction(int i, int i2) {
        sendActionFromList(i, ResourceUtil.getActions(this, i2), false);
    }

    private void sendActionTo(int i, int i2, ComponentName componentName) {
        sendActionIntent(i, ResourceUtil.getActions(this, i2), false, componentName);
    }

    private void sendActionFromList(int i, String[] strArr, boolean z) {
        sendActionIntent(i, strArr, z, null);
    }

    private void sendActionIntent(int i, String[] strArr, boolean z, ComponentName componentName) {
        // i indexes the action string array and must be within its bounds. With the activity flag
        // set, the intent is started as an activity instead of broadcast.
        Intent intent = new Intent(strArr[i]);
        if (componentName != null) {
            intent.setComponent(componentName);
        }
        if (z) {
            TaskerLog.logInfo("E", "send: (activity) " + strArr[i]);
            startIntentWithFlag(intent, true);
            return;
        }
        TaskerLog.logInfo("E", "send (receiver): " + strArr[i]);
        sendBroadcast(intent);
    }
}
