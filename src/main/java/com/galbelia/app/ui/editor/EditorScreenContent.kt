/*
 * Builds the editor screen body from state holders passed in by the caller, and defines the
 * callbacks that edit the layer tree in response to timeline and action-bar gestures. Every edit
 * targets the active layer list. For the "root" tab that is the top-level `layers`; for any other
 * tab it is the nestedLayers of the composition whose id matches the tab, found by a depth-first
 * search. Top-level edits change `layers` in place, while nested edits rebuild the tree through
 * updateLayerInTree and then replace the whole contents of `layers`. Inserting, swapping,
 * deleting, splitting and creating layers save history first, and onDragStart saves it and resets
 * the move accumulator. The composed tree stacks a preview, a TimelinePanel wired to these
 * callbacks and a BottomActionBar, with the panel host and settings sheet drawn over them inside a
 * Box whose tap closes open panels.
 */
package com.galbelia.app.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.galbelia.app.data.ClipboardStore
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.EditorPanelsHost
import com.galbelia.app.ui.editor.components.EditorPreviewArea
import com.galbelia.app.ui.editor.components.EditorPreviewSettingsSheet
import com.galbelia.app.ui.editor.components.panels.BottomActionBar
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelinePanel
import com.galbelia.app.ui.editor.components.timeline.TimelineViewMode
import com.galbelia.app.ui.editor.utils.replaceLayerInTree
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Scaffold content of the editor: preview, multi-track timeline with composition tabs,
 * bottom action bar, panel host and preview settings sheet.
 */
@Composable
internal fun EditorScreenContent(
    paddingValues: PaddingValues,
    screenState: EditorScreenState,
    layers: SnapshotStateList<TimelineLayer>,
    activeTabId: MutableState<String>,
    openTabs: SnapshotStateList<String>,
    tabViewModes: SnapshotStateMap<String, TimelineViewMode>,
    currentTimeMs: MutableLongState,
    isPlaying: MutableState<Boolean>,
    selectedLayerId: MutableState<String?>,
    selectedLayerIds: SnapshotStateList<String>,
    isMultiSelectMode: MutableState<Boolean>,
    isPlayheadLocked: MutableState<Boolean>,
    isTimelineCollapsed: MutableState<Boolean>,
    showTextPanel: MutableState<Boolean>,
    showTransformPanel: MutableState<Boolean>,
    showNullPanel: MutableState<Boolean>,
    showThreeDPanel: MutableState<Boolean>,
    showClipSubBar: MutableState<Boolean>,
    showSpeedPanel: MutableState<Boolean>,
    editingLayerId: MutableState<String?>,
    showFilterPanel: MutableState<Boolean>,
    filterPanelTab: MutableState<String>,
    filterActiveProperty: MutableState<String>,
    threeDActiveProperty: MutableState<String>,
    showEffectControlsPanel: MutableState<Boolean>,
    showAudioPanel: MutableState<Boolean>,
    audioActiveProperty: MutableState<String>,
    audioPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    showTransitionPanel: MutableState<Boolean>,
    selectedTransitionOutgoingLayerId: MutableState<String?>,
    showCaptionPanel: MutableState<Boolean>,
    showPluginPanel: MutableState<Boolean>,
    showProxyPanel: MutableState<Boolean>,
    showFootageImportPicker: MutableState<Boolean>,
    showEffectsLibrary: MutableState<Boolean>,
    showColorPicker: MutableState<Boolean>,
    pendingLayerType: MutableState<String>,
    isExiting: MutableState<Boolean>,
    previewQuality: MutableState<Float>,
    activeTool: MutableState<String>,
    customWidth: MutableState<String>,
    customHeight: MutableState<String>,
    compositionBgColor: MutableState<Color>,
    compositionName: MutableState<String>,
    projectDurationMs: State<Long>,
    activeProperty: MutableState<String>,
    activeDragItemId: MutableState<String?>,
    activeDragNonSnappedStartMs: MutableLongState,
    zoomLevelDp: MutableState<Dp>,
    safeZoomLevelDp: Dp,
    minZoomLevelDp: Dp,
    maxZoomLevelDp: Dp,
    trackHeightDp: MutableState<Dp>,
    timelineScrollState: ScrollState,
    saveToHistory: () -> Unit,
    addActiveLayer: (TimelineLayer) -> Unit,
    updateActiveLayer: (TimelineLayer) -> Unit,
    updateLayerInTree: (List<TimelineLayer>, String, (TimelineLayer) -> TimelineLayer) -> List<TimelineLayer>,
    nestSelectedLayers: (List<String>) -> Unit,
    unnestLayer: (String) -> Unit,
) {
    // Helper functions
    fun findNestedComposition(comps: List<TimelineLayer>, id: String): TimelineLayer? {
        // Depth-first search: each entry is checked before its own nestedLayers are searched, and
        // the first layer with a matching id at any depth is returned. Any layer can be matched,
        // not only a composition. The result is null when nothing matches.
        for (comp in comps) {
            if (comp.id == id) return comp
            val found = findNestedComposition(comp.nestedLayers, id)
            if (found != null) return found
        }
        return null
    }

    // For "root" this returns a copy made with toList, so callers that mutate `layers` while
    // iterating the result are not disturbed. For a tab id that no longer matches any layer, it
    // returns an empty list, so every lookup-based callback below quietly does nothing.
    fun getActiveLayersList(): List<TimelineLayer> {
        if (activeTabId.value == "root") return layers.toList()
        return findNestedComposition(layers, activeTabId.value)?.nestedLayers ?: emptyList()
    }

    // Keeps the text panel in line with the active tool and the selected layer
    fun syncToolPanels() {
        // A layer counts as text when its id starts with "text" or "caption". There are three
        // outcomes. With the Text tool and a text layer selected, the text panel opens and five
        // competing panels close. With no selection or a non-text layer, the text panel closes.
        // With a text layer under any other tool, nothing changes. Both LaunchedEffects further
        // down run this.
        val selected = selectedLayerId.value?.let { id -> getActiveLayersList().find { it.id == id } }
        val isTextLayer = selected != null && (selected.id.startsWith("text") || selected.id.startsWith("caption"))
        if (activeTool.value == "Text" && isTextLayer) {
            showTextPanel.value = true
            showTransformPanel.value = false
            showSpeedPanel.value = false
            showTransitionPanel.value = false
            showEffectsLibrary.value = false
            showEffectControlsPanel.value = false
        } else if (!isTextLayer) {
            showTextPanel.value = false
        }
    }

    // The time is clamped to [0, project duration], so with a 10000 ms project a request of 12000
    // becomes 10000 and -50 becomes 0. Seeks are sent only while playing, to each active layer
    // whose span contains the time with both ends inclusive. A layer starting at 2000 with a 3000
    // ms duration is seeked for any time from 2000 through 5000.
    val onTimeChanged: (Long) -> Unit = { newTime ->
        val coercedTime = newTime.coerceIn(0L, projectDurationMs.value)
        currentTimeMs.longValue = coercedTime
        // Synchronize engine active time-marks.
        if (isPlaying.value) {
            getActiveLayersList().forEach { layer ->
                if (coercedTime >= layer.startTimeMs && coercedTime <= layer.startTimeMs + layer.durationMs) {
                    NativeEngine.seek(layer.id, coercedTime)
                }
            }
        }
    }

    // The timeline reports small per-event deltas. The unsnapped position is kept in
    // activeDragNonSnappedStartMs so that a snap does not swallow the finger's motion: each new
    // delta is added to the raw position, never to the snapped start. In layer view the only limit
    // is the floor at 0; snapping and neighbor clamping run only in track view.
    val onLayerMoved: (String, Long) -> Unit = { id, deltaMs ->
        val activeLayers = getActiveLayersList()
        val layer = activeLayers.find { it.id == id }
        if (layer != null) {
            // Deltas arrive once per drag event. The first event for a new id seeds the unsnapped
            // start from the layer's current start, and onDragStart clears activeDragItemId so the
            // next drag seeds again.
            if (activeDragItemId.value != id) {
                activeDragItemId.value = id
                activeDragNonSnappedStartMs.longValue = layer.startTimeMs
            }
            val oldStart = layer.startTimeMs
            // The raw position never goes below 0. For example, from a start of 1000, two deltas
            // of -600 give 400 and then 0.
            activeDragNonSnappedStartMs.longValue = (activeDragNonSnappedStartMs.longValue + deltaMs).coerceAtLeast(0L)
            var newStart = activeDragNonSnappedStartMs.longValue

            // Magnetic timeline snapping thresholds
            val mode = tabViewModes[activeTabId.value] ?: TimelineViewMode.TRACK_VIEW
            // A tab with no stored mode is treated as track view here. onTabSelected seeds new
            // tabs with LAYER_VIEW unless the composition stores a preference.
            if (mode == TimelineViewMode.TRACK_VIEW) {
                val snapThresholdMs = 40L
                val newEnd = newStart + layer.durationMs
                val otherLayers = activeLayers.filter { it.id != id }
                // Snap targets are the start and end of every other layer in the active list, on
                // any track, not only on the layer's own track.
                val snapPoints = otherLayers.flatMap { listOf(it.startTimeMs, it.startTimeMs + it.durationMs) }

                // Snapping the start takes precedence, and the end is tried only when no target
                // lies within 40 ms of the start. Example: duration 2000 and newStart 1970 give
                // newEnd 3970. With targets {1800, 4000}, the start is 170 ms from the nearest
                // target, so it does not snap. The end is 30 ms from 4000, so it snaps there and
                // newStart becomes 2000.
                val closestStartPoint = snapPoints.minByOrNull { kotlin.math.abs(it - newStart) }
                if (closestStartPoint != null && kotlin.math.abs(closestStartPoint - newStart) <= snapThresholdMs) {
                    newStart = closestStartPoint
                } else {
                    val closestEndPoint = snapPoints.minByOrNull { kotlin.math.abs(it - newEnd) }
                    if (closestEndPoint != null && kotlin.math.abs(closestEndPoint - newEnd) <= snapThresholdMs) {
                        newStart = closestEndPoint - layer.durationMs
                    }
                }

                // Also snap newStart to 0
                if (newStart in 1..snapThresholdMs) {
                    // This runs after edge snapping, so a start of 1 to 40 ms always lands on 0,
                    // even if an edge snap had placed it there.
                    newStart = 0L
                }

                // Clamp boundaries within neighbors on the SAME track
                val prevLayersOnTrack = activeLayers.filter {
                    // Neighbors are measured against oldStart, the position before this event, so
                    // the bounds are the gap the layer sits in now. A layer on the same track that
                    // overlaps the current span counts as neither the previous nor the next
                    // neighbor.
                    it.id != id && it.trackIndex == layer.trackIndex && (it.startTimeMs + it.durationMs) <= oldStart
                }
                val prevLayerOnTrack = prevLayersOnTrack.maxByOrNull { it.startTimeMs + it.durationMs }
                val nextLayersOnTrack = activeLayers.filter {
                    it.id != id && it.trackIndex == layer.trackIndex && it.startTimeMs >= (oldStart + layer.durationMs)
                }
                val nextLayerOnTrack = nextLayersOnTrack.minByOrNull { it.startTimeMs }

                val minStart = prevLayerOnTrack?.let { it.startTimeMs + it.durationMs } ?: 0L
                // With no layer after it, the start has no practical upper bound.
                val maxStart = nextLayerOnTrack?.let { it.startTimeMs - layer.durationMs } ?: Long.MAX_VALUE

                // Example: the previous neighbor ends at 1000, the next starts at 6000, and the
                // duration is 2000. newStart is then held within [1000, 4000], so the clip cannot
                // slide into either neighbor.
                newStart = newStart.coerceIn(minStart, maxStart)
                // In track view the accumulator keeps the raw finger position, held within the
                // neighbor bounds, so the next drag delta builds on it rather than on the snapped start.
                activeDragNonSnappedStartMs.longValue = activeDragNonSnappedStartMs.longValue.coerceIn(minStart, maxStart)
            }

            // Keyframe times are absolute timeline times, so every keyframe shifts by the same
            // delta as the start. Moving from 1000 to 1500 moves a keyframe at 1200 to 1700. When
            // snapping or clamping leaves the start unchanged, nothing is written.
            val delta = newStart - oldStart
            if (delta != 0L) {
                val newKeyframes = layer.keyframes.mapValues { (_, kfs) ->
                    kfs.map { it.copy(timeMs = it.timeMs + delta) }
                }
                val newLayer = layer.copy(startTimeMs = newStart, keyframes = newKeyframes)
                updateActiveLayer(newLayer)
            }
        }
    }

    // A positive leftDelta moves the in-point right and shortens the clip. A negative one extends
    // it to the left. The lower bound stops the start at the end of the previous neighbor on the
    // same track, or at 0. The upper bound always leaves at least 100 ms of duration.
    val onLayerTrimStart: (String, Long) -> Unit = { id, leftDelta ->
        val activeLayers = getActiveLayersList()
        val layer = activeLayers.find { it.id == id }
        if (layer != null) {
            // Find previous neighbor on the SAME track
            val prevLayersOnTrack = activeLayers.filter {
                it.id != id && it.trackIndex == layer.trackIndex && (it.startTimeMs + it.durationMs) <= layer.startTimeMs
            }
            val prevLayerOnTrack = prevLayersOnTrack.maxByOrNull { it.startTimeMs + it.durationMs }
            val actualMinStart = prevLayerOnTrack?.let { it.startTimeMs + it.durationMs } ?: 0L

            val desiredDelta = leftDelta
            val maxMoveBoundary = layer.durationMs - 100L
            // Example: start 3000, duration 2000, previous neighbor ending at 2500. The delta is
            // held within [-500, 1900], so a request of -800 becomes -500.
            val actualDelta = desiredDelta.coerceIn(actualMinStart - layer.startTimeMs, maxMoveBoundary)

            // The layer kind is read from id prefixes. Video, audio and composition layers have
            // finite source media, so their trim also moves the media offset.
            val isVideo = layer.id.startsWith("vid_") || layer.id.startsWith("video_") || layer.id.startsWith("footage_")
            val isAudio = layer.id.startsWith("aud_") || layer.id.startsWith("audio_")
            val isComp = layer.isComposition

            // For source-backed layers the media offset must stay within [0, sourceDurationMs -
            // 100]. The applied delta is whatever survives that clamp. Example: offset 200 and a
            // delta of -500 give a desired offset of -300, clamped to 0. The applied delta is then
            // -200, so the start moves back only 200 ms and the duration grows by 200.
            if (isVideo || isAudio || isComp) {
                val currentOffset = layer.mediaStartOffsetMs
                val desiredNewOffset = currentOffset + actualDelta
                val maxOffset = (layer.sourceDurationMs - 100L).coerceAtLeast(0L)
                val actualNewOffset = desiredNewOffset.coerceIn(0L, maxOffset)
                val exactActualDelta = actualNewOffset - currentOffset

                var newStartTime = layer.startTimeMs + exactActualDelta
                // The start is clamped against the previous neighbor again after the offset clamp.
                // The offset and the duration then change by this final delta, so start, duration
                // and offset stay consistent.
                newStartTime = newStartTime.coerceAtLeast(actualMinStart)
                val newExactActualDelta = newStartTime - layer.startTimeMs

                updateActiveLayer(layer.copy(
                    startTimeMs = newStartTime,
                    durationMs = (layer.durationMs - newExactActualDelta).coerceAtLeast(100L),
                    mediaStartOffsetMs = layer.mediaStartOffsetMs + newExactActualDelta
                ))
            } else {
                // Layers without source media can extend freely. Their offset is reset to 0, and
                // sourceDurationMs is raised to at least the new duration, so it never reports
                // less source than is shown.
                val newStartTime = (layer.startTimeMs + actualDelta).coerceAtLeast(actualMinStart)
                val exactActualDelta = newStartTime - layer.startTimeMs
                updateActiveLayer(layer.copy(
                    startTimeMs = newStartTime,
                    durationMs = (layer.durationMs - exactActualDelta).coerceAtLeast(100L),
                    mediaStartOffsetMs = 0L,
                    sourceDurationMs = maxOf(layer.sourceDurationMs, (layer.durationMs - exactActualDelta))
                ))
            }
        }
    }

    // rightDelta changes only the duration. The ceiling is the start of the next layer on the same
    // track, or no practical limit. Source-backed layers are also capped by the source left after
    // their media offset. Example: start 1000, duration 2000, offset 500, source 3000, next
    // neighbor at 5000. That allows up to 4000 by the neighbor but only 2500 by the source, so
    // +1000 becomes 2500.
    val onLayerTrimEnd: (String, Long) -> Unit = { id, rightDelta ->
        val activeLayers = getActiveLayersList()
        val layer = activeLayers.find { it.id == id }
        if (layer != null) {
            // Find next neighbor on the SAME track
            val nextLayersOnTrack = activeLayers.filter {
                it.id != id && it.trackIndex == layer.trackIndex && it.startTimeMs >= (layer.startTimeMs + layer.durationMs)
            }
            val nextLayerOnTrack = nextLayersOnTrack.minByOrNull { it.startTimeMs }
            val actualMaxEnd = nextLayerOnTrack?.startTimeMs ?: Long.MAX_VALUE

            val isVideo = layer.id.startsWith("vid_") || layer.id.startsWith("video_") || layer.id.startsWith("footage_")
            val isAudio = layer.id.startsWith("aud_") || layer.id.startsWith("audio_")
            val isComp = layer.isComposition

            val hasSourceLimit = isVideo || isAudio || isComp
            val newDurationDesired = layer.durationMs + rightDelta
            val maxDuration = actualMaxEnd - layer.startTimeMs
            val finalMaxDuration = if (hasSourceLimit) {
                // Each candidate ceiling is floored at 100 ms, the same value as the lower bound
                // of coerceIn below. The range therefore stays valid even when a neighbor already
                // touches the layer.
                minOf(maxDuration.coerceAtLeast(100L), (layer.sourceDurationMs - layer.mediaStartOffsetMs).coerceAtLeast(100L))
            } else {
                maxDuration.coerceAtLeast(100L)
            }
            val newDuration = newDurationDesired.coerceIn(100L, finalMaxDuration)

            updateActiveLayer(layer.copy(
                durationMs = newDuration,
                sourceDurationMs = if (!hasSourceLimit) maxOf(layer.sourceDurationMs, (layer.mediaStartOffsetMs + newDuration)) else layer.sourceDurationMs
            ))
        }
    }

    // The type label chosen in the timeline selects the action. Null, Adjustment, Text and Camera
    // build a layer immediately, with an id carrying the current epoch milliseconds. Audio and
    // Footage open pickers. The shape types defer creation to the color picker. Any other label
    // does nothing.
    val onAddLayer: (String) -> Unit = { type ->
        when (type) {
            "Null Object", "Null" -> {
                saveToHistory()
                val nullColor = Color(0xFFFF5722)
                // Numbering counts top-level layer names with the prefix, whatever tab is active.
                // With "Null 1" and "Null 2" present, the new one is "Null 3".
                val nullCount = layers.count { it.name.startsWith("Null") }
                val nullLayer = TimelineLayer(
                    id = "null_${System.currentTimeMillis()}",
                    name = "Null ${nullCount + 1}",
                    color = nullColor,
                    durationMs = projectDurationMs.value.coerceAtLeast(5000L),
                    startTimeMs = 0L,
                    sourceDurationMs = projectDurationMs.value.coerceAtLeast(5000L),
                    is3DLayer = false
                )
                addActiveLayer(nullLayer)
                // The new null becomes the primary selection. Adjustment and text layers created
                // below do not change the selection.
                selectedLayerId.value = nullLayer.id
            }
            "Adjustment" -> {
                saveToHistory()
                val adjColor = Color(0xFFF48FB1)
                val adjId = "adj_${System.currentTimeMillis()}"
                val adjCount = layers.count { it.name.startsWith("Adjustment") }
                // An adjustment layer starts at the playhead and lasts 5000 ms, with 30000 ms of
                // source, so it can later be trimmed longer.
                val adjLayer = TimelineLayer(
                    id = adjId,
                    name = "Adjustment Layer ${adjCount + 1}",
                    color = adjColor,
                    durationMs = 5000L,
                    startTimeMs = currentTimeMs.longValue,
                    sourceDurationMs = 30000L
                )
                addActiveLayer(adjLayer)
            }
            "Text" -> {
                saveToHistory()
                val textId = "text_${System.currentTimeMillis()}"
                // The number counts every top-level layer whose name begins with "T".
                val textCount = layers.count { it.name.startsWith("T") }
                val textColor = Color(0xFFFFD600)
                val textLayer = TimelineLayer(
                    id = textId,
                    name = "T${textCount + 1}",
                    color = textColor,
                    durationMs = 5000L,
                    startTimeMs = currentTimeMs.longValue,
                    sourceDurationMs = 5000L
                )
                addActiveLayer(textLayer)
            }
            "Audio" -> audioPickerLauncher.launch("audio/*")
            "Footage" -> showFootageImportPicker.value = true
            "Solid", "Star", "Square", "Circle" -> {
                // Nothing is created yet. pendingLayerType records which shape was asked for so
                // that the color picker flow can build it after a color is chosen.
                pendingLayerType.value = type
                showColorPicker.value = true
            }
            "Camera" -> {
                saveToHistory()
                val camColor = Color(0xFF9C27B0)
                val camCount = layers.count { it.name.startsWith("Camera") }
                // A camera covers the whole project from 0 and is marked 3D. It is selected and
                // the 3D panel is opened so that it can be set up right away.
                val camLayer = TimelineLayer(
                    id = "camera_${System.currentTimeMillis()}",
                    name = "Camera ${camCount + 1}",
                    color = camColor,
                    durationMs = projectDurationMs.value,
                    startTimeMs = 0L,
                    sourceDurationMs = projectDurationMs.value,
                    is3DLayer = true
                )
                addActiveLayer(camLayer)
                selectedLayerId.value = camLayer.id
                showThreeDPanel.value = true
            }
        }
    }

    // The indices refer to positions in the active list, and a pair with either index out of range
    // is ignored. removeAt runs before add, so `to` is read in the shortened list: moving 0 to 2
    // in [A, B, C] yields [B, C, A]. No history entry is saved here.
    val onLayersReordered: (Int, Int) -> Unit = { from, to ->
        val activeLayers = getActiveLayersList()
        if (from >= 0 && from < activeLayers.size && to >= 0 && to < activeLayers.size) {
            if (activeTabId.value == "root") {
                val moved = layers.removeAt(from)
                layers.add(to, moved)
            } else {
                // For a nested tab the same move is made on a copy of the composition's children,
                // and updateLayerInTree returns a new top-level list.
                val newLayers = updateLayerInTree(layers, activeTabId.value) { comp ->
                    val updatedNested = comp.nestedLayers.toMutableList()
                    val moved = updatedNested.removeAt(from)
                    updatedNested.add(to, moved)
                    comp.copy(nestedLayers = updatedNested)
                }
                // The new tree replaces the state list's contents. Assigning it is not possible,
                // because the parameter is the shared SnapshotStateList itself.
                layers.clear()
                layers.addAll(newLayers)
            }
        }
    }

    // A null id clears both selections and closes the text panel. In multi-select mode, a tap
    // toggles membership and the last remaining id becomes primary. Otherwise the list is reset to
    // that one id. Any selection clears the transition selection, and text or caption ids switch
    // to the Text tool with the text panel open.
    val onLayerSelected: (String?) -> Unit = { id ->
        if (id == null) {
            selectedLayerId.value = null
            selectedLayerIds.clear()
            showTextPanel.value = false
        } else {
            if (isMultiSelectMode.value) {
                if (selectedLayerIds.contains(id)) {
                    selectedLayerIds.remove(id)
                } else {
                    selectedLayerIds.add(id)
                }
                // Example: with [a, b] selected, tapping b leaves [a] and primary a. Tapping a
                // after that leaves an empty list and primary null.
                selectedLayerId.value = selectedLayerIds.lastOrNull()
            } else {
                selectedLayerIds.clear()
                selectedLayerIds.add(id)
                selectedLayerId.value = id
            }
            selectedTransitionOutgoingLayerId.value = null
            screenState.selectedTransitionOutgoingLayerIds.clear()
            if (id.startsWith("text") || id.startsWith("caption")) {
                activeTool.value = "Text"
                showTextPanel.value = true
                showTransformPanel.value = false
                showSpeedPanel.value = false
            } else {
                showTextPanel.value = false
            }
        }
    }

    // Passed to the timeline as its background tap. Opening the effect controls closes the
    // transform panel, and closing them also hides the flow-curve panel that belongs to them.
    val onToggleEffectControls: () -> Unit = {
        showEffectControlsPanel.value = !showEffectControlsPanel.value
        if (showEffectControlsPanel.value) {
            showTransformPanel.value = false
        } else {
            screenState.showFlowCurvePanelState.value = false
        }
    }

    // History is saved once at the start of a drag, not per delta. Clearing activeDragItemId makes
    // onLayerMoved reseed its raw position from the layer's current start, even when the same
    // layer is dragged twice in a row.
    val onDragStart: () -> Unit = {
        saveToHistory()
        activeDragItemId.value = null
    }

    // All panels close before the switch, so no panel stays bound to a layer from the previous
    // tab. A newly opened tab is appended and gets its view mode from the composition's
    // preferredViewMode, or LAYER_VIEW.
    val onTabSelected: (String) -> Unit = { id ->
        screenState.closeAllPanels()
        if (openTabs.contains(id)) {
            activeTabId.value = id
        } else {
            openTabs.add(id)
            activeTabId.value = id
            // Ensure timeline view mode exists
            val comp = findNestedComposition(layers, id)
            tabViewModes[id] = comp?.preferredViewMode ?: TimelineViewMode.LAYER_VIEW
        }
    }

    // The root tab cannot be closed. Closing the active tab activates the last tab still open, or
    // root. With [root, A, B] open and B active, closing B activates A.
    val onTabClose: (String) -> Unit = { id ->
        if (id != "root") {
            openTabs.remove(id)
            tabViewModes.remove(id)
            if (activeTabId.value == id) {
                activeTabId.value = openTabs.lastOrNull() ?: "root"
            }
        }
    }

    // A missing entry counts as TRACK_VIEW, so the first toggle on such a tab gives LAYER_VIEW.
    // For nested tabs the choice is also written into the composition's preferredViewMode, so
    // onTabSelected restores it when the tab is reopened.
    val onToggleTimelineViewMode: () -> Unit = {
        val currentMode = tabViewModes[activeTabId.value] ?: TimelineViewMode.TRACK_VIEW
        val newMode = if (currentMode == TimelineViewMode.TRACK_VIEW) TimelineViewMode.LAYER_VIEW else TimelineViewMode.TRACK_VIEW
        tabViewModes[activeTabId.value] = newMode
        if (activeTabId.value != "root") {
            // Persist preference
            val newLayers = updateLayerInTree(layers, activeTabId.value) {
                it.copy(preferredViewMode = newMode)
            }
            layers.clear()
            layers.addAll(newLayers)
        }
    }

    // Negative targets become track 0. The overlap test uses half-open spans, so touching edges
    // are allowed. A layer at 1000–3000 may join a track holding 3000–4000, but not one holding
    // 2500–4000. On overlap the call does nothing, and no history is saved either way.
    val onLayerTrackChanged: (String, Int) -> Unit = { id, newTrackIndex ->
        val layer = getActiveLayersList().find { it.id == id }
        if (layer != null) {
            val targetTrack = newTrackIndex.coerceAtLeast(0)
            val start = layer.startTimeMs
            val end = start + layer.durationMs
            // Refuse the move if it would overlap another layer on the target track
            val overlaps = getActiveLayersList().any {
                it.id != id && it.trackIndex == targetTrack && end > it.startTimeMs && start < it.startTimeMs + it.durationMs
            }
            if (!overlaps) {
                updateActiveLayer(layer.copy(trackIndex = targetTrack))
            }
        }
    }

    // ── Track Reordering and Insertion functions ──
    val insertTrackAt: (Int, Boolean) -> Unit = { index, below ->
        val fromTrack = if (below) index + 1 else index
        saveToHistory()
        if (activeTabId.value == "root") {
            // This opens an empty track index by moving every layer on fromTrack or above up by
            // one. Inserting below index 2 gives fromTrack 3: tracks 3 and 4 become 4 and 5, and
            // track 3 is left empty. Inserting above index 2 frees track 2 instead.
            val updatedLayers = layers.map { layer ->
                if (layer.trackIndex >= fromTrack) {
                    layer.copy(trackIndex = layer.trackIndex + 1)
                } else layer
            }
            layers.clear()
            layers.addAll(updatedLayers)
        } else {
            // In a nested tab only the active composition's children are renumbered, and the rest
            // of the tree keeps its track indices.
            val newTopLevelLayers = updateLayerInTree(layers, activeTabId.value) { comp ->
                val updatedNested = comp.nestedLayers.map { layer ->
                    if (layer.trackIndex >= fromTrack) {
                        layer.copy(trackIndex = layer.trackIndex + 1)
                    } else layer
                }
                comp.copy(nestedLayers = updatedNested)
            }
            layers.clear()
            layers.addAll(newTopLevelLayers)
        }
    }

    // This adds a placeholder layer named "Track N" with a "null_" id. It lasts 5000 ms from the
    // playhead, sits on a new track one past the highest used (0 when the list is empty), and
    // becomes the primary selection. Its list position follows the anchor layer.
    val insertTrack: (String?, Boolean) -> Unit = { anchorLayerId, after ->
        saveToHistory()

        val activeLayers = getActiveLayersList()
        val anchorIdx = if (anchorLayerId != null) activeLayers.indexOfFirst { it.id == anchorLayerId } else -1

        // Find position to spawn the track
        val spawnIdx = if (anchorIdx != -1) {
            // After the anchor means the next slot, and before it means the anchor's own slot.
            // With the anchor at index 2 in five layers, after gives 3 and before gives 2. Without
            // an anchor, after appends and before inserts at the front.
            if (after) (anchorIdx + 1).coerceAtMost(activeLayers.size) else anchorIdx.coerceAtLeast(0)
        } else {
            if (after) activeLayers.size else 0
        }

        // Find next distinct Track N name
        val trackCount = activeLayers.count { it.name.startsWith("Track") || it.name.startsWith("Null") }
        val newTrack = TimelineLayer(
            id = "null_${System.currentTimeMillis()}",
            name = "Track ${trackCount + 1}",
            color = Color(0xFF455A64),
            durationMs = 5000L,
            startTimeMs = currentTimeMs.longValue,
            sourceDurationMs = 5000L,
            trackIndex = (activeLayers.maxOfOrNull { it.trackIndex } ?: -1) + 1
        )

        if (activeTabId.value == "root") {
            // spawnIdx came from the active list, so it is clamped again against the list that
            // actually receives the layer.
            layers.add(spawnIdx.coerceIn(0, layers.size), newTrack)
        } else {
            val newTopLevelLayers = updateLayerInTree(layers, activeTabId.value) { comp ->
                val updatedNested = comp.nestedLayers.toMutableList()
                updatedNested.add(spawnIdx.coerceIn(0, updatedNested.size), newTrack)
                comp.copy(nestedLayers = updatedNested)
            }
            layers.clear()
            layers.addAll(newTopLevelLayers)
        }
        selectedLayerId.value = newTrack.id
    }

    // Every layer on track t1 moves to t2 and every layer on t2 moves to t1. Other tracks are
    // untouched, and t1 == t2 changes nothing. Tracks [0, 1, 1, 2] swapped for 1 and 2 become [0,
    // 2, 2, 1].
    val swapTracks: (Int, Int) -> Unit = { t1, t2 ->
        saveToHistory()
        if (activeTabId.value == "root") {
            val updatedLayers = layers.map { l ->
                when (l.trackIndex) {
                    t1 -> l.copy(trackIndex = t2)
                    t2 -> l.copy(trackIndex = t1)
                    else -> l
                }
            }
            layers.clear()
            layers.addAll(updatedLayers)
        } else {
            val newTopLevelLayers = updateLayerInTree(layers.toList(), activeTabId.value) { comp ->
                val updatedNested = comp.nestedLayers.map { l ->
                    when (l.trackIndex) {
                        t1 -> l.copy(trackIndex = t2)
                        t2 -> l.copy(trackIndex = t1)
                        else -> l
                    }
                }
                comp.copy(nestedLayers = updatedNested)
            }
            layers.clear()
            layers.addAll(newTopLevelLayers)
        }
    }

    // Keeps the same multi-select toggle and primary rules as onLayerSelected, but acts on the
    // transition selection in screenState. Either way the transition panel opens and the
    // transform, effect-control and speed panels close.
    val handleTransitionLayerSelected: (String) -> Unit = { id ->
        if (isMultiSelectMode.value) {
            if (screenState.selectedTransitionOutgoingLayerIds.contains(id)) {
                screenState.selectedTransitionOutgoingLayerIds.remove(id)
            } else {
                screenState.selectedTransitionOutgoingLayerIds.add(id)
            }
            selectedTransitionOutgoingLayerId.value = screenState.selectedTransitionOutgoingLayerIds.lastOrNull()
        } else {
            screenState.selectedTransitionOutgoingLayerIds.clear()
            screenState.selectedTransitionOutgoingLayerIds.add(id)
            selectedTransitionOutgoingLayerId.value = id
        }

        showTransitionPanel.value = true
        showTransformPanel.value = false
        showEffectControlsPanel.value = false
        showSpeedPanel.value = false
    }

    // A transition exists when the outgoing layer has a transitionId. Its incoming side is the
    // layer whose incomingTransitionId equals that id. History is saved before the lookup, so it
    // is saved even when no transition is found.
    val onTransitionDurationChanged: (String, Long) -> Unit = { outgoingId, durationMs ->
        saveToHistory()
        val activeLayers = getActiveLayersList()
        val outgoing = activeLayers.find { it.id == outgoingId }
        if (outgoing != null && outgoing.transitionId != null) {
            val transitionId = outgoing.transitionId
            val incoming = activeLayers.find { it.incomingTransitionId == transitionId }
            // The transition can't be longer than either of the two clips
            val clampedDuration = durationMs.coerceAtMost(
                minOf(outgoing.durationMs, incoming?.durationMs ?: outgoing.durationMs)
            )
            // The duration cannot exceed either clip. Outgoing 3000 and incoming 1200 turn a
            // request of 2000 into 1200. Both sides get the same value so that they agree.
            updateActiveLayer(outgoing.copy(transitionDurationMs = clampedDuration))
            if (incoming != null) {
                updateActiveLayer(incoming.copy(incomingTransitionDurationMs = clampedDuration))
            }
        }
    }

    // Opening the 3D panel also switches the 3D grid on. Closing the panel leaves the grid as it
    // is.
    val onShowThreeD: (Boolean) -> Unit = { show ->
        showThreeDPanel.value = show
        if (show) screenState.showThreeDGridState.value = true
    }

    val onTransitionPanelChanged: (Boolean) -> Unit = { show ->
        if (!show) {
            // Closing the transition panel drops the transition selection, so a later opening
            // starts with no outgoing layer focused.
            selectedTransitionOutgoingLayerId.value = null
            screenState.selectedTransitionOutgoingLayerIds.clear()
        }
        showTransitionPanel.value = show
    }

    // Deletes the multi-selection when it is non-empty, otherwise the primary selection. While
    // root is active, a deleted id that is open as a tab is closed and its view mode forgotten.
    // Deletion inside a nested tab filters only that composition's children, and the selection is
    // cleared afterwards.
    val deleteSelectedLayers: () -> Unit = {
        val idsToDelete = if (selectedLayerIds.isNotEmpty()) selectedLayerIds.toList() else selectedLayerId.value?.let { listOf(it) } ?: emptyList()
        if (idsToDelete.isNotEmpty()) {
            saveToHistory()

            // Cleanup composition tabs if the layer being deleted was a composition
            idsToDelete.forEach { id ->
                if (activeTabId.value == "root") {
                    if (openTabs.contains(id)) {
                        openTabs.remove(id)
                        tabViewModes.remove(id)
                        if (activeTabId.value == id) {
                            activeTabId.value = "root"
                        }
                    }
                }
            }

            if (activeTabId.value == "root") {
                layers.removeIf { it.id in idsToDelete }
            } else {
                val newTopLevelLayers = updateLayerInTree(layers, activeTabId.value) { comp ->
                    comp.copy(nestedLayers = comp.nestedLayers.filter { it.id !in idsToDelete })
                }
                layers.clear()
                layers.addAll(newTopLevelLayers)
            }
            selectedLayerIds.clear()
            selectedLayerId.value = null
        }
    }

    val clearSelection: () -> Unit = {
        selectedLayerId.value = null
        selectedLayerIds.clear()
    }

    // Splits every selected layer at the playhead into two parts
    val splitSelectedLayers: () -> Unit = {
        val selectedLayers = screenState.selectedLayersList
        if (selectedLayers.isNotEmpty()) {
            // Reads and writes screenState's own layers, selection and time. A layer is split only
            // when the playhead is more than 100 ms inside both ends. For a layer at 1000–5000
            // with the playhead at 3000, the first part keeps 1000–3000 and the second starts at
            // 3000 for 2000 ms, with its media offset advanced by 2000. A playhead at 1050 skips
            // that layer.
            screenState.saveToHistory()
            val newIds = mutableListOf<String>()
            var updatedTree = screenState.layers.toList()
            for (layer in selectedLayers) {
                val splitOffset = screenState.currentTimeMs - layer.startTimeMs
                if (splitOffset > 100L && splitOffset < layer.durationMs - 100) {
                    val splitTimeMs = screenState.currentTimeMs
                    // A keyframe exactly at the split time goes into both parts. Properties left
                    // without keyframes are dropped.
                    val firstKeyframes = layer.keyframes
                        .mapValues { (_, kfs) -> kfs.filter { it.timeMs <= splitTimeMs } }
                        .filterValues { it.isNotEmpty() }
                    val firstPart = layer.copy(
                        durationMs = splitOffset,
                        keyframes = firstKeyframes
                    ).withoutOutgoingTransition()
                    // The new id joins the original id, epoch milliseconds and a random number
                    // from 100 to 999, which lowers the chance of two parts split in the same
                    // millisecond sharing an id.
                    val newId = "${layer.id}_split_${System.currentTimeMillis()}_${(100..999).random()}"
                    val secondKeyframes = layer.keyframes
                        .mapValues { (_, kfs) -> kfs.filter { it.timeMs >= splitTimeMs } }
                        .filterValues { it.isNotEmpty() }
                    val secondPart = layer.copy(
                        id = newId,
                        durationMs = layer.durationMs - splitOffset,
                        startTimeMs = screenState.currentTimeMs,
                        mediaStartOffsetMs = layer.mediaStartOffsetMs + splitOffset,
                        keyframes = secondKeyframes
                    ).withoutIncomingTransition()
                    // Copy the layer's effect parameters over to the new part
                    screenState.layerEffectParams
                        .filter { it.key.startsWith(layer.id + "_") }
                        .forEach { (key, value) ->
                            screenState.layerEffectParams[key.replaceFirst(layer.id + "_", newId + "_")] = value
                        }
                    // updatedTree builds up across the loop, so each replacement sees the earlier
                    // ones. The original layer is replaced by the two parts, passed as secondPart
                    // then firstPart.
                    updatedTree = replaceLayerInTree(updatedTree, layer.id, listOf(secondPart, firstPart))
                    newIds.add(secondPart.id)
                }
            }
            // If at least one layer was split, the tree is replaced, the selection moves to the
            // new second parts and the engine redraws at the playhead. If none qualified, nothing
            // changes beyond the history entry already saved.
            if (newIds.isNotEmpty()) {
                screenState.layers.clear()
                screenState.layers.addAll(updatedTree)
                screenState.selectedLayerIds.clear()
                screenState.selectedLayerIds.addAll(newIds)
                screenState.selectedLayerId = newIds.lastOrNull()
                NativeEngine.refreshPreview(screenState.currentTimeMs)
            }
        }
    }

    // Uses the same choice of ids as deletion: the multi-selection, else the primary selection,
    // else nothing.
    val nestSelection: () -> Unit = {
        val ids = if (selectedLayerIds.isNotEmpty()) selectedLayerIds.toList() else selectedLayerId.value?.let { listOf(it) } ?: emptyList()
        if (ids.isNotEmpty()) {
            nestSelectedLayers(ids)
        }
    }

    val unnestSelection: () -> Unit = {
        selectedLayerId.value?.let { unnestLayer(it) }
    }

    // The Box handles taps only while one of the listed panels is open or a layer is being edited.
    // It shows no ripple. A tap closes all of them, including the flow-curve panel, and ends the
    // layer editing. When disabled, the Box does not react to taps.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = showTransformPanel.value || showEffectsLibrary.value || showEffectControlsPanel.value || showSpeedPanel.value || showAudioPanel.value || editingLayerId.value != null
            ) {
                showTransformPanel.value = false
                showEffectsLibrary.value = false
                showEffectControlsPanel.value = false
                screenState.showFlowCurvePanelState.value = false
                showSpeedPanel.value = false
                showAudioPanel.value = false
                editingLayerId.value = null
            }
    ) {
        // Preview, timeline and action bar are stacked top to bottom, and the timeline takes the
        // weighted share of the height left over.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 1. Preview area
            EditorPreviewArea(
                screenState,
                isExiting.value,
                customWidth.value,
                customHeight.value,
                compositionBgColor.value,
                previewQuality.value,
                minZoomLevelDp,
                maxZoomLevelDp
            )

            // 2. Timeline and Multi-track Editor
            val currentLayers = getActiveLayersList()

            // Same fallback as the callbacks: a tab without a stored mode is shown as track view.
            val mode = tabViewModes[activeTabId.value] ?: TimelineViewMode.TRACK_VIEW

            // The keyframe row label follows the first open panel in this order: effect controls,
            // 3D, speed, filter, audio. If none is open, the general active property is used. With
            // both the 3D and audio panels open, the 3D property wins.
            val effectiveActiveProperty = if (showEffectControlsPanel.value) {
                screenState.activeEffectPropertyState.value
            } else if (showThreeDPanel.value) {
                threeDActiveProperty.value
            } else if (showSpeedPanel.value) {
                "speed"
            } else if (showFilterPanel.value) {
                filterActiveProperty.value
            } else if (showAudioPanel.value) {
                audioActiveProperty.value
            } else {
                activeProperty.value
            }

            // Keyframes show while any of these panels is open. This set differs from the one that
            // filters displayLayers below: it includes the null and plugin panels and leaves out
            // the effects library and the text panel.
            val isAnyPanelOpen = showTransformPanel.value || showNullPanel.value || showThreeDPanel.value || showSpeedPanel.value || showTransitionPanel.value || showEffectControlsPanel.value || showFilterPanel.value || showAudioPanel.value || showPluginPanel.value

            // While a property panel is open, the timeline only shows the layers related to the selection
            val displayLayers = if (showTransformPanel.value || showThreeDPanel.value || showSpeedPanel.value || showTransitionPanel.value || showEffectsLibrary.value || showEffectControlsPanel.value || showFilterPanel.value || showAudioPanel.value || showTextPanel.value) {
                // The transition's outgoing layer takes priority over the normal selection when it
                // is set and non-empty. Track view then shows the target's whole track, and layer
                // view shows only the target. If the target is missing but a selection exists, the
                // list is filtered to that id and may be empty; with no selection, all layers
                // show.
                val targetLayerId = screenState.selectedTransitionOutgoingLayerIdState.value?.takeIf { it.isNotEmpty() } ?: selectedLayerId.value
                val selectedLayerObj = if (targetLayerId != null) currentLayers.find { it.id == targetLayerId } else null

                if (selectedLayerObj != null) {
                    if (mode == TimelineViewMode.TRACK_VIEW) {
                        currentLayers.filter { it.trackIndex == selectedLayerObj.trackIndex }
                    } else {
                        currentLayers.filter { it.id == selectedLayerObj.id }
                    }
                } else if (selectedLayerId.value != null) {
                    currentLayers.filter { it.id == selectedLayerId.value }
                } else {
                    currentLayers
                }
            } else {
                currentLayers
            }

            // The root tab uses the composition name. A nested tab uses its composition's name, or
            // "Composition" when no layer with that id remains.
            val tabTitles = openTabs.associateWith { id ->
                if (id == "root") compositionName.value
                else findNestedComposition(layers, id)?.name ?: "Composition"
            }

            // Transition mode applies whenever the panel is open or the Transition tool is active.
            // It asks the timeline to group the focused track first.
            val isTransitionMode = showTransitionPanel.value || activeTool.value == "Transition"

            // The timeline draws the filtered displayLayers, but every callback looks layers up in
            // the full active list, so edits still see neighbors that are hidden. Zoom changes are
            // clamped to the min and max before they are stored.
            TimelinePanel(
                currentTimeMs = currentTimeMs.longValue,
                totalDurationMs = projectDurationMs.value,
                layers = displayLayers,
                zoomLevelDp = safeZoomLevelDp,
                isCollapsed = isTimelineCollapsed.value,
                onCollapsedChange = { collapsed: Boolean -> isTimelineCollapsed.value = collapsed },
                onTimeChange = onTimeChanged,
                onTrimStart = onLayerTrimStart,
                onTrimEnd = onLayerTrimEnd,
                onMove = onLayerMoved,
                onAddLayer = onAddLayer,
                onUpdateLayer = { updated: TimelineLayer -> updateActiveLayer(updated) },
                onTrackReorder = onLayersReordered,
                selectedLayerId = selectedLayerId.value,
                selectedLayerIds = selectedLayerIds,
                isReadOnly = isMultiSelectMode.value,
                onLayerSelect = onLayerSelected,
                onBackgroundTap = onToggleEffectControls,
                isPlaying = isPlaying.value,
                onDragStart = onDragStart,
                scrollState = timelineScrollState,
                isPlayheadLocked = isPlayheadLocked.value,
                activePropertyLabel = effectiveActiveProperty,
                showKeyframes = isAnyPanelOpen,
                onKeyframeMove = { id: String, fromMs: Long, toMs: Long -> screenState.moveKeyframe(id, fromMs, toMs) },
                activeTabId = activeTabId.value,
                openTabs = openTabs,
                onTabSelect = onTabSelected,
                onTabClose = onTabClose,
                tabTitles = tabTitles,
                rootTitle = compositionName.value,
                viewMode = mode,
                onViewModeToggle = onToggleTimelineViewMode,
                onLayerTrackChange = onLayerTrackChanged,
                onInsertTrackAt = insertTrackAt,
                onInsertTrackNearLayer = insertTrack,
                onTrackSwap = swapTracks,
                onTransitionSelect = handleTransitionLayerSelected,
                onTransitionDurationChange = onTransitionDurationChanged,
                focusedLayerId = selectedTransitionOutgoingLayerId.value,
                selectedTransitionIds = screenState.selectedTransitionOutgoingLayerIds,
                groupFocusedTrackFirst = isTransitionMode,
                trackHeightDp = trackHeightDp.value,
                onTrackHeightChange = { height: Dp -> trackHeightDp.value = height },
                onZoomLevelChange = { zoom: Dp -> zoomLevelDp.value = zoom.coerceIn(minZoomLevelDp, maxZoomLevelDp) },
                modifier = Modifier.fillMaxWidth().weight(0.9f)
            )

            // Keyed on the tool, so switching to or from Text re-evaluates the text panel.
            LaunchedEffect(activeTool.value) {
                syncToolPanels()
            }

            // Keyed on the primary selection, so selecting a text layer under the Text tool opens
            // the text panel, and selecting anything else closes it.
            LaunchedEffect(selectedLayerId.value) {
                syncToolPanels()
            }

            // The count comes from screenState's multi-selection when that is non-empty, otherwise
            // it is 0 or 1 from the primary selection. The action bar is enabled only when the
            // count is above zero.
            val selectionCount = if (screenState.selectedLayerIds.isNotEmpty()) {
                screenState.selectedLayerIds.size
            } else if (selectedLayerId.value == null) {
                0
            } else {
                1
            }

            // True only when the primary selection is found in the active list and is a
            // composition. It decides whether the unnest action is shown.
            val isSelectedComposition = selectedLayerId.value?.let { id ->
                getActiveLayersList().find { it.id == id }?.isComposition
            } ?: false

            // 3. Bottom action bar
            BottomActionBar(
                activeTool = activeTool.value,
                onActiveToolChange = { tool: String -> activeTool.value = tool },
                showEffectsLibrary = showEffectsLibrary.value,
                onShowEffectsLibraryChange = { show: Boolean -> showEffectsLibrary.value = show },
                showTransformPanel = showTransformPanel.value,
                onShowTransformPanelChange = { show: Boolean -> showTransformPanel.value = show },
                showNullPanel = showNullPanel.value,
                onShowNullPanelChange = { show: Boolean -> showNullPanel.value = show },
                showThreeDPanel = showThreeDPanel.value,
                onShowThreeDPanelChange = onShowThreeD,
                showPluginPanel = showPluginPanel.value,
                onShowPluginPanelChange = { show: Boolean -> showPluginPanel.value = show },
                showEffectControlsPanel = showEffectControlsPanel.value,
                onShowEffectControlsPanelChange = { show: Boolean -> showEffectControlsPanel.value = show; if (!show) screenState.showFlowCurvePanelState.value = false },
                showSpeedPanel = showSpeedPanel.value,
                onShowSpeedPanelChange = { show: Boolean -> showSpeedPanel.value = show },
                showProxyPanel = showProxyPanel.value,
                onShowProxyPanelChange = { show: Boolean -> showProxyPanel.value = show },
                showTransitionPanel = showTransitionPanel.value,
                onShowTransitionPanelChange = onTransitionPanelChanged,
                showAudioPanel = showAudioPanel.value,
                onShowAudioPanelChange = { show: Boolean -> showAudioPanel.value = show },
                showFilterPanel = showFilterPanel.value,
                onShowFilterPanelChange = { show: Boolean -> showFilterPanel.value = show },
                filterPanelTab = filterPanelTab.value,
                onFilterPanelTabChange = { tab: String -> filterPanelTab.value = tab },
                showCaptionPanel = showCaptionPanel.value,
                onShowCaptionPanelChange = { show: Boolean -> showCaptionPanel.value = show },
                layerId = selectedLayerId.value,
                layer = currentLayers.find { it.id == selectedLayerId.value },
                onDeleteSelectedLayer = deleteSelectedLayers,
                showClipSubBar = showClipSubBar.value,
                onShowClipSubBarChange = { show: Boolean -> showClipSubBar.value = show },
                onRemoveClick = clearSelection,
                onDuplicateLayerClick = { screenState.duplicateSelectedLayers() },
                onCopyLayerClick = { screenState.copySelectedLayers() },
                onPasteLayerClick = { screenState.pasteCopiedLayers() },
                onSplitClick = splitSelectedLayers,
                hasCopiedLayers = ClipboardStore.hasCopiedLayers(),
                enabled = selectionCount > 0,
                onNestClick = nestSelection,
                onUnnestClick = unnestSelection,
                showUnnest = isSelectedComposition
            )
        }

        // 4. Dynamic Panels Host
        EditorPanelsHost(screenState, safeZoomLevelDp, timelineScrollState) { updated ->
            updateActiveLayer(updated)
        }

        // The panel host and this sheet are Box children placed after the Column, so they draw
        // above the preview and timeline.
        EditorPreviewSettingsSheet(screenState)
    }
}
