/*
 * Tests the identification flow around its screens: session start and its retries, the auth token
 * request, the results handed to the caller, errors while the flow ends, the immediate redirect
 * and the spinner choice. Some tests go through FlowTest.launch and read the activity result.
 * Others build SessionStarter, RedirectHandler or IdentificationUserDetailsService by hand against
 * an unreachable server and collect errors in a list. waitFor is used wherever the server answers
 * on its own thread.
 */
package com.gallaza.test

import android.app.Activity
import app.api.ApiService
import app.core.data.user.StoreUserDetailsUseCase
import app.core.rx.RxJavaUtils
import app.errors.domain.usecases.ErrorUseCase
import app.flow.auth.AuthTokenRequestFactory
import app.flow.redirect.RedirectHandler
import app.flow.redirect.SessionStarter
import app.flow.session.data.StoreIdentificationSessionData
import app.flow.settings.IdentificationUserDetailsService
import app.results.domain.repositories.IdentificationCallbacksRepository
import app.results.domain.usecases.IdentificationResultsRedirectionUseCase
import app.results.domain.usecases.RedirectModelUseCase
import app.results.domain.usecases.callbacks.CallbacksHandlingUseCase
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.networking.models.responseBodies.Personalisation
import com.gallaza.standin.ApiStandInServer
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class IdentificationFlowTest : FlowTest() {
    /**
     * Throws if the activity set no result intent or no results extra.
     */
    private val resultJson get() = shadowOf(activity).resultIntent.getStringExtra(GallazaMainActivity.EXTRA_RESULTS)!!

    /** The URL of a server that has stopped: nothing answers there. */
    private fun unreachableUrl() = ApiStandInServer(folder.newFile().apply { writeText("{}") }).run { start().also { stop() } }

    @Test
    fun `the session is started once for the token, a second start sends no request`() {
        launch()
        waitFor { viewModel.storeSessionData.isSessionStarted }
        // The server counts exactly one start for TOKEN.
        assertEquals(1, server.sessionsStarted(TOKEN))
        val firstStart = viewModel.userDetailsService
        // A second start builds a new userDetailsService but must send no second start request.
        viewModel.startIdentification()
        waitFor { viewModel.userDetailsService !== firstStart }
        assertEquals(1, server.sessionsStarted(TOKEN))
    }

    @Test
    fun `with the server unreachable, the session start retries, then the error reaches the screen`() {
        launch()
        val errors = mutableListOf<GallazaError>()
        // The settings here have an empty baseUrl; only the ApiService points at the closed port.
        val service = IdentificationUserDetailsService(PartnerInfo(), settings("", listOf(Step.FACE), false), StoreUserDetailsUseCase())
        val store = StoreIdentificationSessionData()
        SessionStarter(ApiService.create(unreachableUrl()), service, ErrorUseCase { errors += it }, store, RxJavaUtils())
            .startSession(TOKEN, CompositeDisposable())
        idle(100)
        // After 100 ms there is no error yet, while the start is still retrying.
        assertTrue(errors.isEmpty())
        // Up to 400 tries, about 10 s, allow for the retries to give out.
        waitFor(400) { errors.isNotEmpty() }
        assertEquals(ErrorUseCase.API_ERROR, errors.single().response.identifier)
        // A failed start leaves the session marked as not started.
        assertFalse(store.isSessionStarted)

        // configure runs last, so the app's baseUrl is swapped for a closed port. The error then
        // reaches the view model and a toast.
        launch { it.baseUrl = unreachableUrl() }
        assertEquals(ErrorUseCase.API_ERROR, viewModel.error.value!!.response.identifier)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun `the auth token request reads the settings token at each call`() {
        val settings = settings("http://localhost/", listOf(Step.FACE), false)
        val factory = AuthTokenRequestFactory(settings)
        assertEquals(TOKEN, factory.createAuthTokenRequest().authToken)
        // The factory keeps the settings, not the token, so a change shows at the next call.
        settings.token = "changed"
        assertEquals("changed", factory.createAuthTokenRequest().authToken)
    }

    @Test
    fun `results reach the caller with their retake steps, a camera error ends the flow keeping approved results`() {
        launch(data = partnerData(status = "UNVERIFIED"))
        viewModel.finishIdentification(true)
        waitFor { activity.isFinishing }
        // The server's UNVERIFIED status reaches the caller, and the retake steps come from its
        // ["FACE"].
        assertTrue(resultJson.contains("UNVERIFIED"))
        assertEquals(RetakeSteps(listOf("FACE")), viewModel.storeSessionData.retakeSteps)

        launch(data = partnerData(status = "APPROVED"), picture = null)
        // With no camera picture the camera fails. After 1.8 s of clock and then the wait, the
        // flow should still end with RESULT_OK and the approved results.
        idle(500 + 1300)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(resultJson.contains("APPROVED"))
    }

    @Test
    fun `an error while the flow ends closes the screen without results`() {
        // TOKEN's data has no entry for "unknown", so the server answers 401 and an error shows.
        launch { it.token = "unknown" }
        val first = viewModel.error.value
        idle(1300)
        // A second error, raised as the flow ends, replaces the first.
        waitFor { viewModel.error.value !== first }
        idle(1300)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The screen closes as cancelled, with no result intent.
        assertNull(shadowOf(activity).resultIntent)
    }

    @Test
    fun `an immediate redirect hands the URL on with the results, a failed one only reports the error`() {
        launch(data = partnerData(immediateRedirect = true))
        // The partner info must be loaded before the flow ends, so that the redirect setting
        // applies.
        waitFor { viewModel.userDetailsService != null }
        viewModel.finishIdentification(true)
        waitFor { activity.isFinishing }
        // The redirect URL that partnerData builds from the token comes back as its own extra.
        assertEquals("https://partner.test/done/$TOKEN", shadowOf(activity).resultIntent.getStringExtra(GallazaMainActivity.EXTRA_REDIRECT_URL))

        val errors = mutableListOf<GallazaError>()
        var callbacks = 0
        val repository = IdentificationCallbacksRepository()
        val settings = settings(unreachableUrl(), listOf(Step.FACE), false)
        // A redirect against a closed port reports an error and never calls the callbacks handler.
        RedirectHandler(
            RedirectModelUseCase(ApiService.create(settings.baseUrl), AuthTokenRequestFactory(settings)), CompositeDisposable(),
            RxJavaUtils(), ErrorUseCase { errors += it }, IdentificationResultsRedirectionUseCase(repository),
            CallbacksHandlingUseCase(repository) { _, _ -> callbacks++ }
        ).executeRedirect()
        waitFor { errors.isNotEmpty() }
        assertEquals(0, callbacks)
    }

    @Test
    fun `the spinners follow the V2 flag and the immediate redirect setting`() {
        fun service(v2: Boolean, immediateRedirect: Boolean) = IdentificationUserDetailsService(
            PartnerInfo(personalisation = Personalisation(immediateRedirect)),
            settings("http://localhost/", listOf(Step.FACE), v2).apply {
                // Every service built here has the V2 success spinner for immediate redirect
                // turned off.
                gallazaUISettingsV2.gallazaIdentificationResultsUISettingsV2.isShowSuccessSpinnerImmediateRedirect = false
            },
            StoreUserDetailsUseCase()
        )
        // Worked cases: the first layout with redirect shows the success spinner, and V2 without
        // redirect shows it too. V2 with redirect hides it because of the setting. The error
        // spinner shows regardless.
        assertTrue(service(v2 = false, immediateRedirect = true).shouldShowSuccessSpinner())
        assertTrue(service(v2 = true, immediateRedirect = false).shouldShowSuccessSpinner())
        assertFalse(service(v2 = true, immediateRedirect = true).shouldShowSuccessSpinner())
        assertTrue(service(v2 = true, immediateRedirect = true).shouldShowErrorSpinner())
    }
}
