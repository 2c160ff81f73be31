/*
 * Turns a vertical drag on an effect row into single-step moves. Vertical movement adds up in
 * accumulatedDragY. Once the total passes 20 px up or down, the effect swaps with its neighbour
 * and the count starts again. So one long drag can carry an effect several slots.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * accumulatedDragY is a state object the caller shares with this gesture loop. index is the row's
 * position when a drag begins.
 */
private suspend fun PointerInputScope.detectEffectDragReorder(
    onExpandedEffectIndexChange: (Int) -> Unit,
    accumulatedDragY: MutableFloatState,
    index: Int,
    onReorderEffect: (Int, Int) -> Unit,
    activeLayer: TimelineLayer
) {
    // Tracks where the dragged effect sits after each step of the current gesture.
    var currentIndex = index
    // detectDragGestures handles one drag after another, so onDragStart must reset both the
    // counter and currentIndex for each new gesture.
    detectDragGestures(
        onDragStart = {
            accumulatedDragY.floatValue = 0f
            currentIndex = index
            // -1 collapses any expanded effect while dragging
            onExpandedEffectIndexChange(-1)
        },
        onDrag = { change, dragAmount ->
            change.consume()
            accumulatedDragY.floatValue += dragAmount.y
            if (accumulatedDragY.floatValue < -20f && currentIndex > 0) {
                // The currentIndex > 0 check stops the first effect from moving up.
                onReorderEffect(currentIndex, currentIndex - 1)
                // Follow the effect to its new slot so the next step swaps from there.
                currentIndex -= 1
                // Start counting again so each step needs its own 20 px. For example, three -15 px
                // events from index 3 go to -15, then -30, which moves the effect to 2 and resets
                // the count, then -15, which waits.
                accumulatedDragY.floatValue = 0f
            } else if (accumulatedDragY.floatValue > 20f && currentIndex < activeLayer.effects.size - 1) {
                // The downward bound comes from activeLayer.effects.size - 1, so the last effect
                // never moves down.
                onReorderEffect(currentIndex, currentIndex + 1)
                currentIndex += 1
                accumulatedDragY.floatValue = 0f
            }
        }
    )
}
