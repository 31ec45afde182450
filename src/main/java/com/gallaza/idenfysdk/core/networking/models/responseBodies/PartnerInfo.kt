/*
 * Carries the per-token flow switches. Every flag, and the nested immediate redirect, defaults to
 * false, so PartnerInfo() builds an all-off set, as the tests do.
 */
package com.gallaza.idenfysdk.core.networking.models.responseBodies

/** The partner's flow options for a token, as the server returns them. */
data class PartnerInfo(
    val recordIdentification: Boolean = false,
    val zoomLiveliness: Boolean = false,
    val personalisation: Personalisation = Personalisation(),
    val reviewSuccessful: Boolean = false,
    val reviewFailed: Boolean = false,
    val canUpload: Boolean = false
)

data class Personalisation(val immediateRedirect: Boolean = false)
