package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * FilterContrastItem: Scrubber row for adjusting the layer Contrast.
 * The 0.0x to 2.0x multiplier is shown as -100% to 100% in the UI.
 */
@Suppress("DEPRECATION")
@Composable
internal fun LazyItemScope.FilterContrastItem(
    contrast: Float,
    hasKeyframe: (propId: String) -> Boolean,
    hasKeyframeAtPlayhead: (propId: String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    // Maps the multiplier to a percent around neutral: 1.0 shows 0%, 0.0 shows -100% and 2.0 shows
    // 100%. For example, 1.25 shows 25%.
    val uiValue = (contrast - 1.0f) * 100f
    val uiRange = -100f..100f
    val isSelected = activeProperty.value == "Contrast"

    // Keyframe lookups use "contrast" while edits use the layer-prefixed key. Deltas arrive in
    // percent units and are scaled by 0.01, so +10 on 1.25 gives 1.35, clamped to 0..2.
    FilterScrubberRow(
        label = "Contrast",
        value = uiValue,
        range = uiRange,
        suffix = "%",
        isSelected = isSelected,
        hasKf = hasKeyframe("contrast"),
        hasKfAtPlayhead = hasKeyframeAtPlayhead("contrast"),
        onSelect = { activeProperty.value = "Contrast" },
        onDelta = { delta ->
            val realDelta = delta * 0.01f
            val finalVal = (contrast + realDelta).coerceIn(0f, 2.0f)
            onParamChanged("${selectedLayerId}_contrast", finalVal)
        },
        onReset = {
            onParamChanged("${selectedLayerId}_contrast", 1f)
        },
        onSaveToHistory = onSaveToHistory
    )
}
