/*
 * Gathers static helpers that the rest of the app calls directly: preferences, number parsing and
 * formatting, joining strings and lists, file and stream work, starting activities, sending
 * broadcasts, version checks and system services. The only shared state is the media session,
 * which grabMediaButtons creates and releases under mediaSessionLock, so concurrent grab and
 * release calls cannot leave two sessions or use a released one. Many helpers report failure by
 * returning null, -1, false or an empty value and logging through TaskerLog, rather than by
 * throwing.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.MimeTypeMap;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import java.io.Closeable;
import java.nio.charset.Charset;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * The action string that newBroadcastIntent puts on its intents; receivers match the app's URI
     * broadcasts by it.
     */
    private static final String BROADCAST_URI_ACTION = "net.ixletro.android.taskerm.ACTION_URI";

    /**
     * Guards mediaSession; every read and write of it in grabMediaButtons happens while holding
     * this lock.
     */
    private static final Object mediaSessionLock = new Object();
    /**
     * The one session held while media buttons are grabbed; null before the first grab and after a
     * release.
     */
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
        // apply writes to disk in the background: readers in the same process see the new value at
        // once, but the disk write may still be pending.
        getPrefs(context).edit().putBoolean("compat", on).apply();
    }

    public static String format(String format, Object... args) {
        // With no arguments the text is returned as is, so a '%' in plain text is not parsed. For
        // example, "100%" stays "100%" instead of making String.format throw.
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
        // No thousands separators, so 1234567 prints as 1234567.
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        // A negative decimals value counts as 0, which rounds to a whole number.
        format.setMaximumFractionDigits(Math.max(0, decimals));
        // HALF_UP rounds ties away from zero. For example, 0.125 with 2 decimals gives "0.13",
        // where HALF_EVEN would give "0.12".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static Double parseDouble(String text) {
        if (text == null) {
            return null;
        }
        try {
            // trim lets " 2.5 " parse. Double.valueOf also accepts forms such as "1e3", "NaN" and
            // "Infinity".
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // The int in text, or null when it is not one.
    public static Integer parseInteger(String text) {
        try {
            // Only whole numbers within int range parse: "2.0" and "99999999999" both give null.
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long parseLong(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A value beyond the long range gives null rather than wrapping around.
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A linear scan for the first position holding value, so with duplicates the earliest index
     * wins.
     */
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

    // The permissions of perms the app does not hold yet.
    public static Set<String> filterSet(Context context, Set<String> perms) {
        Set<String> missing = new HashSet<>();
        for (String perm : perms) {
            // Each permission is checked at call time. The input set is left unchanged, and an
            // empty result means everything is granted.
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing;
    }

    public static List<String> toList(Set<String> set) {
        // A new list in the set's iteration order, which for a HashSet is unspecified.
        return new ArrayList<>(set);
    }

    /**
     * An empty list gives ""; a, b, c with ',' gives "a,b,c".
     */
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
        // split already drops trailing empty parts; leading and inner ones come through as "" and
        // are skipped below.
        for (String part : name.split("\\.")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            // Traced: "1app..my-tool" splits into "1app", "" and "my-tool", which gives
            // "_1app.my_tool".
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
        // Any state other than MEDIA_MOUNTED counts as unavailable, including mounted read-only.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }

    public static boolean ensureDir(File dir) {
        // True when the directory exists afterwards. isDirectory is checked first because mkdirs
        // returns false for a directory that already exists. A plain file at that path gives
        // false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Copies in to out and closes both. Returns true when the copy succeeded.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        boolean failed = false;
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                // read can fill less than the buffer, so only count bytes are written each time.
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "copyStream: " + e.getMessage());
            failed = true;
        } finally {
            try {
                // A close error on the input does not change the result. One on the output does,
                // because it can mean buffered bytes never reached their target.
                in.close();
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException e) {
                failed = true;
            }
        }
        return !failed;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // getRunningServices is deprecated. From API 26 it returns only the caller's own services,
        // which are the only ones matched here anyway.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // Both the class and the package must match, so a class with the same name in
                // another app is ignored.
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
            // Android requires NEW_TASK when starting an activity from a non-Activity context. The
            // flag is added to the caller's own intent object.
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

    // A broadcast of the app's own URI action; the caller sets the URI.
    public static Intent newBroadcastIntent() {
        return new Intent(BROADCAST_URI_ACTION);
    }

    // A popup with the title before the text; length is the Toast duration.
    public static void showFlashMessage(Context context, String title, String text, int length) {
        // length is Toast.LENGTH_SHORT or LENGTH_LONG. The toast must be made on a thread with a
        // Looper, such as the main thread.
        android.widget.Toast.makeText(context, title + ": " + text, length).show();
    }

    public static boolean supportsMediaSession() {
        // grabMediaButtons needs this to be true, because MediaSession exists only from API 21.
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
                // The session is reused across grabs, so repeated grab calls keep a single
                // session. The application context keeps the session from holding a short-lived
                // activity.
                if (mediaSession == null) {
                    mediaSession = new MediaSession(context.getApplicationContext(), "Tasker");
                }
                if (newAPI) {
                    // Reports playing at position 0 and speed 1, with play/pause as the only
                    // action offered.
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

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    // Android points java.io.tmpdir at the app's cache folder.
    public static File getTempDir() {
        File dir = new File(System.getProperty("java.io.tmpdir", ""));
        // Null when the folder neither exists nor can be created.
        return ensureDir(dir) ? dir : null;
    }

    @SuppressWarnings("deprecation")
    public static Intent getRescanIntent() {
        return new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(getExternalFilesDir()));
    }

    // One shell word: each ' is closed, escaped and reopened, so it's becomes 'it'\''s'.
    public static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public static String quoteShellPath(String path) {
        return shellQuote(path);
    }

    // a.txt with ".zip" becomes a.txt.zip
    public static File withExtension(File file, String extension) {
        return new File(file.getPath() + extension);
    }

    public static File removeExtension(File file, String extension) {
        String path = file.getPath();
        // The suffix is removed only when the path ends with it: a.txt.zip with ".zip" gives
        // a.txt, and a.txt comes back unchanged.
        return path.endsWith(extension) ? new File(path.substring(0, path.length() - extension.length())) : file;
    }

    public static String[] toArray(List<?> items) {
        String[] array = new String[items.size()];
        for (int i = 0; i < array.length; i++) {
            // Each item goes through String.valueOf, so a null element becomes "null".
            array[i] = String.valueOf(items.get(i));
        }
        return array;
    }

    // Overwrites the whole file with random bytes, passes times.
    public static boolean shredFile(File file, int passes) {
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[8192];
        // "rws" writes content and metadata to storage on each write, so every pass is stored
        // before the next one overwrites it.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
            long length = raf.length();
            // A passes value of 0 or less writes nothing and still returns true.
            for (int pass = 0; pass < passes; pass++) {
                raf.seek(0);
                for (long done = 0; done < length; done += buffer.length) {
                    random.nextBytes(buffer);
                    // For example, a 20000-byte file is written in chunks of 8192, 8192 and 3616
                    // bytes; the last write is cut short so the file does not grow.
                    raf.write(buffer, 0, (int) Math.min(buffer.length, length - done));
                }
            }
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "shred " + file + ": " + e.getMessage());
            return false;
        }
    }

    // quiet: a failed start is not logged, for callers that try other intents next
    public static boolean startActivityChecked(Context context, Intent intent, boolean quiet) {
        // Unlike startActivitySafely, this adds no NEW_TASK flag, so with a non-Activity context
        // the intent must already carry it.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            if (!quiet) {
                TaskerLog.logWarning(TAG, "startActivity: " + intent + ": " + e.getMessage());
            }
            return false;
        }
    }

    // A proxy is a started activity of its own; "wait" tells it the service waits for its exit.
    public static void addProxyFlags(Intent intent, boolean waitResponse) {
        // NO_ANIMATION and EXCLUDE_FROM_RECENTS keep the proxy from showing a transition or an
        // entry in recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("wait", waitResponse);
    }

    public static String listToString(List<String> list) {
        // Null becomes "null"; otherwise the list's own form is used, such as [a, b].
        return list == null ? "null" : list.toString();
    }

    // The first number in the text, e.g. 2.5 from "about 2.5 kg"; null when it has none.
    public static Double extractDouble(String text) {
        // Digits are needed before any point, so ".5" yields 5 and "1e3" yields 1. text must not
        // be null.
        Matcher m = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(text);
        return m.find() ? Double.valueOf(m.group()) : null;
    }

    public static Long extractLong(String text) {
        // At most 18 digits, so the match always fits in a long; a 25-digit run yields its first
        // 18 digits.
        Matcher m = Pattern.compile("-?\\d{1,18}").matcher(text);
        return m.find() ? Long.valueOf(m.group()) : null;
    }

    public static String kphToMph(String kph) {
        Double d = parseDouble(kph);
        // Divides by 1.609344 km per mile: "100" gives about 62.137. Unparsable input gives null.
        return d == null ? null : String.valueOf(d / 1.609344);
    }

    public static String mphToKph(String mph) {
        Double d = parseDouble(mph);
        // Multiplies by the same factor: "60" gives about 96.56.
        return d == null ? null : String.valueOf(d * 1.609344);
    }

    public static String join(String[] items, String separator) {
        // The separator goes only between items: {"a", "b"} with ", " gives "a, b".
        return String.join(separator, items);
    }

    // The index of the first item the regex matches in full, or -1.
    public static int findMatchIndex(String regex, String[] items) {
        // The pattern is compiled once per call; an invalid regex throws PatternSyntaxException.
        Pattern p = Pattern.compile(regex);
        for (int i = 0; i < items.length; i++) {
            if (p.matcher(items[i]).matches()) {
                return i;
            }
        }
        return -1;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    // Mobile data on the default subscription; only one subscription is read here.
    public static boolean isDataEnabled(Context context, int subscriptionIndex) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isDataEnabled();
    }

    public static boolean systemSettingExists(ContentResolver cr, String name) {
        // Settings.System.getString returns null for an absent name, and that null is what marks
        // the setting as missing.
        return Settings.System.getString(cr, name) != null;
    }

    // The system setting's int value, -1 when it is missing or not a number.
    public static int getSettingInt(ContentResolver cr, String name) {
        return Settings.System.getInt(cr, name, -1);
    }

    // Asks the app's widgets to redraw, e.g. after the preferences they show changed.
    public static void refreshWidgets(Context context, boolean force, String caller) {
        TaskerLog.logDebug(TAG, caller + ": refresh widgets");
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static int sdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasScheme(Uri uri, String scheme) {
        // A null uri gives false. The comparison is case-sensitive, so "HTTP" does not match
        // "http".
        return uri != null && scheme.equals(uri.getScheme());
    }

    // A copy of the bundle; tag names the user in the log when there is nothing to copy.
    public static Bundle copyBundle(Bundle bundle, String tag) {
        if (bundle == null) {
            TaskerLog.logWarning(TAG, tag + ": copyBundle: no bundle");
            // The result is never null, so callers can put values into it directly.
            return new Bundle();
        }
        return new Bundle(bundle);
    }

    // Tells volume listeners in the app that a stream's volume changed.
    public static void notifyVolumeChanged(Context context, int stream) {
        // The action and extra are written as strings matching the platform's volume-change
        // broadcast; setPackage keeps delivery inside the app.
        Intent intent = new Intent("android.media.VOLUME_CHANGED_ACTION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream);
        context.sendBroadcast(intent);
    }

    public static void vibrateFor(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Zero and negative lengths are skipped, because createOneShot rejects them.
        // VibrationEffect needs API 26.
        if (vibrator != null && millis > 0) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    // wantColumn of the first row whose matchColumn is value, or null.
    public static String queryColumn(ContentResolver resolver, Uri uri, String matchColumn, String value, String wantColumn) {
        // The ? placeholder passes value as an argument instead of SQL text. try-with-resources
        // closes the cursor and accepts a null one. Any exception, such as an unknown column,
        // gives null.
        try (Cursor c = resolver.query(uri, new String[]{wantColumn}, matchColumn + "=?", new String[]{value}, null)) {
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } catch (Exception e) {
            TaskerLog.logWarning(TAG, "queryColumn " + uri + ": " + e.getMessage());
            return null;
        }
    }

    // The name's extension ("" when none), with its dot when withDot.
    public static String getExtension(String fileName, boolean withDot) {
        int dot = fileName.lastIndexOf('.');
        if (dot == -1) {
            return "";
        }
        // Only the last dot counts: "a.tar.gz" gives "gz", or ".gz" when withDot is set.
        return withDot ? fileName.substring(dot) : fileName.substring(dot + 1);
    }

    /**
     * The files in dir, sorted by path, with those of its subdirectories when subdirs, only audio
     * files (by extension) when audioOnly; at most max, depth counts how deep dir already is.
     */
    public static List<File> getFileList(File dir, boolean subdirs, boolean audioOnly, int max, int depth) {
        List<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries == null) {
            return files;
        }
        // Sorting a File array compares paths, so the listing order does not depend on the file
        // system.
        java.util.Arrays.sort(entries);
        for (File f : entries) {
            // Checked before each entry, so the list never exceeds max, and a max of 0 returns an
            // empty list.
            if (files.size() >= max) {
                break;
            }
            if (f.isDirectory()) {
                if (subdirs) {
                    // The subtree gets only the room that is left: with max 10 and 4 files so far,
                    // the subdirectory can add at most 6.
                    files.addAll(getFileList(f, true, audioOnly, max - files.size(), depth + 1));
                }
            } else if (!audioOnly || isAudioFile(f)) {
                files.add(f);
            }
        }
        return files;
    }

    private static boolean isAudioFile(File f) {
        // The extension is lowercased before the MimeTypeMap lookup, and only types starting with
        // "audio/" count.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(f.getName(), false).toLowerCase());
        return type != null && type.startsWith("audio/");
    }

    // The path with "." and ".." parts and doubled separators resolved; "" for null.
    public static String normalizePath(String path, boolean lowerCase) {
        if (path == null) {
            return "";
        }
        // normalize works on the text alone: "a/./b/../c" gives "a/c" without touching the disk,
        // and a leading ".." is kept. java.nio.file needs API 26.
        String normal = java.nio.file.Paths.get(path).normalize().toString();
        return lowerCase ? normal.toLowerCase() : normal;
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    // The MIME type from the file's extension, or "" when it is not known.
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot is looked up, lowercased: "song.MP3" looks up "mp3".
        String type = (dot == -1) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return (type == null) ? "" : type;
    }

    // True when some activity sends to the URI scheme, e.g. "sms".
    public static boolean hasAppFor(PackageManager pm, String scheme) {
        // Uri.parse("sms:") gives a URI with only the scheme. From API 30, the results include
        // only apps this app can see under package visibility rules.
        return !pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":")), 0).isEmpty();
    }

    // The VM's agent when asked for and set, else the app's own.
    public static String getUserAgent(boolean system) {
        String agent = system ? System.getProperty("http.agent") : null;
        // The fallback embeds Build.VERSION.RELEASE, the user-visible release string.
        return (agent == null) ? "TaskerM (Android " + Build.VERSION.RELEASE + ")" : agent;
    }

    // The charset a content type names, UTF-8 when it names none or an unknown one.
    public static Charset getCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                // Lowercasing first lets "Charset=" and "CHARSET=" match as well.
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        // substring(8) skips "charset=", and quotes and spaces are removed, so
                        // charset="utf-8" gives UTF-8. An illegal or unsupported name throws an
                        // IllegalArgumentException subclass, and the loop moves on to later parts.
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
        // Null is allowed, and a close error is dropped, so use this only where a failed close may
        // go unnoticed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String join(List<String> items) {
        // Items are joined by single spaces: [a, b] gives "a b".
        return String.join(" ", items);
    }

}
