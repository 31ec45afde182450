package app.camera.capture

import android.graphics.Bitmap

import app.camera.helpers.FotoapparatFrameProcessor

import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FotoapparatPhotoType
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize

import io.fotoapparat.result.BitmapPhoto

/**
 * Fotoapparat capture callback.
 *  - [onPhotoCaptured]: logs "fotoapprat_face_taken", wraps the bitmap with its rotation,
 *    stores the camera view size and forwards the photo to the common success path.
 */
internal class FotoPhotoCallback(private val fragment: FaceCameraSessionFragment) : FotoapparatFrameProcessor.PhotoListener {
    override fun onPhotoCaptured(bitmap: Bitmap, rotation: Int, frameRate: String) {
        fragment.sessionLogger?.log(
            GallazaLoggingTypeEnum.CAMERALOG.tag,
            "fotoapprat_face_taken",
            fragment.gallazaMainViewModel.gallazaSettings.token
        )

        val photo = BitmapPhoto(bitmap, rotation)

        // cameraView must be non-null when a photo arrives, or this throws. The size is stored
        // before the photo is handed on.
        fragment.cameraPreviewSize = CameraViewSize(
            fragment.cameraView!!.width,
            fragment.cameraView!!.height
        )

        // frameRate is not forwarded. The photo type carries no taking type, unlike the CameraX
        // paths.
        fragment.handleCapturedPhoto(
            photo,
            FotoapparatPhotoType
        )
    }
}
