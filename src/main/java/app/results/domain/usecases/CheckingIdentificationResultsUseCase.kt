/*
 * The caller passes a CompositeDisposable, and disposing it cancels a request still in flight. The
 * request runs on ioScheduler and is observed on mainScheduler. Success and failure both arrive as
 * onNext, so the subject never terminates and later checks can still publish. As a
 * BehaviorSubject, it replays the latest state to new subscribers.
 */
package app.results.domain.usecases

import app.api.ApiService
import app.core.rx.RxJavaUtils
import app.flow.auth.AuthTokenSource
import com.gallaza.gallazaSdk.identificationresults.domain.models.IdentificationResultsState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

/** Fetches the identification results for the token and publishes them through [resultsSubject]. */
class CheckingIdentificationResultsUseCase(
    private val apiService: ApiService,
    private val authTokenSource: AuthTokenSource,
    private val rxJavaUtils: RxJavaUtils
) {

    private val resultsSubject = BehaviorSubject.create<IdentificationResultsState>()

    fun resultsSubject(): BehaviorSubject<IdentificationResultsState> = resultsSubject

    fun checkIdentificationResults(compositeDisposable: CompositeDisposable) {
        compositeDisposable.add(
            apiService.getIdentificationResults(authTokenSource.createAuthTokenRequest())
                .subscribeOn(rxJavaUtils.ioScheduler())
                .observeOn(rxJavaUtils.mainScheduler())
                .subscribe({ results ->
                    resultsSubject.onNext(IdentificationResultsState.Received(results))
                }, { throwable ->
                    resultsSubject.onNext(IdentificationResultsState.Failed(throwable))
                })
        )
    }
}
