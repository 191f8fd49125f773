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

    private int toggleAudioSetting(String logPrefix, int taskActionCode, int performValue) {
        // Codes 258 and 256 report -5 on success and every other code reports -1. Failure is -3
        // either way.
        int okResult = (taskActionCode != 258 && taskActionCode != 256) ? -1 : -5;
        AudioManager am = (AudioManager) ServiceUtil.getSystemService(this, Context.AUDIO_SERVICE, "E", "dbaa");
        int result = -3;

        if (am == null) {
            notifyErrorResource(R.string.err_no_audio_manager);
        } else {
            String setValue = null;
            int setId;
            int curValue;

            // Each branch reduces the current state to 0 or 1 so that toggleWithPostState always
            // gets a boolean-like value.
            if (taskActionCode == 296) {
                curValue = am.isBluetoothScoOn() ? 1 : 0;
                setId = -1;
            } else if (taskActionCode == 254) {
                curValue = am.isSpeakerphoneOn() ? 1 : 0;
                setId = -1;
            } else if (taskActionCode == 301) {
                curValue = am.isMicrophoneMute() ? 1 : 0;
                setId = -1;
            } else {
                if (taskActionCode == 258) {
                    setValue = "vibrate_when_notifying";
                    setId = 1;
                } else {
                    setValue = "vibrate_when_ringing";
                    setId = 0;
                }

                // From SDK 16 the vibrate flag is read from a system setting. Below that it comes
                // through reflection, and it counts as off (0) when the getter isn't there.
                if (Utils.sdkInt() >= 16) {
                    curValue = Utils.getSystemInt2(getContentResolver(), setValue) == 1 ? 1 : 0;
                } else {
                    if (!AlarmReflection.VibrateReflection.isAvailable()) {
                        TaskerLog.logWarning("E", "no getVibrateSetting");
                        curValue = 0;
                    } else {
                        curValue = AlarmReflection.VibrateReflection.getVibrateSetting(am, setId) == 1 ?
                                1 : 0;
                    }
                }
            }

            int newValue = toggleWithPostState(curValue, performValue);

            // Nothing is written when the requested state already holds, and the success result is
            // still returned.
            if (curValue != newValue) {
                if (taskActionCode == 296) {
                    am.setBluetoothScoOn((newValue == 1) ? true : false);
                } else if (taskActionCode == 254) {
                    am.setSpeakerphoneOn((newValue == 1) ? true : false);

                    if (com.fenvolia.taskerm.util.AndroidVersions.isAtLeastApi29())
                        helper.showNotification(com.fenvolia.taskerm.notification.TaskerNotification
                                .showWarning(this, "speakerphoneandroid10", getString(R.string.an_speakerphone_status), "Starting with Android 10 the Speakerphone action will no longer work on some devices due to internal Android changes. Unfortunately there's nothing Tasker can do about it,"));
                } else if (taskActionCode == 301) {
                    am.setMicrophoneMute((newValue == 1) ? true : false);
                } else if (Utils.sdkInt() >= 16) {
                    // A failed settings write returns -3 straight away, so the success result
                    // below is never reached.
                    if (!putSettingValue(logPrefix, setValue, (newValue == 1) ? 1 : 0))
                        return result;
                    // On API 29 and up, code 256 also writes ring_vibration_intensity, 2 for on
                    // and 0 for off. This happens only when the settings service is installed. Its
                    // outcome is discarded and does not change the result.
                    if (taskActionCode == 256 && com.fenvolia.taskerm.util.AndroidVersions.isAtLeastApi29()) {
                        com.fenvolia.taskerm.securesettings.ValuedSetting valuedSetting =
                                new com.fenvolia.taskerm.securesettings.ValuedSetting(
                                        com.fenvolia.taskerm.securesettings.SettingsType.System,
                                        "ring_vibration_intensity",
                                        Integer.toString(newValue == 1 ? 2 : 0), false, 29, 999);
                        if (net.ixletro.android.tasker.TaskerSettingsKt.isSettingsServiceInstalled(this)) {
                            helper.requireSecureSetting(com.fenvolia.taskerm.securesettings.SecureSettings.enable(this, valuedSetting), this::discardBoolean, this::discardThrowable);
                        }
                    }
                } else if (AlarmReflection.VibrateReflection.isSetterAvailable()) {
                    AlarmReflection.VibrateReflection.setVibrateSetting(am, setId, (newValue == 1) ? 1 : 0);
                }
            }

            result = okResult;
        }

        return result;
    }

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
