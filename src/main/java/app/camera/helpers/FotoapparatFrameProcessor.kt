/*
 * Fotoapparat calls process for every preview frame. Each call first updates the frame rate from
 * the time since the previous frame, then serves the pending one-shot listeners: a bytes request
 * gets frame.image unconverted, and a photo request gets toBitmap's NV21 decode. Both listeners
 * receive the same rotation and rate string. lastFrameNanos and frameRate are touched only inside
 * process. scaleBitmap is a separate static helper.
 */
package app.camera.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.preview.Frame
import io.fotoapparat.preview.FrameProcessor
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
    /**
     * 0 means no frame seen yet, so the first frame leaves frameRate as "".
     */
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
        // Frames 33,333,333 ns apart give 1e9 / 33333333 = 30.0, formatted as "30.0"; Locale.US
        // keeps the decimal point a dot whatever the device locale.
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

    /** Converts the NV21 frame (BT.601) to a bitmap. */
    private fun toBitmap(frame: Frame): Bitmap {
        // Expects image to hold width*height Y bytes followed by interleaved V,U pairs at half
        // resolution in both directions.
        val width = frame.size.width
        val height = frame.size.height
        val pixels = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = (frame.image[row * width + col].toInt() and 0xFF) - 16
                // Each chroma row holds width/2 pairs, which is width bytes. Example: width 4,
                // height 2, pixel row 1, col 3 gives 8 + 0*4 + 1*2 = 10, so V is at byte 10 and U
                // at byte 11.
                val uv = width * height + (row / 2) * width + (col / 2) * 2
                val v = (frame.image[uv].toInt() and 0xFF) - 128
                val u = (frame.image[uv + 1].toInt() and 0xFF) - 128
                // Fixed-point conversion with 8 fractional bits, where +128 rounds before the
                // shift. The shift applies to the whole sum because infix shr binds looser than +
                // and *. Y byte 235 with neutral chroma gives (298*219 + 128) shr 8 = 255, and Y
                // byte 16 gives 0.
                val r = (298 * y + 409 * v + 128 shr 8).coerceIn(0, 255)
                val g = (298 * y - 100 * u - 208 * v + 128 shr 8).coerceIn(0, 255)
                val b = (298 * y + 516 * u + 128 shr 8).coerceIn(0, 255)
                pixels[row * width + col] = Color.rgb(r, g, b)
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /** Scales [bitmap] down to fit within [maxWidth] x [maxHeight], keeping its proportions. */
        @JvmStatic
        fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            // The 1f cap means the bitmap is never enlarged. A 4000x3000 bitmap into 1000x1000
            // gives min(0.25, 0.333, 1) = 0.25, so 1000x750. When both limits are already met, the
            // same instance is returned.
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height, 1f)
            if (scale == 1f) return bitmap
            // toInt truncates, so sizes round down; filter true selects bilinear filtering.
            return Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true
            )
        }
    }
}
