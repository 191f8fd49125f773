package net.ixletro.android.taskerm;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

/**
 * Shell runs by id. A finished run leaves its result bundle ("res" exit code, "out" and "err"
 * line lists) until the service takes it.
 */
public class ShellRunner {

    private static final Map<Integer, Thread> runs = new HashMap<>();
    private static final Map<Integer, Bundle> results = new HashMap<>();

    /**
     * Runs the command (through su when asRoot) and waits up to timeoutMs; the exit code, or -1
     * when it could not run or did not finish in time.
     */
    public static int runCommand(boolean asRoot, long timeoutMs, String command, boolean logOutput) {
        try {
            ProcessBuilder pb = asRoot ? new ProcessBuilder("su", "-c", command) : new ProcessBuilder("sh", "-c", command);
            Process p = pb.redirectErrorStream(true).start();
            if (!p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                p.destroy();
                TaskerLog.logWarning("Shell", command + ": timeout");
                return -1;
            }
            if (logOutput) {
                TaskerLog.logInfo("Shell", new String(readAll(p.getInputStream()), "UTF-8"));
            }
            return p.exitValue();
        } catch (Exception e) {
            TaskerLog.logWarning("Shell", command + ": " + e.getMessage());
            return -1;
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        return in.readAllBytes();
    }

    // su on the path, which rooted devices have.
    public static boolean haveRoot() {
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

    public static boolean hasResult(int id) {
        synchronized (results) {
            return results.containsKey(id);
        }
    }

    public static Bundle takeResult(int id) {
        synchronized (results) {
            return results.remove(id);
        }
    }

    public static void stopAll() {
        synchronized (runs) {
            for (Thread t : runs.values())
                t.interrupt();
            runs.clear();
        }
    }
}
