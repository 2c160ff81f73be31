package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Composable for tint layer adjustment option. */
@Composable
internal fun TintAdjustmentItem(
    tint: Float,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    onParamChanged: (String, Float) -> Unit,
    selectedLayerId: String,
    activeProperty: MutableState<String>,
) {
    // Absolute slider values go to "<layerId>_tint", keyframes are checked by bare "tint", and
    // clearing resets to the 0 centre. Keying callbacks on selectedLayerId keeps edits on the
    // current layer.
    AdjustmentGradientSliderItem(
        label = "Tint",
        value = tint,
        range = -100f..100f,
        centerValue = 0f,
        gradientBrush = Brush.horizontalGradient(
            listOf(Color(0xFF66BB6A), Color(0xFFAB47BC)),
        ),
        isSelected = activeProperty.value == "Tint",
        hasKf = hasKeyframe("tint"),
        hasKfAtPlayhead = hasKeyframeAtPlayhead("tint"),
        onSelect = remember { { activeProperty.value = "Tint" } },
        onChange = remember(onParamChanged, selectedLayerId) { { value -> onParamChanged("${selectedLayerId}_tint", value) } },
        onClear = remember(onParamChanged, selectedLayerId) { { onParamChanged("${selectedLayerId}_tint", 0f) } },
    )
}
