/*
 * Gives the redirect flow one entry point to the results check and to session storage. It hands
 * out the checking use case's results subject and forwards retake steps to the session data store.
 */
package app.flow.redirect

import app.flow.session.data.StoreIdentificationSessionData
import app.results.domain.usecases.CheckingIdentificationResultsUseCase
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.identificationresults.domain.models.IdentificationResultsState
import io.reactivex.subjects.BehaviorSubject

class IdentificationResultsGateway(
    private val checkingUseCase: CheckingIdentificationResultsUseCase,
    private val storeSessionData: StoreIdentificationSessionData
) {

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a caller sees the
     * current results state as soon as it subscribes.
     */
    fun getResultsSubject(): BehaviorSubject<IdentificationResultsState> =
        checkingUseCase.resultsSubject()

    fun saveRetakeSteps(retakeSteps: RetakeSteps) {
        storeSessionData.storeRetakeSteps(retakeSteps)
    }
}
