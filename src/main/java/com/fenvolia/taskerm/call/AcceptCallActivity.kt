package com.fenvolia.taskerm.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.TelecomManager
import net.ixletro.android.taskerm.TaskerLog

/**
 * Answers the ringing call from the foreground, where older platforms allow it, and closes.
 */
class AcceptCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            @Suppress("DEPRECATION")
            (getSystemService(Context.TELECOM_SERVICE) as TelecomManager).acceptRingingCall()
        } catch (e: SecurityException) {
            TaskerLog.logWarning("Call", "accept: " + e.message)
        }
        finish()
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, AcceptCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
