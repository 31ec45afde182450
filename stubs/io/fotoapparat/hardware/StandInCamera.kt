// Stand-in for the camera device: there is no camera hardware, so the sensor "sees" an image file.
package io.fotoapparat.hardware

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame
import java.io.File

/**
 * Serves a fixed picture in place of camera hardware: open decodes imageFile and keeps a copy with
 * even sides of at most 640, and frame turns it into NV21 with rotation 0, unlike a device's live,
 * changing preview.
 */
object StandInCamera {
    /** The picture in front of the camera; null means no camera is available. */
    @JvmStatic
    var imageFile: File? = null

    val focusModes = FocusMode.entries

    /** The image's size, downscaled so no side exceeds 640, both sides even. */
    var frameSize = Resolution(0, 0)
        private set
    private var frameImage: Bitmap? = null

    /** Returns the full-size image; throws CameraException when there is none. */
    fun open(): Bitmap {
        val file = imageFile ?: throw CameraException("No camera: StandInCamera.imageFile is null")
        // Not decodeFile: its FileDescriptor handling fails under Robolectric on Java 17.
        val image = try {
            file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            throw CameraException("Cannot read camera image $file", e)
        } ?: throw CameraException("Cannot decode camera image $file")
        val scale = minOf(1.0, 640.0 / maxOf(image.width, image.height))
        val w = maxOf(2, (image.width * scale).toInt() and 1.inv())
        val h = maxOf(2, (image.height * scale).toInt() and 1.inv())
        frameImage = Bitmap.createScaledBitmap(image, w, h, true)
        frameSize = Resolution(w, h)
        return image
    }

    fun close() {
        frameImage = null
    }

    /** The image converted to NV21 (BT.601), rotation 0. */
    fun frame(): Frame {
        val image = frameImage ?: throw CameraException("Camera is not open")
        val w = image.width
        val h = image.height
        val argb = IntArray(w * h).also { image.getPixels(it, 0, w, 0, 0, w, h) }
        val nv21 = ByteArray(w * h * 3 / 2)
        var uv = w * h
        for (i in argb.indices) {
            val r = argb[i] shr 16 and 0xff
            val g = argb[i] shr 8 and 0xff
            val b = argb[i] and 0xff
            nv21[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
            if ((i / w) % 2 == 0 && i % 2 == 0) { // one V,U pair per 2x2 block
                nv21[uv++] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                nv21[uv++] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
            }
        }
        return Frame(Resolution(w, h), nv21, 0)
    }
}
