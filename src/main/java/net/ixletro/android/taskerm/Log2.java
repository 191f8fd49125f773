/*
 * Passes each logging call through unchanged to the TaskerLog method of the same name.
 */
package net.ixletro.android.taskerm;

public class Log2 {

    public static void logInfo(String subTag, String message) {
        TaskerLog.logInfo(subTag, message);
    }

    public static void logWarning(String subTag, String message) {
        TaskerLog.logWarning(subTag, message);
    }

    public static void logError(String subTag, String message) {
        TaskerLog.logError(subTag, message);
    }

    public static void logErrorIf(String subTag, boolean isError, String message) {
        TaskerLog.logErrorIf(subTag, isError, message);
    }

    public static void logDebugIf(String subTag, boolean isDebug, String message) {
        TaskerLog.logDebugIf(subTag, isDebug, message);
    }
}
