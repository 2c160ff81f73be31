package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun PointerInputScope.awaitGradientSliderTap(
    widthPx: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueSpan: Float,
    currentOnValueChange: State<(Float) -> Unit>,
) {
    detectTapGestures { offset ->
        val newFraction = (offset.x / widthPx).coerceIn(0f, 1f)
        // The fraction is clamped, so taps past either edge land on the range ends; e.g. x=50 on a
        // 200px width, start 0, span 10 gives 2.5.
        val newValue = valueRange.start + newFraction * valueSpan
        currentOnValueChange.value.invoke(newValue)
    }
}
