/*
 * Connects the face step to the liveness module. requestCheck stores the module's answer for a
 * token. startLiveness turns the module's outcome into a camera state for the screen. finishFlow
 * ends the identification through the main view model. Both LiveData holders are written with
 * setValue, so every call here, including the liveness outcome callback, has to run on the main
 * thread.
 */
package app.sdk.core.liveness

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import app.liveness.state.DefaultLivenessState
import app.liveness.state.LivenessUiState
import app.liveness.state.RestartFotoapparat
import app.liveness.state.StopCameraWithFailure
import app.liveness.state.StopCameraWithSuccess
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import com.gallaza.idenfyliveness.GallazaLiveness
import com.gallaza.idenfyliveness.Result

/** Runs the liveness module for the face step and tells the screen what follows from it. */
class LivenessesViewModel : ViewModel() {
    /**
     * Holds the module's answer from requestCheck; the call runs synchronously and its return
     * value replaces whatever was held before.
     */
    val livenessResult = MutableLiveData<Result<*>>()
    /**
     * Starts in the default state with every flag false; startLiveness replaces it, and the
     * outcome callback replaces it again with a stop or restart state.
     */
    private val state = MutableLiveData<LivenessUiState>(DefaultLivenessState(false, null, false))

    /**
     * Hands out the mutable holder itself, so observers can also write to it.
     */
    fun uiState(): MutableLiveData<LivenessUiState> = state

    fun requestCheck(token: String) {
        livenessResult.value = GallazaLiveness.requestCheck(token)
    }

    fun startLiveness(activity: FragmentActivity) {
        // Set before the module starts, so the screen sees the switch before any outcome can
        // arrive.
        state.value = DefaultLivenessState(true, null, false)
        GallazaLiveness.start(activity) { outcome ->
            state.value = when (outcome) {
                // Only PASSED and RETRY have their own states; any other outcome stops the camera
                // as a failure.
                GallazaLiveness.Outcome.PASSED -> StopCameraWithSuccess
                GallazaLiveness.Outcome.RETRY -> RestartFotoapparat
                else -> StopCameraWithFailure
            }
        }
    }

    fun finishFlow(activity: FragmentActivity?, successful: Boolean) {
        // With no activity the call does nothing.
        activity ?: return
        // Gets the view model scoped to the activity, the same instance the activity holds, so
        // this ends the shared flow; finishIdentification ignores every call after the first.
        ViewModelProviders.of(activity).get(GallazaMainViewModel::class.java).finishIdentification(successful)
    }
}
