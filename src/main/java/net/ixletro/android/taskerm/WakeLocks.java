/*
 * Keeps at most one wake lock per caller tag in a static map, with a second map recording whether
 * each lock is partial. Both maps change together under the monitor of locks, so partial has an
 * entry exactly when locks does. acquire creates or swaps a lock, and release drops both entries.
 * A registered lock that the system no longer holds counts as enabled but not held, which is how
 * isEnabled differs from isHeld.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

/**
 * Wake locks held by tag. A lock is partial (CPU only) or, when a task must keep the device
 * fully awake, a screen lock.
 */
public class WakeLocks {

    /**
     * Keyed by the caller's tag; the platform sees that tag prefixed with "taskerm:".
     */
    private static final Map<String, PowerManager.WakeLock> locks = new HashMap<>();
    private static final Map<String, Boolean> partial = new HashMap<>();

    /**
     * wakeScreen turns the screen on as the lock is taken (screen locks only). An existing lock of
     * the same kind is kept; one of the other kind is replaced.
     */
    @SuppressWarnings("deprecation")
    public static void acquire(Context context, String tag, boolean isPartial, boolean wakeScreen) {
        synchronized (locks) {
            PowerManager.WakeLock old = locks.get(tag);
            // A lock that is still held and of the same kind is reused, so repeated calls do
            // nothing. A lock that is no longer held, or is of the other kind, falls through and
            // is rebuilt.
            if (old != null && old.isHeld() && partial.get(tag) == isPartial)
                return;
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.w(tag, "wakelock: no power manager");
                return;
            }
            int flags = isPartial ? PowerManager.PARTIAL_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;
            if (wakeScreen && !isPartial)
                flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
            PowerManager.WakeLock lock = pm.newWakeLock(flags, "taskerm:" + tag);
            // Without reference counting, a single release frees the lock.
            lock.setReferenceCounted(false);
            lock.acquire();
            // The new lock is held before the old one goes, so the device cannot sleep in between.
            if (old != null && old.isHeld())
                old.release();
            locks.put(tag, lock);
            partial.put(tag, isPartial);
            Log.i(tag, "wakelock acquired, partial: " + isPartial);
        }
    }

    public static void release(Context context, String tag) {
        synchronized (locks) {
            // Entries are removed even when the system has already dropped the lock, so isEnabled
            // turns false after any release.
            PowerManager.WakeLock lock = locks.remove(tag);
            partial.remove(tag);
            if (lock != null && lock.isHeld()) {
                lock.release();
                Log.i(tag, "wakelock released");
            }
        }
    }

    public static boolean isHeld(String tag) {
        synchronized (locks) {
            PowerManager.WakeLock lock = locks.get(tag);
            return lock != null && lock.isHeld();
        }
    }

    /**
     * True when a lock is registered under tag, even if the system has dropped it.
     */
    public static boolean isEnabled(String tag) {
        synchronized (locks) {
            return locks.containsKey(tag);
        }
    }

    /**
     * Switches the lock under tag between partial and screen, keeping it held.
     */
    public static void setEnabled(Context context, String tag, boolean isPartial) {
        acquire(context, tag, isPartial, false);
    }
}
