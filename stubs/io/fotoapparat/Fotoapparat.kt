// Stand-in for the Fotoapparat library (not served): camera session driving the stand-in device.
package io.fotoapparat

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.hardware.StandInCamera as Device
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.result.PendingResult
import io.fotoapparat.selector.Selector
import io.fotoapparat.view.CameraView

class Fotoapparat private constructor(private val b: Builder) {
    private val handler = Handler(Looper.getMainLooper())
    private val processor = b.processor ?: b.config?.processor
    private var focus = b.config?.focus
    private var params: CameraParameters? = null

    private val deliverFrame = object : Runnable {
        override fun run() {
            if (params == null) return
            handler.postDelayed(this, 100)
            processor?.process(Device.frame())
        }
    }

    val currentParameters: PendingResult<CameraParameters>
        get() = PendingResult { params }

    fun start() {
        if (params != null) return
        val picture = try { Device.open() } catch (e: CameraException) { return b.errorCallback(e) }
        val c = b.config
        params = CameraParameters(
            pick(focus, Device.focusModes),
            pick(c?.antiBanding, Device.antiBandingModes),
            pick(c?.fpsRange, Device.fpsRanges),
            c?.sensitivity?.invoke(Device.sensorSensitivities),
            Device.frameSize
        )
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

    private fun <T> pick(selector: Selector<T>?, supported: List<T>): T =
        selector?.invoke(supported) ?: supported.first()

    class Builder {
        internal var view: CameraView? = null
        internal var processor: FrameProcessor? = null
        internal var errorCallback: (CameraException) -> Unit = {}
        internal var config: CameraConfiguration? = null

        fun into(cameraView: CameraView) = apply { view = cameraView }
        fun frameProcessor(frameProcessor: FrameProcessor?) = apply { processor = frameProcessor }
        fun cameraErrorCallback(callback: (CameraException) -> Unit) = apply { errorCallback = callback }
        fun config(configuration: CameraConfiguration) = apply { config = configuration }
        fun build() = Fotoapparat(this)
    }

    companion object {
        fun with(context: Context) = Builder()
    }
}
