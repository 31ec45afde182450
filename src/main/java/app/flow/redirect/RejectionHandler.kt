/*
 * Rewrites the stored identification results with a FAILED status unless they are already
 * APPROVED, then saves them back.
 */
package app.flow.redirect

import app.results.domain.repositories.IdentificationCallbacksRepository
import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus
import com.gallaza.gallazaSdk.identificationresults.data.models.AutoIdentificationResponse

class RejectionHandler(
    private val callbacksRepository: IdentificationCallbacksRepository
) {

    fun setFailedIfNotApproved() {
        val results = callbacksRepository.getIdentificationResults()
        // Enum constants are single instances, so this identity check matches APPROVED exactly and
        // leaves approved results untouched.
        if (results.autoIdentificationStatus === AutoIdentificationStatus.APPROVED) return
        // Copy replaces the first constructor property with FAILED and keeps every other field as
        // it was read.
        val failedResults: AutoIdentificationResponse = results.copy(AutoIdentificationStatus.FAILED)
        callbacksRepository.saveIdentificationResults(failedResults)
    }
}
