package app.camera.capture

/** Stops the Fotoapparat camera after a short post delay. */
internal class StopCameraRunnable(private val observer: LivenessStateObserver) : Runnable {
    private val fragment: FaceCameraSessionFragment
        get() = observer.fragment

    /**
     * Repeats the earlier stop; does nothing when fotoapparat is null.
     */
    override fun run() {
        fragment.fotoapparat?.stop()
    }
}
