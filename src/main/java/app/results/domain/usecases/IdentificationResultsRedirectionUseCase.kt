/*
 * handleResponse overwrites any earlier URL, so the last response wins; CallbacksHandlingUseCase
 * reads it from the same repository instance.
 */
package app.results.domain.usecases

import app.results.domain.repositories.IdentificationCallbacksRepository
import com.gallaza.idenfysdk.core.networking.models.responseBodies.URLResponse

/** Keeps the redirect URL with the callbacks data, so the caller receives it with the results. */
class IdentificationResultsRedirectionUseCase(
    private val callbacksRepository: IdentificationCallbacksRepository
) {

    fun handleResponse(response: URLResponse) {
        callbacksRepository.redirectUrl = response.url
    }
}
