package app.camera.capture

import app.camera.helpers.CustomFaceImageAnalyser

/**
 * Frame bytes callback for the CameraX image analyser.
 *  - [onFrameBytes]: forwards the captured frame bytes to the main view model.
 */
internal class FrameBytesCallback(
    private val frameCaptureRunnable: FrameCaptureRunnable
) : CustomFaceImageAnalyser.FrameBytesListener {
    /**
     * The rotation is dropped; processFrame receives the raw bytes only.
     */
    override fun onFrameBytes(bytes: ByteArray, rotation: Int) {
        frameCaptureRunnable.fragment.gallazaMainViewModel.processFrame(bytes)
    }
}
