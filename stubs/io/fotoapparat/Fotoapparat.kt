// Stand-in for the Fotoapparat library (not served): camera session driving the stand-in device.
package io.fotoapparat

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.hardware.StandInCamera as Device
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.PendingResult
import io.fotoapparat.selector.Selector
import io.fotoapparat.view.CameraView

class Fotoapparat private constructor(private val b: Builder) {
    private val handler = Handler(Looper.getMainLooper())
    private var focus: Selector<FocusMode>? = null
    private var params: CameraParameters? = null

    private val deliverFrame = object : Runnable {
        override fun run() {
            if (params == null) return
            handler.postDelayed(this, 100)
            b.processor?.process(Device.frame())
        }
    }

    val currentParameters: PendingResult<CameraParameters>
        get() = PendingResult { params }

    fun start() {
        if (params != null) return
        val picture = try { Device.open() } catch (e: CameraException) { return b.errorCallback(e) }
        params = CameraParameters(focus?.invoke(Device.focusModes) ?: Device.focusModes.first())
        b.view?.showPicture(picture)
        handler.post(deliverFrame)
    }

    fun stop() {
        if (params == null) return
        params = null
        handler.removeCallbacks(deliverFrame)
        Device.close()
    }

    fun updateConfiguration(update: UpdateConfiguration) {
        val selector = update.focus ?: return
        focus = selector
        params = params?.let { it.copy(focusMode = selector(Device.focusModes) ?: it.focusMode) }
    }

    class Builder {
        internal var view: CameraView? = null
        internal var processor: FrameProcessor? = null
        internal var errorCallback: (CameraException) -> Unit = {}

        fun into(cameraView: CameraView) = apply { view = cameraView }
        fun frameProcessor(frameProcessor: FrameProcessor?) = apply { processor = frameProcessor }
        fun cameraErrorCallback(callback: (CameraException) -> Unit) = apply { errorCallback = callback }
        fun build() = Fotoapparat(this)
    }

    companion object {
        /**
         * The context is ignored here, while Fotoapparat's own with(context) keeps it in the
         * builder it returns.
         */
        fun with(context: Context) = Builder()
    }
}
