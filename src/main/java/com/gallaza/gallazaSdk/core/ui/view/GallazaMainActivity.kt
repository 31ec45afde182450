/*
 * Hosts one camera fragment at a time and reacts to GallazaMainViewModel. A new step swaps the
 * fragment and a retry reloads it. An error shows as a toast and, if fatal, ends the flow after
 * its display time. A result is serialized into the activity result before the screen closes. Both
 * view models are scoped to the activity, so its fragments reach the same instances, and gallery
 * picks come back here to be passed to the face fragment.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.camera.capture.FaceCameraSessionFragment
import app.gallaza.camera.document.session.DocumentCameraFragment
import app.sdk.core.liveness.LivenessesViewModel
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaError
import com.gallaza.gallazaSdk.SdkResponseModels.GallazaErrorResponse
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSourceHelper
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfysdk.core.ui.uihelpers.CameraViewSize
import com.gallazaSdk.R
import com.google.gson.Gson
import io.fotoapparat.result.BitmapPhoto

/**
 * The identification flow's screen: it shows the camera screen of the view model's current step
 * and hands the identification's results back to its caller. A caller puts its GallazaSettings
 * into GallazaController before it starts this activity.
 */
class GallazaMainActivity : AppCompatActivity() {
    private lateinit var gallazaMainViewModel: GallazaMainViewModel
    private lateinit var livenessesViewModel: LivenessesViewModel
    /**
     * The step whose fragment was last put in; step changes are compared with it, and retries
     * reload it.
     */
    private var shownStep: Step? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallaza_activity_main)
        gallazaMainViewModel = ViewModelProviders.of(this).get(GallazaMainViewModel::class.java)
        livenessesViewModel = ViewModelProviders.of(this).get(LivenessesViewModel::class.java)

        // Only a different step replaces the fragment, so a repeated value for the same step
        // leaves it in place.
        gallazaMainViewModel.currentStep.observe(this, Observer { step ->
            if (step.step != shownStep) showStep(step.step)
        })
        // True reloads the shown step's fragment from scratch; nothing happens before a step has
        // been shown.
        gallazaMainViewModel.isCameraRetry.observe(this, Observer { retry ->
            if (retry) shownStep?.let { showStep(it) }
        })
        // Every error shows as a toast; only fatal ones end anything.
        gallazaMainViewModel.error.observe(this, Observer { error ->
            Toast.makeText(this, error.response.message, Toast.LENGTH_LONG).show()
            // isIdentificationEnding is read when the error arrives, not when the delay runs out.
            if (error.isFatal) endAfterError(error.displayMillis, gallazaMainViewModel.isIdentificationEnding)
        })
        // False is ignored; each true asks for a check with the session token.
        gallazaMainViewModel.livenessCheckRequested.observe(this, Observer { requested ->
            if (requested) livenessesViewModel.requestCheck(gallazaMainViewModel.gallazaSettings.token)
        })
        // The results go out as Gson JSON under EXTRA_RESULTS; the redirect URL may be null.
        gallazaMainViewModel.identificationResult.observe(this, Observer { (results, redirectUrl) ->
            setResult(RESULT_OK, Intent()
                .putExtra(EXTRA_RESULTS, Gson().toJson(results))
                .putExtra(EXTRA_REDIRECT_URL, redirectUrl))
            // setResult comes first so the caller receives it when the screen closes.
            finish()
        })
        // Only on first creation; after a configuration change the view model, which survives it,
        // still holds the running flow.
        if (savedInstanceState == null) gallazaMainViewModel.startIdentification()
    }

    private fun showStep(step: Step) {
        shownStep = step
        // Every step except FACE uses the document camera.
        val fragment: Fragment = if (step == Step.FACE) FaceCameraSessionFragment() else DocumentCameraFragment()
        // replace removes the old fragment; commit applies the change asynchronously.
        supportFragmentManager.beginTransaction().replace(R.id.gallaza_main_container, fragment).commit()
    }

    /**
     * Once a fatal error has shown, the flow ends as unsuccessful; one raised while the flow was
     * already ending closes the screen without results.
     */
    private fun endAfterError(displayMillis: Int, wasEnding: Boolean) {
        // Posted on the decor view, so it runs on the main thread once the display time has
        // passed.
        window.decorView.postDelayed({
            if (wasEnding) finish() else gallazaMainViewModel.finishIdentification(false)
        }, displayMillis.toLong())
    }

    fun showCameraError() {
        // A fatal camera error shown for 1200 ms, after which endAfterError ends the flow.
        gallazaMainViewModel.showError(GallazaError(GallazaErrorResponse(ErrorsHelper.CAMERA_ERROR_IDENTIFIER,
            ErrorsHelper.getErrorMessageFromIdentifier(this, ErrorsHelper.CAMERA_ERROR_IDENTIFIER)), true, 1200))
    }

    fun setCameraPreviewEnabled(isEnabled: Boolean) {
        // INVISIBLE keeps the container's layout space, so the fragment keeps its size while
        // hidden.
        findViewById<View>(R.id.gallaza_main_container).visibility = if (isEnabled) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Gallery pictures: 102 goes to the face screen's own handling; 103 (V2) brings the preview
     * back and hands a picked image on as a photo from the gallery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive while the face fragment is not shown are ignored.
        val fragment = supportFragmentManager.findFragmentById(R.id.gallaza_main_container) as? FaceCameraSessionFragment ?: return
        // Refreshes the fragment's preview size from the camera view's current size before the
        // picture is handled.
        fragment.cameraView?.let { fragment.cameraPreviewSize = CameraViewSize(it.width, it.height) }
        when (requestCode) {
            // Request 102 goes to the fragment's own handler.
            REQUEST_GALLERY -> fragment.onActivityResult(requestCode, resultCode, data)
            REQUEST_GALLERY_V2 -> {
                // The preview comes back before the data check, so a cancelled pick still restores
                // the camera.
                setCameraPreviewEnabled(true)
                gallazaMainViewModel.setPickingImage(false)
                gallazaMainViewModel.setCameraVisible(true)
                // No picked image: stop here, with the preview already back.
                val imageUri = data?.data ?: return
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                // Taken as upright (rotation 0) and marked as a gallery photo.
                fragment.handleCapturedPhoto(BitmapPhoto(bitmap, 0), PhotoSourceHelper.GALLERY_SOURCE)
            }
        }
    }

    companion object {
        /**
         * Keys the caller reads from the result intent.
         */
        const val EXTRA_RESULTS = "gallazaIdentificationResults"
        const val EXTRA_REDIRECT_URL = "gallazaRedirectUrl"
        /**
         * Request codes matched in onActivityResult.
         */
        const val REQUEST_GALLERY = 102
        const val REQUEST_GALLERY_V2 = 103
    }
}
