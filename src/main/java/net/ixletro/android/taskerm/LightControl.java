/*
 * Drives kernel LED devices by writing a number to the brightness file of a named directory under
 * /sys/class/leds. Callers check a name with isValid before passing it to set.
 */
package net.ixletro.android.taskerm;

import android.util.Log;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hardware lights by name, as the kernel lists them under /sys/class/leds.
 */
public class LightControl {

    private static final File LEDS_DIR = new File("/sys/class/leds");

    private static File brightnessFile(String name) {
        return new File(new File(LEDS_DIR, name), "brightness");
    }

    public static boolean isValid(String name) {
        // Names containing '/' are refused so the path cannot leave the LED's own directory, and
        // canWrite confirms this process may write the file.
        return name != null && name.length() > 0 && name.indexOf('/') < 0 && brightnessFile(name).canWrite();
    }

    public static void set(String name, int value) {
        // try-with-resources closes the writer even when the write fails.
        try (FileWriter w = new FileWriter(brightnessFile(name))) {
            w.write(String.valueOf(value));
        } catch (IOException e) {
            // Failures are only logged, so the caller gets no signal that the light stayed
            // unchanged.
            Log.w("E", "light " + name + ": " + e.getMessage());
        }
    }
}
