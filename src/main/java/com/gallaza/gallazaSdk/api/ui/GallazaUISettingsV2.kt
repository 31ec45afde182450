/*
 * Options for the V2 design's results screen, reached through GallazaSettings.gallazaUISettingsV2;
 * both spinner flags default to true.
 */
package com.gallaza.gallazaSdk.api.ui

class GallazaIdentificationResultsUISettingsV2(
    var isShowSuccessSpinnerImmediateRedirect: Boolean = true,
    var isShowErrorSpinnerImmediateRedirect: Boolean = true
)

class GallazaUISettingsV2(
    var gallazaIdentificationResultsUISettingsV2: GallazaIdentificationResultsUISettingsV2 = GallazaIdentificationResultsUISettingsV2()
)
