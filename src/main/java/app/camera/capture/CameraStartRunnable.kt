package app.camera.capture

import android.os.Build

/**
 * Starts the CameraX session on API 21+.
 *  - [run]: if API >= L and the [FaceCameraSessionFragment.viewFinder] is ready, calls
 *    [FaceCameraSessionFragment.startCameraXSession]; otherwise it returns silently.
 */
internal class CameraStartRunnable(private val fragment: FaceCameraSessionFragment) : Runnable {
    override fun run() {
        // Below API 21, or before viewFinder exists, nothing starts and nothing here retries
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            fragment.viewFinder != null
        ) {
            fragment.startCameraXSession()
        }
    }
}
