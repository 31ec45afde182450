/*
 * Handles the outcome of a CameraX ImageCapture that writes to a file. On success it decodes the
 * saved image, takes its rotation from the EXIF orientation tag, downscales it, passes it on as a
 * picture-based CameraX photo and then deletes the file. On failure it logs the exception and
 * notifies the main view model. The file given to the constructor is also where the image is read
 * from when the capture result carries no URI.
 */
package app.camera.capture

import android.net.Uri
import android.provider.MediaStore

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.exifinterface.media.ExifInterface

import app.camera.helpers.FotoapparatFrameProcessor
import app.gallaza.sharedcamerasession.ui.utils.ExifOrientationHelper

import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXPhotoType
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType

import io.fotoapparat.result.BitmapPhoto

import java.io.File

/**
 * ImageCapture callback.
 *  - [onImageSaved]: logs "capturex_face_taken", reads back the saved image, reads its EXIF orientation,
 *    downscales it to 960x640 and hands the resulting BitmapPhoto to the common success path.
 *  - [onError]: logs "capturex_face_error_$cause" and reports the failure to the main view model.
 */
class PhotoSavedCallback(
    private val fragment: FaceCameraSessionFragment,
    private val file: File
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        fragment.sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "capturex_face_taken",
            fragment.gallazaMainViewModel.gallazaSettings.token
        )

        // When the capture result carries no URI, the image is read from the file this callback
        // was built with.
        val savedUri = outputFileResults.savedUri ?: Uri.fromFile(file)
        val context = fragment.requireContext()
        val decodedBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, savedUri)

        // An image with no orientation tag is treated as ORIENTATION_NORMAL.
        val imageOrientation = ExifInterface(savedUri.path!!).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )

        val rotation = ExifOrientationHelper.toDegrees(imageOrientation)
        val scaled = FotoapparatFrameProcessor.scaleBitmap(decodedBitmap, 960, 640)
        val photo = BitmapPhoto(scaled, rotation)

        fragment.handleCapturedPhoto(
            photo, CameraXPhotoType(CameraXPhotoTakingType.WITH_PICTURE)
        )

        // Deletion comes last, after the image has already been decoded into memory and handed on.
        if (file.exists()) file.delete()
    }

    override fun onError(exception: ImageCaptureException) {
        fragment.sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "capturex_face_error_${exception}", fragment.gallazaMainViewModel.gallazaSettings
                .token
        )
        fragment.gallazaMainViewModel.onCameraCaptureError()
    }
}
