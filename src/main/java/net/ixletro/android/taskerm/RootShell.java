/*
 * Starts one shell process and starts a reader thread each for its output and error streams. It
 * writes the commands and a final "exit" to the shell's input and closes it, then waits for the
 * shell to end. The order matters: the readers run before and during the writing, so a shell that
 * prints a lot can't stall on a full pipe. The collected lists are complete only once both readers
 * have been joined, which happens only on a normal exit.
 */
package net.ixletro.android.taskerm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands in a shell of their own, "su" for root and "sh" otherwise: the commands go to
 * the shell's input, its output and error lines are collected.
 */
public class RootShell {

    private static final String TAG = "RootShell";

    /**
     * The shell's exit code (the last command's), or -1 when it could not start, ran past
     * timeoutMs (0 or less: no limit) or was interrupted. out and err may be null.
     */
    public static int exec(boolean asRoot, long timeoutMs, String[] commands, List<String> out, List<String> err) {
        Process process;
        try {
            process = new ProcessBuilder(asRoot ? "su" : "sh").start();
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "can't start shell: " + e.getMessage());
            return -1;
        }
        // The readers start before any command is written, so output that fills the pipe can't
        // block the shell while input is still being sent.
        Thread outReader = collect(process.getInputStream(), out);
        Thread errReader = collect(process.getErrorStream(), err);
        // Closing the writer at the end of this block ends the shell's input after "exit".
        try (Writer writer = new OutputStreamWriter(process.getOutputStream())) {
            for (String command : commands) {
                writer.write(command + "\n");
            }
            // "exit" ends the shell after the last command, so the exit code is that command's.
            writer.write("exit\n");
        } catch (IOException e) {
            TaskerLog.logWarning(TAG, "shell input: " + e.getMessage());
        }
        try {
            // With no limit, waitFor blocks until the shell ends. Any int is at least MIN_VALUE,
            // so done is then always true.
            boolean done = (timeoutMs > 0) ? process.waitFor(timeoutMs, TimeUnit.MILLISECONDS) : process.waitFor() >= Integer.MIN_VALUE;
            if (!done) {
                TaskerLog.logWarning(TAG, "timeout after " + timeoutMs + "ms");
                // The readers are not joined on timeout. They end on their own once the destroyed
                // process's streams close.
                process.destroyForcibly();
                return -1;
            }
            // Joining makes out and err complete before the exit code is returned.
            outReader.join();
            errReader.join();
            return process.exitValue();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // The interrupt flag is set again so the caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static Thread collect(InputStream stream, List<String> lines) {
        // Lines are added in the order they are read. With a null list the stream is still
        // drained, so the shell never blocks on it.
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (lines != null) {
                        // Locking the list lets out and err be the same list, with both readers
                        // adding to it.
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                }
            } catch (IOException ignored) {
                // the shell was destroyed
            }
        }, "shell reader");
        reader.start();
        return reader;
    }
}
