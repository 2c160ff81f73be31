package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

/** The rate extractAudioPeaks asks AudioWaveformExtractor for: one peak per 40 ms of source. */
internal const val PEAKS_PER_SECOND = 25

/** Two clips on a track whose edges lie this close (the move snap distance) meet at a transition point. */
internal const val TRANSITION_GAP_MS = 40L

/**
 * The right side of the timeline: the ruler and one row per track (track view) or per layer
 * (layer view, last layer on top, as the left panel lists them), scrolled horizontally by
 * [scrollState] and vertically by [leftScroll], which the left panel and the reorder handles share.
 *
 * Gestures on a clip: a tap selects it (a double tap opens a composition in its tab). The selected
 * clip, unless [isReadOnly] or locked, moves with a drag ([onMove] with the time step in ms; the
 * handler snaps and clamps), changes track when dragged a row up or down in track view
 * ([onLayerTrackChange], which may refuse), and trims from its edge handles ([onTrimStart],
 * [onTrimEnd] with the step in ms). [onDragStart] is called as each of these drags starts, before
 * anything changes, and [onClearDragging] when it ends. Dragging anything else scrolls.
 *
 * Where two clips of a track meet there is a transition point: a tap hands the outgoing clip's id
 * to [onTransitionSelect]; a point listed in [selectedTransitionIds] or equal to [focusedLayerId] is drawn
 * selected, and dragging it sideways hands the new transition length to [onTransitionDurationChange] when the
 * drag ends. While [showKeyframes], the selected clip shows its keyframes ([activePropertyLabel]
 * names the property in focus); dragging one hands (layer id, old time, new time) to
 * [onKeyframeMove]. A tap on the ruler or a drag along it calls [onTimeChange]; a tap on empty
 * track space calls [onBackgroundTap].
 */
@Composable
fun TimelineTracksColumn(
    isReorderingEnabled: Boolean,
    isPlaying: Boolean,
    preciseScroll: Float,
    scrollState: ScrollState,
    totalDurationMs: Long,
    zoomLevelDp: Dp,
    zoomLevelPx: Float,
    timelineStartPaddingDp: Dp,
    timelineStartPaddingPx: Float,
    centerDp: Dp,
    rangesToRender: List<ClosedRange<Long>>,
    leftScroll: ScrollState,
    localVisibleWidthPx: Float,
    viewMode: TimelineViewMode,
    groupedTracks: List<GroupedTrack>,
    layers: List<TimelineLayer>,
    selectedLayerId: String?,
    selectedLayerIds: Set<String>,
    lastDraggingId: String?,
    draggedRowId: String?,
    dragOffset: Float,
    trackHeightDp: Dp,
    focusedLayerId: String?,
    selectedTransitionIds: List<String>,
    isReadOnly: Boolean,
    groupFocusedTrackFirst: Boolean,
    showKeyframes: Boolean,
    isPlayheadLocked: Boolean,
    currentTimeMs: Long,
    activePropertyLabel: String,
    onKeyframeMove: ((String, Long, Long) -> Unit)?,
    onTimeChange: (Long) -> Unit,
    onLayerSelect: (String) -> Unit,
    onBackgroundTap: (() -> Unit)?,
    onTrimStart: (String, Long) -> Unit,
    onTrimEnd: (String, Long) -> Unit,
    onMove: (String, Long) -> Unit,
    onLayerTrackChange: ((String, Int) -> Unit)?,
    onTransitionSelect: ((String) -> Unit)?,
    onTransitionDurationChange: ((String, Long) -> Unit)?,
    onDragStart: (() -> Unit)?,
    onClearDragging: () -> Unit,
    onTabSelect: (String) -> Unit
) {
    val density = LocalDensity.current
    val rowHeightPx = with(density) { trackHeightDp.toPx() }
    // The end padding lets the last moment reach the locked playhead, and clears the reorder
    // handles that cover the right edge while they are shown.
    val endPaddingDp = centerDp + if (isReorderingEnabled) 36.dp else 0.dp
    val contentWidth = timelineStartPaddingDp + zoomLevelDp * (totalDurationMs / 1000f) + endPaddingDp
    // Row ids are the track ids in track view and the layer ids in layer view, the same ids the
    // left panel and the reorder handles use for the row being dragged (draggedRowId).
    val rowIds = if (viewMode == TimelineViewMode.TRACK_VIEW) groupedTracks.map { it.id } else layers.reversed().map { it.id }
    val rowOf: (TimelineLayer) -> Int = { layer ->
        if (viewMode == TimelineViewMode.TRACK_VIEW) groupedTracks.indexOfFirst { it.trackIndex == layer.trackIndex } else rowIds.indexOf(layer.id)
    }
    // The panel keeps the fractional part of the scroll while it drives the scroll itself. After
    // a manual scroll its value is stale, and the whole-pixel scroll is used alone.
    val fraction = (preciseScroll - scrollState.value).takeIf { it in 0f..1f } ?: 0f
    val playheadPx = timelineStartPaddingPx + currentTimeMs / 1000f * zoomLevelPx
    val currentOnBackgroundTap by rememberUpdatedState(onBackgroundTap)

    Column(modifier = Modifier.fillMaxSize()) {
        // The ruler is as tall as the left panel's header, so the first row lines up with it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .horizontalScroll(scrollState)
        ) {
            Box(Modifier.width(contentWidth).fillMaxHeight().graphicsLayer { translationX = -fraction }) {
                TimelineRuler(totalDurationMs, zoomLevelPx, timelineStartPaddingPx, rangesToRender, onTimeChange)
                if (!isPlayheadLocked) PlayheadLine { playheadPx }
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { currentOnBackgroundTap?.invoke() } }
                    .verticalScroll(leftScroll)
                    .horizontalScroll(scrollState)
            ) {
                // One 36dp row of room below the last track, as the reorder handles leave.
                Box(
                    modifier = Modifier
                        .width(contentWidth)
                        .height(trackHeightDp * rowIds.size + 36.dp)
                        .graphicsLayer { translationX = -fraction }
                ) {
                    rowIds.forEachIndexed { index, rowId ->
                        key(rowId) {
                            Box(
                                Modifier
                                    .rowMovement(rowId, index, draggedRowId, dragOffset, trackHeightDp)
                                    .offset(y = trackHeightDp * index)
                                    .fillMaxWidth()
                                    .height(trackHeightDp)
                                    .drawBehind {
                                        val lw = 0.5.dp.toPx()
                                        drawLine(Color(0xFF2A2A2A), Offset(0f, size.height - lw / 2), Offset(size.width, size.height - lw / 2), lw)
                                    }
                            )
                        }
                    }

                    // All clips share this parent, keyed by layer id, so a clip that changes track
                    // keeps its node and the drag that moved it goes on.
                    layers.forEach { layer ->
                        val row = rowOf(layer)
                        if (row >= 0) key(layer.id) {
                            val isSelected = layer.id == selectedLayerId || layer.id in selectedLayerIds
                            TimelineClip(
                                layer = layer,
                                row = row,
                                rowModifier = Modifier
                                    .rowMovement(rowIds[row], row, draggedRowId, dragOffset, trackHeightDp)
                                    .graphicsLayer { if (layer.id == lastDraggingId) shadowElevation = 8f },
                                isSelected = isSelected,
                                isEditable = isSelected && !isReadOnly && !layer.isLocked,
                                showKeyframes = showKeyframes && layer.id == selectedLayerId,
                                positionLabel = activePropertyLabel,
                                zoomLevelPx = zoomLevelPx,
                                startPaddingPx = timelineStartPaddingPx,
                                rowHeightDp = trackHeightDp,
                                rowHeightPx = rowHeightPx,
                                rowCount = rowIds.size,
                                canChangeTrack = viewMode == TimelineViewMode.TRACK_VIEW,
                                trackIndexOfRow = { r -> groupedTracks[r].trackIndex },
                                onSelect = onLayerSelect,
                                onOpen = onTabSelect,
                                onMove = onMove,
                                onTrimStart = onTrimStart,
                                onTrimEnd = onTrimEnd,
                                onTrackChange = onLayerTrackChange,
                                onKeyframeMove = onKeyframeMove,
                                onDragStart = onDragStart,
                                onDragEnd = onClearDragging
                            )
                        }
                    }

                    if (viewMode == TimelineViewMode.TRACK_VIEW) {
                        groupedTracks.forEachIndexed { row, track ->
                            val sorted = track.layers.sortedBy { it.startTimeMs }
                            sorted.zipWithNext().forEach { (outgoing, incoming) ->
                                if (abs(incoming.startTimeMs - (outgoing.startTimeMs + outgoing.durationMs)) <= TRANSITION_GAP_MS) key("transition_${outgoing.id}") {
                                    TransitionPoint(
                                        outgoing = outgoing,
                                        centerPx = timelineStartPaddingPx + incoming.startTimeMs / 1000f * zoomLevelPx,
                                        rowModifier = Modifier
                                            .rowMovement(track.id, row, draggedRowId, dragOffset, trackHeightDp)
                                            .offset(y = trackHeightDp * row + (trackHeightDp - 16.dp) / 2),
                                        zoomLevelPx = zoomLevelPx,
                                        isSelected = outgoing.id in selectedTransitionIds || outgoing.id == focusedLayerId,
                                        onSelect = onTransitionSelect,
                                        onRetime = onTransitionDurationChange
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Drawn over the whole height of the view, whatever the number of rows. When locked,
            // the panel draws the playhead over the middle of the view instead.
            if (!isPlayheadLocked) PlayheadLine { playheadPx - scrollState.value - fraction }
        }
    }
}

/**
 * The row being dragged by its reorder handle follows the drag; the others slide to their new
 * place while a drag is on, as in the left panel.
 */
@Composable
private fun Modifier.rowMovement(rowId: String, index: Int, draggedRowId: String?, dragOffset: Float, rowHeight: Dp): Modifier =
    if (rowId == draggedRowId) graphicsLayer { translationY = dragOffset } else animateItemMovement(index, draggedRowId != null, rowHeight)

@Composable
private fun PlayheadLine(xPx: () -> Float) {
    Box(
        Modifier
            .offset { IntOffset(xPx().roundToInt() - 1.dp.roundToPx(), 0) }
            .width(2.dp)
            .fillMaxHeight()
            .background(Color(0xFFFF0000))
    )
}

/** One clip: its name, its waveform, and while selected its trim handles and keyframes. */
@Composable
private fun TimelineClip(
    layer: TimelineLayer,
    row: Int,
    rowModifier: Modifier,
    isSelected: Boolean,
    isEditable: Boolean,
    showKeyframes: Boolean,
    positionLabel: String,
    zoomLevelPx: Float,
    startPaddingPx: Float,
    rowHeightDp: Dp,
    rowHeightPx: Float,
    rowCount: Int,
    canChangeTrack: Boolean,
    trackIndexOfRow: (Int) -> Int,
    onSelect: (String) -> Unit,
    onOpen: (String) -> Unit,
    onMove: (String, Long) -> Unit,
    onTrimStart: (String, Long) -> Unit,
    onTrimEnd: (String, Long) -> Unit,
    onTrackChange: ((String, Int) -> Unit)?,
    onKeyframeMove: ((String, Long, Long) -> Unit)?,
    onDragStart: (() -> Unit)?,
    onDragEnd: () -> Unit
) {
    val density = LocalDensity.current
    val xPx = startPaddingPx + layer.startTimeMs / 1000f * zoomLevelPx
    val widthDp = with(density) { (layer.durationMs / 1000f * zoomLevelPx).toDp() }
    // The gesture blocks outlive recompositions, so they read these holders for the latest values.
    val currentRow by rememberUpdatedState(row)
    val currentRowCount by rememberUpdatedState(rowCount)
    val currentZoomPx by rememberUpdatedState(zoomLevelPx)
    val currentTrackIndexOfRow by rememberUpdatedState(trackIndexOfRow)
    val currentOnMove by rememberUpdatedState(onMove)
    val currentOnTrimStart by rememberUpdatedState(onTrimStart)
    val currentOnTrimEnd by rememberUpdatedState(onTrimEnd)
    val currentOnTrackChange by rememberUpdatedState(onTrackChange)
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentOnOpen by rememberUpdatedState(onOpen)
    val steps = remember { MsSteps() }

    Box(
        modifier = rowModifier
            .offset { IntOffset(xPx.roundToInt(), (rowHeightPx * row).roundToInt() + 2.dp.roundToPx()) }
            .width(widthDp)
            .height(rowHeightDp - 4.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(layer.color.copy(alpha = if (layer.isVisible) 0.85f else 0.35f))
            .border(if (isSelected) 1.5.dp else 0.5.dp, if (isSelected) Color.White else Color.Black.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
            .pointerInput(layer.id, layer.isComposition) {
                detectTapGestures(
                    onTap = { currentOnSelect(layer.id) },
                    onDoubleTap = if (layer.isComposition) ({ currentOnOpen(layer.id) }) else null
                )
            }
            .pointerInput(layer.id, isEditable, canChangeTrack) {
                if (!isEditable) return@pointerInput
                var rowDrag = 0f
                detectDragGestures(
                    onDragStart = { steps.reset(); rowDrag = 0f; currentOnDragStart?.invoke() },
                    onDragEnd = { currentOnDragEnd() },
                    onDragCancel = { currentOnDragEnd() },
                    onDrag = { change, amount ->
                        change.consume()
                        steps.take(amount.x, currentZoomPx)?.let { currentOnMove(layer.id, it) }
                        if (canChangeTrack) {
                            // A drag of more than half a row asks for the track of the row there.
                            rowDrag += amount.y
                            val target = (currentRow + (rowDrag / rowHeightPx).roundToInt()).coerceIn(0, currentRowCount - 1)
                            if (target != currentRow) {
                                currentOnTrackChange?.invoke(layer.id, currentTrackIndexOfRow(target))
                                rowDrag -= (target - currentRow) * rowHeightPx
                            }
                        }
                    }
                )
            }
    ) {
        if (layer.audioPeaks.isNotEmpty()) {
            Canvas(Modifier.fillMaxSize()) {
                val peaks = layer.audioPeaks
                var x = 0f
                while (x < size.width) {
                    val sourceMs = layer.mediaStartOffsetMs + x / zoomLevelPx * 1000f
                    val peak = peaks.getOrNull((sourceMs * PEAKS_PER_SECOND / 1000f).toInt()) ?: break
                    val h = peak.coerceIn(0f, 1f) * size.height * 0.8f
                    drawLine(Color.White.copy(alpha = 0.45f), Offset(x, (size.height - h) / 2f), Offset(x, (size.height + h) / 2f), 1.dp.toPx())
                    x += 3.dp.toPx()
                }
            }
        }
        Text(
            text = layer.name,
            color = Color.White,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 12.dp)
        )
        if (showKeyframes) {
            layer.keyframes.values.flatten().map { it.timeMs }.distinct()
                .filter { it in layer.startTimeMs..(layer.startTimeMs + layer.durationMs) }
                .forEach { timeMs ->
                    key(timeMs) {
                        KeyframeMark(layer.id, timeMs, (timeMs - layer.startTimeMs) / 1000f * zoomLevelPx, zoomLevelPx, positionLabel, isEditable, onKeyframeMove)
                    }
                }
        }
        if (isEditable) {
            val onTrimDragStart: () -> Unit = { steps.reset(); currentOnDragStart?.invoke() }
            TrimHandle("Trim start", Modifier.align(Alignment.CenterStart), onTrimDragStart, currentOnDragEnd) { dx ->
                steps.take(dx, currentZoomPx)?.let { currentOnTrimStart(layer.id, it) }
            }
            TrimHandle("Trim end", Modifier.align(Alignment.CenterEnd), onTrimDragStart, currentOnDragEnd) { dx ->
                steps.take(dx, currentZoomPx)?.let { currentOnTrimEnd(layer.id, it) }
            }
        }
    }
}

/**
 * Turns drag steps in pixels into whole milliseconds at the zoom (px per second), carrying the
 * remainder to the next step so that slow drags add up.
 */
private class MsSteps {
    private var remainderMs = 0f
    fun reset() { remainderMs = 0f }
    fun take(dxPx: Float, zoomPx: Float): Long? {
        remainderMs += dxPx / zoomPx * 1000f
        val whole = remainderMs.toLong()
        remainderMs -= whole
        return whole.takeIf { it != 0L }
    }
}

@Composable
private fun TrimHandle(label: String, modifier: Modifier, onStart: () -> Unit, onEnd: () -> Unit, onStep: (Float) -> Unit) {
    Box(
        modifier = modifier
            .width(12.dp)
            .fillMaxHeight()
            .background(Color.White.copy(alpha = 0.9f))
            .semantics { contentDescription = label }
            .pointerInput(label) {
                detectHorizontalDragGestures(
                    onDragStart = { onStart() },
                    onDragEnd = onEnd,
                    onDragCancel = onEnd,
                    onHorizontalDrag = { change, dx -> change.consume(); onStep(dx) }
                )
            }
    ) {
        Box(Modifier.align(Alignment.Center).width(2.dp).height(10.dp).background(Color(0xFF333333)))
    }
}

/** A keyframe diamond at [xPx] in the clip; a sideways drag moves it and reports once at the end. */
@Composable
private fun KeyframeMark(
    layerId: String,
    timeMs: Long,
    xPx: Float,
    zoomLevelPx: Float,
    positionLabel: String,
    isEditable: Boolean,
    onMove: ((String, Long, Long) -> Unit)?
) {
    var dragPx by remember { mutableFloatStateOf(0f) }
    val currentOnMove by rememberUpdatedState(onMove)
    val currentZoomPx by rememberUpdatedState(zoomLevelPx)
    Box(
        modifier = Modifier
            .offset { IntOffset((xPx + dragPx).roundToInt() - 5.dp.roundToPx(), 0) }
            .padding(top = 2.dp)
            .size(10.dp)
            .rotate(45f)
            .background(Color(0xFFFFEA00))
            .semantics { contentDescription = "$positionLabel keyframe" }
            .pointerInput(layerId, timeMs, isEditable) {
                if (!isEditable) return@pointerInput
                detectHorizontalDragGestures(
                    onDragEnd = {
                        val newTimeMs = (timeMs + dragPx / currentZoomPx * 1000f).roundToInt().toLong()
                        dragPx = 0f
                        if (newTimeMs != timeMs) currentOnMove?.invoke(layerId, timeMs, newTimeMs)
                    },
                    onDragCancel = { dragPx = 0f },
                    onHorizontalDrag = { change, dx -> change.consume(); dragPx += dx }
                )
            }
    )
}

/**
 * The point where [outgoing] meets the next clip of its track, 16dp high in the middle of the row
 * so that the clips' trim handles stay reachable above and below it. Its band shows the
 * transition's length when the clip has one; a drag on the selected point resizes the band and
 * reports the new length (never below zero) when it ends.
 */
@Composable
private fun TransitionPoint(
    outgoing: TimelineLayer,
    centerPx: Float,
    rowModifier: Modifier,
    zoomLevelPx: Float,
    isSelected: Boolean,
    onSelect: ((String) -> Unit)?,
    onRetime: ((String, Long) -> Unit)?
) {
    val density = LocalDensity.current
    var dragPx by remember { mutableFloatStateOf(0f) }
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentOnRetime by rememberUpdatedState(onRetime)
    val currentZoomPx by rememberUpdatedState(zoomLevelPx)
    val currentOutgoing by rememberUpdatedState(outgoing)
    val durationMs = (outgoing.transitionDurationMs + dragPx / zoomLevelPx * 1000f).toLong().coerceAtLeast(0L)
    val bandPx = maxOf(durationMs / 1000f * zoomLevelPx, with(density) { 16.dp.toPx() })
    Box(
        modifier = rowModifier
            .offset { IntOffset((centerPx - bandPx / 2f).roundToInt(), 0) }
            .width(with(density) { bandPx.toDp() })
            .height(16.dp)
            .semantics { contentDescription = "Transition" }
            .pointerInput(outgoing.id) { detectTapGestures { currentOnSelect?.invoke(outgoing.id) } }
            .pointerInput(outgoing.id, isSelected) {
                if (!isSelected) return@pointerInput
                detectHorizontalDragGestures(
                    onDragEnd = {
                        val newDurationMs = (currentOutgoing.transitionDurationMs + dragPx / currentZoomPx * 1000f).toLong().coerceAtLeast(0L)
                        dragPx = 0f
                        currentOnRetime?.invoke(outgoing.id, newDurationMs)
                    },
                    onDragCancel = { dragPx = 0f },
                    onHorizontalDrag = { change, dx -> change.consume(); dragPx += dx }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        if (outgoing.transitionId != null || dragPx != 0f) {
            Box(Modifier.fillMaxSize().background(Color(0xFF7C4DFF).copy(alpha = 0.35f), RoundedCornerShape(3.dp)))
        }
        Box(
            Modifier
                .size(12.dp)
                .rotate(45f)
                .background(if (isSelected) Color(0xFFB388FF) else Color(0xFF1E1E1E))
                .border(1.dp, if (isSelected) Color.White else Color(0xFFB388FF))
        )
    }
}

/**
 * The playhead while it is locked to the middle of the view: a line [centerPx] from the start of
 * the tracks area, where the panel reads the time from the scroll.
 */
@Composable
fun TimelinePlayheadLockedIndicator(centerPx: Float, modifier: Modifier = Modifier) {
    val widthDp = with(LocalDensity.current) { centerPx.toDp() } + 6.dp
    Canvas(modifier = modifier.fillMaxHeight().width(widthDp)) {
        val head = 6.dp.toPx()
        drawLine(Color(0xFFFF0000), Offset(centerPx, 0f), Offset(centerPx, size.height), 2.dp.toPx())
        drawRect(Color(0xFFFF0000), topLeft = Offset(centerPx - head, 0f), size = Size(head * 2, head))
    }
}
