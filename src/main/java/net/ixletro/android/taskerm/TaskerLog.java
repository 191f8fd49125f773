/*
 * Writes the app's log lines through one private write method that every public level and alias
 * leads to. write joins the sub-tag, message and any stack trace into one string for
 * android.util.Log.println. It drops lines below WARN while the shared enabled flag is off.
 * applySettings sets that flag from preferences, and appendLogEntry also builds a run's visible
 * log text with red error lines.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.content.SharedPreferences;

/**
 * The app's log. Every line goes to android.util.Log under tag "Tasker", prefixed with the caller's
 * sub-tag ("E" for the execute service, "Kid" for the launcher...). The short names are aliases of
 * the log* methods.
 */
public class TaskerLog {

    private static final String TAG = "Tasker";

    private static void write(int priority, String subTag, String message, Throwable t) {
        // Log priorities rise VERBOSE, DEBUG, INFO, WARN, ERROR, so while disabled only WARN and
        // above get through.
        if (!enabled && priority < Log.WARN) {
            return;
        }
        String line = subTag + ": " + message;
        if (t != null) {
            // The trace joins the message in one println call, so its lines stay together in the
            // log.
            line = line + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, line);
    }

    public static boolean isLogging() {
        // Asks android.util.Log about the tag, not the enabled flag, so the two can differ.
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static void logDebug(String subTag, String message) {
        write(Log.DEBUG, subTag, message, null);
    }

    public static void logInfo(String subTag, String message) {
        write(Log.INFO, subTag, message, null);
    }

    public static void logWarning(String subTag, String message) {
        write(Log.WARN, subTag, message, null);
    }

    public static void logError(String subTag, String message) {
        write(Log.ERROR, subTag, message, null);
    }

    public static void logErrorThrowable(String subTag, String message, Throwable t) {
        write(Log.ERROR, subTag, message, t);
    }

    // error when isError, info otherwise
    public static void logOutcome(String subTag, boolean isError, String message) {
        // With isError false the line goes at INFO, which the enabled flag can drop.
        write(isError ? Log.ERROR : Log.INFO, subTag, message, null);
    }

    public static void debug(String subTag, String message) {
        logDebug(subTag, message);
    }

    public static void info(String subTag, String message) {
        logInfo(subTag, message);
    }

    public static void i(String subTag, String message) {
        logInfo(subTag, message);
    }

    public static void log(String subTag, String message) {
        logInfo(subTag, message);
    }

    public static void warn(String subTag, String message) {
        logWarning(subTag, message);
    }

    public static void error(String subTag, String message) {
        logError(subTag, message);
    }

    public static void exception(String subTag, String message, Throwable t) {
        logErrorThrowable(subTag, message, t);
    }

    public static void logException(String subTag, String message, Throwable t) {
        logErrorThrowable(subTag, message, t);
    }

    public static void logThrowable(String subTag, String message, Throwable t) {
        logErrorThrowable(subTag, message, t);
    }

    public static void logErrorIf(String subTag, boolean isError, String message) {
        logOutcome(subTag, isError, message);
    }

    // The intent on one line; withExtras adds a line per extra.
    public static void logIntentDetails(String subTag, Intent intent, boolean withExtras) {
        // Every line here goes at INFO, so with the flag off nothing of the intent is written.
        logInfo(subTag, intent.toString());
        Bundle extras = intent.getExtras();
        if (withExtras && extras != null) {
            for (String key : extras.keySet()) {
                logInfo(subTag, "  extra " + key + ": " + extras.get(key));
            }
        }
    }

    // skip leading frames are left out of the trace
    public static void logStackTrace(String subTag, int skip, Throwable t) {
        StringBuilder trace = new StringBuilder(t.toString());
        StackTraceElement[] frames = t.getStackTrace();
        // A negative skip counts as 0, and a skip past the last frame leaves only the exception
        // line. Example: 5 frames with skip 2 writes frames 2 to 4.
        for (int i = Math.max(0, skip); i < frames.length; i++) {
            trace.append("\n  at ").append(frames[i]);
        }
        // Passed without the Throwable so write doesn't add the full trace a second time.
        write(Log.ERROR, subTag, trace.toString(), null);
    }

    // off: only warnings and errors are written ("leEnle" in the default preferences)
    private static volatile boolean enabled = true;

    public static void applySettings(SharedPreferences prefs) {
        // A missing key keeps logging on.
        enabled = prefs.getBoolean("leEnle", true);
    }

    public static void w(String subTag, String message) {
        logWarning(subTag, message);
    }

    public static void e(String subTag, String message) {
        logError(subTag, message);
    }

    // debug when isDebug, verbose otherwise
    public static void logDebugIf(String subTag, boolean isDebug, String message) {
        // VERBOSE lines are dropped while the flag is off.
        write(isDebug ? Log.DEBUG : Log.VERBOSE, subTag, message, null);
    }

    /**
     * Adds message as a new line of a run's log entry, and logs it; level 2 marks an error line,
     * shown in red.
     */
    public static void appendLogEntry(Context context, SpannableStringBuilder entry, int level, String subTag, String message) {
        // Puts a newline only between entries, never before the first.
        if (entry.length() > 0) {
            entry.append('\n');
        }
        int start = entry.length();
        entry.append(message);
        if (level == 2) {
            // The span covers just this message, and EXCLUSIVE_EXCLUSIVE keeps text appended later
            // from turning red. Example: entry "a" plus error "bad" gives "a\nbad" with red on 2
            // to 5.
            entry.setSpan(new ForegroundColorSpan(Color.RED), start, entry.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Any level other than 2 goes to the system log at INFO.
        write(level == 2 ? Log.ERROR : Log.INFO, subTag, message, null);
    }
}
