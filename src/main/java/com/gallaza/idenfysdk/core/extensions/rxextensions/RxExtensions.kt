package com.gallaza.idenfysdk.core.extensions.rxextensions

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

/**
 * Resubscribes after an error up to [times] times, [delaySeconds] apart, then passes the error on.
 * [growingDelay]: when true the n-th retry waits n * [delaySeconds] instead of a fixed delay.
 */
fun <T> Observable<T>.retryWhenError(times: Int, delaySeconds: Long, growingDelay: Boolean): Observable<T> =
    retryWhen { errors ->
        errors.zipWith(Observable.range(1, times + 1), BiFunction { error: Throwable, attempt: Int -> error to attempt })
            .flatMap { (error, attempt) ->
                if (attempt > times) Observable.error<Long>(error)
                else Observable.timer(if (growingDelay) delaySeconds * attempt else delaySeconds, TimeUnit.SECONDS)
            }
    }
