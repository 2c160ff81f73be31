package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * FilterSaturationItem: Scrubber row for adjusting the layer Saturation.
 * The 0.0x to 2.0x multiplier is shown as -100% to 100% in the UI.
 */
@Suppress("DEPRECATION")
@Composable
internal fun LazyItemScope.FilterSaturationItem(
    saturation: Float,
    hasKeyframe: (propId: String) -> Boolean,
    hasKeyframeAtPlayhead: (propId: String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    onSaveToHistory: () -> Unit,
    activeProperty: MutableState<String>
) {
    // Maps the multiplier to a percent around neutral: 1.0 shows 0%, 0.0 shows -100% and 2.0 shows
    // 100%. For example, 0.6 shows -40%.
    val uiValue = (saturation - 1.0f) * 100f
    val uiRange = -100f..100f
    val isSelected = activeProperty.value == "Saturation"

    // Keyframe lookups use "saturation" while edits use the layer-prefixed key. Deltas are in
    // percent units and are scaled by 0.01, so -50 on 0.3 gives -0.2, which is clamped to 0.
    FilterScrubberRow(
        label = "Saturation",
        value = uiValue,
        range = uiRange,
        suffix = "%",
        isSelected = isSelected,
        hasKf = hasKeyframe("saturation"),
        hasKfAtPlayhead = hasKeyframeAtPlayhead("saturation"),
        onSelect = { activeProperty.value = "Saturation" },
        onDelta = { delta ->
            val realDelta = delta * 0.01f
            val finalVal = (saturation + realDelta).coerceIn(0f, 2.0f)
            onParamChanged("${selectedLayerId}_saturation", finalVal)
        },
        onReset = {
            onParamChanged("${selectedLayerId}_saturation", 1f)
        },
        onSaveToHistory = onSaveToHistory
    )
}
