/*
 * Network calls subscribe on ioScheduler and results are observed on mainScheduler, as
 * CheckingIdentificationResultsUseCase does.
 */
package app.core.rx

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The schedulers the flow uses; open so tests can substitute their own. */
open class RxJavaUtils {

    open fun ioScheduler(): Scheduler = Schedulers.io()

    open fun mainScheduler(): Scheduler = AndroidSchedulers.mainThread()
}
