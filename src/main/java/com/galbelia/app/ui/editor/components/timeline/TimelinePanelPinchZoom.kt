package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Pinch-zoom gesture: two-finger spread horizontally to zoom, vertically to resize track height.
 */
internal suspend fun PointerInputScope.detectPinchZoom(
    zoomLevelDp: Float,
    onZoomLevelChange: ((Dp) -> Unit)?,
    trackHeightDp: Float,
    onTrackHeightChange: ((Dp) -> Unit)?
) {
    awaitPointerEventScope {
        // Axis-lock state: null = undecided, true = horizontal zoom, false = vertical track height
        var axisIsHorizontal: Boolean? = null
        while (true) {
            // The Initial pass sees events before child handlers. Every pressed change is consumed
            // below while two or more fingers are down, so children receive consumed events during
            // a pinch.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pointers = event.changes.filter { it.pressed }

            // Single-finger events are skipped without consuming, so ordinary taps and drags still
            // reach children.
            if (pointers.size < 2) {
                // Reset axis lock when fewer than two pointers are pressed
                axisIsHorizontal = null
                continue
            }

            // Only the first two pressed pointers count; any further finger is ignored.
            val p0 = pointers[0]
            val p1 = pointers[1]
            val dx = abs(p0.position.x - p1.position.x)
            val dy = abs(p0.position.y - p1.position.y)
            val prevDx = abs(p0.previousPosition.x - p1.previousPosition.x)
            val prevDy = abs(p0.previousPosition.y - p1.previousPosition.y)

            val horizMotion = abs(dx - prevDx)
            val vertMotion = abs(dy - prevDy)

            // Lock axis only when one axis dominates by 1.5px
            if (axisIsHorizontal == null) {
                // Needs a 1.5px lead: horiz 3, vert 1 locks horizontal; horiz 2, vert 1 stays
                // undecided. The lock holds until fewer than two fingers remain.
                if (horizMotion > vertMotion + 1.5f) {
                    axisIsHorizontal = true
                } else if (vertMotion > horizMotion + 1.5f) {
                    axisIsHorizontal = false
                }
            }

            when (axisIsHorizontal) {
                true -> {
                    // Horizontal zoom
                    val scale = if (prevDx > 10f && dx > 10f) dx / prevDx else 1f
                    if (abs(scale - 1f) > 0.003f) {
                        // Scales the zoomLevelDp passed at start, e.g. 100 with spread 200→210
                        // gives 105dp, clamped to 0.5–500.
                        val newZoom = (zoomLevelDp * scale).dp.coerceIn(0.5.dp, 500.dp)
                        onZoomLevelChange?.invoke(newZoom)
                    }
                }
                false -> {
                    // Vertical track height zoom
                    val scale = if (prevDy > 10f && dy > 10f) dy / prevDy else 1f
                    if (abs(scale - 1f) > 0.003f) {
                        val newHeight = (trackHeightDp * scale).dp.coerceIn(24.dp, 120.dp)
                        onTrackHeightChange?.invoke(newHeight)
                    }
                }
                null -> {
                    // Undecided — don't zoom yet, wait for clear intent
                }
            }

            // Consume the pressed pointers
            pointers.forEach { it.consume() }
        }
    }
}
