/*
 * Handles the result of a CameraX still saved to imageFile. On success it logs the event, decodes
 * the saved image into a bitmap and reads its EXIF orientation. It then forwards both to the
 * fragment tagged WITH_PICTURE and removes the file. On failure it logs the exception and reports
 * a capture error to the main view model.
 */
package app.gallaza.camera.document.session

import android.net.Uri
import android.provider.MediaStore
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.exifinterface.media.ExifInterface
import app.gallaza.sharedcamerasession.ui.utils.ExifOrientationHelper
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXPhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import io.fotoapparat.result.BitmapPhoto
import java.io.File

class PictureSavedCallback(private val fragment: DocumentCameraFragment, private val imageFile: File) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        fragment.logger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "capturex_doc_taken",
                fragment.gallazaMainViewModel.gallazaSettings.token
        )

        // Falls back to the file's own URI when CameraX reports no saved URI.
        var savedUri = Uri.fromFile(imageFile)
        if (outputFileResults.savedUri != null) {
            savedUri = outputFileResults.savedUri!!
        }

        val bitmap = MediaStore.Images.Media.getBitmap(fragment.requireContext().contentResolver, savedUri)
        val exif = ExifInterface(savedUri.path!!)
        // Images without an orientation tag are treated as ORIENTATION_NORMAL before the helper
        // converts the tag into degrees.
        val exifOrientation = ExifOrientationHelper.toDegrees(
                exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                )
        )

        val photo = BitmapPhoto(bitmap, exifOrientation)
        fragment.onPhotoCaptured(photo, CameraXPhotoSource(CameraXPhotoTakingType.WITH_PICTURE))

        // The bitmap is already decoded in memory, so the file is only a temporary copy and can be
        // removed.
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        fragment.logger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "capturex_doc_error_$exception",
                fragment.gallazaMainViewModel.gallazaSettings.token
        )

        fragment.gallazaMainViewModel.onCameraCaptureError()
    }

}
