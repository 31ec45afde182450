/*
 * Answers flow questions from the partner info and SDK settings given at construction. It also
 * reads and writes the session-started flag on the user details from the store. Most checks read a
 * single partner info field. The two spinner checks combine the design-V2 switch, the
 * immediate-redirect flag and the UI settings captured at construction. A caller that starts
 * sessions checks isSessionNotStarted before calling markSessionsStarted.
 */
package app.flow.settings

import androidx.annotation.VisibleForTesting
import app.core.data.user.StoreUserDetailsUseCase
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.api.models.IssuingCountrySkippedEnum
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo

class IdentificationUserDetailsService(
    @VisibleForTesting private val partnerInfo: PartnerInfo,
    private val gallazaSettings: GallazaSettings,
    private val storeUserDetails: StoreUserDetailsUseCase
) {

    /**
     * Read once at construction, so replacing gallazaSettings.gallazaUISettingsV2 later is not seen
     * by the spinner checks.
     */
    private var uiSettings: GallazaUISettingsV2 = gallazaSettings.gallazaUISettingsV2

    fun isRecordIdentification(): Boolean = partnerInfo.recordIdentification

    fun isZoomLiveliness(): Boolean = partnerInfo.zoomLiveliness

    fun isImmediateRedirect(): Boolean = partnerInfo.personalisation.immediateRedirect

    fun isReviewSuccessful(): Boolean = partnerInfo.reviewSuccessful

    fun isReviewFailed(): Boolean = partnerInfo.reviewFailed

    /**
     * The flag is set on the returned object, so isSessionNotStarted sees it only if the store
     * returns that same object later.
     */
    fun markSessionsStarted() {
        storeUserDetails.getUserDetails().isSessionsStarted = true
    }

    fun isSessionNotStarted(): Boolean = storeUserDetails.getUserDetails().isSessionsStarted.not()


    /**
     * The spinner shows by default, and only a V2 flow with immediate redirect reads the UI
     * setting. For example, V2 on, immediateRedirect true and the setting false give false.
     */
    fun shouldShowSuccessSpinner(): Boolean {
        if (!gallazaSettings.isDesignV2FlowEnabled) return true
        return if (isImmediateRedirect()) uiSettings
            .gallazaIdentificationResultsUISettingsV2
            .isShowSuccessSpinnerImmediateRedirect else true
    }

    /**
     * Follows the same decision as the success spinner but reads the error-spinner setting.
     */
    fun shouldShowErrorSpinner(): Boolean {
        if (!gallazaSettings.isDesignV2FlowEnabled) return true
        return if (isImmediateRedirect()) uiSettings
            .gallazaIdentificationResultsUISettingsV2
            .isShowErrorSpinnerImmediateRedirect else true
    }

    fun getIssuingCountrySkippedEnum(): IssuingCountrySkippedEnum =
        gallazaSettings.issuingCountrySkippedEnum

    fun getPartnerInfo(): PartnerInfo = partnerInfo

    fun getSettings(): GallazaSettings = gallazaSettings
}
