package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

/** The document screen's CameraX use cases. */
object CameraSelectorHolder {
    fun createImageCapture(resolution: Size, displayRotation: Int, lensFacing: Int): ImageCapture =
        ImageCapture.Builder().setTargetResolution(resolution).setTargetRotation(displayRotation).build()

    fun createImageAnalysis(resolution: Size, displayRotation: Int, lensFacing: Int): ImageAnalysis =
        ImageAnalysis.Builder()
            .setTargetResolution(resolution)
            .setTargetRotation(displayRotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

    fun createPreview(displayRotation: Int, lensFacing: Int): Preview =
        Preview.Builder().setTargetRotation(displayRotation).build()
}
