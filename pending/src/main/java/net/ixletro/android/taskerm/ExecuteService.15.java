package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Base64;

import c.a.l_2;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.AndroidUtil;
import com.fenvolia.taskerm.util.FileOperationException;
import com.fenvolia.taskerm.util.FileUtils;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.ServiceNotificationHelper;
import com.fenvolia.taskerm.util.StringUtilsKt;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.ixletro.android.tasker.InputNetworkAccess;
import net.ixletro.android.tasker.TaskerSettingsControl;

/**
 * Service that carries out task actions; the private methods here return -3 on every failure path,
 * and -1 or -5 when the action completed or was handed off.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {


}
