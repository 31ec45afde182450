package app.camera.capture

import app.camera.helpers.FotoapparatFrameProcessor

/**
 * Tagged frame callback used by the Fotoapparat frame processor.
 *  - [onFrameBytesWithTag]: forwards the captured frame bytes to the main view model.
 */
internal class FrameBytesWithTagCallback(
    private val frameCaptureRunnable: FrameCaptureRunnable
) : FotoapparatFrameProcessor.FrameBytesWithTagListener {
    /**
     * rotation and frameRate are dropped; processFrame gets the bytes only, as on the CameraX
     * path.
     */
    override fun onFrameBytesWithTag(bytes: ByteArray, rotation: Int, frameRate: String) {
        frameCaptureRunnable.fragment.gallazaMainViewModel.processFrame(bytes)
    }
}
