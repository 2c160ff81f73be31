package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Edits go out under "<selectedLayerId>_shadows", while keyframe lookups use the bare "shadows"
 * name.
 */
private class ShadowsScrubberItem(
    private val shadows: Float,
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
        // Reset writes 0, the range's centre; dragging -30 from -80 stores -100.
        FilterScrubberRow(
            name = "Shadows",
            value = shadows,
            range = -100f..100f,
            formatHint = "",
            isFocused = activeProperty.value == "Shadows",
            hasKeyframe = hasKeyframe("shadows"),
            hasKeyframeAtPlayhead = hasKeyframeAtPlayhead("shadows"),
            onFocused = { activeProperty.value = "Shadows" },
            // The scrubber's amount is added to the current value and clamped to the range.
            onChange = { d -> onParamChanged("${selectedLayerId}_shadows", (shadows + d).coerceIn(-100f, 100f)) },
            onReset = { onParamChanged("${selectedLayerId}_shadows", 0f) },
            onSaveToHistory = onSaveToHistory,
        )
    }
}
