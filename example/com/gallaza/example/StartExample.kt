/*
 * Runs GallazaMainActivity under Robolectric with native graphics, using settings read from
 * "gallaza."-prefixed system properties, then saves a screenshot of its window and prints the main
 * view model's state. Order matters: ApiStandInServer is started first and whatever its start()
 * returns becomes the base URL. The settings and StandInCamera.imageFile are assigned before the
 * activity is built. The main looper is then driven for a while so that posted work can settle.
 * Only after that is the window drawn, the state printed and the server stopped.
 */
package com.gallaza.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProviders
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaController
import com.gallaza.gallazaSdk.CoreSdkInitialization.GallazaSettings
import com.gallaza.gallazaSdk.core.ui.view.GallazaMainActivity
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.standin.ApiStandInServer
import io.fotoapparat.hardware.StandInCamera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part only: settings from the command's -D arguments, the API stand-in on localhost,
 * the camera stand-in's picture; then GallazaMainActivity runs and its window is written as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * Reads the system property "gallaza.<name>", so -Dgallaza.steps=FACE gives "FACE"; when the
     * property is absent, the default is returned.
     */
    private fun arg(name: String, default: String) = System.getProperty("gallaza.$name") ?: default

    @Test
    fun start() {
        val server = ApiStandInServer(File(arg("data", "example/api-data.json")))
        // Steps are split on commas and trimmed, so " FRONT, FACE" gives [FRONT, FACE]; a name
        // that is not a Step constant makes valueOf throw IllegalArgumentException. toBoolean is
        // true only for "true", ignoring case.
        GallazaController.getInstance().settings = GallazaSettings(
            token = arg("token", "demo-token"),
            baseUrl = server.start(),
            steps = arg("steps", "FRONT,FACE").split(",").map { Step.valueOf(it.trim()) },
            isDesignV2FlowEnabled = arg("v2", "false").toBoolean()
        )
        StandInCamera.imageFile = File(arg("picture", "example/camera.png"))
        val activity = Robolectric.buildActivity(GallazaMainActivity::class.java).setup().get()
        val viewModel = ViewModelProviders.of(activity).get(GallazaMainViewModel::class.java)
        // 100 rounds, each sleeping 20 ms of real time and advancing the main looper by 100 ms.
        // That is about 2 s real and 10 s looper time. The sleeps let work on other threads finish
        // and post results that the next idle then runs.
        repeat(100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val window = activity.window.decorView
        // Bitmap.createBitmap throws IllegalArgumentException if the decor view has not been laid
        // out to a non-zero width and height.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File(arg("png", "target/screen.png"))
        // The quality value 100 is ignored for PNG, which is lossless.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("step: ${viewModel.currentStep.value?.step}, partner info: ${viewModel.partnerInfo}, " +
            "session started: ${viewModel.storeSessionData.isSessionStarted}, error: ${viewModel.error.value}, " +
            "finished: ${activity.isFinishing} (result code ${shadowOf(activity).resultCode}), screen: ${png.absolutePath}")
        server.stop()
    }
}
