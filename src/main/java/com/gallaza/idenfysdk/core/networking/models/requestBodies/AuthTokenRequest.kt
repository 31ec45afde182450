package com.gallaza.idenfysdk.core.networking.models.requestBodies

/** Request body naming the identification session: sent as {"authToken": "..."}. */
data class AuthTokenRequest(val authToken: String)
