package app.camera.capture

import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider

import app.camera.helpers.usecases.CameraUseCases

import com.google.common.util.concurrent.ListenableFuture

/**
 * Builds the CameraX preview, analysis and capture use cases and binds them to the fragment's lifecycle.
 * Falls back to [FaceCameraSessionFragment.bindCameraProvider] when no analysis executor is available
 * or when binding fails.
 */
internal class CameraBinder(
    private val fragment: FaceCameraSessionFragment,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val targetResolution: Size,
    private val aspectRatio: Int,
    private val rotation: Int,
    private val cameraSelector: CameraSelector
) : Runnable {
    override fun run() {
        // get() blocks until the provider is ready. A provider that fails to initialise goes to
        // the fallback binding with no provider to unbind.
        val cameraProvider = try { cameraProviderFuture.get() } catch (e: Exception) { return fragment.bindCameraProvider(null) }

        try {
            fragment.preview = CameraUseCases.buildPreview(
                targetResolution, aspectRatio, rotation
            )
            fragment.preview!!.setSurfaceProvider(fragment.viewFinder?.surfaceProvider)

            // Analysis needs an executor to run the analyser on. Without one, the fragment binds
            // the provider its own way.
            if (fragment.cameraSessionViewModel.executor != null) {
                val imageAnalysis = CameraUseCases.buildImageAnalysis(
                    targetResolution,
                    aspectRatio,
                    rotation
                )
                imageAnalysis.setAnalyzer(
                    fragment.cameraSessionViewModel.executor!!,
                    fragment.customFaceImageAnalyser
                )

                fragment.imageAnalysis = imageAnalysis
                fragment.imageCapture = CameraUseCases.buildImageCapture(aspectRatio, rotation)

                // Clears any earlier binding so that preview, analysis and capture are bound
                // together as one set.
                cameraProvider.unbindAll()
                fragment.camera = cameraProvider.bindToLifecycle(
                    fragment, cameraSelector, fragment.preview!!, fragment.imageAnalysis!!, fragment.imageCapture!!
                )
            } else {
                fragment.bindCameraProvider(cameraProvider)
            }
        } catch (e: Throwable) {
            // Any failure while building or binding the use cases falls back to the fragment's
            // binding with the same provider.
            fragment.bindCameraProvider(cameraProvider)
        }
    }
}
