package app.gallaza.camera.document.session

import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.DocumentImageAnalyser
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FrameProcessor2

/**
 * Feeds frame bytes to the main view model. It takes them from the CameraX analyser when frame
 * analysis is enabled, otherwise from FrameProcessor2.
 */
class PreviewFrameTask(private val fragment: DocumentCameraFragment) : Runnable {

    override fun run() {
        if (fragment.cameraSessionViewModel.isFrameAnalysisEnabled()) {
            fragment.documentImageAnalyser.requestFrameBytes(
                    FrameBytesCallback(this)
            )
        } else {
            fragment.frameProcessor.requestCaptureBytes(
                    CaptureBytesCallback(this)
            )
        }

        // Runs again after 250 ms
        fragment.mainHandler.postDelayed(this, 250)
    }

    internal class FrameBytesCallback(val task: PreviewFrameTask) : DocumentImageAnalyser.FrameListener {
        override fun onFrameBytes(bytes: ByteArray, sensorRotationDegrees: Int) {
            task.fragment.gallazaMainViewModel.submitDocumentBytes(bytes)
        }
    }

    internal class CaptureBytesCallback(val task: PreviewFrameTask) : FrameProcessor2.CaptureListener {
        override fun onCaptureBytes(bytes: ByteArray, orientation: Int, liveness: String?) {
            task.fragment.gallazaMainViewModel.submitDocumentBytes(bytes)
        }
    }

}
