// Stand-in for the Fotoapparat library (not served): photo and pending-result types.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

fun interface WhenDoneListener<T> {
    fun whenDone(it: T?)
}

/** Delivers the value from [supplier], read when the callback runs on the main looper. */
class PendingResult<T>(private val supplier: () -> T?) {
    fun whenAvailable(callback: (T?) -> Unit) {
        // Supplier runs on the main thread, not a background executor.
        Handler(Looper.getMainLooper()).post { callback(supplier()) }
    }

    fun whenDone(listener: WhenDoneListener<T>) {
        whenAvailable { listener.whenDone(it) }
    }
}
