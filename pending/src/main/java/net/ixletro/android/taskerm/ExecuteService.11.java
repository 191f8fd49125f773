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

}
