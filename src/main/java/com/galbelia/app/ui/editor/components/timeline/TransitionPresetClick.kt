package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.runtime.MutableState

class TransitionPresetClick(
    private val tid: Int,
    private val onSaveToHistory: () -> Unit,
    private val onDelete: () -> Unit,
    private val onTypeChange: (Int) -> Unit,
    private val selectedType: MutableState<Int>,
) : () -> Unit {
    /**
     * History is saved before the new type is set, so undo returns the previous one. The "None"
     * preset (-1) removes the transition instead of changing its type.
     */
    override fun invoke() {
        onSaveToHistory()
        selectedType.value = tid
        if (tid == -1) onDelete() else onTypeChange(tid)
    }
}
