package com.gallaza.gallazaSdk.identificationresults.data.models

import com.gallaza.gallazaSdk.api.response.AutoIdentificationStatus

/** The identification results as the server returns them and as they are handed to the caller. */
data class AutoIdentificationResponse(
    val autoIdentificationStatus: AutoIdentificationStatus? = null,
    val manualIdentificationStatus: String? = null,
    val suspicionReasons: List<String> = emptyList(),
    val retakeSteps: List<String> = emptyList()
)
