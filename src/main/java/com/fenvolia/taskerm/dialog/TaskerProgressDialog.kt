/*
 * Wraps an indeterminate ProgressDialog and dismisses it on the main thread.
 */
package com.fenvolia.taskerm.dialog

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/** A spinning wait dialog with a message; dismiss() may come from any thread. */
class TaskerProgressDialog private constructor(private val dialog: ProgressDialog) {

    fun dismiss() {
        // Posted to the main looper so callers on any thread may dismiss; the isShowing check
        // makes a repeated call do nothing.
        Handler(Looper.getMainLooper()).post { if (dialog.isShowing) dialog.dismiss() }
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun create(context: Context, messageResId: Int): TaskerProgressDialog =
            TaskerProgressDialog(ProgressDialog.show(context, null, context.getString(messageResId), true))
    }
}
