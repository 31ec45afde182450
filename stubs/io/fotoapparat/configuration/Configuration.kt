// Stand-in for the Fotoapparat library (not served): camera and update configurations.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.AntiBandingMode
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.preview.FrameProcessor
import io.fotoapparat.selector.Selector

/**
 * Builders fill a mutable configuration; unset options stay null here, whereas Fotoapparat's
 * configurations supply a default selector for each.
 */
class CameraConfiguration internal constructor() {
    internal var fpsRange: Selector<FpsRange>? = null
    internal var sensitivity: Selector<Int>? = null
    internal var processor: FrameProcessor? = null
    internal var antiBanding: Selector<AntiBandingMode>? = null
    internal var focus: Selector<FocusMode>? = null

    class Builder {
        private val c = CameraConfiguration()
        fun previewFpsRange(selector: Selector<FpsRange>) = apply { c.fpsRange = selector }
        fun sensorSensitivity(selector: Selector<Int>) = apply { c.sensitivity = selector }
        fun frameProcessor(frameProcessor: FrameProcessor?) = apply { c.processor = frameProcessor }
        fun antiBandingMode(selector: Selector<AntiBandingMode>) = apply { c.antiBanding = selector }
        fun focusMode(selector: Selector<FocusMode>) = apply { c.focus = selector }
        fun build(): CameraConfiguration = c
    }

    companion object {
        fun builder() = Builder()
    }
}

class UpdateConfiguration internal constructor() {
    internal var focus: Selector<FocusMode>? = null

    class Builder {
        private val u = UpdateConfiguration()
        fun focusMode(selector: Selector<FocusMode>) = apply { u.focus = selector }
        fun build(): UpdateConfiguration = u
    }

    companion object {
        fun builder() = Builder()
    }
}
