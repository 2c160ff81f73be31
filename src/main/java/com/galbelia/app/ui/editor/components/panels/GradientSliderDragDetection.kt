package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun PointerInputScope.awaitGradientSliderDrag(
    widthPx: Float,
    valueSpan: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    currentValue: State<Float>,
    currentOnValueChange: State<(Float) -> Unit>,
) {
    // Each drag step moves the current value rather than jumping to the finger position; e.g. 20px
    // on a 200px width with span 10 adds 1, then clamps.
    detectHorizontalDragGestures { change, dragAmount ->
        change.consume()
        // Horizontal drag distance is scaled from pixels to the value span.
        val newValue =
            (currentValue.value + dragAmount / widthPx * valueSpan)
                .coerceIn(valueRange.start, valueRange.endInclusive)
        currentOnValueChange.value.invoke(newValue)
    }
}
