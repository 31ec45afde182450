package app.gallaza.camera.document.session

import android.graphics.Bitmap
import app.camera.helpers.FotoapparatFrameProcessor
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSourceHelper
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto

/**
 * Receives a still from FotoapparatFrameProcessor and forwards it to the fragment, tagged with the
 * default photo source.
 */
internal class PhotoTakenCallback(private val fragment: DocumentCameraFragment) : FotoapparatFrameProcessor.PhotoListener {
    override fun onPhotoCaptured(bitmap: Bitmap, rotation: Int, frameRate: String) {
        fragment.logger?.log(
                GallazaLoggingTypeEnum.CAMERALOG.tag,
                "fotoapprat_doc_taken",
                fragment.gallazaMainViewModel.gallazaSettings.token
        )

        // The processor always hands over a decoded, non-null bitmap, so it is wrapped as is.
        val photo = BitmapPhoto(bitmap, rotation)

        // Records the current view size before the photo is forwarded; cameraView must be non-null
        // at this point.
        fragment.cameraPreviewSize = CameraViewSize(fragment.cameraView!!.width, fragment.cameraView!!.height)
        fragment.onPhotoCaptured(photo, PhotoSourceHelper.DEFAULT_SOURCE)
    }
}
