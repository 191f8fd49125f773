package net.ixletro.android.taskerm;

import android.util.Log;

/**
 * The app's log. Every line goes to android.util.Log under tag "Tasker", prefixed with the caller's
 * sub-tag ("E" for the execute service, "Kid" for the launcher...). The short names are aliases of
 * the log* methods.
 */
public class TaskerLog {

    private static final String TAG = "Tasker";

    private static void write(int priority, String subTag, String message, Throwable t) {
        String line = subTag + ": " + message;
        if (t != null) {
            line = line + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, line);
    }

    public static boolean isLogging() {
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

    public static void w(String subTag, String message) {
        logWarning(subTag, message);
    }

    // debug when isDebug, verbose otherwise
    public static void logDebugIf(String subTag, boolean isDebug, String message) {
        write(isDebug ? Log.DEBUG : Log.VERBOSE, subTag, message, null);
    }
}
