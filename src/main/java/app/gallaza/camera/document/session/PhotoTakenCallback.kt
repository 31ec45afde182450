package app.gallaza.camera.document.session

import android.graphics.Bitmap
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.FrameProcessor2
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSourceHelper
import com.gallaza.gallazaSdk.logging.utils.GallazaLoggingTypeEnum
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import io.fotoapparat.result.BitmapPhoto

/**
 * Receives a still from FrameProcessor2 and forwards it to the fragment, tagged with the default
 * photo source.
 */
internal class PhotoTakenCallback(private val fragment: DocumentCameraFragment) : FrameProcessor2.PhotoCallback {
    override fun onPhotoTaken(bitmap: Bitmap?, orientation: Int, liveness: String?) {
        fragment.logger?.logEvent(
                GallazaLoggingTypeEnum.CAMERALOG.getTag(),
                "fotoapprat_doc_taken",
                fragment.gallazaMainViewModel.gallazaSettings.token
        )

        // The bitmap is asserted non-null, so a null bitmap throws here before anything is
        // forwarded.
        val photo = BitmapPhoto(bitmap!!, orientation)

        // Records the current view size before the photo is forwarded; cameraView must be non-null
        // at this point.
        fragment.cameraPreviewSize = CameraViewSize(fragment.cameraView!!.width, fragment.cameraView!!.height)
        fragment.onPhotoCapturedOf(photo, PhotoSourceHelper.DEFAULT_SOURCE)
    }
}
