/*
 * Results start as a default AutoIdentificationResponse, so the getter never returns null. Saving
 * replaces the whole object, and CallbacksHandlingUseCase reads it together with redirectUrl.
 */
package app.results.domain.repositories

import com.gallaza.gallazaSdk.identificationresults.data.models.AutoIdentificationResponse

/** What is handed back to the caller at the end, kept in memory. */
class IdentificationCallbacksRepository {

    private var results = AutoIdentificationResponse()

    /** Set from the redirect response; null when there was no redirect. */
    var redirectUrl: String? = null

    fun getIdentificationResults(): AutoIdentificationResponse = results

    fun saveIdentificationResults(results: AutoIdentificationResponse) {
        this.results = results
    }
}
