/*
 * CameraX calls analyze for every frame on the analysis executor, while setCallback and
 * requestFrame run on other threads and only store a one-shot listener. analyze takes and clears
 * each listener before calling it, serves a pending bytes request before a pending bitmap request
 * on the same frame, and always closes the image last.
 */
package app.camera.helpers

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * CameraX analyser that hands the next analysed frame on when asked: as a bitmap to the capture
 * callback, or as its NV21 bytes to a frame request. Each request is answered once.
 */
class CustomFaceImageAnalyser(context: Context?) : ImageAnalysis.Analyzer {
    interface FrameCaptureListener {
        fun onFrameCaptured(bitmap: Bitmap, rotation: Int)
    }

    interface FrameBytesListener {
        fun onFrameBytes(bytes: ByteArray, rotation: Int)
    }

    /**
     * Volatile because these fields are written from the caller's thread and read on the analysis
     * thread.
     */
    @Volatile private var captureListener: FrameCaptureListener? = null
    @Volatile private var bytesListener: FrameBytesListener? = null

    fun setCallback(listener: FrameCaptureListener) {
        captureListener = listener
    }

    fun requestFrame(listener: FrameBytesListener) {
        bytesListener = listener
    }

    override fun analyze(image: ImageProxy) {
        val rotation = image.imageInfo.rotationDegrees
        bytesListener?.let {
            // Cleared before the call, so a listener that requests again inside its callback gets
            // the next frame instead of having its request wiped.
            bytesListener = null
            it.onFrameBytes(toNv21(image), rotation)
        }
        captureListener?.let {
            captureListener = null
            it.onFrameCaptured(image.toBitmap(), rotation)
        }
        // Closing comes after both conversions because the plane buffers are not valid after
        // close; until an image is closed, CameraX delivers no new one to the analyser.
        image.close()
    }

    /** Copies the YUV_420_888 planes into NV21 order: the Y plane, then V and U interleaved. */
    private fun toNv21(image: ImageProxy): ByteArray {
        val width = image.width
        val height = image.height
        // Full-size Y plus quarter-size chroma for each of V and U: 640x480 gives 307200 + 153600
        // = 460800 bytes.
        val out = ByteArray(width * height * 3 / 2)
        val y = image.planes[0]
        var pos = 0
        for (row in 0 until height) {
            // Each byte is indexed by rowStride and pixelStride, so padding at row ends and gaps
            // between samples are skipped; absolute get leaves the buffer position unchanged.
            for (col in 0 until width) out[pos++] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
        }
        val u = image.planes[1]
        val v = image.planes[2]
        // Chroma is sampled once per 2x2 block, so there are height/2 rows of width/2 samples, and
        // V is written before U in each pair.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                out[pos++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                out[pos++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
            }
        }
        return out
    }
}
