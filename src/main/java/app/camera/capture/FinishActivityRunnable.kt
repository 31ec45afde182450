package app.camera.capture

/** Finishes the liveness flow shortly after liveness success. */
internal class FinishActivityRunnable(private val observer: LivenessStateObserver) : Runnable {
    private val fragment: FaceCameraSessionFragment
        get() = observer.fragment

    override fun run() {
        // A null activity is passed to finishFlow as it is.
        fragment.livenessesViewModel.finishFlow(fragment.activity, true)
    }
}
