/*
 * Evaluates the Test actions, with one static nested class per kind. Each has an evaluate method
 * that switches on type and reads one fact from the system, the package manager, contacts, files
 * or the running tasks. Results go back as TestResult.of for one value, list for several, none
 * when there is nothing to report, and skip for a type the kind does not have. Lookup failures
 * such as an unknown host or package are thrown to the caller instead of caught here.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Test actions (341-349); each reads the type-th thing of its kind about the test value.
 */
public class TestDispatch {

    /** 0 connection type ("wifi", "mobile"..., "none"), 1 addresses of the host named. */
    public static class NetTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Bundle vars) throws UnknownHostException {
            switch (type) {
                case 0:
                    // With no active network this gives null, which is reported like a
                    // disconnected one, as "none".
                    NetworkInfo info = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // Locale.ROOT keeps the lower-casing the same in every locale, so "WIFI"
                    // always becomes "wifi" and never gets a dotless i.
                    return TestResult.of(info == null || !info.isConnected() ? "none" : info.getTypeName().toLowerCase(Locale.ROOT));
                case 1:
                    List<String> addresses = new ArrayList<>();
                    for (InetAddress address : InetAddress.getAllByName(value.trim())) {
                        addresses.add(address.getHostAddress());
                    }
                    return TestResult.list(addresses);
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /** 0 whether music plays, 1 the position in seconds of the player the service plays. */
    public static class MediaTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Object musicLock, MediaPlayer player, boolean sideEffects, Bundle vars) {
            switch (type) {
                case 0:
                    return TestResult.of(String.valueOf(((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()));
                case 1:
                    // Held while the player is read; the caller passes the lock that goes with
                    // this player.
                    synchronized (musicLock) {
                        // Milliseconds are cut to whole seconds, so 65900 gives "65"; no player
                        // gives none.
                        return player == null ? TestResult.none() : TestResult.of(String.valueOf(player.getCurrentPosition() / 1000));
                    }
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /** Of the package named: 0 its label, 1 its version name; 2 all installed packages. */
    public static class AppTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Bundle vars, String toList) throws PackageManager.NameNotFoundException {
            PackageManager pm = service.getPackageManager();
            switch (type) {
                case 0:
                    // An unknown package throws NameNotFoundException to the caller instead of
                    // giving none.
                    return TestResult.of(pm.getApplicationLabel(pm.getApplicationInfo(value.trim(), 0)).toString());
                case 1:
                    return TestResult.of(pm.getPackageInfo(value.trim(), 0).versionName);
                case 2:
                    List<String> packages = new ArrayList<>();
                    for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                        packages.add(info.packageName);
                    }
                    // Sorted by package name, so the order doesn't depend on the package
                    // manager's.
                    Collections.sort(packages);
                    return TestResult.list(packages);
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /** 0 the length of the text, 1 its words. */
    public static class TextTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Bundle vars) {
            switch (type) {
                case 0:
                    // The length of the untrimmed value in UTF-16 units, so "  ab " gives 5.
                    return TestResult.of(String.valueOf(value.length()));
                case 1:
                    String trimmed = value.trim();
                    // Trimmed first so split gives no empty leading word: "  a  b " gives [a, b].
                    // A blank value gives an empty list, where split would give one empty string.
                    return TestResult.list(trimmed.isEmpty() ? new ArrayList<String>() : Arrays.asList(trimmed.split("\\s+")));
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /** Of the number: 0 its formatted form, 1 the name of the contact that has it. */
    public static class PhoneContactTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Bundle vars) {
            switch (type) {
                case 0:
                    // The country of the default locale, such as "US", decides the formatting.
                    return TestResult.of(PhoneNumberUtils.formatNumber(value.trim(), Locale.getDefault().getCountry()));
                case 1:
                    // Uri.encode keeps the number a single path segment even with characters such
                    // as "#" or "/".
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(value.trim()));
                    // try-with-resources closes the cursor, and skips close when query returns
                    // null.
                    try (Cursor c = service.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                        // Only the first matching contact's name is given.
                        return c != null && c.moveToFirst() ? TestResult.of(c.getString(0)) : TestResult.none();
                    }
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /**
     * Of the file: 0 its type ("file", "dir"), 1 its size in bytes, 2 its modification time in
     * seconds. A missing file gives nothing. With useShell the file is read by stat (as root with
     * useRoot), for files the app can't see itself.
     */
    public static class FileTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, File file, boolean sideEffects, boolean useShell, boolean useRoot, Bundle vars) {
            String[] info = null;
            if (useShell) {
                List<String> out = new ArrayList<>();
                // %F gives the file type, %s the size and %Y the modification time in seconds,
                // joined by |. A non-zero exit or no output leaves info null.
                if (ShellRunner.runCommandWithOutput(useRoot, 10000, new String[]{"stat -c '%F|%s|%Y' " + Utils.shellQuote(file.getPath())}, out, null, false) == 0 && !out.isEmpty()) {
                    info = out.get(0).split("\\|");
                    // Everything but "directory", a symbolic link as well, is reported as "file".
                    info[0] = info[0].equals("directory") ? "dir" : "file";
                }
            } else if (file.exists()) {
                // Same field order as the stat output. lastModified is in milliseconds, so
                // dividing by 1000 gives seconds like %Y.
                info = new String[]{file.isDirectory() ? "dir" : "file", String.valueOf(file.length()), String.valueOf(file.lastModified() / 1000)};
            }
            if (type < 0 || type > 2) {
                return TestResult.skip(task, type);
            }
            // Fewer than three fields counts as no file. Otherwise type 0, 1 or 2 indexes the
            // type, size or time directly.
            return info == null || info.length < 3 ? TestResult.none() : TestResult.of(info[type]);
        }
    }

    /** 0 the running tasks, 1 whether the task named runs. */
    public static class TaskerTest {
        public static TestResult evaluate(ExecuteService service, Task caller, String task, int type, String value, Bundle vars) {
            switch (type) {
                case 0:
                    return TestResult.list(ExecuteService.getRunningTasks());
                case 1:
                    // The value is trimmed and must equal a running entry exactly, case included.
                    return TestResult.of(String.valueOf(ExecuteService.getRunningTasks().contains(value.trim())));
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /** 0 orientation ("portrait", "landscape"), 1 density in dpi, 2 size "widthxheight". */
    public static class DisplayTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Bundle vars) {
            DisplayMetrics metrics = service.getResources().getDisplayMetrics();
            switch (type) {
                case 0:
                    // Anything other than landscape, an undefined orientation included, is
                    // reported as portrait.
                    boolean landscape = service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    return TestResult.of(landscape ? "landscape" : "portrait");
                case 1:
                    return TestResult.of(String.valueOf(metrics.densityDpi));
                case 2:
                    // Width comes first, as the current configuration gives it, for example
                    // 1080x2340.
                    return TestResult.of(metrics.widthPixels + "x" + metrics.heightPixels);
                default:
                    return TestResult.skip(task, type);
            }
        }
    }

    /** 0 Android version, 1 API level, 2 "maker model", 3 seconds since boot. */
    public static class SystemTest {
        public static TestResult evaluate(ExecuteService service, String task, int type, String value, Bundle vars) {
            switch (type) {
                case 0:
                    return TestResult.of(Build.VERSION.RELEASE);
                case 1:
                    return TestResult.of(String.valueOf(Build.VERSION.SDK_INT));
                case 2:
                    return TestResult.of(Build.MANUFACTURER + " " + Build.MODEL);
                case 3:
                    // elapsedRealtime counts deep sleep too; the result is cut to whole seconds.
                    return TestResult.of(String.valueOf(SystemClock.elapsedRealtime() / 1000));
                default:
                    return TestResult.skip(task, type);
            }
        }
    }
}
