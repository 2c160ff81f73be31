/*
 * Click handler for one fixed preset. It records history, stores durMs in selectedDuration, then
 * passes the same value to onDurationChange.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.runtime.MutableState

class DurationPresetClick(
    private val onSaveToHistory: () -> Unit,
    private val durMs: Long,
    private val onDurationChange: (Long) -> Unit,
    private val selectedDuration: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        onSaveToHistory()
        selectedDuration.value = durMs
        onDurationChange(durMs)
    }
}
