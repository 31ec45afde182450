package com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult

/** The steps the user has to retake, by name. */
data class RetakeSteps(val steps: List<String>)
