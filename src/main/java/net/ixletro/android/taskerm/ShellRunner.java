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
}
