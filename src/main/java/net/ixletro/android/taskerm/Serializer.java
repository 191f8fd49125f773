/*
 * Passes task output through unchanged, so the broadcast carries the text exactly as given.
 */
package net.ixletro.android.taskerm;

/**
 * The form of task output sent to other apps in the task-complete broadcast: the text itself.
 */
public class Serializer {

    public static String serialize(String text) {
        return text;
    }
}
