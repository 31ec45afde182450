package app.gallaza.camera.document.session

import app.camera.helpers.CustomFaceImageAnalyser
import app.camera.helpers.FotoapparatFrameProcessor

/**
 * Feeds frame bytes to the main view model. It takes them from the CameraX analyser while CameraX
 * runs the camera, otherwise from FotoapparatFrameProcessor.
 */
class PreviewFrameTask(private val fragment: DocumentCameraFragment) : Runnable {

    override fun run() {
        if (fragment.cameraSessionViewModel.isCameraXEnabled) {
            fragment.documentImageAnalyser.requestFrame(
                    FrameBytesCallback(this)
            )
        } else {
            fragment.frameProcessor.requestFrame(
                    CaptureBytesCallback(this)
            )
        }

        // Runs again after 250 ms
        fragment.mainHandler.postDelayed(this, 250)
    }

    internal class FrameBytesCallback(val task: PreviewFrameTask) : CustomFaceImageAnalyser.FrameBytesListener {
        override fun onFrameBytes(bytes: ByteArray, sensorRotationDegrees: Int) {
            task.fragment.gallazaMainViewModel.processFrame(bytes)
        }
    }

    internal class CaptureBytesCallback(val task: PreviewFrameTask) : FotoapparatFrameProcessor.FrameBytesWithTagListener {
        override fun onFrameBytesWithTag(bytes: ByteArray, rotation: Int, frameRate: String) {
            task.fragment.gallazaMainViewModel.processFrame(bytes)
        }
    }

}
