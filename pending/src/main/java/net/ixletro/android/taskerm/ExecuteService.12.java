package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

    public com.fenvolia.taskerm.util.ExecuteServiceState serviceState = new com.fenvolia.taskerm.util.ExecuteServiceState();

    // The File test (342) of convertAndRunTest (now in ExecuteService.java) waits here for
    // resolveFile, FileUtil.needsRequestDocAccess, runWithDelay (the proxy) and TestDispatch.FileTest:
    /*
                case 342:
                    {
                        boolean useShell = getBooleanArg(action, 3, vd);
                        boolean useRoot = getBooleanArg(action, 4, vd);
                        File file = resolveFile(task, action, 1, vd);
                        if (FileUtil.needsRequestDocAccess(this, file, useShell, true, false)) {
                            if (runWithDelay(action, index, vd))
                                return -1;
                            // Access is needed but not deferred. A null result falls through to -5
                            // with no variables touched.
                            testResult = null;
                            break;
                        }
                        testResult = TestDispatch.FileTest.evaluate(this, task, type, file, sideEffectsEnabled, useShell, useRoot, vd);
                    }
                    break;
}
