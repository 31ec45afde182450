package app.camera.capture

import android.os.Handler
import android.util.Log

import androidx.lifecycle.Observer

import app.liveness.state.DefaultLivenessState
import app.liveness.state.LivenessUiState
import app.liveness.state.RestartFotoapparat
import app.liveness.state.StopCameraWithFailure
import app.liveness.state.StopCameraWithSuccess

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper

/**
 * Reacts to liveness UI state changes.
 *  - [onChanged]: if sdk logging is FULL logs the state; on StopCameraWithSuccess shows the mask, stops the camera,
 *    stops it again after a short pause, finishes the flow after 1s and resets the state;
 *    on StopCameraWithFailure shows the mask and reports the face liveness error to the main view model;
 *    on RestartFotoapparat re-enables the take-picture button, hides the mask,
 *    restarts the Fotoapparat preview and resets the state.
 */
internal class LivenessStateObserver(
    val fragment: FaceCameraSessionFragment
) : Observer<LivenessUiState> {
    override fun onChanged(state: LivenessUiState?) {
        // Null states are ignored entirely.
        if (state != null) {
            // State changes are logged only when sdk logging is FULL.
            if (fragment.gallazaMainViewModel.gallazaSettings.sdkLogging == GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.FULL) {
                Log.d(
                    GallazaSDKLoggingSettings.GallazaSDKLoggingConstants.gallazaLivenessFeatureLogging,
                    "liveness UI state: $state"
                )
            }

            when (state) {
                is StopCameraWithSuccess -> {
                    fragment.applyLivenessMaskVisible(true)
                    fragment.fotoapparat?.stop()
                    // Second stop 400ms after the first. It goes through a new Handler on the
                    // current looper, not delayHandler.
                    Handler().postDelayed(
                        StopCameraRunnable(this), 400L
                    )
                    // Finishing at 1000ms comes after the second stop at 400ms.
                    fragment.delayHandler.postDelayed(FinishActivityRunnable(this), 1000L)
                    // Resetting to the default state stops this branch from running again if the
                    // state is delivered again.
                    fragment.livenessesViewModel.uiState().setValue(DefaultLivenessState(false, null, false))
                }

                is StopCameraWithFailure -> {
                    fragment.applyLivenessMaskVisible(true)
                    // The error message lookup needs an activity, so nothing is posted without
                    // one. The state is not reset in this branch.
                    if (fragment.activity != null) {
                        fragment.gallazaMainViewModel.postError(
                            GallazaError(
                                GallazaErrorResponse(
                                    ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER,
                                    ErrorsHelper.getErrorMessageFromIdentifier(
                                        fragment.activity!!,
                                        ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER
                                    )
                                ),
                                true,
                                1200
                            )
                        )
                    }
                }

                is RestartFotoapparat -> {
                    // Controls are restored before the preview restarts. The reset afterwards
                    // prevents a repeated restart.
                    fragment.takePictureButton?.isEnabled = true
                    fragment.applyLivenessMaskVisible(false)
                    fragment.startFotoapparat(true)
                    fragment.livenessesViewModel.uiState().setValue(DefaultLivenessState(false, null, false))
                }
            }
        }
    }
}
