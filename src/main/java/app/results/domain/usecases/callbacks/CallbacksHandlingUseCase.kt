/*
 * Both values are read at call time, so results and the redirect URL must be stored first;
 * otherwise deliver gets the default results and a null URL.
 */
package app.results.domain.usecases.callbacks

import app.results.domain.repositories.IdentificationCallbacksRepository
import com.gallaza.gallazaSdk.identificationresults.data.models.AutoIdentificationResponse

/** Hands the stored results and redirect URL (null if none) to [deliver]. */
class CallbacksHandlingUseCase(
    private val callbacksRepository: IdentificationCallbacksRepository,
    private val deliver: (AutoIdentificationResponse, String?) -> Unit
) {

    fun handleCallbacks() {
        deliver(callbacksRepository.getIdentificationResults(), callbacksRepository.redirectUrl)
    }
}
