/*
 * Provides the IO scheduler and a main-thread scheduler built on a Handler.
 * completableOnMainOrAction uses them to either run a block at once or post it, depending on the
 * thread that subscribes.
 */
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

    /**
     * lazy delays creating the Handler until the first main-thread task is posted.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Each task goes through mainHandler.post, so it runs later on the main looper and never
     * inline.
     */
    private val MAIN_SCHEDULER: Scheduler = Schedulers.from(Executor { mainHandler.post(it) })

    // Runs runnable on the main thread when subscribed.
    @JvmStatic
    fun completableOnMainRunnable(runnable: Runnable): Completable =
        Completable.fromRunnable(runnable).subscribeOn(MAIN_SCHEDULER)
}

/**
 * A Completable that runs block on the main thread: directly when subscribed there, otherwise
 * posted to it.
 */
fun completableOnMainOrAction(block: () -> Unit): Completable =
    Completable.defer {
        // Because of defer, the thread is checked at subscribe time, so one Completable works from
        // any thread.
        if (Looper.myLooper() == Looper.getMainLooper()) Completable.fromAction(block)
        else RxSchedulers.completableOnMainRunnable(Runnable(block))
    }
