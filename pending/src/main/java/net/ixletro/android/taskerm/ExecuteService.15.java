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

    private int runVpnAccess(String name, int actionType, Action a, Bundle localVars, Task task) {
        // The mode is an index into MyVpnService.Mode.values(); a value outside that range throws
        // before any branch runs.
        int modeNum = a.getIntArg(0).getLiteralValue();
        AccelerometerContext accessContext = a.resolveAppArgs(this, 1, localVars);
        MyVpnService.Mode mode = MyVpnService.Mode.values()[modeNum];
        if (TaskerSettingsControl.notKidAllowed()) {
            TLog.info("E", "Will run Network Access in Tasker Settings");
            ExecuteService service = this;
            return helper.runWithErrorHandling(a, localVars, task, "network access", c -> service.buildNetworkAccess(accessContext, mode, c));
        } else {

            // A non-null result from prepare means the user has not yet consented to this app's
            // VPN. The consent step goes through startProxyFromAction and returns -1; -5 is
            // returned only when the VPN is started directly.
            if (VpnService.prepare(this) != null) {
                if (startProxyFromAction(4, actionType, 20, a, localVars)) {
                    return -1;
                } else
                    return -3;
            } else {
                if (MyVpnService.startVpn(this, mode, accessContext.getAddress())) {
                    return -5;
                } else
                    return -3;
            }
        }
    }

    private l_2 buildNetworkAccess(AccelerometerContext accessContext, MyVpnService.Mode mode, Context c) {
        return TaskerSettingsControl.controlNetworkAccess2(this, new InputNetworkAccess(accessContext.getAddress(), mode, false, false));
    }

}
