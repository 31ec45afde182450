/*
 * Turns a frame grabbed by the CameraX image analyser into a captured photo: the bitmap and its
 * rotation are wrapped as a BitmapPhoto and passed to the fragment's shared photo handler, marked
 * as a frame-based CameraX capture.
 */
package app.camera.capture

import android.graphics.Bitmap

import app.camera.helpers.CustomFaceImageAnalyser

import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXPhotoType
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType

import io.fotoapparat.result.BitmapPhoto

/** Frame-based capture callback: logs "framex_face_taken" and forwards the frame as a photo. */
internal class FrameCaptureCallback(private val fragment: FaceCameraSessionFragment) : CustomFaceImageAnalyser.FrameCaptureListener {
    override fun onFrameCaptured(bitmap: Bitmap, rotation: Int) {
        fragment.sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "framex_face_taken",
            fragment.gallazaMainViewModel.gallazaSettings.token
        )
        val photo = BitmapPhoto(bitmap, rotation)

        // WITH_FRAMES separates this path from the file-based WITH_PICTURE capture in
        // PhotoSavedCallback.
        fragment.handleCapturedPhoto(
            photo, CameraXPhotoType(CameraXPhotoTakingType.WITH_FRAMES)
        )
    }
}
