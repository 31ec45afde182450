package com.gallaza.gallazaSdk.CoreSdkInitialization

import android.graphics.Typeface
import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings
import com.gallaza.gallazaSdk.api.models.IssuingCountrySkippedEnum
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2
import com.gallaza.idenfysdk.core.models.documentTypeData.Step

/** What the caller sets before it starts GallazaMainActivity; [baseUrl] points the API calls at the identification server,
 *  [steps] are the pictures to take, in order. */
class GallazaSettings(
    var token: String,
    var baseUrl: String,
    var steps: List<Step> = listOf(Step.FRONT, Step.FACE),
    var isDesignV2FlowEnabled: Boolean = false,
    var isLivenessEnabled: Boolean = false,
    var customRegularFont: Typeface? = null,
    var customBoldTypeFace: Typeface? = null,
    var sdkLogging: GallazaSDKLoggingSettings.GallazaSDKLoggingEnum = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.NONE,
    var gallazaUISettingsV2: GallazaUISettingsV2 = GallazaUISettingsV2(),
    var issuingCountrySkippedEnum: IssuingCountrySkippedEnum = IssuingCountrySkippedEnum.NONE
)
