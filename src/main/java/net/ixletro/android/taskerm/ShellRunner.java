package net.ixletro.android.taskerm;

import android.os.Bundle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.io.File;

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
     * Runs command through sh (su when root), waits up to timeoutMs and returns its exit code, -1
     * when it could not run or timed out. Without wait it returns 0 once started.
     */
    public static int runCommand(boolean wait, long timeoutMs, String command, boolean root) {
        return runCommandWithOutput(wait, timeoutMs, new String[]{command}, null, null, root);
    }

    // The commands run one after another in one shell; out and err, when given, get its lines.
    public static int runCommandWithOutput(boolean wait, long timeoutMs, String[] commands, List<String> out, List<String> err, boolean root) {
        try {
            Process process = new ProcessBuilder(root ? "su" : "sh").start();
            StringBuilder script = new StringBuilder();
            for (String command : commands) {
                script.append(command).append('\n');
            }
            process.getOutputStream().write(script.append("exit\n").toString().getBytes());
            process.getOutputStream().close();
            if (!wait) {
                return 0;
            }
            Thread outReader = readLines(process.getInputStream(), out);
            Thread errReader = readLines(process.getErrorStream(), err);
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroy();
                TaskerLog.logWarning("Shell", "timeout after " + timeoutMs + "ms: " + commands[0]);
                return -1;
            }
            outReader.join();
            errReader.join();
            return process.exitValue();
        } catch (IOException | InterruptedException e) {
            TaskerLog.logWarning("Shell", commands[0] + ": " + e.getMessage());
            return -1;
        }
    }

    private static Thread readLines(InputStream stream, List<String> lines) {
        Thread t = new Thread(() -> {
            List<String> read = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    read.add(line);
                }
            } catch (IOException ignored) {
            }
            if (lines != null) {
                synchronized (lines) {
                    lines.addAll(read);
                }
            }
        });
        t.start();
        return t;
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

}
