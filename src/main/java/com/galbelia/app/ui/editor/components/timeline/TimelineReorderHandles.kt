/*
 * Draws a narrow column of drag handles beside the timeline rows and turns vertical drags on them
 * into reorder requests. TimelineReorderHandles picks the rows, either grouped tracks or layers
 * listed top to bottom in reverse, shifts the dragged row by dragOffsetY and wraps every other row
 * in animateItemMovement. DragHandleItem turns pointer drags into the onDragStart, onDrag and
 * onDragEnd calls. The caller owns selectedId and dragOffsetY. Each drag step forwards its delta
 * through onDrag, and once the running offset passes threshold the step asks for a swap with the
 * neighbouring row and resyncs the drag state, so the next step finds the row at its new position.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Левая колонка «ручек перетаскивания» таймлайна: смещение перетаскиваемой ручки
 * и анимация смещения остальных ручек.
 *  - при `enabled == false` ничего не выводится;
 *  - [verticalScrollState] задаёт вертикальную прокрутку ручек.
 */
@Composable
fun TimelineReorderHandles(
    enabled: Boolean,
    viewMode: TimelineViewMode,
    groupedTracks: List<GroupedTrack>,
    layers: List<TimelineLayer>,
    selectedId: String?,
    dragOffsetY: Float,
    threshold: Float,
    verticalScrollState: ScrollState,
    onDragStart: (String) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onTrackReorder: ((Int, Int) -> Unit)?,
    onLayerReorder: ((Int, Int) -> Unit)?
) {
    // Returning before any layout call means the disabled column takes no width at all.
    if (!enabled) return

    // Keyed on a copy of layers so that a list mutated in place still gives a key that differs by
    // equals. Reversing puts the last layer in row 0.
    val reversedLayers = remember(layers.toList()) { layers.reversed() }

    Column(
        modifier = Modifier
            .width(36.dp)
            .fillMaxHeight()
            .background(Color(0xFF141414))
            .drawBehind {
                // Draws a 0.5dp divider down the full left edge of the column.
                drawLine(
                    Color(0xFF2A2A2A),
                    Offset(0f, 0f),
                    Offset(0f, size.height),
                    0.5f.dp.toPx()
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This spacer sits in the outer column, outside the scrolling area, so the 34dp header gap
        // stays fixed while the rows scroll.
        Spacer(Modifier.height(34.dp).background(Color(0xFF1A1A1A)))

        // weight(1f) gives the rows all the height left below the header; the scroll position
        // lives in the caller's verticalScrollState.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(verticalScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // В режиме дорожек — ручки groupedTracks, иначе — слои в обратном порядке.
            if (viewMode == TimelineViewMode.TRACK_VIEW) {
                groupedTracks.forEachIndexed { index, gt ->
                    key(gt.id) {
                        val isDragged = (gt.id == selectedId)
                        // Only the dragged row follows the finger through dragOffsetY. Every other
                        // row slides when its index changes, and the slide is animated only while
                        // some row is selected.
                        val handleModifier = if (isDragged) {
                            Modifier.graphicsLayer { translationY = dragOffsetY }
                        } else {
                            Modifier.animateItemMovement(index, selectedId != null, 36.dp)
                        }
                        DragHandleItem(
                            index = index,
                            id = gt.id,
                            count = groupedTracks.size,
                            selectedId = selectedId,
                            dragOffsetY = dragOffsetY,
                            onDragStart = onDragStart,
                            onDrag = { offset ->
                                // Ищем свою позицию в списке и при превышении порога
                                // меняемся местами с соседней дорожкой.
                                val myIndex = groupedTracks.indexOfFirst { it.id == gt.id }
                                if (myIndex != -1) {
                                    // dragOffsetY is the value from the last recomposition. For
                                    // example, with threshold 36, dragOffsetY 30 and offset 10,
                                    // potential is 40, which passes the threshold, so this track
                                    // swaps with the next one.
                                    val potential = dragOffsetY + offset
                                    onDrag(offset)
                                    // The index checks stop the last row from moving down and the
                                    // first row from moving up.
                                    if (potential > threshold && myIndex < groupedTracks.size - 1) {
                                        // The swap receives trackIndex values, not positions in
                                        // groupedTracks.
                                        onTrackReorder?.invoke(
                                            groupedTracks[myIndex].trackIndex,
                                            groupedTracks[myIndex + 1].trackIndex
                                        )
                                        // Track ids name positions: the dragged layers now sit in
                                        // the next row, so the drag goes on from there.
                                        if (onTrackReorder != null) onDragStart(groupedTracks[myIndex + 1].id)
                                    } else if (potential < -threshold && myIndex > 0) {
                                        onTrackReorder?.invoke(
                                            groupedTracks[myIndex].trackIndex,
                                            groupedTracks[myIndex - 1].trackIndex
                                        )
                                        // This mirrors the downward case: the drag continues from
                                        // the previous row's id.
                                        if (onTrackReorder != null) onDragStart(groupedTracks[myIndex - 1].id)
                                    }
                                }
                            },
                            onDragEnd = onDragEnd,
                            modifier = handleModifier
                        )
                    }
                }
            } else {
                // Because the rows are in reverse order, moving a row down means moving to a lower
                // index in layers, and moving up means a higher one.
                reversedLayers.forEachIndexed { index, layer ->
                    key(layer.id) {
                        val isDragged = (layer.id == selectedId)
                        val handleModifier = if (isDragged) {
                            Modifier.graphicsLayer { translationY = dragOffsetY }
                        } else {
                            Modifier.animateItemMovement(index, selectedId != null, 36.dp)
                        }
                        DragHandleItem(
                            index = index,
                            id = layer.id,
                            count = reversedLayers.size,
                            selectedId = selectedId,
                            dragOffsetY = dragOffsetY,
                            onDragStart = onDragStart,
                            onDrag = { offset ->
                                val myLayerIndex =
                                    layers.indexOfFirst { it.id == layer.id }
                                val myIndex =
                                    reversedLayers.indexOfFirst { it.id == layer.id }
                                if (myLayerIndex != -1 && myIndex != -1) {
                                    // For example, layers [A, B, C] show as rows C, B, A. Dragging
                                    // C (row 0, layer index 2) down past threshold calls
                                    // onLayerReorder(2, 1).
                                    val potential = dragOffsetY + offset
                                    onDrag(offset)
                                    if (potential > threshold && myIndex < reversedLayers.size - 1) {
                                        // Together with the onDrag(offset) above, the deltas sent
                                        // in this step are offset and then -threshold, for example
                                        // 10 and then -36.
                                        onLayerReorder?.invoke(myLayerIndex, myLayerIndex - 1)
                                        // The row moved down one place, so the offset that drew
                                        // it under the finger shrinks by one row.
                                        if (onLayerReorder != null) onDrag(-threshold)
                                    } else if (potential < -threshold && myIndex > 0) {
                                        // This mirrors the downward case: the layer index grows by
                                        // one and threshold is added back.
                                        onLayerReorder?.invoke(myLayerIndex, myLayerIndex + 1)
                                        if (onLayerReorder != null) onDrag(threshold)
                                    }
                                }
                            },
                            onDragEnd = onDragEnd,
                            modifier = handleModifier
                        )
                    }
                }
            }
            // The trailing spacer adds one empty row height at the end of the scroll content.
            Spacer(Modifier.height(36.dp))
        }
    }
}

/**
 * One 36dp reorder handle. A vertical drag reports its start with [id], each step to [onDrag] and
 * its end (or cancel) to [onDragEnd]; the handle of [selectedId] is the one being dragged.
 */
@Composable
fun DragHandleItem(
    index: Int,
    id: String,
    count: Int,
    selectedId: String?,
    dragOffsetY: Float,
    onDragStart: (String) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The drag block outlives recompositions; it calls the latest callbacks, whose checks read
    // the current order of the rows.
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    // isDragged sets both the highlight background and the icon tint below.
    val isDragged = id == selectedId
    // The state description is 1-based: index 0 of 5 rows reads "1 of 5".
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(if (isDragged) Color(0xFF2A2A2A) else Color.Transparent)
            .semantics { stateDescription = "${index + 1} of $count" }
            .pointerInput(id) {
                // Keying pointerInput on id restarts the detector only when the row's id changes.
                // A cancel is reported as an end, so the caller sees one end call either way. Each
                // move is consumed so that other handlers checking consumption skip it.
                detectDragGestures(
                    onDragStart = { currentOnDragStart(id) },
                    onDragEnd = { currentOnDragEnd() },
                    onDragCancel = { currentOnDragEnd() },
                    onDrag = { change, amount -> change.consume(); currentOnDrag(amount.y) }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.DragHandle,
            contentDescription = "Drag to reorder",
            modifier = Modifier.size(16.dp),
            tint = if (isDragged) Color(0xFF7C4DFF) else Color.Gray
        )
    }
}

/**
 * Slides a row to its new place when its [index] changes while a drag is active: it starts where
 * it stood ([itemHeight] per index) and eases to its new one. Without an active drag it jumps.
 */
@Composable
fun Modifier.animateItemMovement(index: Int, isDragActive: Boolean, itemHeight: Dp): Modifier {
    // The row height is converted to pixels so that index steps map to translation.
    val itemHeightPx = with(LocalDensity.current) { itemHeight.toPx() }
    // offsetY holds the extra translation on top of the row's laid-out position; it rests at 0.
    val offsetY = remember { Animatable(0f) }
    // A one-element array lets the effect record the previous index without creating state that
    // triggers recomposition. It starts at the first index, so the first run gets a shift of 0.
    val lastIndex = remember { intArrayOf(index) }
    // The effect relaunches on every index change, which cancels any slide still running.
    LaunchedEffect(index) {
        // Example: moving from index 3 to 2 with 36dp rows at density 2 gives (3 - 2) × 72 =
        // +72px, which draws the row back in its old slot before it eases up.
        val shift = (lastIndex[0] - index) * itemHeightPx
        lastIndex[0] = index
        // isDragActive is the value from the composition in which the index changed.
        if (isDragActive && shift != 0f) {
            // Adding to the current value keeps a row that is already mid-slide continuous instead
            // of jumping.
            offsetY.snapTo(offsetY.value + shift)
            offsetY.animateTo(0f, tween(durationMillis = 150))
        } else {
            // Without a drag, any leftover offset is cleared so the row sits exactly in its slot.
            offsetY.snapTo(0f)
        }
    }
    // offsetY is read inside the layer block, so each animation frame updates only the layer,
    // without recomposing the row.
    return graphicsLayer { translationY = offsetY.value }
}
