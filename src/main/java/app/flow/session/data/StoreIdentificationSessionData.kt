/*
 * Both values change only through the store methods; isSessionStarted only goes from false to
 * true, and retakeSteps stays null until first stored.
 */
package app.flow.session.data

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps

/** Session facts kept in memory for later steps of the flow. */
class StoreIdentificationSessionData {

    var isSessionStarted: Boolean = false
        private set

    var retakeSteps: RetakeSteps? = null
        private set

    fun storeSessionStarted() {
        isSessionStarted = true
    }

    fun storeRetakeSteps(retakeSteps: RetakeSteps) {
        this.retakeSteps = retakeSteps
    }
}
