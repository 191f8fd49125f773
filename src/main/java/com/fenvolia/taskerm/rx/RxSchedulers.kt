package com.fenvolia.taskerm.rx

import android.os.Handler
import android.os.Looper
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

object RxSchedulers {

    @JvmField
    val IO_SCHEDULER: Scheduler = Schedulers.io()

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val MAIN_SCHEDULER: Scheduler = Schedulers.from(Executor { mainHandler.post(it) })

    // Runs runnable on the main thread when subscribed.
    @JvmStatic
    fun completableOnMainRunnable(runnable: Runnable): Completable =
        Completable.fromRunnable(runnable).subscribeOn(MAIN_SCHEDULER)
}
