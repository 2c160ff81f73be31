package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

// Horizontal slider drawn as a gradient track with a round thumb; tapping or dragging sets
// the value within the given range.
@Composable
private fun GradientSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    gradientBrush: Brush,
    modifier: Modifier = Modifier
) {
    // Latest value and callback, read by the long-lived gesture handlers
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    BoxWithConstraints(
        modifier = modifier.fillMaxHeight()
    ) {
        val trackWidth = constraints.maxWidth.toFloat()
        // Floor on the span keeps the divisions below finite when start equals end or the range is
        // inverted.
        val rangeSpan = (valueRange.endInclusive - valueRange.start).coerceAtLeast(0.001f)
        // Fraction along the track in pixels, clamped so out-of-range values pin the thumb to an
        // end; range -1..1, value 0, width 300 → 150.
        val thumbX = ((currentValue - valueRange.start) / rangeSpan).coerceIn(0f, 1f) * trackWidth
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(valueRange) {
                    detectTapGestures { tapOffset ->
                        val p = (tapOffset.x / trackWidth).coerceIn(0f, 1f)
                        currentOnValueChange(valueRange.start + p * rangeSpan)
                    }
                }
                .pointerInput(valueRange) {
                    // The handlers restart only when valueRange changes.
                    detectHorizontalDragGestures { change, dragAmount ->
                        change.consume()
                        // Converts pixels to value units: 30 px on a 300 px track with span 2 adds
                        // 0.2.
                        val delta = dragAmount / trackWidth * rangeSpan
                        // Adds to the latest value passed in rather than the thumb position, so a
                        // change the caller does not apply is not accumulated.
                        currentOnValueChange(
                            (currentValue + delta).coerceIn(valueRange.start, valueRange.endInclusive)
                        )
                    }
                }
        ) {
            // Custom slider track drawn with gradient
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .align(Alignment.Center)
                    .background(gradientBrush, RoundedCornerShape(2.dp))
            )
            // Shifts the thumb left by half its 14 dp size so it centres on the value, but never
            // past the left edge.
            val density = LocalDensity.current
            // Custom thumb
            Box(
                modifier = Modifier
                    .offset(x = with(density) { (thumbX - 7.dp.toPx()).coerceAtLeast(0f).toDp() })
                    .size(14.dp)
                    .align(Alignment.CenterStart)
                    .border(1.5.dp, Color(0xFF8E8E93), CircleShape)
                    .background(Color(0xFF1E1E24), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .background(Color.White, CircleShape)
                )
            }
        }
    }
}
