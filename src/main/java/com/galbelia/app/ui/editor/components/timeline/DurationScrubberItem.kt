/*
 * Shows a Duration scrubber row that displays seconds but stores milliseconds in selectedDuration.
 * Tapping the row makes Duration the active property. Dragging and resetting both write the state
 * and then call onDurationChange.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DurationScrubberItem(
    private val hasKf: Boolean,
    private val hasKfPlayhead: Boolean,
    private val selectedDuration: MutableState<Long>,
    private val onDurationChange: (Long) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Converts milliseconds to seconds for display, so 1500 ms shows as 1.5.
        val value = selectedDuration.value / 1000f
        TransitionScrubberRow(
            "Duration",
            value,
            0.1f..4.0f,
            "s",
            activeProperty.value == "Duration",
            hasKf,
            hasKfPlayhead,
            { activeProperty.value = "Duration" },
            {
                // Each drag step moves the duration by 0.05 s, kept within 0.1..4 s
                val newVal = (value + it * 0.05f).coerceIn(0.1f, 4.0f)
                // toLong truncates toward zero instead of rounding.
                val durationMs = (newVal * 1000f).toLong()
                selectedDuration.value = durationMs
                onDurationChange(durationMs)
            },
            {
                // Reset always restores exactly one second and does not call onSaveToHistory
                // itself.
                selectedDuration.value = 1000L
                onDurationChange(1000L)
            },
            onSaveToHistory,
        )
    }
}
