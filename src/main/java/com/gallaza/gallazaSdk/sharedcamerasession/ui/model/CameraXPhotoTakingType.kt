/*
 * Names the two ways CameraX can take a photo; CameraSessionViewModel starts with USE_CASE, and
 * CameraXPhotoType carries the choice.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.ui.model

/** How CameraX takes the photo: from the analysed frames or through the ImageCapture use case. */
enum class CameraXPhotoTakingType {
    IMAGE_ANALYSIS, USE_CASE;

    companion object {
        /** The names the photo types use for the same two ways. */
        val WITH_FRAMES = IMAGE_ANALYSIS
        /**
         * Both aliases point at the same constants, so a comparison gives the same answer under
         * either name.
         */
        val WITH_PICTURE = USE_CASE
    }
}
