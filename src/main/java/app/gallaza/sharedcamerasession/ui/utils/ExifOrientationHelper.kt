/*
 * Maps an EXIF orientation to its rotation alone. The mirroring in TRANSPOSE, FLIP_VERTICAL and
 * TRANSVERSE is dropped, and NORMAL, FLIP_HORIZONTAL and unknown values give 0.
 */
package app.gallaza.sharedcamerasession.ui.utils

import androidx.exifinterface.media.ExifInterface

object ExifOrientationHelper {
    /** Turns an EXIF orientation tag value into clockwise degrees. */
    fun toDegrees(exifOrientation: Int): Int = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
        ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
        ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
        else -> 0
    }
}
