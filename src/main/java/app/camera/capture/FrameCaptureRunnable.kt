package app.camera.capture

/**
 * Periodic frame-grabbing loop used to feed video frames into the face session.
 *  - [run]: requests the next frame from customFaceImageAnalyser (CameraX) or frameProcessor
 *    (Fotoapparat) and re-posts itself every 250ms.
 */
class FrameCaptureRunnable(val fragment: FaceCameraSessionFragment) : Runnable {
    override fun run() {
        if (fragment.cameraSessionViewModel.isCameraXEnabled) {
            // A new callback is created on every tick.
            fragment.customFaceImageAnalyser.requestFrame(FrameBytesCallback(this))
        } else {
            fragment.frameProcessor.requestFrame(FrameBytesWithTagCallback(this))
        }

        // Re-posts itself on every run, every 250ms, until it is removed from mainHandler.
        fragment.mainHandler.postDelayed(this, 250L)
    }
}
