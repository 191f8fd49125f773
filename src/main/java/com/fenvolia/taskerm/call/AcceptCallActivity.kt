/*
 * Opens a short-lived activity that fakes a headset-hook press to answer a call: launch starts it
 * from any context, and onCreate broadcasts the press and then finishes at once.
 */
package com.fenvolia.taskerm.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import net.ixletro.android.taskerm.TaskerLog

/**
 * Answers a ringing call below Android 8, where only a headset-hook press does it: the
 * activity shows over the lock screen, sends the press as an ordered broadcast and closes.
 */
class AcceptCallActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        // Down then up, in that order, so receivers get one whole press.
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val press = Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK))
            // Only receivers that hold that permission get the broadcast.
            sendOrderedBroadcast(press, "android.permission.CALL_PRIVILEGED")
        }
        TaskerLog.logInfo("AcceptCall", "headset hook sent")
        finish()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            // NEW_TASK is needed when context isn't an activity, such as a service; NO_HISTORY
            // keeps the finished activity out of the back stack.
            context.startActivity(
                Intent(context, AcceptCallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
            )
        }
    }
}
