package app.camera.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Receives Fotoapparat's preview frames and hands the next one on when asked: as a photo to the
 * photo callback, or as its bytes to a frame request. Each request is answered once.
 */
class FotoapparatFrameProcessor(context: Context?) : FrameProcessor {
    interface PhotoListener {
        fun onPhotoCaptured(bitmap: Bitmap, rotation: Int, frameRate: String)
    }

    interface FrameBytesWithTagListener {
        fun onFrameBytesWithTag(bytes: ByteArray, rotation: Int, frameRate: String)
    }

    @Volatile private var photoListener: PhotoListener? = null
    @Volatile private var frameListener: FrameBytesWithTagListener? = null
    private var lastFrameNanos = 0L
    private var frameRate = ""

    fun setPhotoCallback(listener: PhotoListener) {
        photoListener = listener
    }

    fun requestFrame(listener: FrameBytesWithTagListener) {
        frameListener = listener
    }

    override fun process(frame: Frame) {
        val now = System.nanoTime()
        if (lastFrameNanos != 0L) frameRate = String.format(Locale.US, "%.1f", 1e9 / (now - lastFrameNanos))
        lastFrameNanos = now
        frameListener?.let {
            frameListener = null
            it.onFrameBytesWithTag(frame.image, frame.rotation, frameRate)
        }
        photoListener?.let {
            photoListener = null
            it.onPhotoCaptured(toBitmap(frame), frame.rotation, frameRate)
        }
    }

    private fun toBitmap(frame: Frame): Bitmap {
        val jpeg = ByteArrayOutputStream()
        YuvImage(frame.image, ImageFormat.NV21, frame.size.width, frame.size.height, null)
            .compressToJpeg(Rect(0, 0, frame.size.width, frame.size.height), 95, jpeg)
        return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
    }

    companion object {
        /** Scales [bitmap] down to fit within [maxWidth] x [maxHeight], keeping its proportions. */
        @JvmStatic
        fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height, 1f)
            if (scale == 1f) return bitmap
            return Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true
            )
        }
    }
}
