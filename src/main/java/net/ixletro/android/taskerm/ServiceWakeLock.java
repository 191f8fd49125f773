/*
 * Static pass-through to WakeLocks for the service's lock: both methods forward by tag, so a
 * release names the lock by the same tag given to acquire.
 */
package net.ixletro.android.taskerm;

import android.content.Context;

/**
 * The wake lock the service holds while it works, from the start request until it is destroyed.
 */
public class ServiceWakeLock {

    public static void acquire(Context context, String tag, boolean isPartial, boolean wakeScreen) {
        WakeLocks.acquire(context, tag, isPartial, wakeScreen);
    }

    public static void releaseWakeLock(Context context, String tag) {
        WakeLocks.release(context, tag);
    }
}
