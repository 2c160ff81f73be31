package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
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
    // Returning here emits no layout at all, so the column takes no width.
    if (!enabled) return

    // Keying on a copy compares list contents, so reversedLayers is rebuilt whenever layers
    // change, even if the same list object was mutated.
    val reversedLayers = remember(layers.toList()) { layers.reversed() }

    Column(
        modifier = Modifier
            .width(36.dp)
            .fillMaxHeight()
            .background(Color(0xFF141414))
            .drawBehind {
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
        Spacer(Modifier.height(34.dp).background(Color(0xFF1A1A1A)))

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
                        val handleModifier = if (isDragged) {
                            Modifier.graphicsLayer { translationY = dragOffsetY }
                        } else {
                            // Every handle except the dragged one gets an animated offset, and
                            // only while some handle is selected.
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
                                    // The sum uses dragOffsetY as of the last composition, before
                                    // onDrag applies this delta. It checks the threshold against
                                    // the offset the drag is about to reach.
                                    val potential = dragOffsetY + offset
                                    onDrag(offset)
                                    // The bounds check stops the last handle from swapping
                                    // downward and keeps groupedTracks[myIndex + 1] in range.
                                    if (potential > threshold && myIndex < groupedTracks.size - 1) {
                                        // The callback receives trackIndex values of the two
                                        // entries, not their positions in groupedTracks.
                                        onTrackReorder?.invoke(
                                            groupedTracks[myIndex].trackIndex,
                                            groupedTracks[myIndex + 1].trackIndex
                                        )
                                    } else if (potential < -threshold && myIndex > 0) {
                                        onTrackReorder?.invoke(
                                            groupedTracks[myIndex].trackIndex,
                                            groupedTracks[myIndex - 1].trackIndex
                                        )
                                    }
                                }
                            },
                            onDragEnd = onDragEnd,
                            modifier = handleModifier
                        )
                    }
                }
            } else {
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
                                    val potential = dragOffsetY + offset
                                    onDrag(offset)
                                    if (potential > threshold && myIndex < reversedLayers.size - 1) {
                                        // The handles list is reversed, so a step down the handles
                                        // (myIndex + 1) is a step toward index 0 in layers. With 3
                                        // layers, the layer at layers index 2 is shown first;
                                        // dragging it down past the threshold requests a move from
                                        // 2 to 1.
                                        onLayerReorder?.invoke(myLayerIndex, myLayerIndex - 1)
                                    } else if (potential < -threshold && myIndex > 0) {
                                        // Moving up the reversed handles raises the layers index.
                                        // With 3 layers, the handle at myIndex 2 is layers index
                                        // 0, so it requests a move from 0 to 1.
                                        onLayerReorder?.invoke(myLayerIndex, myLayerIndex + 1)
                                    }
                                }
                            },
                            onDragEnd = onDragEnd,
                            modifier = handleModifier
                        )
                    }
                }
            }
            // This adds one more 36dp row of scroll space below the last handle.
            Spacer(Modifier.height(36.dp))
        }
    }
}
