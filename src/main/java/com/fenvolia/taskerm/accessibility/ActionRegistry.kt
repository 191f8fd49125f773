/*
 * Runs a global accessibility action inside a Single, once polling shows that the app's
 * accessibility service is connected.
 */
package com.fenvolia.taskerm.accessibility

import android.content.Context
import io.reactivex.Single
import net.ixletro.android.taskerm.MyAccessibilityService

/** Global accessibility actions run once the app's accessibility service is connected. */
object ActionRegistry {

    private const val CONNECT_TIMEOUT_MS = 10_000L

    // Waits up to 10 s for the service; an error when it doesn't connect.
    @JvmStatic
    fun runAccessibilityAction(context: Context, action: Int): Single<Boolean> = Single.fromCallable {
        val end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
        // Polls every 100 ms, so there are at most about 100 checks before the 10,000 ms deadline;
        // the sleep blocks whichever thread subscribes.
        while (!MyAccessibilityService.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
        }
        // Checked again after the loop because the deadline may pass with the service still
        // disconnected.
        if (!MyAccessibilityService.isConnected()) {
            throw IllegalStateException("accessibility service not connected")
        }
        MyAccessibilityService.runGlobalAction(action)
    }
}
