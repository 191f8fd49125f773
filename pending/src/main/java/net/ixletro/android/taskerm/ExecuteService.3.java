package net.ixletro.android.taskerm;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.notification.NotificationListenerSettingsAction;
import com.fenvolia.taskerm.util.AndroidVersions;
import com.fenvolia.taskerm.util.PermissionNames;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.TaskerUtils;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {


    static volatile Bundle sharedBundle;

    private long lastSpeechTime = -1;


    volatile Set<String> activeTaskNames = new HashSet<String>();

    public Handler handler2;





    /**
     * Returns true when the action must not run now, with result.code set. -3 means an error. -1
     * means a proxy was started and the action mode is set to 2. Returns false only once nothing
     * is missing.
     */
    private boolean checkPermissions(String logTag, Action action, Task task, ActionResult result) {
        Set<String> permsSet = action.collectPermissionsFor((Context) this, (HashMap) null, false).keySet();

        permsSet = Utils.filterSet(this, permsSet);

        if (permsSet != null) {

            // Special cases from here...
            if (permsSet.contains(android.Manifest.permission.WRITE_SETTINGS) &&
                    PermissionHelper.isWriteSettingsRestricted()) {
                if (!PermissionHelper.isSpecialPermissionGranted(this)) {
                    TaskerLog.logInfo("E", logTag + ": missing 'modify system settings' permission, start proxy");
                    helper.requestPermissionsDefault(
                            new String[]{android.Manifest.permission.WRITE_SETTINGS});
                    result.code = -3;
                    return true;
                } else permsSet.remove(android.Manifest.permission.WRITE_SETTINGS);
            }
            if (permsSet.contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                    PermissionHelper.canShowOverlay()) {
                if (!PermissionHelper.isOverlayPermitted(this)) {
                    TaskerLog.logInfo("E", logTag + ": missing 'draw over other apps' permission, start proxy");
                    if (startProxyFromAction(4, task.getPriority(), 20, action, task.getExtras())) {
                        action.setMode(2);
                        result.code = -1;
                    } else {
                        result.code = -3;
                    }
                    return true;
                } else permsSet.remove(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
            }

            // On API 30 and up, all-files access satisfies the storage fallback permission.
            if (AndroidVersions.isAtLeastApi30() && permsSet.contains(PermissionHelper.readStorageFallbackPermission)) {
                if (TaskerUtils.hasAllFilesAccess()) {
                    permsSet.remove(PermissionHelper.readStorageFallbackPermission);
                }
            }

            // Any permission still left is requested. Its labels are logged, and the action fails
            // with -3.
            if (permsSet.size() > 0) {
                helper.requestPermissionsDefault((String[]) permsSet.toArray(new String[permsSet.size()]));

                List<String> permList = Utils.toList(permsSet);
                ArrayList permLabels = new ArrayList<>();
                for (String perm : permList) {
                    permLabels.add(PermissionNames.getLabel(perm, this));
                }
                TaskerLog.logWarning("E", logTag + ": don't have permission(s): " + Utils.joinLabels(permLabels));
                result.code = -3;
                return true;
            }
        }
        helper.onPermissionsGranted();
        return false;
    }


}
