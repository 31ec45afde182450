/*
 * Builds the CameraX capture, preview and analysis use cases, stores each on the fragment and
 * binds them to the camera chosen by cameraSelector. Every failure path ends in
 * handleCameraXError, which receives the provider once it has been obtained.
 */
package app.gallaza.camera.document.session

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraSelectorHolder

internal class CameraBindTask(
        private val fragment: DocumentCameraFragment,
        private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        private val resolution: Size,
        private val displayRotation: Int,
        private val lensFacing: Int,
        private val cameraSelector: CameraSelector
): Runnable {

    /**
     * Blocks on the provider future; if that fails there is no provider yet, so the error handler
     * receives null.
     */
    override fun run() {
        // Used to bind the lifecycle of cameras to the lifecycle owner
        val cameraProvider = try { cameraProviderFuture.get() } catch (e: Exception) { return fragment.handleCameraXError(null) }

        try {
            fragment.imageCapture = CameraSelectorHolder.createImageCapture(resolution, displayRotation, lensFacing)

            fragment.preview = CameraSelectorHolder.createPreview(displayRotation, lensFacing)
            fragment.preview!!.setSurfaceProvider(fragment.viewFinder?.surfaceProvider)

            // The analyser needs the view model's executor to run on; without one the bind is
            // abandoned and treated as an error.
            if (fragment.cameraSessionViewModel.executor != null) {
                val imageAnalysis = CameraSelectorHolder.createImageAnalysis(resolution, displayRotation, lensFacing)
                imageAnalysis.setAnalyzer(fragment.cameraSessionViewModel.executor!!, fragment.documentImageAnalyser)
                fragment.imageAnalysis = imageAnalysis

                // Releases whatever an earlier run bound, so this run starts from an empty set of
                // use cases.
                cameraProvider.unbindAll()

                fragment.camera = cameraProvider.bindToLifecycle(fragment, cameraSelector, fragment.preview, fragment.imageAnalysis, fragment.imageCapture)
            } else {
                fragment.handleCameraXError(cameraProvider)
            }
        } catch (exception: Throwable) {
            // Any failure while building or binding goes to the same error handling.
            fragment.handleCameraXError(cameraProvider)
        }
    }
}
