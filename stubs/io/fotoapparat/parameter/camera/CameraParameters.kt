// Stand-in for the Fotoapparat library (not served): the values selected for the running camera.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.FocusMode

/**
 * Holds only focusMode.
 */
data class CameraParameters(val focusMode: FocusMode)
