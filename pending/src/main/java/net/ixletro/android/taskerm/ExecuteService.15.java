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

    // audio focus
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    public Map<String, Long> lastRunTimes = new HashMap<String, Long>();

    public class WorkThread extends Thread {
        boolean done = false;

        public WorkThread(ThreadGroup group, Runnable runnable, String name) {
            super(group, runnable, name);
        }
    }


    /**
     * Clears the shared bitmap slot. A bitmap marked as requested is dropped but not recycled,
     * since recycling would invalidate it for its holder. gc runs after the lock is released.
     */
    private void recycleBitmap() {
        boolean gc = false;
        synchronized (bitmapLock) {
            if (cachedIcon != null) {
                if (!bitmapRequested)
                    cachedIcon.recycle();
                cachedIcon = null;
                bitmapRequested = false;
                gc = true;
            }
        }
        if (gc)
            System.gc();
    }

    private int loadImage(String name, Action a, Bundle localVars) {
        int result;

        // The old bitmap is released before loading, so two full images are never held at once.
        recycleBitmap();
        ActionIcon icon;
        // An unset size gives 0, which loads at -1 by -1, the natural size.
        int size = a.getIntArg(1).isSet() ? evaluateIntArg(a, 1, localVars) : 0;

        if (size == Integer.MAX_VALUE)
            result = -3;
        else {
            icon = a.getIconArg(0).resolveLocalVars(this, localVars);
            int width, height;

            if (size > 0)
                width = height = size;
            else
                width = height = -1;

            try {
                synchronized (bitmapLock) {
                    cachedIcon = icon.loadBitmap(this, width, height, "exe/doLoadImage");

                    if (cachedIcon == null) {
                        result = -3;
                        TLog.warning("E", "no bitmap from icon " + icon.getFilePath(this));
                    } else {
                        Uri fileUri = icon.getFilePath(this);
                        // EXIF orientation is applied only to file: URIs, and only when argument 2
                        // is set.
                        if (fileUri != null && "file".equals(fileUri.getScheme()) &&
                                // apply exif orientation if explicitly requested
                                getBooleanArg(a, 2, localVars))
                            result = applyExifOrientation(name, fileUri, localVars);
                        else
                            result = -1;
                    }
                }
            } catch (OutOfMemoryError oome) {
                TLog.warning("E", name + ": oom");
                result = -3;
            } catch (Exception e) {
                TLog.exception("E", name, e);
                result = -3;
            }
        }

        return result;
    }

    /**
     * Returns -1 without changing anything for non-JPEG files and for normal orientation. It
     * returns -3 when the EXIF data cannot be read or the orientation is not one of the five
     * handled below.
     */
    private int applyExifOrientation(String name, Uri fileUri, Bundle localVars) {
        int result;
        String fileName = fileUri.getPath();

        TLog.info("E", "check orientation for " + fileName);
        String normalizedName = Utils.normalizePath(fileName, false);
        if (normalizedName.length() > 0 && BitmapSaver.isJpeg(normalizedName)) {
            TLog.info("E", "is jpg");

            ExifInterface exif;
            try {
                exif = new ExifInterface(fileName);
                result = -1;
            } catch (IOException e) {
                TLog.exception("E", "applyExif", e);
                exif = null;
                result = -3;
            }

            if (exif != null) {
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    TLog.info("E", "has non-normal ori " + orientation);
                    Action action;
                    // Stays 3 only for ROTATE_180, the one case that does not assign rotation.
                    int rotation = 3;
                    int direction;
                    int mirror;

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                            direction = 0;
                            mirror = 1;
                            rotation = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                            direction = 0;
                            mirror = 0;
                            rotation = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_90: {
                            direction = 0;
                            mirror = -1;
                            rotation = 1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_180: {
                            direction = 0;
                            mirror = -1;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_270: {
                            direction = 1;
                            mirror = -1;
                            rotation = 1;
                            break;
                        }
                        // Any other non-normal value, such as the transposed orientations, leaves
                        // the image unchanged and gives -3.
                        default:
                            TLog.info("E", "unhandled exif orientation " + orientation);
                            direction = 0;
                            mirror = -1;
                            rotation = -1;
                            result = -3;
                    }

                    // The rotate branch returns at once, so mirror is never applied as well; every
                    // case that sets rotation also sets mirror to -1.
                    if (rotation != -1) {
                        TLog.info("E", "rotate: " + rotation + " dir " + direction);
                        action = new Action(191);
                        action.setNumberArg(0, direction);
                        action.setNumberArg(1, rotation);
                        return runImageAction(name, action, localVars);
                    }
                    if (mirror != -1) {
                        TLog.info("E", "flip: " + mirror);
                        action = new Action(190);
                        action.setNumberArg(0, mirror);
                        result = runImageAction(name, action, localVars);
                    }
                }
            }
        } else {
            result = -1;
        }

        return result;
    }

    private int transformImage(String name, Action a, Bundle localVars) {
        int result;

        // The lock is held for the whole transform, so recycleBitmap cannot recycle the source
        // bitmap mid-operation.
        synchronized (bitmapLock) {
            if (cachedIcon == null) {
                result = -3;
                TLog.warning("E", name + ": no image loaded");
            } else {
                Bitmap newBitmap = null;
                int transformArg = evaluateIntArg(a, 1, localVars);

                if (transformArg == Integer.MAX_VALUE)
                    result = -3;
                else {
                    try {
                        newBitmap = null;
                        // Modes 1 to 3 pass their transformBitmap code in reverse order (1→3, 2→2,
                        // 3→1). Mode 5 uses 0 with the flag set. An unknown mode leaves newBitmap
                        // null and gives -3.
                        switch (getIntArg(a, 0)) {
                            case 0:
                                newBitmap = BitmapSaver.rotateBitmap(cachedIcon, transformArg);
                                break;
                            case 1:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 3, false, transformArg);
                                break;
                            case 2:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 2, false, transformArg);
                                break;
                            case 3:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 1, false, transformArg);
                                break;
                            case 4:
                                newBitmap = BitmapSaver.sharpenBitmap(cachedIcon);
                                break;
                            case 5:
                                newBitmap = BitmapSaver.transformBitmap(cachedIcon, 0, true, transformArg);
                                break;
                            default:
                                TLog.warning("E", name + ": unknown mode");
                        }

                        if (newBitmap != null) {
                            cachedIcon = newBitmap;
                            result = -1;
                        } else
                            result = -3;
                    } catch (OutOfMemoryError oome) {
                        TLog.warning("E", name + ": oom");
                        result = -3;
                    }
                }
            }
        }

        return result;
    }

    private int saveImage(String name, Action a, Bundle localVars) {
        synchronized (bitmapLock) {
            int result;
            if (cachedIcon == null) {
                result = -3;
                TLog.warning("E", name + ": no image loaded");
            } else {
                boolean clearCache = getBooleanArg(a, 2, localVars);
                String path = evaluateArg(a, 0, localVars);
                File targetFile = getSdFile(path, name, false, true, false);
                // Valid quality is 1 to 100 inclusive; 0 or 101 is refused before any file is
                // written.
                int quality = checkSdPathQuality(this, a, 1, true, true, localVars);

                if (quality < 1 || quality > 100) {
                    TLog.warning("E", name + ": bad quality " + quality);
                    result = -3;
                } else {
                    if (quality == Integer.MAX_VALUE)
                        result = -3;
                    else if (targetFile == null)
                        result = -3;
                    else {
                        result = -3;
                        if (BitmapSaver.saveBitmap(cachedIcon, targetFile,
                                BitmapSaver.formatFor(targetFile), quality)) {
                            result = -1;

                            // recycleBitmap takes bitmapLock again from inside this block; Java
                            // monitors are re-entrant, so this does not deadlock.
                            if (clearCache)
                                recycleBitmap();
                        }
                    }
                }
            }
            return result;
        }
    }

}
