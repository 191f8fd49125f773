/*
 * Lets editor actions check that named tasks, scenes and scene elements exist, fetch a task and
 * refresh lock state, without depending on how the data is stored.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

/** The data as the editor actions look tasks up in it. */
public interface ArgContext {

    boolean hasTask(String name);

    // The stored task with that name, or null.
    Task getTask(String name);

    // Recomputes which tasks are locked through their project.
    void updateLocks(PackageManager pm);

    boolean hasScene(String name);

    // A scene with "locked" set keeps out of the editor while the code lock is on.
    boolean isSceneLocked(String name);

    boolean hasElement(String sceneName, String elementName, boolean ignoreCase);
}
