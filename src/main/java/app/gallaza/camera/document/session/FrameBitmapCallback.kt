/*
 * Receives a bitmap captured from the CameraX analysis frames and logs the event with the session
 * token. It then passes the bitmap to the fragment as a photo tagged with the WITH_FRAMES source.
 */
package app.gallaza.camera.document.session

import android.graphics.Bitmap
import app.camera.helpers.CustomFaceImageAnalyser
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.CameraXPhotoSource
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType
import io.fotoapparat.result.BitmapPhoto

internal class FrameBitmapCallback(private val fragment: DocumentCameraFragment) : CustomFaceImageAnalyser.FrameCaptureListener {

    override fun onFrameCaptured(bitmap: Bitmap, orientation: Int) {
        fragment.logger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "framex_doc_taken",
                fragment.gallazaMainViewModel.gallazaSettings.token
        )

        // Wrapping only pairs the orientation with the bitmap; no rotation is applied here.
        val photo = BitmapPhoto(bitmap, orientation)
        fragment.onPhotoCaptured(photo, CameraXPhotoSource(CameraXPhotoTakingType.WITH_FRAMES))
    }

}
