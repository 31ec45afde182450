/*
 * Starts the identification session on the server at most once per stored user details. If the
 * details already mark a session as started, only the local start is recorded. Otherwise the flag
 * is set first. Then the start request is sent with the given token on the io scheduler, retrying
 * on error, and the start is recorded on the main thread once it succeeds. An error that survives
 * the retries goes to the error use case.
 */
package app.flow.redirect

import app.api.ApiService
import app.core.rx.RxJavaUtils
import app.errors.domain.usecases.ErrorUseCase
import app.flow.session.data.StoreIdentificationSessionData
import app.flow.settings.IdentificationUserDetailsService
import com.gallaza.idenfysdk.core.extensions.rxextensions.retryWhenError
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import io.reactivex.disposables.CompositeDisposable

class SessionStarter(
    private val apiService: ApiService,
    private val identificationUserDetailsService: IdentificationUserDetailsService,
    private val gallazaErrorUseCase: ErrorUseCase,
    private val storeIdentificationSessionData: StoreIdentificationSessionData,
    private val rxJavaUtils: RxJavaUtils
) {

    fun startSession(authToken: String, compositeDisposable: CompositeDisposable) {
        // Session was already started earlier: only record it, no new request
        if (!identificationUserDetailsService.isSessionNotStarted()) {
            storeIdentificationSessionData.storeSessionStarted()
            return
        }
        // The flag is set before the request is sent, so a second call while the request is in
        // flight takes the early branch. A request that finally fails still leaves the flag set.
        identificationUserDetailsService.markSessionsStarted()
        val authTokenRequest = AuthTokenRequest(authToken)
        // The caller supplies the disposable, so disposing it cancels the request together with
        // any retries still to come.
        compositeDisposable.add(
            apiService.startSessionObservable(authTokenRequest).retryWhenError(
                5,
                1L,
                false
            )
                .subscribeOn(rxJavaUtils.ioScheduler())
                .observeOn(rxJavaUtils.mainScheduler())
                .subscribe({
                    storeIdentificationSessionData.storeSessionStarted()
                }, { throwable ->
                    gallazaErrorUseCase.handleError(throwable)
                })
        )
    }
}
