/*
 * Maps error identifiers to localized messages from string resources, for toasts such as the
 * activity's camera error.
 */
package com.gallaza.idenfysdk.core.domain.networkrepo

import android.content.Context
import com.gallazaSdk.R

object ErrorsHelper {
    const val FACE_LIVENESS_ERROR_IDENTIFIER = "FACE_LIVENESS_ERROR"
    /**
     * Not in the mapping below, so it gets the unknown-error message.
     */
    const val LIVENESS_SDK_NOT_INTEGRATED = "LIVENESS_SDK_NOT_INTEGRATED"
    const val CAMERA_ERROR_IDENTIFIER = "CAMERA_ERROR"

    /**
     * Any identifier other than the two mapped ones gets the generic unknown-error text.
     */
    fun getErrorMessageFromIdentifier(context: Context, identifier: String): String =
        context.getString(
            when (identifier) {
                FACE_LIVENESS_ERROR_IDENTIFIER -> R.string.gallaza_error_face_liveness
                CAMERA_ERROR_IDENTIFIER -> R.string.gallaza_error_camera
                else -> R.string.gallaza_error_unknown
            }
        )
}
