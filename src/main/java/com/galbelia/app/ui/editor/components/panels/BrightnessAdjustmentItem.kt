package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Composable for brightness layer adjustment option. */
internal class BrightnessAdjustmentItem(
    private val brightness: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Deltas are added to the current brightness and clamped to -100..100, so -90 - 25 sends
        // -100. Without brightness as a remember key, the callback would keep adding to the value
        // from its first composition.
        FilterScrubberRow(
            label = "Brightness",
            value = brightness,
            range = -100f..100f,
            unit = "",
            isSelected = activeProperty.value == "Brightness",
            hasKf = hasKeyframe("brightness"),
            hasKfAtPlayhead = hasKeyframeAtPlayhead("brightness"),
            onSelect = remember { { activeProperty.value = "Brightness" } },
            onChange = remember(onParamChanged, selectedLayerId, brightness) { { delta -> onParamChanged("${selectedLayerId}_brightness", (brightness + delta).coerceIn(-100f, 100f)) } },
            onClear = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_brightness", 0f) } },
            onSaveToHistory = onSaveToHistory,
        )
    }
}
