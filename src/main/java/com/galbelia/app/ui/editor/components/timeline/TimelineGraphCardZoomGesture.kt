/*
 * Turns two-finger spread along each axis into separate horizontal and vertical zoom factors held
 * in shared MutableState, clamped to 0.5–5.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

// Two-finger pinch: each axis scales by the change in finger distance; -1 means no previous distance.
internal suspend fun AwaitPointerEventScope.trackZoomGesture(horizontalZoomScale: MutableState<Float>, verticalZoomScale: MutableState<Float>): Unit {
    var prevDistanceX = -1f; var prevDistanceY = -1f
    while (true) { val e = awaitPointerEvent(); val p = e.changes.filter { it.pressed }
        if (p.size >= 2) { val firstPosition = p[0].position; val secondPosition = p[1].position
            val dx = abs(firstPosition.x - secondPosition.x); val dy = abs(firstPosition.y - secondPosition.y)
            // This skips the first two-finger event and any axis whose fingers were aligned, so
            // there is never a division by zero.
            if (prevDistanceX > 0f && prevDistanceY > 0f) {
                val sx = dx / prevDistanceX; val sy = dy / prevDistanceY
                // Per-event ratios outside 0.5–2 are ignored, e.g. 100 to 120 px gives 1.2, so
                // zoom 1.0 becomes 1.2.
                if (sx in 0.5f..2.0f) horizontalZoomScale.value = (horizontalZoomScale.value * sx).coerceIn(0.5f, 5.0f)
                if (sy in 0.5f..2.0f) verticalZoomScale.value = (verticalZoomScale.value * sy).coerceIn(0.5f, 5.0f)
            }
            // Consuming these changes keeps other handlers from also acting on them.
            p.forEach { it.consume() }; prevDistanceX = dx; prevDistanceY = dy
        } else { prevDistanceX = -1f; prevDistanceY = -1f }
    }
}
