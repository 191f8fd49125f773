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


}
