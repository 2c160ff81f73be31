/*
 * Renders the editor's timeline: a tab bar above a row holding a left track-label panel and a
 * horizontally scrolling track area, with reorder handles and an optional centered playhead
 * overlay. TimelinePanel mostly keeps view state and passes layer edits, selection and time
 * changes straight to the caller's callbacks. Several effects keep the shared horizontal
 * scrollState and currentTimeMs in step, both ways: from time to scroll while playing or locked,
 * and from scroll back to time when the user drags a locked timeline. Other effects start
 * background audio-peak extraction and keep a merged list of time ranges near the playhead for the
 * tracks column. Layers are grouped into tracks by trackIndex, and the same grouping and vertical
 * scroll state go to the left panel, the tracks column and the reorder handles, so their rows line
 * up.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

@Composable
fun TimelinePanel(
    currentTimeMs: Long,
    totalDurationMs: Long,
    layers: List<TimelineLayer>,
    zoomLevelDp: Dp,
    isCollapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
    onTimeChange: (Long) -> Unit,
    onTrimStart: (String, Long) -> Unit,
    onTrimEnd: (String, Long) -> Unit,
    onMove: (String, Long) -> Unit,
    onAddLayer: (String) -> Unit,
    onUpdateLayer: (TimelineLayer) -> Unit,
    onTrackReorder: ((Int, Int) -> Unit)? = null,
    selectedLayerId: String?,
    selectedLayerIds: List<String> = emptyList(),
    isReadOnly: Boolean = false,
    onLayerSelect: (String) -> Unit,
    onBackgroundTap: (() -> Unit)? = null,
    isPlaying: Boolean = false,
    onDragStart: (() -> Unit)? = null,
    scrollState: androidx.compose.foundation.ScrollState = rememberScrollState(),
    isPlayheadLocked: Boolean = false,
    activePropertyLabel: String = "Position X",
    showKeyframes: Boolean = false,
    onKeyframeMove: ((String, Long, Long) -> Unit)? = null,
    activeTabId: String = "root",
    openTabs: List<String> = listOf("root"),
    onTabSelect: (String) -> Unit = {},
    onTabClose: (String) -> Unit = {},
    tabTitles: Map<String, String> = emptyMap(),
    rootTitle: String = "Main Comp",
    viewMode: TimelineViewMode = TimelineViewMode.TRACK_VIEW,
    onViewModeToggle: () -> Unit = {},
    onLayerTrackChange: ((String, Int) -> Unit)? = null,
    onInsertTrackAt: ((Int, Boolean) -> Unit)? = null,
    onInsertTrackNearLayer: ((String?, Boolean) -> Unit)? = null,
    onTrackSwap: ((Int, Int) -> Unit)? = null,
    onTransitionSelect: ((String) -> Unit)? = null,
    onTransitionDurationChange: ((String, Long) -> Unit)? = null,
    focusedLayerId: String? = null,
    selectedTransitionIds: List<String> = emptyList(),
    groupFocusedTrackFirst: Boolean = false,
    trackHeightDp: Dp = 36.dp,
    onTrackHeightChange: ((Dp) -> Unit)? = null,
    onZoomLevelChange: ((Dp) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    // The panel width feeds into panelWidthPx below, so collapsing or expanding the panel also
    // changes the starting width estimate for the timeline.
    val panelWidth = if (isCollapsed) 24.dp else 120.dp
    val leftScroll = rememberScrollState()
    
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val panelWidthPx = with(density) { panelWidth.toPx() }
    // This is an estimate made before any layout happens: screen width minus the left panel,
    // floored at 100px so scroll math never starts from a zero or negative width.
    val expandedTimelineWidth = (screenWidthPx - panelWidthPx).coerceAtLeast(100f)

    var localContainerWidthPx by remember(isCollapsed) { mutableFloatStateOf(screenWidthPx) }
    // Both widths are remembered per isCollapsed value, so toggling collapse reseeds them from the
    // screen estimate until onSizeChanged reports the real size.
    var localVisibleWidthPx by remember(isCollapsed) { mutableFloatStateOf(expandedTimelineWidth) }
    
    var preciseScroll by remember { mutableFloatStateOf(0f) }
    // draggedRowId and dragOffset are written only by the reorder-handle callbacks. They are read
    // by the left panel and the tracks column so the dragged row can follow the finger.
    var draggedRowId by remember { mutableStateOf<String?>(null) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // This is toggled from the left panel and switches the reorder handles on or off.
    var isReorderingEnabled by remember { mutableStateOf(false) }
    var lastDraggingId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    
    // Ids of layers whose audio peaks are currently being extracted
    val prefetchingLayerIds = remember { mutableStateOf(setOf<String>()) }
    // Snapshot list, so the tracks column recomposes when ranges are replaced.
    val rangesToRender = remember { mutableStateListOf<ClosedRange<Long>>() }
    // Holds the playhead time seen by the previous run of the range-tracking effect.
    var lastCheckedPosition by remember { mutableStateOf(currentTimeMs) }

    // When locked, the start padding equals the viewport center, so at scroll 0 time zero sits
    // under the fixed center line. When unlocked, both values are 16dp.
    val centerPx = if (isPlayheadLocked) localVisibleWidthPx / 2f else with(density) { 16.dp.toPx() }
    val timelineStartPaddingPx = if (isPlayheadLocked) centerPx else with(density) { 16.dp.toPx() }
    val timelineStartPaddingDp = with(density) { timelineStartPaddingPx.toDp() }
    val centerDp = with(density) { (if (isPlayheadLocked) centerPx else 16.dp.toPx()).toDp() }
    val zoomLevelPx = with(density) { zoomLevelDp.toPx() }
    // Used as the drag distance threshold for the reorder handles.
    val trackHeightPx = with(density) { trackHeightDp.toPx() }

    // Maps time to a scroll offset. For example, with locked, visible width 400px, centerPx 200,
    // zoom 100px/s and time 3000ms, the result is 200 + 300 - 200 = 300.
    LaunchedEffect(currentTimeMs, isPlaying, zoomLevelPx, localVisibleWidthPx, isPlayheadLocked) {
        if (isPlayheadLocked) {
            // While locked and paused, a scroll the user is performing is left alone, so the
            // effect does not fight the finger.
            if (!scrollState.isScrollInProgress || isPlaying) {
                val targetScroll = (timelineStartPaddingPx + (currentTimeMs.toFloat() / 1000f) * zoomLevelPx - centerPx).coerceAtLeast(0f)
                // preciseScroll keeps the fractional offset for the tracks column, while
                // scrollState can only hold whole pixels.
                preciseScroll = targetScroll
                val targetScrollInt = targetScroll.toInt()
                // Skipping equal values avoids a redundant scrollTo on every time tick.
                if (targetScrollInt != scrollState.value) {
                    scrollState.scrollTo(targetScrollInt)
                }
            }
        } else if (isPlaying) {
            // Guards against a width that has not been measured or has collapsed to zero.
            if (localVisibleWidthPx > 0f) {
                // Keep the playhead at 85% of the visible width while playing
                val targetScroll = (timelineStartPaddingPx + (currentTimeMs.toFloat() / 1000f) * zoomLevelPx - (localVisibleWidthPx * 0.85f)).coerceAtLeast(0f)
                // For example, with 16px padding, zoom 100px/s, time 5000ms and width 400px, the
                // target is 516 - 340 = 176. Results below 0 are clamped.
                preciseScroll = targetScroll
                val targetScrollInt = targetScroll.toInt()
                if (targetScrollInt != scrollState.value) {
                    scrollState.scrollTo(targetScrollInt)
                }
            }
        } else {
            // When paused and unlocked, the user owns the scroll, so preciseScroll simply mirrors
            // it.
            preciseScroll = scrollState.value.toFloat()
        }
    }

    // Keyed on the scroll value, so it runs on every pixel of scroll change.
    LaunchedEffect(scrollState.value) {
        // This is the inverse of the locked mapping above. Only an in-progress scroll in locked
        // mode moves the playhead.
        if (isPlayheadLocked && scrollState.isScrollInProgress) {
            // Precise mapping from scroll offset (Pixels) to timeline position (MS)
            // Maps where the physical centerPx is located on the timeline
            val targetMs = ((scrollState.value + centerPx - timelineStartPaddingPx) / zoomLevelPx * 1000).toLong()
            // Clamped so scrolling past either end cannot report a time below 0 or beyond the
            // composition.
            onTimeChange(targetMs.coerceIn(0, totalDurationMs))
        }
    }

    // Smoothly scroll the selected clip into view when the selection changes
    LaunchedEffect(selectedLayerId, showKeyframes) {
        // Skipped during playback so the auto-follow scrolling above is not interrupted.
        if (selectedLayerId != null && localVisibleWidthPx > 0f && !isPlaying) {
            val l = layers.find { it.id == selectedLayerId }
            if (l != null) {
                // Clip edges use the same time-to-pixel formula as the playhead, so both share one
                // coordinate space.
                val clipStartPx = timelineStartPaddingPx + (l.startTimeMs.toFloat() / 1000f) * zoomLevelPx
                val clipEndPx = timelineStartPaddingPx + ((l.startTimeMs + l.durationMs).toFloat() / 1000f) * zoomLevelPx
                val clipWidthPx = clipEndPx - clipStartPx
                val currentScroll = scrollState.value.toFloat()
                val visibleEndPx = currentScroll + localVisibleWidthPx

                // Check if clip is outside visible viewport
                if (clipStartPx < currentScroll || clipEndPx > visibleEndPx) {
                    // For example, a 100px clip in a 400px view scrolls to clipStart - 150,
                    // leaving 150px on each side.
                    val targetScroll = if (clipWidthPx <= localVisibleWidthPx) {
                        // Clip fits in view -> center it
                        (clipStartPx - (localVisibleWidthPx - clipWidthPx) / 2f).coerceAtLeast(0f)
                    } else {
                        // Clip wider than view -> snap left edge with 24dp offset padding
                        (clipStartPx - with(density) { 24.dp.toPx() }).coerceAtLeast(0f)
                    }
                    // animateScrollTo suspends. A new selection restarts the effect, which cancels
                    // any animation still running.
                    scrollState.animateScrollTo(targetScroll.toInt())
                }
            }
        }
    }

    // Asynchronous background auto-extraction of audio peaks
    val ingestKeys = layers.map { Triple(it.id, it.uri, it.audioPeaks.size) }
    // ingestKeys changes when a layer's id, uri or peak count changes, so filled-in peaks also
    // rerun the effect.
    LaunchedEffect(ingestKeys) {
        layers.forEach { layer ->
            val isAudio = layer.id.startsWith("aud_") || layer.id.startsWith("audio_extracted_") || layer.id.startsWith("vid_") || layer.id.startsWith("video_") || layer.uri != null
            // The id is added to the set before launching, so a rerun of this effect during
            // extraction will not start a second job for the same layer.
            if (isAudio && layer.uri != null && layer.audioPeaks.isEmpty() && !prefetchingLayerIds.value.contains(layer.id)) {
                prefetchingLayerIds.value = prefetchingLayerIds.value + layer.id
                // The job runs in the composable's scope rather than the effect's scope, so it
                // survives this effect restarting and is cancelled only when TimelinePanel leaves
                // composition.
                scope.launch(Dispatchers.IO) {
                    extractAudioPeaks(context, layer, onUpdateLayer, prefetchingLayerIds)
                }
            }
        }
    }

    // Adaptive Tracking of Rendered Ranges
    LaunchedEffect(currentTimeMs, isPlaying, totalDurationMs) {
        // The window spans 500ms back and 1000ms ahead. At 3000ms that is 2500..4000, and at 0ms
        // it is 0..1000, with the end capped at totalDurationMs.
        val radiusMs = 500L
        val newStart = (currentTimeMs - radiusMs).coerceAtLeast(0L)
        val newEnd = (currentTimeMs + radiusMs * 2).coerceAtMost(totalDurationMs)
        
        val updatedList = rangesToRender.toMutableList()
        updatedList.add(newStart..newEnd)
        
        // During forward playback with a step under 500ms, the stretch just played is also
        // recorded. Seeks, backward moves and pauses add only the window.
        if (isPlaying && currentTimeMs > lastCheckedPosition && currentTimeMs - lastCheckedPosition < 500L) {
            updatedList.add(lastCheckedPosition..currentTimeMs)
        }
        
        // Merge overlapping ranges
        if (updatedList.size > 1) {
            // Sorting by start lets a single left-to-right pass merge overlaps. For example,
            // 0..1000, 800..1500 and 2000..2500 become 0..1500 and 2000..2500.
            updatedList.sortBy { it.start }
            var i = 0
            while (i < updatedList.size - 1) {
                val current = updatedList[i]
                val next = updatedList[i + 1]
                // After a merge, i is not advanced, so the widened range is compared again with
                // the next one. This lets one range absorb several neighbours.
                if (current.endInclusive >= next.start) {
                    updatedList[i] = current.start..maxOf(current.endInclusive, next.endInclusive)
                    updatedList.removeAt(i + 1)
                } else {
                    i++
                }
            }
        }
        
        // The merged list is built on the side and swapped in at the end, so observers never see a
        // half-merged list.
        rangesToRender.clear()
        rangesToRender.addAll(updatedList)
        // Updated last, so the next run compares against this run's time.
        lastCheckedPosition = currentTimeMs
    }

    // Reset ranges when layers change
    LaunchedEffect(layers.map { listOf(it.id, it.startTimeMs, it.durationMs, it.color, it.textVal, it.uri) }) {
        rangesToRender.clear()
        val radiusMs = 500L
        val initialStart = (currentTimeMs - radiusMs).coerceAtLeast(0L)
        val initialEnd = (currentTimeMs + radiusMs * 2).coerceAtMost(totalDurationMs)
        rangesToRender.add(initialStart..initialEnd)
    }

    // Minimum number of tracks to show, grown when a track is expanded
    var tracksCount by remember(activeTabId) { mutableIntStateOf(0) }
    
    // Group layers into tracks, highest track index first
    val groupedTracks = remember(layers, groupFocusedTrackFirst, selectedLayerId, focusedLayerId, tracksCount) {
        // With no layers, maxOfOrNull gives null, so index 0 is used and track T1 still shows.
        val maxTrackIdx = layers.maxOfOrNull { it.trackIndex } ?: 0
        // For example, highest index 2 with tracksCount 0 gives count 2 (T1 to T3). With
        // tracksCount 4, the count becomes 3 and T4 appears.
        val count = maxOf(maxTrackIdx, (tracksCount - 1).coerceAtLeast(0))

        // Reversed so the highest track index is listed first, at the top.
        var tracks = (0..count).reversed().map { trackIdx ->
            GroupedTrack(
                id = "track_$trackIdx",
                label = "T${trackIdx + 1}",
                trackIndex = trackIdx,
                layers = layers.filter { it.trackIndex == trackIdx }
            )
        }

        if (groupFocusedTrackFirst) {
            // Falls back to the selected layer when no layer is focused.
            val focusedId = focusedLayerId ?: selectedLayerId
            val focusedLayer = layers.find { it.id == focusedId }
            val focusedTrackIdx = focusedLayer?.trackIndex
            // If the id matches no layer, the descending order stays unchanged. Otherwise the
            // focused track is moved to the front, for example [2, 1, 0] with focus on 0 becomes
            // [0, 2, 1].
            if (focusedTrackIdx != null) {
                val focusedTrack = tracks.filter { it.trackIndex == focusedTrackIdx }
                val others = tracks.filter { it.trackIndex != focusedTrackIdx }
                tracks = focusedTrack + others
            }
        }
        tracks
    }

    // onSizeChanged reports the column's measured width into localContainerWidthPx.
    Column(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { localContainerWidthPx = it.width.toFloat() }
    ) {
        // Navigation Tabs Bar at the Top
        TimelineTabsBar(
            openTabs = openTabs,
            activeTabId = activeTabId,
            openTabNames = tabTitles,
            rootCompositionName = rootTitle,
            viewMode = viewMode,
            onTabSelect = onTabSelect,
            onTabClose = onTabClose,
            onViewModeToggle = onViewModeToggle
        )

        // Drawn on a dark background, this row holds everything below the tab bar and takes all
        // remaining height through weight(1f).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color(0xFF121212))
                .pointerInput(zoomLevelDp, trackHeightDp) {
                    detectPinchZoom(
                        zoomLevelDp = zoomLevelDp.value,
                        onZoomLevelChange = onZoomLevelChange,
                        trackHeightDp = trackHeightDp.value,
                        onTrackHeightChange = onTrackHeightChange
                    )
                }
        ) {
            // onInsertTrackAt sets tracksCount to two past the current highest track, which adds one
            // empty track on top. Example: highest index 2 gives tracksCount 4, so T4 appears
            // empty.
            TimelineLeftPanel(
                collapsed = isCollapsed,
                width = panelWidth,
                viewMode = viewMode,
                rowHeight = trackHeightDp,
                groupedTracks = groupedTracks,
                layers = layers,
                draggingLayerId = draggedRowId,
                dragOffsetY = dragOffset,
                activeLayerId = selectedLayerId,
                selectedLayerIds = selectedLayerIds.toSet(),
                isReorderingEnabled = isReorderingEnabled,
                verticalScrollState = leftScroll,
                onCollapsedChange = onCollapsedChange,
                onReorderingEnabledToggle = { isReorderingEnabled = !isReorderingEnabled },
                onAddLayer = onAddLayer,
                onUpdateLayer = onUpdateLayer,
                onLayerSelect = onLayerSelect,
                onTrackAction = { idx, exp -> tracksCount = maxOf(layers.maxOfOrNull { it.trackIndex } ?: 0, (tracksCount - 1).coerceAtLeast(0)) + 2; onInsertTrackAt?.invoke(idx, exp) },
                onLayerAction = onInsertTrackNearLayer
            )

            // Reactive Timeline tracks Scroll Area
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onSizeChanged { localVisibleWidthPx = it.width.toFloat() },
                contentAlignment = Alignment.CenterEnd
            ) {
                // This receives both preciseScroll and scrollState, plus leftScroll, which is the
                // same vertical state given to the left panel and the reorder handles so their
                // rows stay aligned.
                TimelineTracksColumn(
                    isReorderingEnabled = isReorderingEnabled,
                    isPlaying = isPlaying,
                    preciseScroll = preciseScroll,
                    scrollState = scrollState,
                    totalDurationMs = totalDurationMs,
                    zoomLevelDp = zoomLevelDp,
                    zoomLevelPx = zoomLevelPx,
                    timelineStartPaddingDp = timelineStartPaddingDp,
                    timelineStartPaddingPx = timelineStartPaddingPx,
                    centerDp = centerDp,
                    rangesToRender = rangesToRender,
                    leftScroll = leftScroll,
                    localVisibleWidthPx = localVisibleWidthPx,
                    viewMode = viewMode,
                    groupedTracks = groupedTracks,
                    layers = layers,
                    selectedLayerId = selectedLayerId,
                    selectedLayerIds = selectedLayerIds.toSet(),
                    lastDraggingId = lastDraggingId,
                    draggedRowId = draggedRowId,
                    dragOffset = dragOffset,
                    trackHeightDp = trackHeightDp,
                    focusedLayerId = focusedLayerId,
                    selectedTransitionIds = selectedTransitionIds,
                    isReadOnly = isReadOnly,
                    groupFocusedTrackFirst = groupFocusedTrackFirst,
                    showKeyframes = showKeyframes,
                    isPlayheadLocked = isPlayheadLocked,
                    currentTimeMs = currentTimeMs,
                    activePropertyLabel = activePropertyLabel,
                    onKeyframeMove = onKeyframeMove,
                    onTimeChange = onTimeChange,
                    onLayerSelect = onLayerSelect,
                    onBackgroundTap = onBackgroundTap,
                    onTrimStart = onTrimStart,
                    onTrimEnd = onTrimEnd,
                    onMove = onMove,
                    onLayerTrackChange = onLayerTrackChange,
                    onTransitionSelect = onTransitionSelect,
                    onTransitionDurationChange = onTransitionDurationChange,
                    onDragStart = onDragStart,
                    onClearDragging = { lastDraggingId = null },
                    onTabSelect = onTabSelect
                )

                // Center Playhead Overlay Cursor in Viewport
                if (isPlayheadLocked) {
                    // Placed at centerPx from the viewport's start edge, the same offset that the
                    // locked scroll math centers the playhead on.
                    TimelinePlayheadLockedIndicator(
                        centerPx,
                        Modifier.align(Alignment.CenterStart)
                    )
                }

                // ── Tab Reorder & Swap Handles ───────────────────────────────
                TimelineReorderHandles(
                    enabled = isReorderingEnabled,
                    viewMode = viewMode,
                    groupedTracks = groupedTracks,
                    layers = layers,
                    selectedId = draggedRowId,
                    dragOffsetY = dragOffset,
                    threshold = trackHeightPx,
                    verticalScrollState = leftScroll,
                    onDragStart = { trackId ->
                        onDragStart?.invoke()
                        draggedRowId = trackId
                        dragOffset = 0f
                    },
                    onDrag = { delta -> dragOffset += delta },
                    onDragEnd = { draggedRowId = null; dragOffset = 0f },
                    onTrackReorder = onTrackSwap,
                    onLayerReorder = onTrackReorder
                )
            }
        }
    }
}
