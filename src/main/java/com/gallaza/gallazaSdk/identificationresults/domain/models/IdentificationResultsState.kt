/*
 * Carries either the results or the failure of a results fetch. finishIdentification acts on the
 * first state only: it saves Received results and sends Failed to its error handling.
 */
package com.gallaza.gallazaSdk.identificationresults.domain.models

import com.gallaza.gallazaSdk.identificationresults.data.models.AutoIdentificationResponse

/** Outcome of fetching the identification results. */
sealed class IdentificationResultsState {

    data class Received(val results: AutoIdentificationResponse) : IdentificationResultsState()

    data class Failed(val throwable: Throwable) : IdentificationResultsState()
}
