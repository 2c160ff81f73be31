package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Edits go out under "<selectedLayerId>_highlights", while keyframe lookups use the bare
 * "highlights" name.
 */
private class HighlightsScrubberItem(
    private val highlights: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Focus is matched by display name, so isFocused and onFocused must use the same string.
        // Reset writes 0, the range's centre; dragging 20 from 90 stores 100.
        FilterScrubberRow(
            name = "Highlights",
            value = highlights,
            range = -100f..100f,
            formatHint = "",
            isFocused = activeProperty.value == "Highlights",
            hasKeyframe = hasKeyframe("highlights"),
            hasKeyframeAtPlayhead = hasKeyframeAtPlayhead("highlights"),
            onFocused = { activeProperty.value = "Highlights" },
            // The scrubber's amount is added to the current value and clamped to the range.
            onChange = { d -> onParamChanged("${selectedLayerId}_highlights", (highlights + d).coerceIn(-100f, 100f)) },
            onReset = { onParamChanged("${selectedLayerId}_highlights", 0f) },
            onSaveToHistory = onSaveToHistory,
        )
    }
}
