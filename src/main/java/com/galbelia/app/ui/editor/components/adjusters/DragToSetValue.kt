/*
 * Turns each horizontal drag position into a value within valueRange and reports it through
 * onValueChange, consuming the pointer change.
 */
package com.galbelia.app.ui.editor.components.adjusters

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.ranges.ClosedFloatingPointRange

private suspend fun PointerInputScope.dragToSetValue(
    widthPx: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    rangeLength: Float,
    onValueChange: (Float) -> Unit,
) {
    detectDragGestures { change, _ ->
        change.consume()
        // Dragging past either edge clamps the fraction, so x=150 on widthPx 100 gives fraction 1.
        val fraction = (change.position.x / widthPx).coerceIn(0f, 1f)
        onValueChange(valueRange.start + fraction * rangeLength)
    }
}
