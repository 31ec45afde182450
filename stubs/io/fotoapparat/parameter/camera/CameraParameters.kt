// Stand-in for the Fotoapparat library (not served): the values selected for the running camera.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.AntiBandingMode
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

data class CameraParameters(
    val focusMode: FocusMode,
    val antiBandingMode: AntiBandingMode,
    val previewFpsRange: FpsRange,
    val sensorSensitivity: Int?,
    val previewResolution: Resolution
)
