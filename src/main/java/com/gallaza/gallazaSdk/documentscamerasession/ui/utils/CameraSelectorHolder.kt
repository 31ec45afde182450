/*
 * Builds new CameraX use cases for the document screen: capture at a target resolution and
 * rotation, analysis through the builder the face screen shares, and a rotated preview.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import android.util.Size
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import app.camera.helpers.usecases.CameraUseCases

/** The document screen's CameraX use cases. */
object CameraSelectorHolder {
    /**
     * Resolution and rotation are targets; CameraX picks the nearest size the camera supports.
     */
    fun createImageCapture(resolution: Size, displayRotation: Int, lensFacing: Int): ImageCapture =
        ImageCapture.Builder().setTargetResolution(resolution).setTargetRotation(displayRotation).build()

    /** The same analysis as the face screen's, which sizes it by the resolution alone. */
    fun createImageAnalysis(resolution: Size, displayRotation: Int, lensFacing: Int): ImageAnalysis =
        CameraUseCases.buildImageAnalysis(resolution, AspectRatio.RATIO_DEFAULT, displayRotation)

    /**
     * Only the rotation is set, so CameraX chooses the preview's size.
     */
    fun createPreview(displayRotation: Int, lensFacing: Int): Preview =
        Preview.Builder().setTargetRotation(displayRotation).build()
}
