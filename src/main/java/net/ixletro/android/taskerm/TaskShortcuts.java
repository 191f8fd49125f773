/*
 * Rebuilds the launcher's dynamic shortcuts from the shortcut slots kept in Settings, reading
 * slots 0, 1, 2 and so on until one returns null. Each slot that names a task becomes a shortcut
 * that opens Main with the task's name as an extra.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's launcher shortcuts: one for each shortcut slot that names a task, opening that task
 * in the editor.
 */
public class TaskShortcuts {

    // The flag is the caller's; the shortcuts are rebuilt at once either way.
    public static void update(Context context, boolean flag) {
        // ShortcutManager exists from API 25 on, so older systems get no shortcuts.
        if (Build.VERSION.SDK_INT < 25) {
            return;
        }
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        String task;
        // Null ends the scan. An empty slot is skipped but still uses its number, so slot 2 keeps
        // the id "task2" even when slot 1 is empty.
        for (int slot = 0; (task = Settings.getShortcutTask(context, slot)) != null; slot++) {
            if (task.isEmpty()) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).setClass(context, Main.class).putExtra(Main.EXTRA_TASK_NAME, task);
            shortcuts.add(new ShortcutInfo.Builder(context, "task" + slot).setShortLabel(task).setIntent(intent).build());
        }
        // Replaces the whole dynamic set, so a slot emptied since the last call loses its
        // shortcut.
        context.getSystemService(ShortcutManager.class).setDynamicShortcuts(shortcuts);
    }
}
