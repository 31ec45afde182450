/*
 * Serves as the base for the Robolectric flow tests. launch writes the partner data for TOKEN to a
 * file and serves it from an ApiStandInServer. It then puts settings pointing at that server into
 * the GallazaController singleton, sets the camera picture and the liveness outcome, builds
 * GallazaMainActivity, and runs it until a screen or an error shows. Tests read the activity and
 * view models through getters, so they always see the latest launch. idle moves the main looper's
 * clock without real waiting, while waitFor also sleeps for real so that the server's own thread
 * can answer.
 */
package com.gallaza.test

import android.os.Looper
import androidx.lifecycle.ViewModelProviders
import app.sdk.core.liveness.LivenessesViewModel
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfyliveness.GallazaLiveness
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.standin.ApiStandInServer
import io.fotoapparat.hardware.StandInCamera
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Runs the flow as a host does: the API stand-in, the settings, the camera's picture, the activity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class FlowTest {
    /**
     * Holds each launch's data file; JUnit deletes the folder after every test.
     */
    @get:Rule val folder = TemporaryFolder()
    lateinit var server: ApiStandInServer
    lateinit var controller: ActivityController<GallazaMainActivity>
    val activity: GallazaMainActivity get() = controller.get()
    /**
     * ViewModelProviders gives back the same instance for the same activity, so these getters
     * share state with the screens.
     */
    val viewModel: GallazaMainViewModel get() = ViewModelProviders.of(activity).get(GallazaMainViewModel::class.java)
    val livenesses: LivenessesViewModel get() = ViewModelProviders.of(activity).get(LivenessesViewModel::class.java)

    /**
     * Returns one JSON member, not a whole object. For example, partnerData(record = true) gives
     * "test-token": {"partnerInfo": {"recordIdentification": true, ...}}, and launch wraps it in
     * braces. The redirect URL ends with the token.
     */
    fun partnerData(
        token: String = TOKEN, record: Boolean = false, zoomLiveliness: Boolean = false,
        immediateRedirect: Boolean = false, canUpload: Boolean = true, status: String = "APPROVED"
    ) = """"$token": {"partnerInfo": {"recordIdentification": $record, "zoomLiveliness": $zoomLiveliness,
        "personalisation": {"immediateRedirect": $immediateRedirect}, "canUpload": $canUpload},
        "redirectUrl": "https://partner.test/done/$token",
        "results": {"autoIdentificationStatus": "$status", "manualIdentificationStatus": "NOT_CHECKED", "retakeSteps": ["FACE"]}}"""

    /**
     * Builds settings for TOKEN; tests change the token, baseUrl or UI options on the result.
     */
    fun settings(baseUrl: String, steps: List<Step>, v2: Boolean) =
        GallazaSettings(TOKEN, baseUrl, steps = steps, isDesignV2FlowEnabled = v2)

    /** Starts the flow and runs it until its first camera screen (or an error) shows. */
    fun launch(
        steps: List<Step> = listOf(Step.FACE), v2: Boolean = false, data: String = partnerData(),
        picture: File? = File("example/camera.png"), configure: (GallazaSettings) -> Unit = {}
    ) {
        // A second launch in one test first tears the earlier activity down, so only one stays
        // alive.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server = ApiStandInServer(folder.newFile().apply { writeText("{$data}") })
        // The settings are set before the activity is built. configure runs last and may override
        // baseUrl or token.
        GallazaController.getInstance().settings = settings(server.start(), steps, v2).also(configure)
        StandInCamera.imageFile = picture
        // The outcome is reset on every launch, so a test that wants another outcome sets it
        // afterwards.
        GallazaLiveness.outcome = GallazaLiveness.Outcome.PASSED
        controller = Robolectric.buildActivity(GallazaMainActivity::class.java).setup()
        // Stops at the first fragment or error; the 300 ms after that let the screen settle.
        waitFor { activity.supportFragmentManager.fragments.isNotEmpty() || viewModel.error.value != null }
        idle(300)
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks due by then, with no real
     * waiting.
     */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [done], while the stand-in server answers on its own thread. */
    fun waitFor(tries: Int = 200, done: () -> Boolean) {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The real sleep gives the server thread time to answer. 200 tries of 25 ms give about
            // 5 s before the timeout.
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    @After
    fun stopServer() {
        // Guarded because a test may never call launch.
        if (::server.isInitialized) server.stop()
    }

    companion object {
        const val TOKEN = "test-token"
    }
}
