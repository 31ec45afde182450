package com.gallaza.idenfysdk.core.networking.models.responseBodies

/** Where the caller is sent once the identification ends. */
data class URLResponse(val url: String)
