/*
 * FotoapparatFactory returns the builder unbuilt, so the caller can add options and must call
 * build. CameraSelectorFactory always gives the front camera, whereas the document screen uses the
 * back one.
 */
package app.sdk.core.camera.face.engine

import android.content.Context
import androidx.camera.core.CameraSelector
import io.fotoapparat.Fotoapparat
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.view.CameraView

object FotoapparatFactory {
    fun create(
        context: Context,
        cameraView: CameraView,
        frameProcessor: FrameProcessor,
        onError: (CameraException) -> Unit
    ) = Fotoapparat.with(context)
        .into(cameraView)
        .frameProcessor(frameProcessor)
        .cameraErrorCallback(onError)
}

object CameraSelectorFactory {
    fun create(): CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
}
