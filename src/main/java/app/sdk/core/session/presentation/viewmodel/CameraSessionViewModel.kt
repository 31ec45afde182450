/*
 * Keeps one camera screen's choices: whether CameraX runs the camera, its executor and how it
 * takes photos. It also works out which CameraX aspect ratio suits the screen.
 */
package app.sdk.core.session.presentation.viewmodel

import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.core.AspectRatio
import androidx.lifecycle.AndroidViewModel
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import java.util.concurrent.ExecutorService
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** The camera state of one camera screen: whether CameraX runs it, and its analysis executor. */
class CameraSessionViewModel(application: Application) : AndroidViewModel(application) {
    /** True while CameraX, not Fotoapparat, runs the camera. */
    var isCameraXEnabled = false
    /**
     * Null until a screen assigns one.
     */
    var executor: ExecutorService? = null
    /**
     * Starts with the ImageCapture use case.
     */
    var cameraXPhotoTakingType = CameraXPhotoTakingType.USE_CASE

    /** CameraX needs a camera that camera2 reports. */
    fun isCameraXAvailable(): Boolean =
        (getApplication<Application>().getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            .cameraIdList.isNotEmpty()

    /** The CameraX aspect ratio nearest to the screen's. */
    fun computeAspectRatio(width: Int, height: Int): Int {
        // Long side over short side, so portrait and landscape give the same ratio; for example,
        // 1080x1920 gives about 1.78.
        val ratio = max(width, height).toDouble() / min(width, height)
        // Picks the closer of 4:3 (1.33) and 16:9 (1.78): 1.78 gives 16:9, 1080x1440 gives 1.33
        // and 4:3, and a tie goes to 4:3.
        return if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
    }
}
