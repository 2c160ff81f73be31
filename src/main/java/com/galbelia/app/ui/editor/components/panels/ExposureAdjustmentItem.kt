package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Composable for exposure layer adjustment option. */
internal class ExposureAdjustmentItem(
    private val exposure: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The scrubber reports a change, not a value. It is added to the current exposure and
        // clamped to -100..100, so 95 + 10 sends 100. Keying on exposure makes each delta build on
        // the latest value.
        FilterScrubberRow(
            label = "Exposure",
            value = exposure,
            range = -100f..100f,
            unit = "",
            isSelected = activeProperty.value == "Exposure",
            hasKf = hasKeyframe("exposure"),
            hasKfAtPlayhead = hasKeyframeAtPlayhead("exposure"),
            onSelect = remember { { activeProperty.value = "Exposure" } },
            onChange = remember(onParamChanged, selectedLayerId, exposure) { { delta -> onParamChanged("${selectedLayerId}_exposure", (exposure + delta).coerceIn(-100f, 100f)) } },
            onClear = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_exposure", 0f) } },
            onSaveToHistory = onSaveToHistory,
        )
    }
}
