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

    private int doType(String str, int i) {
        int i2;
        if (str.length() == 0) {
            TaskerLog.logWarning("E", "doType: empty string");
            return -3;
        } else if (i == Integer.MAX_VALUE) {
            return -3;
        } else {
            // A count of 0 means once. Integer.MAX_VALUE is the marker for a count that could not
            // be evaluated.
            if (i == 0) {
                i = 1;
            }
            KeyCharacterMap load = KeyCharacterMap.load(-1);
            List arrayList = new ArrayList();
            for (int i3 = 0; i3 < i; i3++) {
                // whole words are typed as text, everything between them key by key
                String[] split = str.split("\\s+");
                boolean z = !Util.isEmpty(split);
                int pos = 0;
                int i4 = 0;
                while (pos < str.length()) {
                    String str2 = null;
                    int i5;
                    if (z && i4 < split.length) {
                        str2 = split[i4];
                        i5 = str2.length();
                    } else {
                        i5 = -1;
                    }
                    if (str2 != null) {
                        int end = i5 + pos;
                        if (str.substring(pos, end).equals(str2)) {
                            // The word is put in single quotes for the shell, and each quote
                            // inside it becomes '\''. So it's is sent as 'it'\''s'.
                            arrayList.add("input text '" + str2.replace("'", "'\\''") + "'");
                            i4++;
                            pos = end;
                            continue;
                        }
                    }
                    int i6 = pos + 1;
                    char charAt = str.charAt(pos);
                    KeyEvent[] events = load.getEvents(new char[]{charAt});
                    if (Util.isEmpty(events)) {
                        TaskerLog.logWarning("E", "no key events for character " + charAt);
                        // Every command is built before any of them runs, so a character with no
                        // key mapping stops the action before anything is typed.
                        return -3;
                    }
                    arrayList.add("input keyevent " + events[0].getKeyCode());
                    pos = i6;
                }
            }
            Iterator it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    // Commands run in order and stop at the first failure, so the text typed
                    // before that point stays on screen.
                    if (ShellRunner.runCommand(true, 8000L, (String) it.next(), false) != 0) {
                        i2 = -3;
                        break;
                    }
                } else {
                    i2 = -1;
                    break;
                }
            }
            return i2;
        }
    }

    private int sendKeyEvent(int i, int i2) {
        if (i2 == Integer.MAX_VALUE) {
            return -3;
        }
        if (i2 == 0) {
            i2 = 1;
        }
        // DPAD up, down, left, right and center
        int[] iArr = new int[]{
                19,
                20,
                21,
                22,
                23
        };
        String[] strArr = new String[i2];
        for (int i3 = 0; i3 < i2; i3++) {
            strArr[i3] = "input keyevent " + iArr[i];
        }
        return ShellRunner.runCommandWithOutput(true, 8000L, strArr, null, null, false) != 0 ? -3 : -1;
    }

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
