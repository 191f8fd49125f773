/*
 * Runs runnables on the IO scheduler and logs their failures instead of throwing them, and shows
 * errors in a dialog on the main thread through completableOnMainOrAction.
 */
package com.fenvolia.taskerm.rx

import io.reactivex.Completable
import net.ixletro.android.taskerm.TaskerLog

/**
 * Runs work off the calling thread, on the IO scheduler.
 */
object RxRunner {

    @JvmStatic
    fun post(runnable: Runnable) {
        // The caller has already returned when the runnable throws, so its exception goes to the
        // log.
        Completable.fromRunnable(runnable)
            .subscribeOn(RxSchedulers.IO_SCHEDULER)
            .subscribe({}, { TaskerLog.logErrorThrowable("RxRunner", "post", it) })
    }
}

// Runs block off the calling thread.
fun runInBackground(block: () -> Unit) = RxRunner.post(Runnable(block))

// Shows the error's message in an alert, on the main thread.
fun android.content.Context.showAlertDialogForResult(error: Throwable) {
    // Building the dialog needs the main thread. subscribe starts the work, which runs at once
    // when already on that thread.
    completableOnMainOrAction {
        android.app.AlertDialog.Builder(this)
            .setTitle(net.ixletro.android.taskerm.R.string.word_error)
            .setMessage(error.message ?: error.toString())
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }.subscribe()
}
