/*
 * Every event method builds one line of text and hands it to write. write sends it to the app log
 * or appends it to the file with a timestamp. getIntent opens that same file in a viewer, so
 * FILE_NAME ties the writer and the viewer together.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.fenvolia.taskerm.util.FileUtils;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The run log: one line per task start, rejection or exit and per service start or stop. Lines
 * are appended to runlog.txt in the app's files dir, or written to the app log when pref
 * "runLogToConsole" is on.
 */
public class RunLog {

    public enum ServiceEvent {
        Start,
        Stop
    }

    private static final String FILE_NAME = "runlog.txt";
    private static final String PREF_TO_CONSOLE = "runLogToConsole";

    public static void logServiceEvent(Context context, SharedPreferences prefs, ServiceEvent event) {
        write(context, prefs, "Service " + event.name());
    }

    public static void logTask(Context context, SharedPreferences prefs, Task.RunStatus status, Task task) {
        // For example: "Task <status> <display name> exeID <code>", where the code is the task's
        // last result code.
        write(context, prefs, "Task " + status + " " + task.getDisplayName() + " exeID " + task.getLastResultCode());
    }

    public static void logTaskExit(Context context, SharedPreferences prefs, Task.RunStatus status, Task task) {
        // An exit is logged in the same form as any other task line.
        logTask(context, prefs, status, task);
    }

    private static void write(Context context, SharedPreferences prefs, String entry) {
        // Null prefs means the file is used.
        if (prefs != null && prefs.getBoolean(PREF_TO_CONSOLE, false)) {
            TaskerLog.logInfo("RunLog", entry);
            return;
        }
        // The time is the device's local time. Locale.US keeps the digits Latin in every locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The class lock keeps concurrent writers in this process from interleaving their lines.
        synchronized (RunLog.class) {
            // true opens the file in append mode, and the file is created if it is missing.
            try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
                writer.write(time + " " + entry + "\n");
            } catch (IOException e) {
                TaskerLog.logWarning("RunLog", "can't write run log: " + e.getMessage());
            }
        }
    }

    // Views the run log file in a text viewer.
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(context.getFilesDir(), FILE_NAME);
        // The viewer is given the Uri that FileUtils makes for the file and this intent, not a
        // file path.
        return intent.setDataAndType(FileUtils.getShareUriWithIntent(file, context, null, intent), "text/plain");
    }
}
