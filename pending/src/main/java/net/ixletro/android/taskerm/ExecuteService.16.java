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

    private int transformImage2(String taskName, Action action, Bundle vars) {
        int rc = -3;

        // bitmapLock serialises every read and replacement of cachedIcon across threads.
        synchronized (bitmapLock) {
            if (cachedIcon == null) {
                TaskerLog.logWarning("E", taskName + ": no image loaded");
                rc = -3;
            } else {
                int cx = cachedIcon.getWidth();
                int cy = cachedIcon.getHeight();
                int left = 0;
                int top = 0;

                Matrix matrix = new Matrix();
                boolean build = true;

                // Any other event code leaves an identity matrix and rebuilds the whole image.
                switch (action.getEventCode()) {
                    case 193: {
                        int fwidth = runWithDefaults(action, 0, vars);
                        int fheight = runWithDefaults(action, 1, vars);

                        if (fwidth == Integer.MAX_VALUE || fheight == Integer.MAX_VALUE) {
                            build = false;
                        } else {
                            // The aspect ratio fills in a missing side. For example, 200x100 has
                            // aspect 2.0; a requested height of 50 with width <= 0 gives width
                            // 100.
                            float aspect = (float) cx / (float) cy;

                            TaskerLog.logInfo("E", "old: " + cx + "*" + cy + " new " + fwidth + "*" + fheight + " aspect: " + aspect);

                            // If both sides are <= 0, nothing is built and rc stays -3.
                            if (fwidth <= 0) {
                                if (fheight <= 0)
                                    build = false;
                                else {
                                    fwidth = (int) (fheight * aspect);
                                }
                            } else {
                                if (fheight <= 0) {
                                    fheight = (int) (fwidth / aspect);
                                }
                            }

                            TaskerLog.logInfo("E", "new " + fwidth + "*" + fheight + " aspect: " + aspect);

                            if (build) {
                                // A size equal to the current one counts as success without making
                                // a new bitmap.
                                if (fwidth == cx && fheight == cy) {
                                    build = false;
                                    rc = -1;
                                } else
                                    matrix.postScale((float) fwidth / (float) cx, (float) fheight / (float) cy);
                            }
                        }

                        break;
                    }
                    case 191: {
                        int dof = getIntArg(action, 0);
                        int hmult = getIntArg(action, 1);

                        // Arg 1 is zero-based, so 0 rotates 45 degrees and 1 rotates 90. dof 1
                        // turns the other way, e.g. dof=1, hmult=1 gives -90.
                        hmult++;

                        int dirm = dof == 1 ? -1 : 1;
                        int degrees = dirm * 45 * hmult;

                        matrix.postRotate(degrees);
                        break;
                    }
                    case 190: {
                        int dof = getIntArg(action, 0);

                        // dof 0 mirrors left to right; any other value mirrors top to bottom.
                        if (dof == 0)
                            matrix.preScale(-1, 1);
                        else
                            matrix.preScale(1, -1);
                        break;
                    }
                    case 189: {
                        int lPercent = resolveActionParam(this, action, 0, true, true, vars);
                        int rPercent = resolveActionParam(this, action, 1, true, true, vars);
                        int tPercent = resolveActionParam(this, action, 2, true, true, vars);
                        int bPercent = resolveActionParam(this, action, 3, true, true, vars);

                        left = (int) ((lPercent / 100.0f) * cx);
                        // Right and left margins both come off the width. For example, cx=200 with
                        // 10% left and 20% right gives left=20 and width 200-(40+20)=140.
                        cx -= ((int) ((rPercent / 100.0f) * cx) + left);

                        top = (int) ((tPercent / 100.0f) * cy);
                        cy -= ((int) ((bPercent / 100.0f) * cy) + top);

                        // Margins adding up to 100% or more leave no pixels, so nothing is built
                        // and rc stays -3.
                        if (cy <= 0 || cx <= 0) {
                            build = false;
                            TaskerLog.logWarning("E", taskName + ": bad resolved dimensions: " + left + "," + top + " " + cx + "x" + cy);
                        }
                        // A null matrix makes createBitmap copy only the cropped region, with no
                        // transform.
                        matrix = null;
                        break;
                    }
                }

                Bitmap b = null;

                if (build) {
                    try {
                        // On OutOfMemoryError b stays null, so the old image is kept and rc stays
                        // -3.
                        b = Bitmap.createBitmap(cachedIcon, left, top, cx, cy, matrix, true);
                    } catch (OutOfMemoryError e) {
                        TaskerLog.logWarning("E", taskName + ": oom");
                    }
                }

                if (b != null) {
                    // The old bitmap is recycled only after its replacement exists.
                    cachedIcon.recycle();
                    cachedIcon = b;
                    rc = -1;
                }
            }
        }

        return rc;

    }

}
