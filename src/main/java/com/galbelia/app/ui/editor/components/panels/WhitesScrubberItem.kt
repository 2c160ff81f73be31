package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Edits go out under "<selectedLayerId>_whites", while keyframe lookups use the bare "whites"
 * name.
 */
private class WhitesScrubberItem(
    private val whites: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Focus is matched by display name, so isFocused and onFocused must share one string.
        // Reset writes 0, the range's centre; dragging 15 from 95 stores 100.
        FilterScrubberRow(
            name = "Whites",
            value = whites,
            range = -100f..100f,
            formatHint = "",
            isFocused = activeProperty.value == "Whites",
            hasKeyframe = hasKeyframe("whites"),
            hasKeyframeAtPlayhead = hasKeyframeAtPlayhead("whites"),
            onFocused = { activeProperty.value = "Whites" },
            // The scrubber's amount is added to the current value and clamped to the range.
            onChange = { d -> onParamChanged("${selectedLayerId}_whites", (whites + d).coerceIn(-100f, 100f)) },
            onReset = { onParamChanged("${selectedLayerId}_whites", 0f) },
            onSaveToHistory = onSaveToHistory,
        )
    }
}
