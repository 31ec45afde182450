/*
 * The Observable is returned unsubscribed, so nothing is sent until the caller subscribes and
 * chooses schedulers; the token request is built when redirectModel is called.
 */
package app.results.domain.usecases

import app.api.ApiService
import app.flow.auth.AuthTokenSource
import com.gallaza.idenfysdk.core.networking.models.responseBodies.URLResponse
import io.reactivex.Observable

/** Asks the server where to redirect for the token. */
class RedirectModelUseCase(
    private val apiService: ApiService,
    private val authTokenSource: AuthTokenSource
) {

    fun redirectModel(): Observable<URLResponse> =
        apiService.getRedirectUrl(authTokenSource.createAuthTokenRequest())
}
