/*
 * When run, asks Fotoapparat for its current camera parameters and, once they arrive, requests
 * continuous picture focus, or continuous video focus where picture focus is unsupported, and then
 * arms tap focus. The task only reads the fragment's fotoapparat and sets its isTapFocusArmed
 * flag, which FocusClickListener consumes, so arming happens only after the continuous mode has
 * been requested.
 */
package app.gallaza.camera.document.session

import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.continuousFocusVideo
import io.fotoapparat.selector.firstAvailable

internal class AutoFocusTask(private val fragment: DocumentCameraFragment) : Runnable {

    override fun run() {
        // A null fotoapparat makes the whole run a no-op.
        val currentParameters = fragment.fotoapparat?.currentParameters

        currentParameters?.whenAvailable(FocusParametersListener(this))
    }

    internal class FocusParametersListener(private val task: AutoFocusTask) : Function1<CameraParameters?, Unit> {

        override fun invoke(parameters: CameraParameters?) {
            applyContinuousFocus(parameters)
        }

        fun applyContinuousFocus(parameters: CameraParameters?) {
            if (parameters != null
                && (parameters.focusMode != FocusMode.ContinuousFocusPicture
                        || parameters.focusMode != FocusMode.ContinuousFocusVideo)
            ) {
                if (task.fragment.fotoapparat != null) {
                    task.fragment.fotoapparat!!.updateConfiguration(UpdateConfiguration.builder()
                            .focusMode(firstAvailable(
                                    continuousFocusPicture(), continuousFocusVideo()
                            ))
                            .build()
                    )

                    // Lets FocusClickListener act on the next tap.
                    task.fragment.isTapFocusArmed.set(true)
                }
            }
        }
    }
}
