/*
 * Delivers any posted object to the subscribers that filter for its class, through one shared
 * subject. There is no replay, so an event posted before a subscription is never seen by it.
 */
package com.fenvolia.taskerm.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * App-wide events: whoever subscribes to the subject gets each event posted after subscribing.
 */
object EventBusRx {

    /**
     * toSerialized lets post be called from several threads at once.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()

    // The first event of type, within timeoutMs; empty when none comes.
    @JvmStatic
    fun <T : Any> waitFor(type: Class<T>, timeoutMs: Long): T? =
        subject.ofType(type).timeout(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            .onErrorResumeNext(Observable.empty()).blockingFirst(null)

    @JvmStatic
    fun post(event: Any) {
        subject.onNext(event)
    }

    /**
     * Emits only the events that are instances of type.
     */
    @JvmStatic
    fun <T> events(type: Class<T>): Observable<T> = subject.ofType(type)
}
