package com.fenvolia.taskerm.rx

import io.reactivex.Completable
import net.ixletro.android.taskerm.TaskerLog

/**
 * Runs work off the calling thread, on the IO scheduler.
 */
object RxRunner {

    @JvmStatic
    fun post(runnable: Runnable) {
        Completable.fromRunnable(runnable)
            .subscribeOn(RxSchedulers.IO_SCHEDULER)
            .subscribe({}, { TaskerLog.logErrorThrowable("RxRunner", "post", it) })
    }
}
