/*
 * Sends the redirect request on the io scheduler and handles its outcome on the main scheduler. A
 * URL response goes to the results redirection use case, and callbacks are handled after that. A
 * failure goes to the error use case instead. The subscription is added to the injected composite
 * disposable, so clearing that disposable cancels a redirect that is still pending.
 */
package app.flow.redirect

import app.core.rx.RxJavaUtils
import app.errors.domain.usecases.ErrorUseCase
import app.results.domain.usecases.IdentificationResultsRedirectionUseCase
import app.results.domain.usecases.RedirectModelUseCase
import app.results.domain.usecases.callbacks.CallbacksHandlingUseCase
import com.gallaza.idenfysdk.core.networking.models.responseBodies.URLResponse
import io.reactivex.disposables.CompositeDisposable

class RedirectHandler(
    private val redirectModelUseCase: RedirectModelUseCase,
    private val compositeDisposable: CompositeDisposable,
    private val rxJavaUtils: RxJavaUtils,
    private val errorUseCase: ErrorUseCase,
    private val identificationResultsHandler: IdentificationResultsRedirectionUseCase,
    private val callbacksHandler: CallbacksHandlingUseCase
) : IdentificationRedirectAction {

    override fun executeRedirect() {
        compositeDisposable.add(redirectModelUseCase
            .redirectModel()
            .subscribeOn(rxJavaUtils.ioScheduler())
            .observeOn(rxJavaUtils.mainScheduler())
            .subscribe(
                { response: URLResponse ->
                    identificationResultsHandler.handleResponse(response)
                    // This runs only after handleResponse returns, and it is skipped entirely when
                    // the request fails.
                    callbacksHandler.handleCallbacks()
                }
            ) { throwable: Throwable ->
                errorUseCase.handleError(throwable)
            })
    }
}
