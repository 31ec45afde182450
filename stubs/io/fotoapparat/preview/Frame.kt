// Stand-in for the Fotoapparat library (not served): preview frames and their processor.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

/** One preview frame; [image] holds NV21 bytes (width * height * 3 / 2). */
class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)

fun interface FrameProcessor {
    fun process(frame: Frame)
}
