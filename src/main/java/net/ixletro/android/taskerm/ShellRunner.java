/*
 * Runs shell commands, as root through su or not, either inline through RootShell.exec or on a
 * thread per run id. Background runs use two static maps, each locked on itself: runs holds the
 * live thread for an id, and results holds the finished Bundle until takeResult removes it. A
 * background thread drops its own entry from runs, stores its result, and only then calls
 * kickWorkThread, so the woken service finds it through hasResult. stopAll also discards results
 * not yet taken.
 */
package net.ixletro.android.taskerm;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.io.File;
import android.content.Context;
import android.text.TextUtils;

/**
 * Shell runs by id. A finished run leaves its result bundle ("res" exit code, "out" and "err"
 * line lists) until the service takes it.
 */
public class ShellRunner {

    /**
     * Live background threads by run id; an entry is put before its thread starts, so the thread's
     * own removal never comes before the entry exists.
     */
    private static final Map<Integer, Thread> runs = new HashMap<>();
    private static final Map<Integer, Bundle> results = new HashMap<>();

    public static boolean hasResult(int id) {
        synchronized (results) {
            return results.containsKey(id);
        }
    }

    /**
     * Returns null when the id has no stored result; a result can be taken only once, since taking
     * removes it.
     */
    public static Bundle takeResult(int id) {
        synchronized (results) {
            return results.remove(id);
        }
    }

    /**
     * Each map is locked on its own in turn, never both at once, here and in the run thread alike.
     */
    public static void stopAll() {
        synchronized (runs) {
            for (Thread t : runs.values())
                t.interrupt();
            runs.clear();
        }
        synchronized (results) {
            results.clear();
        }
    }

    /**
     * Runs command (as root through su when asRoot), waits up to timeoutMs and returns its exit
     * code, -1 when it could not run or timed out.
     */
    public static int runCommand(boolean asRoot, long timeoutMs, String command, boolean waitForShell) {
        // Passes null for both output lists, so the command's lines are discarded and only the
        // exit code comes back.
        return runCommandWithOutput(asRoot, timeoutMs, new String[]{command}, null, null, waitForShell);
    }

    // The commands run one after another in one shell; out and err, when given, get its lines.
    public static int runCommandWithOutput(boolean asRoot, long timeoutMs, String[] commands, List<String> out, List<String> err, boolean waitForShell) {
        TaskerLog.logInfo(TAG, "run root: " + asRoot + " timeout: " + timeoutMs + " wait for shell: " + waitForShell + ": " + TextUtils.join("; ", commands));
        return RootShell.exec(asRoot, timeoutMs, commands, out, err);
    }

    // su on the path, which rooted devices have.
    public static boolean haveRoot() {
        // Checks each PATH directory for an executable su: with PATH "/sbin:/system/bin" it tries
        // /sbin/su, then /system/bin/su, and returns true at the first hit; an unset PATH gives
        // false.
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(":")) {
                if (new java.io.File(dir, "su").canExecute()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final String TAG = "ShellRunner";

    public static void stopThread(int id) {
        synchronized (runs) {
            // remove returns null for an unknown or already finished id, and nothing is
            // interrupted then.
            Thread t = runs.remove(id);
            if (t != null)
                t.interrupt();
        }
    }

    /**
     * The command as the helper runs it; null when there is nothing to run.
     */
    public static String convertEasyCommand(Context context, boolean asRoot, String command) {
        // Trims first, so whitespace-only text gives null and "  ls  " gives "ls"; command itself
        // must not be null, since trim is called on it.
        return TextUtils.isEmpty(command.trim()) ? null : command.trim();
    }

    /**
     * Runs commands on a thread of their own under id; the result is kept for takeResult, and
     * the service is woken to take it.
     */
    public static void runBackground(ExecuteService service, int id, boolean asRoot, int timeoutMs, boolean wantStdout, boolean wantStderr, String[] commands, boolean waitForShell) {
        // Both lists always exist but are passed on only when wanted, so the Bundle carries "out"
        // and "err" only for the streams asked for.
        Thread thread = new Thread(() -> {
            ArrayList<String> out = new ArrayList<>();
            ArrayList<String> err = new ArrayList<>();
            int res = runCommandWithOutput(asRoot, timeoutMs, commands, wantStdout ? out : null, wantStderr ? err : null, waitForShell);
            Bundle result = new Bundle();
            result.putInt("res", res);
            if (wantStdout)
                result.putStringArrayList("out", out);
            if (wantStderr)
                result.putStringArrayList("err", err);
            // The run is dropped from runs before its result is published, so once results holds
            // the id it no longer counts as running.
            synchronized (runs) {
                runs.remove(id);
            }
            synchronized (results) {
                results.put(id, result);
            }
            // The service is woken last, after the result is stored, so the result is there when
            // it looks.
            service.kickWorkThread();
        }, "shell " + id);
        synchronized (runs) {
            runs.put(id, thread);
        }
        thread.start();
    }

}
