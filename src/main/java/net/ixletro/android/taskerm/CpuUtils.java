/*
 * Reads and writes the cpufreq files of one CPU index. read returns a file's whitespace-separated
 * words and write replaces a file's content. The availability checks and applyGovernorAndFreqs are
 * built on these two and turn I/O failures into logged false results.
 */
package net.ixletro.android.taskerm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * CPU governor and frequencies, through the kernel's cpufreq files of one CPU.
 */
public class CpuUtils {

    /**
     * A CPU index is joined under this root, e.g. cpu 2 and "scaling_governor" give
     * /sys/devices/system/cpu/cpu2/cpufreq/scaling_governor.
     */
    private static File root = new File("/sys/devices/system/cpu");

    private static File file(int cpu, String name) {
        return new File(root, "cpu" + cpu + "/cpufreq/" + name);
    }

    private static String[] read(int cpu, String name) {
        try {
            // For example "performance powersave\n" gives ["performance", "powersave"]; an empty
            // file gives one empty word.
            return new String(Files.readAllBytes(file(cpu, name).toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
        } catch (IOException e) {
            TaskerLog.logWarning("CPU", "read " + name + ": " + e.getMessage());
            return new String[0];
        }
    }

    private static boolean write(int cpu, String name, String value) {
        // FileWriter truncates the file and then writes the text. A value the kernel rejects
        // surfaces as an IOException on write or close, and both are caught below.
        try (FileWriter w = new FileWriter(file(cpu, name))) {
            w.write(value);
            return true;
        } catch (IOException e) {
            TaskerLog.logWarning("CPU", "write " + name + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean isGovernorAvailable(int cpu, String governor, boolean logMissing) {
        boolean ok = Arrays.asList(read(cpu, "scaling_available_governors")).contains(governor);
        if (!ok && logMissing) {
            TaskerLog.logWarning("CPU", "cpu" + cpu + ": no governor " + governor);
        }
        return ok;
    }

    public static boolean isFreqAvailable(int cpu, int freq) {
        // The match is by text, so freq has to equal a listed value exactly, e.g. 1800000 for a
        // listed "1800000".
        return Arrays.asList(read(cpu, "scaling_available_frequencies")).contains(String.valueOf(freq));
    }

    // The maximum goes first when raising the minimum above the old maximum would fail.
    public static boolean applyGovernorAndFreqs(int cpu, String governor, int min, int max) {
        // The && chain stops at the first failed write and keeps the earlier writes; e.g. a
        // refused maximum leaves the new governor set and the minimum untouched.
        return write(cpu, "scaling_governor", governor)
                && write(cpu, "scaling_max_freq", String.valueOf(max))
                && write(cpu, "scaling_min_freq", String.valueOf(min));
    }
}
