/*
 * One state carries data and three singleton signals carry none; the base is not sealed, so a when
 * over these states needs an else branch.
 */
package app.liveness.state

/** What the face screen is to do after the liveness check. */
abstract class LivenessUiState

data class DefaultLivenessState(val isRunning: Boolean, val message: String?, val isFinished: Boolean) : LivenessUiState()

object StopCameraWithSuccess : LivenessUiState()

object StopCameraWithFailure : LivenessUiState()

object RestartFotoapparat : LivenessUiState()
