/*
 * Every failure gets the same API_ERROR code, with the throwable's message carried as the error
 * text.
 */
package app.errors.domain.usecases

import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse

/** Turns a failed call into a fatal [GallazaError] and hands it to [showError]. */
class ErrorUseCase(private val showError: (GallazaError) -> Unit) {

    fun handleError(throwable: Throwable) {
        // A throwable with no message produces an empty string rather than null.
        showError(GallazaError(GallazaErrorResponse(API_ERROR, throwable.message.orEmpty()), true, 1200))
    }

    companion object {
        const val API_ERROR = "API_ERROR"
    }
}
