package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

/** The data as the editor actions look tasks up in it. */
public interface ArgContext {

    boolean hasTask(String name);

    // The stored task with that name, or null.
    Task getTask(String name);

    // Recomputes which tasks are locked through their project.
    void updateLocks(PackageManager pm);
}
