/*
 * Draws an editable value-over-time graph for one animated property and turns touches on it into
 * playhead moves and Bezier easing edits. TimelineGraphCard finds the keyframe segment around the
 * playhead, the value range shown on the vertical axis and the zoom state, then hands them to
 * drawKeyframeGraph, which paints the grid, ruler, sampled curve, keyframes, the active segment's
 * two control handles and the playhead. The curve is sampled through interpolateValue, which eases
 * between neighbouring keyframes with CubicBezierInterpolator. Drawing and gesture handling share
 * one mapping: x = start offset + seconds × zoom px × horizontal scale, and y = height − (value −
 * min) / (max − min) × height.
 */
package com.galbelia.app.ui.editor.components.timeline

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.ui.editor.utils.CubicBezierInterpolator
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Hosts the scrollable graph canvas, the value axis, a drag strip for scrolling and the zoom
 * buttons. keyframes may arrive unsorted, and everything below works on a copy sorted by timeMs.
 * Control points change only through onKeyframeCurveChanged, which gets an index into that sorted
 * copy and all four normalized coordinates, with the untouched pair passed through as it was.
 * onDragStart fires once, when a handle drag begins.
 */
@Composable
fun TimelineGraphCard(
    currentTimeMs: Long,
    totalDurationMs: Long,
    activeProperty: String,
    activePropKey: String,
    keyframes: List<Keyframe>,
    zoomLevel: Dp,
    scrollState: ScrollState,
    startPaddingDp: Dp,
    endPaddingDp: Dp,
    onClose: () -> Unit,
    onTimeChange: (Long) -> Unit = {},
    onKeyframeCurveChanged: (index: Int, cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float) -> Unit,
    onDragStart: () -> Unit,
    defaultValue: Float = 0f,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // zoomLevel is the width of one second of timeline at horizontal scale 1, so at 100 px per
    // second a time of 2000 ms lies 200 px past the start offset.
    val zoomLevelPx = with(density) { zoomLevel.toPx() }
    val startPaddingPx = with(density) { startPaddingDp.toPx() }
    val timelinePaddingHorizontal = 40.dp
    // x of time 0 on the canvas: the 40 dp axis inset plus the caller's start padding. Every
    // time-to-x conversion below adds this offset, and every x-to-time conversion subtracts it.
    val timelineStartPaddingPx = with(density) { timelinePaddingHorizontal.toPx() + startPaddingPx }

    // Re-sorted only when a different keyframes list arrives; the index sent back through
    // onKeyframeCurveChanged refers to this order.
    val sortedKeyframes = remember(keyframes) { keyframes.sortedBy { it.timeMs } }
    val activeIndex = remember(sortedKeyframes, currentTimeMs) {
        // The active segment starts at the last keyframe at or before the playhead. With keyframes
        // at 0, 1000 and 3000 ms and the playhead at 1500, this is index 1. With the playhead
        // before the first keyframe it falls back to index 0, and with no keyframes it is -1.
        sortedKeyframes.indices.reversed().firstOrNull { i -> sortedKeyframes[i].timeMs <= currentTimeMs }
            ?: sortedKeyframes.indices.firstOrNull()
            ?: -1
    }
    val activeKf = remember(sortedKeyframes, activeIndex) { if (activeIndex >= 0 && activeIndex < sortedKeyframes.size) sortedKeyframes[activeIndex] else null }
    // Null when the active keyframe is the last one or there are none, which turns off both handle
    // drawing and handle hit testing.
    val nextKf = remember(sortedKeyframes, activeIndex) { if (activeIndex >= 0 && activeIndex + 1 < sortedKeyframes.size) sortedKeyframes[activeIndex + 1] else null }

    // Written from the draw block and read by the gesture handlers, which need the height to map
    // values to y. It stays Size.Zero until the first draw, so until then the handlers' height > 0
    // checks fail.
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    var activeHandle by remember { mutableStateOf(0) } // 0: none, 1: p1, 2: p2
    // Multiplies zoomLevelPx for all x positions; pinch keeps it in 0.5..5.
    var horizontalZoomScale by remember { mutableStateOf(1f) }
    var verticalZoomScale by remember { mutableStateOf(1f) }
    // The scale the current scroll position was computed for. The zoom effect reads it to find
    // where the playhead was on screen, then updates it.
    var lastZoomScale by remember { mutableStateOf(1f) }

    val coroutineScope = rememberCoroutineScope()
    // Keep the playhead at the same screen position when the horizontal zoom changes
    LaunchedEffect(horizontalZoomScale) {
        // Example: zoomLevelPx 100, start offset 120, playhead at 2000 ms, scroll 50, old scale 1.
        // The playhead sits at 120 + 200 − 50 = 270 on screen. At new scale 2 it lies at 120 + 400
        // = 520 in content, so the scroll becomes 520 − 270 = 250.
        val oldZoom = zoomLevelPx * lastZoomScale
        val currentPlayheadX = (timelineStartPaddingPx + (currentTimeMs / 1000f * oldZoom)) - scrollState.value

        val newZoom = zoomLevelPx * horizontalZoomScale
        val desiredScrollX = (timelineStartPaddingPx + (currentTimeMs / 1000f * newZoom)) - currentPlayheadX
        scrollState.scrollTo(desiredScrollX.coerceAtLeast(0f).toInt())
        // Must be updated after the scroll so the next change measures from this scale. On the
        // first run both scales are 1, so the scroll stays where it was.
        lastZoomScale = horizontalZoomScale
    }

    // Content width includes the inset and the start and end padding; only the duration is
    // multiplied by the horizontal scale.
    val contentWidth = zoomLevel * (totalDurationMs / 1000f) * horizontalZoomScale + timelinePaddingHorizontal + startPaddingDp + endPaddingDp

    // Logic for Vertical Axis (Value Mapping)
    val valueRange = remember(sortedKeyframes) {
        val values = sortedKeyframes.map { it.value }
        // With no keyframes the range depends on the property key, and unknown keys get ±500.
        if (values.isEmpty()) {
            when (activePropKey) {
                "scale" -> 0f to 200f
                "rotationAngle" -> -180f to 180f
                "opacityVal" -> 0f to 100f
                else -> -500f to 500f
            }
        } else {
            val min = values.minOrNull() ?: 0f
            val max = values.maxOrNull() ?: 100f
            // The padding is 20% of the spread, but at least 30. Values 10 and 60 give 0.2 × 50 =
            // 10, so padding 30 yields −20..90; values 0 and 500 get padding 100 and yield
            // −100..600. Equal values still get a range 60 wide, so the range never has zero
            // width.
            val padding = Math.max(30f, (max - min) * 0.2f)
            (min - padding) to (max + padding)
        }
    }

    // Calculate visible range based on vertical zoom
    val visibleRange = remember(valueRange, verticalZoomScale) {
        val rangeMin = valueRange.first
        val rangeMax = valueRange.second
        val visualCenter = (rangeMin + rangeMax) / 2f
        val halfRange = (rangeMax - rangeMin) / 2f
        // Zoom shrinks the span around the centre of valueRange. The range −20..90 has centre 35
        // and half-span 55; at scale 2 the half-span becomes 27.5, which shows 7.5..62.5.
        val scaledHalfRange = if (verticalZoomScale > 0f) halfRange / verticalZoomScale else halfRange
        (visualCenter - scaledHalfRange) to (visualCenter + scaledHalfRange)
    }
    val valueMin = visibleRange.first
    val valueMax = visibleRange.second

    // The pointerInput blocks below restart only when their key changes, so their lambdas keep the
    // values captured when they started. These holders let them read the latest segment, index,
    // zoom, offset and range on every event.
    val currentOnKeyframeCurveChanged = rememberUpdatedState(onKeyframeCurveChanged)
    val currentActiveKf = rememberUpdatedState(activeKf)
    val currentNextKf = rememberUpdatedState(nextKf)
    val currentKfIndex = rememberUpdatedState(activeIndex)
    val currentZoomLevelPx = rememberUpdatedState(zoomLevelPx)
    val currentTimelineStartPaddingPx = rememberUpdatedState(timelineStartPaddingPx)
    val currentValueMin = rememberUpdatedState(valueMin)
    val currentValueMax = rememberUpdatedState(valueMax)
    val currentHorizontalZoomScale = rememberUpdatedState(horizontalZoomScale)
    rememberUpdatedState(verticalZoomScale)

    val graphHeight = 200.dp

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(graphHeight)
            .background(Color(0xFF0F0F0F))
            .border(1.dp, Color(0xFF1E1E1E))
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Color(0xFF0A0A0A))
        ) {
            // Keyframes track (Synchronized + Scrollable)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .horizontalScroll(scrollState)
            ) {
                // The canvas is as wide as the whole timeline and scrolls inside the Box, so the
                // pointer offsets it gets are already in content coordinates and need no scroll
                // correction.
                Canvas(
                    modifier = Modifier
                        .width(contentWidth)
                        .fillMaxHeight()
                        .pointerInput(Unit) {
                            // Pinch to zoom both axes
                            awaitPointerEventScope {
                                // Runs for as long as the canvas is shown. Only events with two or
                                // more pointers count. The same zoom factor is applied to both
                                // axes, each result is clamped to 0.5..5, and the changes are
                                // consumed. A new horizontalZoomScale triggers the scroll
                                // correction effect.
                                while (true) {
                                    val event = awaitPointerEvent()
                                    if (event.changes.size > 1) {
                                        val zoom = event.calculateZoom()
                                        if (zoom != 1f) {
                                            horizontalZoomScale = (horizontalZoomScale * zoom).coerceIn(0.5f, 5f)
                                            verticalZoomScale = (verticalZoomScale * zoom).coerceIn(0.5f, 5f)
                                            event.changes.forEach { it.consume() }
                                        }
                                    }
                                }
                            }
                        }
                        .pointerInput(totalDurationMs) {
                            // A drag that starts within 24 dp of a control handle edits that
                            // handle; any other drag scrubs the playhead.
                            detectDragGestures(
                                onDragStart = { offset ->
                                    val height = canvasSize.height
                                    val kf = currentActiveKf.value
                                    val next = currentNextKf.value
                                    val zoomPx = currentZoomLevelPx.value * currentHorizontalZoomScale.value
                                    val startPad = currentTimelineStartPaddingPx.value
                                    val vMin = currentValueMin.value
                                    val vMax = currentValueMax.value
                                    if (kf != null && next != null && height > 0f) {
                                        // This uses the same pixel geometry as drawKeyframeGraph,
                                        // so the hit test matches where the handles are drawn. dy
                                        // is positive when the next keyframe's value is higher,
                                        // because screen y grows downward.
                                        val x1 = kf.timeMs / 1000f * zoomPx + startPad
                                        val yRange = vMax - vMin
                                        val y1 = height - (kf.value - vMin) / yRange * height
                                        val x2 = startPad + next.timeMs / 1000f * zoomPx
                                        val y2 = height - (next.value - vMin) / yRange * height
                                        val dx = x2 - x1
                                        val dy = y1 - y2
                                        // Handles are normalized to the segment box. cp1x 0.25 on
                                        // a segment from x 100 to x 300 puts the handle at 150,
                                        // and a cp y of 1 reaches the next keyframe's height.
                                        val cp1X = kf.cp1x * dx + x1
                                        val cp1Y = y1 - kf.cp1y * dy
                                        val cp2X = x1 + dx * kf.cp2x
                                        val cp2Y = y1 - dy * kf.cp2y
                                        val hitRadius = with(density) { 24.dp.toPx() }
                                        val hitRadiusSq = hitRadius * hitRadius
                                        val dist1Sq = (offset.x - cp1X) * (offset.x - cp1X) + (offset.y - cp1Y) * (offset.y - cp1Y)
                                        val dist2Sq = (offset.x - cp2X) * (offset.x - cp2X) + (offset.y - cp2Y) * (offset.y - cp2Y)
                                        if (dist1Sq < hitRadiusSq || dist2Sq < hitRadiusSq) {
                                            // When both handles are in reach, the nearer one is
                                            // taken.
                                            activeHandle = if (dist1Sq < dist2Sq) 1 else 2
                                            onDragStart()
                                        } else {
                                            activeHandle = 0
                                        }
                                    } else {
                                        activeHandle = 0
                                    }
                                },
                                onDragEnd = { activeHandle = 0 },
                                onDragCancel = { activeHandle = 0 },
                                onDrag = { change, _ ->
                                    change.consume()
                                    val position = change.position
                                    val height = canvasSize.height
                                    val kf = currentActiveKf.value
                                    val next = currentNextKf.value
                                    val zoomPx = currentZoomLevelPx.value * currentHorizontalZoomScale.value
                                    val startPad = currentTimelineStartPaddingPx.value
                                    val vMin = currentValueMin.value
                                    val vMax = currentValueMax.value
                                    if (activeHandle != 1 && activeHandle != 2) {
                                        // Scrub converts x back to milliseconds, clamped to the
                                        // duration. With start offset 120 and 100 px per second, x
                                        // 320 gives 2000 ms; an x left of the offset gives a
                                        // negative time, which clamps to 0.
                                        onTimeChange(((position.x - startPad) / zoomPx * 1000).toLong().coerceIn(0L, totalDurationMs))
                                    } else if (kf != null && next != null && height > 0f) {
                                        val x1 = kf.timeMs / 1000f * zoomPx + startPad
                                        val yRange = vMax - vMin
                                        val y1 = height - (kf.value - vMin) / yRange * height
                                        val x2 = startPad + next.timeMs / 1000f * zoomPx
                                        val y2 = height - (next.value - vMin) / yRange * height
                                        val dx = x2 - x1
                                        val dy = y1 - y2
                                        // Handle x is a fraction of the segment width, clamped to
                                        // 0..1. With x1 100, dx 200 and the pointer at 200, the
                                        // fraction is 0.5. A zero-width segment gives 0.
                                        val newX = if (dx > 0f) ((position.x - x1) / dx).coerceIn(0f, 1f) else 0f
                                        // A flat segment has no value span to normalize by, so the
                                        // fraction of canvas height from the bottom is used
                                        // instead. Otherwise y is measured from the active
                                        // keyframe towards the next one and clamped to 0..1, so a
                                        // handle stays between the two keyframe values.
                                        val newY = if (dy == 0f) {
                                            (1f - position.y / height).coerceIn(0f, 1f)
                                        } else {
                                            ((y1 - position.y) / dy).coerceIn(0f, 1f)
                                        }
                                        // Only the dragged handle's pair takes the new values; the
                                        // other pair is read back from the active keyframe
                                        // unchanged.
                                        if (activeHandle == 1) {
                                            currentOnKeyframeCurveChanged.value(currentKfIndex.value, newX, newY, kf.cp2x, kf.cp2y)
                                        } else {
                                            currentOnKeyframeCurveChanged.value(currentKfIndex.value, kf.cp1x, kf.cp1y, newX, newY)
                                        }
                                    }
                                }
                            )
                        }
                        .pointerInput(totalDurationMs) {
                            // A tap moves the playhead unless it lands within 24 dp of a control
                            // handle. With no active segment, or before the first draw, every tap
                            // moves the playhead.
                            detectTapGestures { offset ->
                                val height = canvasSize.height
                                val kf = currentActiveKf.value
                                val next = currentNextKf.value
                                val zoomPx = currentZoomLevelPx.value * currentHorizontalZoomScale.value
                                val startPad = currentTimelineStartPaddingPx.value
                                val vMin = currentValueMin.value
                                val vMax = currentValueMax.value
                                if (kf != null && next != null && height > 0f) {
                                    val x1 = kf.timeMs / 1000f * zoomPx + startPad
                                    val yRange = vMax - vMin
                                    val y1 = height - (kf.value - vMin) / yRange * height
                                    val x2 = next.timeMs / 1000f * zoomPx + startPad
                                    val y2 = height - (next.value - vMin) / yRange * height
                                    val dx = x2 - x1
                                    val dy = y1 - y2
                                    val cp1X = kf.cp1x * dx + x1
                                    val cp1Y = y1 - kf.cp1y * dy
                                    val cp2X = x1 + dx * kf.cp2x
                                    val cp2Y = y1 - dy * kf.cp2y
                                    val hitRadius = with(density) { 24.dp.toPx() }
                                    val hitRadiusSq = hitRadius * hitRadius
                                    val dist1Sq = (offset.x - cp1X) * (offset.x - cp1X) + (offset.y - cp1Y) * (offset.y - cp1Y)
                                    val dist2Sq = (offset.x - cp2X) * (offset.x - cp2X) + (offset.y - cp2Y) * (offset.y - cp2Y)
                                    // Taps on a control point handle don't move the playhead
                                    if (!(dist1Sq < hitRadiusSq) && !(dist2Sq < hitRadiusSq)) {
                                        onTimeChange(((offset.x - startPad) / zoomPx * 1000).toLong().coerceIn(0L, totalDurationMs))
                                    }
                                } else {
                                    onTimeChange(((offset.x - startPad) / zoomPx * 1000).toLong().coerceIn(0L, totalDurationMs))
                                }
                            }
                        }
                ) {
                    // Records the size on each draw for the gesture handlers above.
                    canvasSize = size
                    drawKeyframeGraph(
                        currentTimeMs = currentTimeMs,
                        timelineStartPaddingPx = timelineStartPaddingPx,
                        zoomLevelPx = zoomLevelPx,
                        totalDurationMs = totalDurationMs,
                        keyframes = sortedKeyframes,
                        visibleRange = visibleRange,
                        defaultValue = defaultValue,
                        horizontalZoomScale = horizontalZoomScale,
                        activeKf = activeKf,
                        nextKf = nextKf
                    )
                }
            }

            // Drag strip for scrolling the timeline
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)
                    .background(Color.Black.copy(alpha = 0.1f))
                    .pointerInput(totalDurationMs) {
                        // A horizontal drag on the strip scrolls the shared scroll state against
                        // the finger. Dragging right by 30 px moves the scroll 30 px back, clamped
                        // to 0..maxValue.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            val targetScroll = (scrollState.value - dragAmount.x).toInt().coerceIn(0, scrollState.maxValue)
                            coroutineScope.launch { scrollState.scrollTo(targetScroll) }
                        }
                    }
            )

            // Value axis; vertical drag changes the vertical zoom
            Canvas(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(timelinePaddingHorizontal)
                    .fillMaxHeight()
                    .background(Color(0xFF0F0F0F).copy(alpha = 0.95f))
                    .border(1.dp, Color(0xFF1E1E1E), RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                    .pointerInput(Unit) {
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // Dragging up gives a negative dragAmount.y and zooms in: 100 px up
                            // adds 0.8, clamped to 0.5..5.
                            verticalZoomScale = (verticalZoomScale - dragAmount.y * 0.008f).coerceIn(0.5f, 5f)
                        }
                    }
            ) {
                val height = size.height
                drawLine(Color(0xFF1E1E1E), Offset(size.width, 0f), Offset(size.width, height), strokeWidth = 1.dp.toPx())
                // Five ticks at quarters of the height, each labelled with the value its y maps
                // to. The top shows valueMax and the bottom valueMin, matching the graph's
                // mapping.
                for (i in 0..4) {
                    val fraction = i / 4f
                    val y = height * fraction
                    drawLine(
                        Color.Gray.copy(alpha = 0.5f),
                        Offset(size.width - 6.dp.toPx(), y),
                        Offset(size.width, y),
                        strokeWidth = 1.dp.toPx()
                    )
                    // Rounded to a whole number and formatted with Locale.US.
                    val label = String.format(Locale.US, "%.0f", valueMax - fraction * (valueMax - valueMin))
                    val labelPaint = Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 8.sp.toPx()
                        typeface = Typeface.DEFAULT_BOLD
                    }
                    drawContext.canvas.nativeCanvas.drawText(label, 8.dp.toPx(), y + 4.dp.toPx(), labelPaint)
                }
            }

            // Custom Zoom Controls
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Row(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The H buttons change the horizontal scale in 0.1 steps. Like pinch, each
                    // change triggers the scroll correction that keeps the playhead in place.
                    IconButton(onClick = { horizontalZoomScale = (horizontalZoomScale - 0.1f).coerceAtLeast(0.5f) }, modifier = Modifier.size(24.dp)) { Text("H-", fontSize = 10.sp) }
                    IconButton(onClick = { horizontalZoomScale = (horizontalZoomScale + 0.1f).coerceIn(0.5f, 5f) }, modifier = Modifier.size(24.dp)) { Text("H+", fontSize = 10.sp) }
                }
                Column(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // V+ narrows the visible value range and V− widens it, in 0.1 steps with 0.5
                    // as the lower bound.
                    IconButton(onClick = { verticalZoomScale = (verticalZoomScale + 0.1f).coerceIn(0.5f, 5f) }, modifier = Modifier.size(24.dp)) { Text("V+", fontSize = 10.sp) }
                    IconButton(onClick = { verticalZoomScale = (verticalZoomScale - 0.1f).coerceAtLeast(0.5f) }, modifier = Modifier.size(24.dp)) { Text("V-", fontSize = 10.sp) }
                }
            }
        }
    }
}

/**
 * Draws in content coordinates: everything is offset by timelineStartPaddingPx, and the caller's
 * scroll container decides which part is on screen. keyframes must be sorted by timeMs, because
 * the curve, the hold lines and interpolateValue treat the first and last entries as the ends.
 */
private fun DrawScope.drawKeyframeGraph(
    currentTimeMs: Long,
    timelineStartPaddingPx: Float,
    zoomLevelPx: Float,
    totalDurationMs: Long,
    keyframes: List<Keyframe>,
    visibleRange: Pair<Float, Float>,
    defaultValue: Float,
    horizontalZoomScale: Float,
    activeKf: Keyframe?,
    nextKf: Keyframe?
) {
    val height = size.height
    val width = size.width
    val currentZoomPx = zoomLevelPx * horizontalZoomScale
    val valueMin = visibleRange.first
    val valueMax = visibleRange.second

    // Horizontal grid lines
    for (i in 0..4) {
        // Five lines at quarters of the height, lined up with the value axis ticks.
        val y = i / 4f * height
        drawLine(Color(0xFF161616), Offset(0f, y), Offset(width, y), strokeWidth = 1f)
    }

    val durationSeconds = (totalDurationMs / 1000f)

    // Ruler
    val targetSpacingDp = 120f
    val targetSpacingPx = targetSpacingDp.dp.toPx()
    // Picks the smallest step in seconds that keeps labels at least 120 dp apart. At 2 px per dp
    // and 100 px per second, 240 / 100 = 2.4 s, so labels go every 5 s. If even 3600 s is too
    // close, the step stays at 3600.
    val secondsPerLabel = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1200, 1800, 3600).firstOrNull { it >= targetSpacingPx / currentZoomPx } ?: 3600

    val paint = Paint().apply {
        color = android.graphics.Color.GRAY
        textSize = 8.sp.toPx()
        typeface = Typeface.DEFAULT
        isAntiAlias = true
    }

    // Draw ruler marks
    for (s in 0..durationSeconds.toInt() step secondsPerLabel) {
        val x = timelineStartPaddingPx + (s * currentZoomPx)
        drawLine(Color.Gray.copy(alpha = 0.5f), Offset(x, 0f), Offset(x, 10.dp.toPx()), strokeWidth = 1.dp.toPx())
        // Each label interval gets three minor ticks at its quarters; the check below drops any
        // that fall past the end of the timeline.
        val subStepPx = secondsPerLabel * currentZoomPx / 4f
        for (j in 1 until 4) {
            val subX = x + j * subStepPx
            if (subX <= durationSeconds * currentZoomPx + timelineStartPaddingPx) {
                drawLine(Color.Gray.copy(alpha = 0.25f), Offset(subX, 0f), Offset(subX, 5.dp.toPx()), strokeWidth = 1.dp.toPx())
            }
        }
        // Shows minutes and seconds, so 125 s appears as 02:05.
        val label = String.format("%02d:%02d", s / 60, s % 60)
        drawContext.canvas.nativeCanvas.drawText(label, x + 4.dp.toPx(), 12.dp.toPx(), paint)
    }

    // x of the end of the timeline, where the hold lines stop.
    val endX = timelineStartPaddingPx + durationSeconds * currentZoomPx
    val curveColor = Color(0xFF7C4DFF)
    val strokeWidthPx = 2.5.dp.toPx()
    val stroke = Stroke(width = strokeWidthPx)

    // With two or more keyframes, draws a dashed hold before the first, a sampled eased curve
    // between first and last, and a dashed hold after the last. With one keyframe or none, a
    // single dashed line is drawn at that keyframe's value or at defaultValue.
    if (keyframes.size >= 2) {
        val firstX = timelineStartPaddingPx + keyframes.first().timeMs / 1000f * currentZoomPx
        val lastX = timelineStartPaddingPx + keyframes.last().timeMs / 1000f * currentZoomPx
        val yRange = valueMax - valueMin
        // firstY and lastY are reused by the hold lines and as the end point of the curve.
        val firstY = height - (keyframes.first().value - valueMin) / yRange * height
        val lastY = height - (keyframes.last().value - valueMin) / yRange * height

        // Dashed hold line before the first keyframe
        if (firstX > timelineStartPaddingPx) {
            drawLine(
                curveColor.copy(alpha = 0.8f),
                Offset(timelineStartPaddingPx, firstY),
                Offset(firstX, firstY),
                strokeWidth = strokeWidthPx,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f)
            )
        }

        // Sample the curve every 8 px
        val curvePath = Path()
        var isFirstPoint = true
        var x = firstX
        while (x <= lastX) {
            // Converts x back to milliseconds so each sample goes through interpolateValue.
            // Samples are 8 px apart, so zooming in adds points.
            val t = ((x - timelineStartPaddingPx) / currentZoomPx * 1000f).toLong()
            val y = height - (interpolateValue(t, keyframes, defaultValue) - valueMin) / yRange * height
            if (isFirstPoint) {
                curvePath.moveTo(x, y)
                isFirstPoint = false
            } else {
                curvePath.lineTo(x, y)
            }
            x += 8f
        }
        // The loop can stop up to 8 px short of the last keyframe, so the path is ended exactly on
        // it.
        curvePath.lineTo(lastX, lastY)
        drawPath(curvePath, curveColor, style = stroke)

        // Dashed hold line after the last keyframe
        if (endX > lastX) {
            drawLine(
                curveColor.copy(alpha = 0.8f),
                Offset(lastX, lastY),
                Offset(endX, lastY),
                strokeWidth = strokeWidthPx,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f)
            )
        }
    } else if (keyframes.size == 1) {
        val y = height - (keyframes.first().value - valueMin) / (valueMax - valueMin) * height
        drawLine(
            curveColor.copy(alpha = 0.8f),
            Offset(timelineStartPaddingPx, y),
            Offset(endX, y),
            strokeWidth = strokeWidthPx,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f)
        )
    } else {
        val y = height - (defaultValue - valueMin) / (valueMax - valueMin) * height
        drawLine(
            curveColor.copy(alpha = 0.8f),
            Offset(timelineStartPaddingPx, y),
            Offset(endX, y),
            strokeWidth = strokeWidthPx,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f)
        )
    }

    // Keyframe points
    keyframes.forEach { kf ->
        val x = timelineStartPaddingPx + kf.timeMs / 1000f * currentZoomPx
        val y = height - (kf.value - valueMin) / (valueMax - valueMin) * height

        drawCircle(
            color = Color(0xFFFFEA00).copy(alpha = 0.3f),
            radius = 8.dp.toPx(),
            center = Offset(x, y)
        )
        drawRect(
            color = Color(0xFFFFEA00),
            topLeft = Offset(x - 4.dp.toPx(), y - 4.dp.toPx()),
            size = Size(8.dp.toPx(), 8.dp.toPx())
        )
    }

    // Bezier control handles of the active segment
    if (activeKf != null && nextKf != null) {
        // Same geometry as the hit tests in TimelineGraphCard. Each handle is joined to its own
        // end of the segment: cp1 to the active keyframe and cp2 to the next one.
        val x1 = activeKf.timeMs / 1000f * currentZoomPx + timelineStartPaddingPx
        val yRange = valueMax - valueMin
        val y1 = height - (activeKf.value - valueMin) / yRange * height
        val x2 = timelineStartPaddingPx + nextKf.timeMs / 1000f * currentZoomPx
        val y2 = height - (nextKf.value - valueMin) / yRange * height
        val dx = x2 - x1
        val dy = y1 - y2
        val cp1 = Offset(x1 + activeKf.cp1x * dx, y1 - activeKf.cp1y * dy)
        val cp2 = Offset(x1 + dx * activeKf.cp2x, y1 - dy * activeKf.cp2y)

        drawLine(Color.Gray.copy(alpha = 0.6f), Offset(x1, y1), cp1, strokeWidth = 2.dp.toPx())
        drawLine(Color.Gray.copy(alpha = 0.6f), Offset(x2, y2), cp2, strokeWidth = 2.dp.toPx())
        drawCircle(Color(0xFF00E5FF), radius = 6.dp.toPx(), center = cp1)
        drawCircle(Color(0xFFFF0055), radius = 6.dp.toPx(), center = cp2)
    }

    // Red vertical line for current time
    val finalPlayheadX = timelineStartPaddingPx + currentTimeMs / 1000f * currentZoomPx
    // The playhead spans the full height, at the same x that the tap and scrub handlers convert
    // back to time.
    drawLine(Color(0xFFFF0000), Offset(finalPlayheadX, 0f), Offset(finalPlayheadX, height), strokeWidth = 2.dp.toPx())

    // Compact triangle handle pointing down to the red line
    val handlePath = Path()
    // A pentagon 12 dp wide at the top edge, pointing down to a tip 12 dp below it.
    handlePath.moveTo(finalPlayheadX - 6.dp.toPx(), 0f)
    handlePath.lineTo(finalPlayheadX + 6.dp.toPx(), 0f)
    handlePath.lineTo(finalPlayheadX + 6.dp.toPx(), 6.dp.toPx())
    handlePath.lineTo(finalPlayheadX, 12.dp.toPx())
    handlePath.lineTo(finalPlayheadX - 6.dp.toPx(), 6.dp.toPx())
    handlePath.close()
    drawPath(handlePath, Color(0xFFFF0000))
    drawCircle(Color.White, radius = 2.dp.toPx(), center = Offset(finalPlayheadX, 4.dp.toPx()))
}

/**
 * Returns the property value at timeMs from keyframes sorted by time. Outside the keyed span it
 * holds the nearest end value, and with no keyframes it returns defaultValue. Example: keyframes 0
 * ms → 0 and 1000 ms → 100, queried at 250 ms, give t = 0.25 and a result of 100 × eased.
 */
private fun interpolateValue(timeMs: Long, sortedKeyframes: List<Keyframe>, defaultValue: Float): Float {
    if (sortedKeyframes.isEmpty()) return defaultValue
    if (timeMs <= sortedKeyframes.first().timeMs) return sortedKeyframes.first().value
    if (timeMs >= sortedKeyframes.last().timeMs) return sortedKeyframes.last().value

    // Here timeMs lies strictly between the first and last times, so the found index is never the
    // last one and idx + 1 is in range.
    val idx = sortedKeyframes.indices.reversed().find { sortedKeyframes[it].timeMs <= timeMs } ?: return defaultValue
    val start = sortedKeyframes[idx]
    val end = sortedKeyframes[idx + 1]

    val duration = (end.timeMs - start.timeMs).toFloat()
    if (duration <= 0f) return start.value

    // Linear fraction of the way through the segment: 0 at the start keyframe, approaching 1 at
    // the end.
    val t = (timeMs - start.timeMs) / duration
    val eased = CubicBezierInterpolator(start.cp1x, start.cp1y, start.cp2x, start.cp2y).getInterpolation(t)

    // The eased fraction scales the change between the two values, so only the start keyframe's
    // control points shape this segment, matching the handles edited on the active keyframe.
    return start.value + (end.value - start.value) * eased
}
