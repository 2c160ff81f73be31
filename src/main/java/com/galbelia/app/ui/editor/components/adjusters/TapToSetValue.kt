/*
 * Sets a value from a single tap by turning the tap's x position across widthPx into a fraction of
 * valueRange.
 */
package com.galbelia.app.ui.editor.components.adjusters

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.ranges.ClosedFloatingPointRange

private suspend fun PointerInputScope.tapToSetValue(
    widthPx: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    rangeLength: Float,
    onValueChange: (Float) -> Unit,
) {
    detectTapGestures { offset ->
        val fraction = (offset.x / widthPx).coerceIn(0f, 1f)
        // A tap at x=50 on widthPx 200 with start 0 and rangeLength 10 gives fraction 0.25, so the
        // value 2.5.
        onValueChange(valueRange.start + fraction * rangeLength)
    }
}
