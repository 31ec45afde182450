/*
 * The use cases call createAuthTokenRequest once per API request they build.
 */
package app.flow.auth

import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest

/** Supplies the auth token request sent with each API call. */
interface AuthTokenSource {
    fun createAuthTokenRequest(): AuthTokenRequest
}
