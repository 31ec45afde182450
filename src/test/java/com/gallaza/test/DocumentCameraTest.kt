/*
 * Drives the document camera screen under Robolectric and checks its title, focus switching, frame
 * recording, still capture and failed capture. FlowTest launches it with a FRONT then FACE flow.
 * Each test reads the fragment and view model afresh, since every launch builds a new activity.
 * Time moves on with idle, so posted timers fire in order. Focus is read back from the camera's
 * current parameters, so those checks depend on the camera having started.
 */
package com.gallaza.test

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import app.gallaza.camera.document.session.DocumentCameraFragment
import app.gallaza.camera.document.session.PictureSavedCallback
import com.gallaza.gallazaSdk.documentscamerasession.ui.utils.PhotoSourceHelper
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import com.gallazaSdk.R
import io.fotoapparat.hardware.StandInCamera
import io.fotoapparat.parameter.FocusMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class DocumentCameraTest : FlowTest() {
    /**
     * This is a getter, so it follows the newest activity after a relaunch. single() throws unless
     * exactly one fragment is attached.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.single() as DocumentCameraFragment

    private fun focusMode(): FocusMode? {
        var mode: FocusMode? = null
        // whenAvailable may hand the value over later, so mode is read only after idle(10) has run
        // the main looper. The !! fails if the fragment has built no camera yet.
        fragment.fotoapparat!!.currentParameters.whenAvailable { mode = it?.focusMode }
        idle(10)
        return mode
    }

    private fun launchDocument(record: Boolean = false) {
        launch(steps = listOf(Step.FRONT, Step.FACE), data = partnerData(record = record))
        // The 500 ms let the camera start and switch its focus before a test looks.
        idle(500)
    }

    @Test
    fun `the document screen starts the camera, switches to continuous focus and arms tap focus`() {
        launchDocument()
        assertEquals("Place the front of your document in the frame", activity.findViewById<android.widget.TextView>(R.id.gallaza_textview_document_camera_title).text.toString())
        assertEquals(FocusMode.ContinuousFocusPicture, focusMode())
        assertTrue(fragment.isTapFocusArmed.get())
    }

    @Test
    fun `a tap switches to auto focus once, and focus goes back to continuous 3 s later`() {
        launchDocument()
        fragment.cameraView!!.performClick()
        idle(10)
        assertEquals(FocusMode.Auto, focusMode())
        assertFalse(fragment.isTapFocusArmed.get())
        // Worked times: the tap plus 10 ms and 2900 ms puts the clock at 2910 ms, still on auto
        // focus. The next 200 ms reach 3110 ms, past the 3 s mark, so continuous focus and the
        // armed tap should be back.
        idle(2900)
        assertEquals(FocusMode.Auto, focusMode())
        idle(200)
        assertEquals(FocusMode.ContinuousFocusPicture, focusMode())
        assertTrue(fragment.isTapFocusArmed.get())
    }

    @Test
    fun `frame bytes go to the view model every 250 ms until the task is removed`() {
        launchDocument(record = true)
        val start = viewModel.recordedFrames.size
        idle(1000)
        // At one frame per 250 ms, 1000 ms gives 4 frames. The delta of 1.0 accepts 3 to 5,
        // allowing for a tick at either end.
        assertEquals(4.0, (viewModel.recordedFrames.size - start).toDouble(), 1.0)
        // Clearing every callback on the fragment's handler ends the repeating task. The count is
        // taken 200 ms later and must then stop growing.
        fragment.mainHandler.removeCallbacksAndMessages(null)
        idle(200)
        val afterRemoval = viewModel.recordedFrames.size
        idle(1000)
        assertEquals(afterRemoval, viewModel.recordedFrames.size)
    }

    @Test
    fun `a still reaches the photo processing and the flow moves on, a failed capture frees the button`() {
        launchDocument()
        val document = fragment
        val previewWidth = document.cameraView!!.width
        activity.findViewById<android.view.View>(R.id.gallaza_button_document_camera_take_photo).performClick()
        idle(200)
        // A photo from the take-photo button is tagged with the default source and keeps the
        // preview width. The stored FRONT photo has the camera frame's full width.
        assertEquals(PhotoSourceHelper.DEFAULT_SOURCE, viewModel.photoCallback)
        assertEquals(previewWidth, document.cameraPreviewSize.width)
        assertEquals(StandInCamera.frameSize.width, viewModel.photos[Step.FRONT]!!.width)
        waitFor { viewModel.currentStep.value!!.step == Step.FACE }

        // A new activity gives a clean screen for the failure case.
        launchDocument()
        // startCapture first puts a capture under way, so enabled buttons at the end show that
        // onError freed them.
        viewModel.startCapture()
        PictureSavedCallback(fragment, File(activity.cacheDir, "document.jpg"))
            .onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "failed", null))
        idle(10)
        assertTrue(viewModel.getButtonsStates().value!!.isEnabled())
    }
}
