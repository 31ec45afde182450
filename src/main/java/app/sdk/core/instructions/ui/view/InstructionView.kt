/*
 * The constructor wires the instruction observer and the tap handler. Callers then set
 * withInstructions and the session-info view, and use show, hide and resume as the screen changes.
 * Every show and hide also reports the state to the main view model through setInstructionsActive.
 * release detaches the tap handler and drops the view references.
 */
package app.sdk.core.instructions.ui.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.sdk.core.instructions.ui.viewmodel.InstructionViewModel
import app.sdk.core.main.presentation.viewmodel.GallazaMainViewModel
import com.gallazaSdk.R

/**
 * Shows the step's instruction over the camera in place of the session information; a tap on it
 * marks the instruction done. While it shows, the take-photo controls are off.
 */
class InstructionView(
    fragmentManager: FragmentManager,
    private val gallazaMainViewModel: GallazaMainViewModel,
    rootView: View,
    lifecycleOwner: LifecycleOwner,
    private val context: Context,
    overlay: ImageView,
    takePictureButton: View?,
    uploadButton: View?,
    backButton: View,
    instructionViewModel: InstructionViewModel
) {
    /**
     * Looked up once; if the layout lacks this id, the field stays null and every call on it does
     * nothing.
     */
    private var instructionTextView: TextView? = rootView.findViewById(R.id.gallaza_textview_instruction)
    private var sessionInfo: TextView? = null
    /**
     * False by default, so show does nothing until setInstructionText(true) is called.
     */
    private var withInstructions = false

    init {
        // A null instruction clears the text; the observer follows lifecycleOwner.
        instructionViewModel.instruction.observe(lifecycleOwner, Observer { instruction ->
            instructionTextView?.text = instruction?.let { context.getString(it.textRes) }
        })
        instructionTextView?.setOnClickListener { gallazaMainViewModel.setInstructionDone() }
    }

    fun setInstructionText(withInstructions: Boolean) {
        this.withInstructions = withInstructions
    }

    fun setSessionInfo(sessionInfo: TextView?) {
        this.sessionInfo = sessionInfo
    }

    fun show() {
        // While instructions are off, show changes neither the views nor the view model flag.
        if (!withInstructions) return
        instructionTextView?.visibility = View.VISIBLE
        sessionInfo?.visibility = View.GONE
        gallazaMainViewModel.setInstructionsActive(true)
    }

    /**
     * Unlike show, hide does not check withInstructions, so it always reports the instructions as
     * inactive.
     */
    fun hide() {
        instructionTextView?.visibility = View.GONE
        sessionInfo?.visibility = View.VISIBLE
        gallazaMainViewModel.setInstructionsActive(false)
    }

    /** Shows the instruction again unless it was done. */
    fun resume() {
        // A null isInstructionDone counts as not done.
        if (gallazaMainViewModel.isInstructionDone.value != true) show()
    }

    /**
     * After release, show and hide only update the view model.
     */
    fun release() {
        instructionTextView?.setOnClickListener(null)
        instructionTextView = null
        sessionInfo = null
    }
}
