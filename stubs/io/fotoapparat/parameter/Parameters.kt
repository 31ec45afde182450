// Stand-in for the Fotoapparat library (not served): camera parameter value types.
package io.fotoapparat.parameter

/**
 * Lacks Infinity, Macro and Edof.
 */
enum class FocusMode { Auto, ContinuousFocusPicture, ContinuousFocusVideo, Fixed }

enum class AntiBandingMode { Auto, HZ50, HZ60, None }

data class FpsRange(val min: Int, val max: Int)

data class Resolution(val width: Int, val height: Int)
