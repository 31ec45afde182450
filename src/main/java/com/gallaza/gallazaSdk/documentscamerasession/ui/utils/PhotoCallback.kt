/*
 * Marks where a photo came from: CameraX, with the way it took the photo, Fotoapparat or the
 * gallery. processPhoto keeps the latest one in the main view model.
 */
package com.gallaza.gallazaSdk.documentscamerasession.ui.utils

import com.gallaza.gallazaSdk.sharedcamerasession.ui.model.CameraXPhotoTakingType

/** Where a photo came from. */
interface PhotoCallback

/**
 * As a data class, two are equal when their taking types match.
 */
data class CameraXPhotoType(val takingType: CameraXPhotoTakingType) : PhotoCallback

/**
 * Another name for the same type, not a new type.
 */
typealias CameraXPhotoSource = CameraXPhotoType

object FotoapparatPhotoType : PhotoCallback

object GalleryPhotoType : PhotoCallback

object PhotoSourceHelper {
    /**
     * Fotoapparat is the default source; the activity passes GALLERY_SOURCE for picked images.
     */
    val DEFAULT_SOURCE: PhotoCallback = FotoapparatPhotoType
    val GALLERY_SOURCE: PhotoCallback = GalleryPhotoType
}
