package com.gallaza.gallazaSdk.api.logging

object GallazaSDKLoggingSettings {
    /**
     * AnalyticsLogger treats every level except NONE as logging on.
     */
    enum class GallazaSDKLoggingEnum { NONE, BASIC, FULL }

    object GallazaSDKLoggingConstants {
        const val gallazaLivenessFeatureLogging = "GallazaLiveness"
    }
}
