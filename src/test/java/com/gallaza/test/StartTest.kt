/*
 * Checks that the activity opens the fragment for the view model's current step. A flow starting
 * with FRONT lands on DocumentCameraFragment, and a FACE-only flow lands on
 * FaceCameraSessionFragment.
 */
package com.gallaza.test

import app.camera.capture.FaceCameraSessionFragment
import app.gallaza.camera.document.session.DocumentCameraFragment
import com.gallaza.idenfysdk.core.models.documentTypeData.Step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : FlowTest() {
    @Test
    fun `the activity comes up on the step that the view model says`() {
        launch(steps = listOf(Step.FRONT, Step.FACE))
        assertEquals(Step.FRONT, viewModel.currentStep.value!!.step)
        assertTrue(activity.supportFragmentManager.fragments.single() is DocumentCameraFragment)

        // launch tears the earlier activity down itself.
        launch(steps = listOf(Step.FACE))
        assertTrue(activity.supportFragmentManager.fragments.single() is FaceCameraSessionFragment)
    }
}
