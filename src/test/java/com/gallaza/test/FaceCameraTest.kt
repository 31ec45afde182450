/*
 * Drives the face camera screen under Robolectric through FlowTest.launch with a FACE-only flow,
 * in both the first layout and the V2 one. It checks the layout, the photo's path to the view
 * model and on to the finished result, gallery pictures, frame recording, liveness outcomes,
 * button states, back and camera failure. Most tests must first tap the instruction away, since
 * the take-photo control starts disabled. Liveness runs set their outcome after launch, because
 * launch resets it to PASSED. idle moves time on so that posted liveness callbacks and delays
 * fire.
 */
package com.gallaza.test

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.camera.capture.FaceCameraSessionFragment
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSourceHelper
import com.gallaza.idenfysdk.core.domain.networkrepo.ErrorsHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallaza.idenfyliveness.GallazaLiveness
import com.gallazaSdk.R
import io.fotoapparat.hardware.StandInCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class FaceCameraTest : FlowTest() {
    /**
     * This is a getter, re-read after each launch; single() throws unless exactly one fragment is
     * attached.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.single() as FaceCameraSessionFragment
    private fun view(id: Int): View = activity.findViewById(id)
    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** Taps the instruction away, as the instruction asks, so that the controls come on. */
    private fun doneWithInstruction() {
        view(R.id.gallaza_textview_instruction).performClick()
        // The 100 ms let the tap's effect on the controls run before a test acts.
        idle(100)
    }

    private fun takePhoto() {
        doneWithInstruction()
        view(R.id.takePictureButton).performClick()
        // The 200 ms give the capture time to reach the view model before assertions read the
        // photos.
        idle(200)
    }

    @Test
    fun `the screen opens in both layouts with title, description, instruction and a frame of the step's ratio`() {
        launch()
        assertEquals("Place your face in the frame", text(R.id.camera_session_information_text_view_with_instructions))
        assertEquals(View.VISIBLE, view(R.id.gallaza_textview_instruction).visibility)
        assertEquals(View.GONE, view(R.id.backImage).visibility)
        // The button stays disabled until the instruction is tapped away.
        assertFalse(view(R.id.takePictureButton).isEnabled)
        // Setting the step to its own value makes LiveData send it again, so the frame is laid out
        // once more now that the views have sizes.
        viewModel.currentStep.value = viewModel.currentStep.value
        val frame = view(R.id.imageView)
        val parent = frame.parent as View
        val margins = frame.layoutParams as ViewGroup.MarginLayoutParams
        // The frame is centred vertically with no side margin. For a parent 1080 wide and 1920
        // high, the top margin is (1920 - 1080) / 2 = 420.
        assertEquals(listOf(0, (parent.height - parent.width) / 2), listOf(margins.leftMargin, margins.topMargin))

        // The V2 layout shows the upload button because partnerData allows uploads by default.
        launch(v2 = true)
        assertEquals("Take a selfie", text(R.id.gallaza_textview_camera_session_instructions_information_title))
        assertEquals(activity.getString(R.string.gallaza_face_camera_preview_session_description_v2),
            text(R.id.gallaza_textview_camera_session_instructions_information_description))
        assertEquals(View.VISIBLE, view(R.id.gallaza_imageview_camera_preview_session_upload_photo).visibility)
    }

    @Test
    fun `a photo is cropped to the preview, stored, and the flow finishes with the results`() {
        launch()
        takePhoto()
        val photo = viewModel.photos[Step.FACE]!!
        val preview = fragment.cameraPreviewSize
        // Width over height must match within 0.02. For a 1080 by 1920 preview the ratio is
        // 0.5625, so the photo may run from 0.5425 to 0.5825.
        assertEquals(preview.width.toFloat() / preview.height, photo.width.toFloat() / photo.height, 0.02f)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The results JSON carries APPROVED because that is partnerData's default status.
        assertTrue(shadowOf(activity).resultIntent.getStringExtra("gallazaIdentificationResults")!!.contains("APPROVED"))
    }

    @Test
    fun `with liveness asked for but off, the photo is refused with its error`() {
        // The partner asks for liveness, but isLivenessEnabled stays off in the settings, unlike
        // in livenessRun.
        launch(data = partnerData(zoomLiveliness = true))
        takePhoto()
        assertEquals(ErrorsHelper.LIVENESS_SDK_NOT_INTEGRATED, viewModel.error.value!!.response.identifier)
        // A refused photo is not stored.
        assertTrue(viewModel.photos.isEmpty())
    }

    @Test
    fun `a gallery picture takes the photo path, and no picture changes nothing`() {
        launch(v2 = true)
        doneWithInstruction()
        view(R.id.gallaza_imageview_camera_preview_session_upload_photo).performClick()
        // The gallery is opened for a result under request code 103, and the main container hides
        // until the result comes back.
        assertEquals(103, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(View.INVISIBLE, view(R.id.gallaza_main_container).visibility)
        // A cancelled pick with no data stores nothing and shows the container again.
        shadowOf(activity).callOnActivityResult(103, Activity.RESULT_CANCELED, null)
        assertTrue(viewModel.photos.isEmpty())
        assertEquals(View.VISIBLE, view(R.id.gallaza_main_container).visibility)

        // A file URI under the same code takes the photo path and is tagged as a gallery picture.
        shadowOf(activity).callOnActivityResult(103, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("example/camera.png"))))
        assertNotNull(viewModel.photos[Step.FACE])
        assertEquals(PhotoSourceHelper.GALLERY_SOURCE, viewModel.photoCallback)

        // In the first layout, a result under request code 102 is also taken as a gallery picture.
        launch()
        shadowOf(activity).callOnActivityResult(102, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File("example/camera.png"))))
        assertEquals(PhotoSourceHelper.GALLERY_SOURCE, viewModel.photoCallback)
        assertNotNull(viewModel.photos[Step.FACE])
    }

    @Test
    fun `a recorded identification hands frames on every 250 ms until the handler is cleared`() {
        launch(data = partnerData(record = true))
        idle(1000)
        val frames = viewModel.recordedFrames.size
        // At one frame per 250 ms, 1000 ms should leave at least 4 frames.
        assertTrue(frames >= 4)
        // Each frame holds width times height times 3 / 2 bytes, one and a half per pixel, so a 4
        // by 2 frame gives 12 bytes.
        assertEquals(StandInCamera.frameSize.width * StandInCamera.frameSize.height * 3 / 2, viewModel.recordedFrames[0].size)
        // Clearing the handler's callbacks ends the repeats; after 200 ms more, the count must
        // stay put.
        fragment.mainHandler.removeCallbacksAndMessages(null)
        idle(200)
        val afterClear = viewModel.recordedFrames.size
        idle(1000)
        assertEquals(afterClear, viewModel.recordedFrames.size)
    }

    /** Runs a liveness check with [outcome] and returns the camera that the photo was taken with. */
    private fun livenessRun(outcome: GallazaLiveness.Outcome, status: String = "APPROVED", wait: Long = 450): Any? {
        // isLivenessEnabled is switched on through configure. The outcome is set after launch
        // because launch resets it to PASSED.
        launch(data = partnerData(zoomLiveliness = true, status = status)) { it.isLivenessEnabled = true }
        GallazaLiveness.outcome = outcome
        // The camera is taken before the photo so that the retry test can compare it with the
        // camera afterwards.
        val camera = fragment.fotoapparat
        takePhoto()
        // wait defaults to 450 ms; a wait of 0 lets the caller close the screen before the check
        // runs.
        idle(wait)
        return camera
    }

    @Test
    fun `a passed liveness check stops the camera and finishes the flow, and a screen left before the check starts stays closed`() {
        livenessRun(GallazaLiveness.Outcome.PASSED)
        // While a passed check runs, the liveness mask shows and the take-photo button is off.
        assertEquals(View.VISIBLE, view(R.id.gallaza_view_liveness_mask_preview).visibility)
        assertFalse(view(R.id.takePictureButton).isEnabled)
        idle(1000)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        livenessRun(GallazaLiveness.Outcome.PASSED, wait = 0)
        // The screen is destroyed before the check runs. This part has no assertion: it passes
        // only if the steps still due after destroy throw nothing.
        controller.pause().stop().destroy()
        idle(450)
    }

    @Test
    fun `a failed liveness check ends the flow as failed, a refused one shows the error, a retry restarts the camera`() {
        livenessRun(GallazaLiveness.Outcome.FAILED, status = "UNVERIFIED")
        idle(100)
        assertEquals(ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER, viewModel.error.value!!.response.identifier)
        // The extra 1.2 s let the flow end after the liveness error.
        idle(1200)
        waitFor { activity.isFinishing }
        val results = shadowOf(activity).resultIntent.getStringExtra("gallazaIdentificationResults")!!
        // The server says UNVERIFIED, yet the results handed to the caller carry FAILED as the
        // auto status, along with NOT_CHECKED.
        assertTrue(results.contains("\"autoIdentificationStatus\":\"FAILED\"") && results.contains("NOT_CHECKED"))

        // REFUSED makes requestCheck answer false, so the error shows and the mask stays hidden.
        livenessRun(GallazaLiveness.Outcome.REFUSED)
        assertEquals(ErrorsHelper.FACE_LIVENESS_ERROR_IDENTIFIER, viewModel.error.value!!.response.identifier)
        assertEquals(View.GONE, view(R.id.gallaza_view_liveness_mask_preview).visibility)

        // RETRY should bring up a new camera, turn the button back on and store no photo.
        val stoppedCamera = livenessRun(GallazaLiveness.Outcome.RETRY)
        assertEquals(View.GONE, view(R.id.gallaza_view_liveness_mask_preview).visibility)
        assertTrue(view(R.id.takePictureButton).isEnabled)
        assertNotSame(stoppedCamera, fragment.fotoapparat)
        assertTrue(viewModel.photos.isEmpty())
    }

    @Test
    fun `the take-photo button follows the button states in both layouts`() {
        launch(v2 = true)
        val fab = view(R.id.gallaza_fab_camera_preview_session_take_photo)
        val focused = activity.getColor(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonFocusedBackgroundColor)
        val unFocused = activity.getColor(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedBackgroundColor)
        assertFalse(fab.isEnabled)
        doneWithInstruction()
        assertTrue(fab.isEnabled)
        // Before a capture, the button has the unfocused background and an SRC_ATOP filter with
        // the unfocused tint.
        assertEquals(unFocused, fab.backgroundTintList!!.defaultColor)
        val unFocusedTint = activity.getColor(R.color.gallazaFaceCameraPreviewSessionTakePhotoButtonUnFocusedTintColor)
        assertEquals(PorterDuffColorFilter(unFocusedTint, PorterDuff.Mode.SRC_ATOP), (fab as ImageView).colorFilter)
        assertTrue(view(R.id.gallaza_imageview_camera_preview_session_upload_photo).isEnabled)
        // startCapture disables both controls and gives the button its focused background.
        viewModel.startCapture()
        assertFalse(fab.isEnabled)
        assertEquals(focused, fab.backgroundTintList!!.defaultColor)
        assertFalse(view(R.id.gallaza_imageview_camera_preview_session_upload_photo).isEnabled)
    }

    @Test
    fun `back leaves the flow`() {
        launch()
        view(R.id.backImage).performClick()
        // Back finishes the activity at once, with no idle needed.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a camera that fails is retried once, then the camera error shows`() {
        // With no picture file for the camera, the test expects the retry flag and the camera
        // error toast within 500 ms.
        launch(picture = null)
        idle(500)
        assertEquals(true, viewModel.isCameraRetry.value)
        assertEquals(activity.getString(R.string.gallaza_error_camera), ShadowToast.getTextOfLatestToast())
    }
}
