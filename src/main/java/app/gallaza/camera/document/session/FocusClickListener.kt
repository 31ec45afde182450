/*
 * Turns a tap on the camera view into a one-shot switch to Fotoapparat auto focus. A tap is
 * ignored unless isTapFocusArmed is set. The flag is cleared before the request, so repeated taps
 * do nothing until something sets it again, as AutoFocusTask does after requesting continuous
 * focus.
 */
package app.gallaza.camera.document.session

import android.view.View
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.firstAvailable

internal class FocusClickListener(private val fragment: DocumentCameraFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        if (!fragment.isTapFocusArmed.get()) return
        if (fragment.fotoapparat == null) return

        fragment.isTapFocusArmed.set(false)
        fragment.fotoapparat!!.currentParameters.whenDone(AutoFocusDoneListener(this))
    }

    class AutoFocusDoneListener(val task: FocusClickListener) : WhenDoneListener<CameraParameters> {
        override fun whenDone(parameters: CameraParameters?) {
            if (parameters == null) return

            if (parameters.focusMode != FocusMode.Auto) {
                if (task.fragment.fotoapparat != null) {
                    task.fragment.fotoapparat!!.updateConfiguration(UpdateConfiguration.builder()
                            .focusMode(firstAvailable(
                                    autoFocus()))
                            .build()
                    )

                    // Schedules the fragment's timeout runnable 3000 ms after the switch; when no
                    // runnable is set, nothing is posted.
                    task.fragment.timeoutRunnable?.let { task.fragment.handler.postDelayed(it, 3000) }
                }
            }
        }
    }

}
