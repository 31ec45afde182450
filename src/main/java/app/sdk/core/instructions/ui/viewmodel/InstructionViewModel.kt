/*
 * Each enum value maps to a string resource, which InstructionView shows when the value is set;
 * null clears the text. setInstruction uses value, so it must be called on the main thread.
 */
package app.sdk.core.instructions.ui.viewmodel

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gallazaSdk.R

enum class InstructionEnum(@StringRes val textRes: Int) {
    FACE(R.string.gallaza_instruction_face)
}

class InstructionViewModel : ViewModel() {
    val instruction = MutableLiveData<InstructionEnum?>()

    fun setInstruction(instructionEnum: InstructionEnum?) {
        instruction.value = instructionEnum
    }
}
