package net.ixletro.android.taskerm;

import android.os.Bundle;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
     * Runs command through "su -c" (root) or "sh -c", output discarded. With wait it returns the
     * exit code, or -1 when the command can't start or runs past timeoutMs (it is then killed);
     * without wait, 0 once it started.
     */
    public static int runCommand(boolean root, long timeoutMs, String command, boolean wait) {
        try {
            Process p = new ProcessBuilder(root ? "su" : "sh", "-c", command)
                    .redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null"))
                    .start();
            if (!wait) {
                return 0;
            }
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroy();
                TaskerLog.logWarning("ShellRunner", "timeout after " + timeoutMs + "ms: " + command);
                return -1;
            }
            return p.exitValue();
        } catch (IOException e) {
            TaskerLog.logWarning("ShellRunner", command + ": " + e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
