/*
 * Draws a timeline ruler on a Compose Canvas and turns taps and drags on it into scrub positions.
 * Each touch x is mapped to milliseconds by subtracting startPaddingPx, dividing by zoomLevelPx
 * (pixels per second) and multiplying by 1000, then rounded, clamped to 0..totalDurationMs and
 * passed to onScrub. Drawing runs in order: bottom axis line, green bars for cachedRanges, then
 * major ticks with mm:ss labels and three fainter subticks per step. formatTime gives the same
 * mm:ss text for a millisecond value.
 */
package com.galbelia.app.ui.editor.components.timeline

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.roundToLong

@Composable
fun TimelineRuler(
    totalDurationMs: Long,
    zoomLevelPx: Float,
    startPaddingPx: Float,
    cachedRanges: List<ClosedRange<Long>>,
    onScrub: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF2C2C2C))
            .pointerInput(totalDurationMs, zoomLevelPx, startPaddingPx) {
                // Keying pointerInput on duration, zoom and padding restarts the detector when
                // they change, so the lambdas never map with old values. Example: padding 16px,
                // zoom 100px per second, touch at x=266 gives 250/100*1000 = 2500 ms.
                detectDragGestures(
                    onDragStart = { offset ->
                        val x = offset.x - startPaddingPx
                        val msOffset = ((x / zoomLevelPx) * 1000).roundToLong().coerceIn(0L, totalDurationMs)
                        onScrub(msOffset)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val x = change.position.x - startPaddingPx
                        val msOffset = ((x / zoomLevelPx) * 1000).roundToLong().coerceIn(0L, totalDurationMs)
                        onScrub(msOffset)
                    }
                )
            }
            .pointerInput(totalDurationMs, zoomLevelPx, startPaddingPx) {
                // A second detector handles taps that never become drags; a touch left of the
                // padding clamps to 0 ms.
                detectTapGestures(
                    onTap = { offset ->
                        val x = offset.x - startPaddingPx
                        val msOffset = ((x / zoomLevelPx) * 1000).roundToLong().coerceIn(0L, totalDurationMs)
                        onScrub(msOffset)
                    }
                )
            }
    ) {
        // Draw base horizontal axis line
        drawLine(
            color = Color(0xFF1A1A1A),
            start = Offset(0f, size.height),
            end = Offset(size.width, size.height),
            strokeWidth = 1.dp.toPx()
        )

        // 1. Draw cached segment progress bars at the bottom of the ruler
        cachedRanges.forEach { range ->
            val startX = startPaddingPx + (range.start.toFloat() / 1000f) * zoomLevelPx
            // Only the end point is clamped to the canvas width; startX uses the same
            // seconds-to-pixels mapping as the ticks.
            val endX = startPaddingPx + (range.endInclusive.toFloat() / 1000f) * zoomLevelPx
            drawLine(
                color = Color(0xFF00FF66).copy(alpha = 0.85f),
                start = Offset(startX, size.height - 1.5.dp.toPx()),
                end = Offset(endX.coerceAtMost(size.width), size.height - 1.5.dp.toPx()),
                strokeWidth = 3.dp.toPx()
            )
        }

        // 2. Tick density
        // Calculate the pixel step per second
        val pxPerSec = zoomLevelPx
        val minGapPx = 120.dp.toPx() // ensure at least 120 dp gaps between major tick labels

        // Step options (in seconds)
        val steps = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1200, 1800, 3600)
        // Picks the smallest step whose width in pixels reaches minGapPx. Example: 240px gap at
        // 50px per second needs 4.8 seconds, so the step is 5; if no step is wide enough, 3600 is
        // used.
        val majorStepSec = steps.find { step ->
            step >= minGapPx / pxPerSec
        } ?: steps.last()

        val totalDurationSec = totalDurationMs / 1000f

        // Loop through seconds based on step
        var currentSec = 0
        // The bound is the duration truncated to whole seconds, so 65.4 s with a 5 s step draws
        // ticks at 0 through 65.
        while (currentSec <= totalDurationSec.toInt()) {
            val x = startPaddingPx + currentSec * pxPerSec

            // Draw major tick line (half ruler height)
            drawLine(
                color = Color.Gray,
                start = Offset(x, size.height * 0.5f),
                end = Offset(x, size.height),
                strokeWidth = 1.dp.toPx()
            )

            // Draw muted minor tick lines (3 subticks splitting each major step into quarters)
            val subStepPx = (majorStepSec * pxPerSec) / 4f
            for (i in 1..3) {
                val subX = x + i * subStepPx
                // Subticks past the last millisecond of the duration are skipped, while major
                // ticks stop at the truncated bound.
                if (subX <= startPaddingPx + (totalDurationSec * pxPerSec)) {
                    drawLine(
                        color = Color.Gray.copy(alpha = 0.4f),
                        start = Offset(subX, size.height * 0.8f),
                        end = Offset(subX, size.height),
                        strokeWidth = 1.dp.toPx()
                    )
                }
            }

            // Draw time labels on the native canvas
            drawContext.canvas.nativeCanvas.apply {
                // Minutes are not wrapped into hours, so 3725 s is labelled 62:05.
                val text = String.format("%02d:%02d", currentSec / 60, currentSec % 60)
                val paint = Paint().apply {
                    color = android.graphics.Color.GRAY
                    textSize = 9.dp.toPx()
                    isAntiAlias = true
                }
                drawText(text, x + 4.dp.toPx(), size.height * 0.4f, paint)
            }

            currentSec += majorStepSec
        }
    }
}

/**
 * Integer division truncates, so 59999 ms formats as 00:59 rather than rounding up.
 */
fun formatTime(ms: Long): String {
    val seconds = ms / 1000
    val min = seconds / 60
    val sec = seconds % 60
    return String.format("%02d:%02d", min, sec)
}
