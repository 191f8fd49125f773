package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.profile.ProfileVariables;
import com.fenvolia.taskerm.m.TelephonyHelper;
import com.fenvolia.taskerm.util.PermissionRequest2;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ShellCommands;
import com.fenvolia.taskerm.util.ShellResult;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    /**
     * Static, so players are shared by all service instances; every access synchronizes on this
     * map.
     */
    private static volatile HashMap<String, MediaPlayer> mediaPlayers = new HashMap<String,MediaPlayer>();


    Map<String,Task> tasksByName = new HashMap<String,Task>();

    /**
     * Guarded by synchronizing on the map itself.
     */
    public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

    private HashMap<Integer, ScriptRunner> jsInstances = new HashMap<Integer, ScriptRunner>();

}
