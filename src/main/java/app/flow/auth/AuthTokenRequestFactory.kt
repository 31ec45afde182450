/*
 * Builds the auth token request from the token in the injected settings, reading it at each call
 * rather than at construction.
 */
package app.flow.auth

import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest

class AuthTokenRequestFactory(
    private val gallazaSettings: GallazaSettings
) : AuthTokenSource {
    override fun createAuthTokenRequest(): AuthTokenRequest =
        AuthTokenRequest(gallazaSettings.token)
}
