/*
 * Camera screen models: the kind of crop processPhoto gives a photo, and the enabled state that
 * updateButtons works out for the controls.
 */
package com.gallaza.gallazaSdk.camerasession.ui.model

enum class PhotoToCroppingType { FACE, DOCUMENT }

/**
 * The flag is private and read through isEnabled; as a data class, two states are equal when their
 * flags match.
 */
data class CameraButtonStates(private val enabled: Boolean) {
    fun isEnabled(): Boolean = enabled
}
