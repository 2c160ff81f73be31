package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Composable for temperature layer adjustment option. */
internal class TemperatureAdjustmentItem(
    private val temperature: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val activeProperty: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The slider reports absolute values, sent as "<layerId>_temperature", while keyframe
        // lookups use bare "temperature". Clearing sends 0, the slider's centre. Callbacks are
        // rebuilt when the layer or handler changes, so edits always target the current layer.
        AdjustmentGradientSliderItem(
            label = "Temperature",
            value = temperature,
            range = -100f..100f,
            centerValue = 0f,
            gradientBrush = Brush.horizontalGradient(
                listOf(Color(0xFF29B6F6), Color(0xFFFFA726)),
            ),
            isSelected = activeProperty.value == "Temperature",
            hasKf = hasKeyframe("temperature"),
            hasKfAtPlayhead = hasKeyframeAtPlayhead("temperature"),
            onSelect = remember { { activeProperty.value = "Temperature" } },
            onChange = remember(onParamChanged, selectedLayerId) { { value -> onParamChanged("${selectedLayerId}_temperature", value) } },
            onClear = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_temperature", 0f) } },
        )
    }
}
