// Stand-in for the Fotoapparat library (not served): selectors that pick from supported values.
package io.fotoapparat.selector

import io.fotoapparat.parameter.AntiBandingMode
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange

/** Picks one of the values the device supports, or null when none fits. */
typealias Selector<T> = (Collection<T>) -> T?

fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> =
    { supported -> selectors.firstNotNullOfOrNull { it(supported) } }

private fun <T> exactly(value: T): Selector<T> = { if (value in it) value else null }

fun highestFps(): Selector<FpsRange> = { it.maxWithOrNull(compareBy({ r -> r.max }, { r -> r.min })) }
fun highestSensorSensitivity(): Selector<Int> = { it.maxOrNull() }

fun auto() = exactly(AntiBandingMode.Auto)
fun hz50() = exactly(AntiBandingMode.HZ50)
fun hz60() = exactly(AntiBandingMode.HZ60)
fun none() = exactly(AntiBandingMode.None)

fun continuousFocusPicture() = exactly(FocusMode.ContinuousFocusPicture)
fun continuousFocusVideo() = exactly(FocusMode.ContinuousFocusVideo)
fun autoFocus() = exactly(FocusMode.Auto)
fun fixed() = exactly(FocusMode.Fixed)
