package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class Utils {

    private static final String TAG = "Utils";

    private static final Object mediaSessionLock = new Object();
    private static MediaSession mediaSession = null;

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // The settings written by Kid are read by the services from the same file.
    public static SharedPreferences getPrefs(Context context) {
        return getDefaultPrefs(context);
    }

    // Kid records here that its app has been set up to run (monitor enabled, launch task started).
    public static void setCompatFlag(Context context, boolean on) {
        getPrefs(context).edit().putBoolean("compat", on).apply();
    }

    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }

    /**
     * At most decimals places in the default locale, trailing zeros dropped: 2.50 gives "2.5", 3.0
     * gives "3". The locale may give a U+2212 minus sign.
     */
    public static String formatDouble(double value, int decimals) {
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Math.max(0, decimals));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static Double parseDouble(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long parseLong(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int indexOf(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static List<String> toList(Set<String> set) {
        return new ArrayList<>(set);
    }

    public static String joinWithSeparator(List<String> items, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Makes a valid Java package name of dotted text: characters other than letters, digits and '_'
     * become '_', empty parts are dropped and a part starting with a digit gets a leading '_'.
     */
    public static String toPackageName(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("\\.")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            if (Character.isDigit(part.charAt(0))) {
                sb.append('_');
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
            }
        }
        return sb.toString();
    }

    /**
     * Null if the thread is null or its state can't be read; callers treat null as unknown.
     */
    public static Thread.State getThreadState(Thread thread) {
        if (thread == null) {
            return null;
        }
        try {
            return thread.getState();
        } catch (Exception e) {
            TaskerLog.logErrorThrowable(TAG, "getThreadState", e);
            return null;
        }
    }

    // The root of the shared external storage, or null when it is not mounted.
    @SuppressWarnings("deprecation")
    public static File getExternalFilesDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    public static boolean ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Copies in to out and closes both. Returns true when the copy failed.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        boolean failed = false;
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "copyStream: " + e.getMessage());
            failed = true;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException e) {
                failed = true;
            }
        }
        return failed;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && className.equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            TaskerLog.logWarning(TAG, "startActivity: " + intent + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean supportsMediaSession() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * grab: hold an active media session so media buttons come to the app; otherwise release it.
     * newAPI: also report the session as playing, as newer Android sends buttons to the session
     * that last played.
     */
    public static void grabMediaButtons(Context context, boolean grab, boolean newAPI) {
        synchronized (mediaSessionLock) {
            if (grab) {
                if (mediaSession == null) {
                    mediaSession = new MediaSession(context.getApplicationContext(), "Tasker");
                }
                if (newAPI) {
                    mediaSession.setPlaybackState(new PlaybackState.Builder()
                            .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                            .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                            .build());
                }
                mediaSession.setActive(true);
                TaskerLog.logInfo(TAG, "media buttons grabbed, newAPI " + newAPI);
            } else if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
                TaskerLog.logInfo(TAG, "media buttons released");
            }
        }
    }

    // The VM's agent when asked for and set, else the app's own.
    public static String getUserAgent(boolean system) {
        String agent = system ? System.getProperty("http.agent") : null;
        return (agent == null) ? "TaskerM (Android " + Build.VERSION.RELEASE + ")" : agent;
    }

    // The charset a content type names, UTF-8 when it names none or an unknown one.
    public static Charset getCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        TaskerLog.logWarning(TAG, "unknown charset: " + p);
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    // One shell word: single quotes, each quote inside as '\''.
    public static String shellQuote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    // stopping: the caller is going away, the start is tried all the same.
    public static boolean startActivityChecked(Context context, Intent intent, boolean stopping) {
        return startActivitySafely(context, intent);
    }
}
