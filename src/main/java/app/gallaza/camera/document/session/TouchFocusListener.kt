/*
 * Turns a finger lift on the viewFinder into a CameraX autofocus request at that point.
 */
package app.gallaza.camera.document.session

import android.view.MotionEvent
import android.view.View
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.SurfaceOrientedMeteringPointFactory

internal class TouchFocusListener(private val fragment: DocumentCameraFragment) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Consuming the down event is what lets the view receive the matching up event.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_UP -> {
                // Sized to the viewFinder, so a tap at (540, 960) on a 1080x1920 view becomes the
                // centre point (0.5, 0.5).
                val factory = SurfaceOrientedMeteringPointFactory(
                        fragment.viewFinder!!.width.toFloat(), fragment.viewFinder!!.height.toFloat()
                )
                val autoFocusPoint = factory.createPoint(event.x, event.y)
                try {
                    fragment.camera?.cameraControl?.let {
                        val action = FocusMeteringAction.Builder(autoFocusPoint, FocusMeteringAction.FLAG_AF)
                                .run {
                                    // Keeps focus locked at the tapped point instead of letting
                                    // CameraX cancel it after its default duration.
                                    disableAutoCancel()
                                    build()
                                }
                        it.startFocusAndMetering(action)
                    }

                } catch (e: CameraInfoUnavailableException) {

                }

                return true
            }
            else -> return false
        }
    }

}
