/*
 * Pairs an error's identifier and message with how the activity handles it; the activity shows the
 * message as a toast.
 */
package com.gallaza.gallazaSdk.SdkResponseModels

data class GallazaErrorResponse(val identifier: String, val message: String)

/** An error for the screen: [isFatal] ends the flow, [displayMillis] is how long it is shown. */
data class GallazaError(val response: GallazaErrorResponse, val isFatal: Boolean, val displayMillis: Int)
