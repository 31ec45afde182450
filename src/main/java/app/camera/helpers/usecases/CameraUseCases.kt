/*
 * Builds the three CameraX use cases with one shared target rotation. Preview and ImageCapture are
 * sized by aspect ratio, ImageAnalysis by a target resolution.
 */
package app.camera.helpers.usecases

import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

/** The face screen's CameraX use cases. */
object CameraUseCases {
    fun buildPreview(targetResolution: Size, aspectRatio: Int, rotation: Int): Preview =
        Preview.Builder().setTargetAspectRatio(aspectRatio).setTargetRotation(rotation).build()

    /**
     * With STRATEGY_KEEP_ONLY_LATEST, frames arriving while the analyser still holds an image are
     * dropped, and it next receives the newest one.
     */
    fun buildImageAnalysis(targetResolution: Size, aspectRatio: Int, rotation: Int): ImageAnalysis =
        ImageAnalysis.Builder()
            .setTargetResolution(targetResolution)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

    fun buildImageCapture(aspectRatio: Int, rotation: Int): ImageCapture =
        ImageCapture.Builder().setTargetAspectRatio(aspectRatio).setTargetRotation(rotation).build()
}
