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

    /**
     * Runs command (as root through su when asRoot) and returns its exit code, or -1 when it could
     * not run or did not end within timeoutMs. Without wait it returns 0 once started.
     */
    public static int runCommand(boolean asRoot, long timeoutMs, String command, boolean wait) {
        try {
            Process p = new ProcessBuilder(asRoot ? "su" : "sh", "-c", command).redirectErrorStream(true).start();
            if (!wait) {
                return 0;
            }
            if (!p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                p.destroy();
                return -1;
            }
            return p.exitValue();
        } catch (Exception e) {
            TaskerLog.logWarning("Shell", "runCommand: " + e.getMessage());
            return -1;
        }
    }
}
