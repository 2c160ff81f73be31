/*
 * Builds the editor around one EditorScreenState and connects it to the world outside the screen:
 * the project store, the engine's playback clock, the export service's broadcasts and the activity
 * lifecycle. EditorTopBar, EditorScreenContent and EditorDialogsHost all read and change the same
 * state object s. The effects declared here run beside them. saveProjectState is the one path from
 * that state into ProjectStore. The lifecycle observer, the back and export actions, and holders
 * of saveProjectStateRef all call it. The export screen reads its inputs from ExportDataHolder,
 * which is filled right after that save and before navigation.
 */
package com.galbelia.app.ui.editor

import android.content.IntentFilter
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.export.ExportDataHolder
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.EditorDialogsHost
import com.galbelia.app.ui.editor.components.EditorTopBar
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.TimeUtils
import com.galbelia.app.ui.editor.utils.updateLayerInTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The editor for the project saved under projectId, or a new one built from the route's ratio,
 * fps, resolution and background, with a layer for each medium of the route's videoUri. Leaving it
 * and exporting both save the project first.
 */
@Composable
fun EditorScreen(
    projectId: String,
    videoUri: String?,
    ratio: String?,
    fps: Int?,
    resolution: String?,
    bgColor: String?,
    onNavigateBack: () -> Unit,
    onNavigateToExport: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Matches the stored projects by name against projectId. A null result means a new project.
    // The lookup is redone only when projectId changes.
    val savedProject = remember(projectId) { ProjectStore.projects.find { it.name == projectId } }
    // Every later step reads and writes this one object. The top bar, the content and the dialogs
    // each get it whole rather than copies of its values.
    val s = rememberEditorScreenState(savedProject, projectId, ratio, fps, resolution, bgColor)
    // derivedStateOf makes readers of this value recompose only when the computed duration itself
    // changes, not on every change to the values it is computed from.
    val projectDurationMs = remember(s) { derivedStateOf { s.projectDurationMs } }

    // The lambda is rebuilt on each recomposition, and it reads s only when it is called, so it
    // always saves the current values. A saved project keeps its own videoUri even if the route
    // carries another. The layers are handed over as a toList snapshot of the live list.
    val saveProjectState = {
        ProjectStore.addOrUpdateProject(
            name = s.compositionName,
            ratio = s.selectedRatio,
            duration = TimeUtils.formatTime(s.projectDurationMs),
            videoUri = savedProject?.videoUri ?: videoUri,
            layers = s.layers.toList(),
            cameraPosX = s.cameraPosX,
            cameraPosY = s.cameraPosY,
            cameraPosZ = s.cameraPosZ,
            cameraOrbitX = s.cameraOrbitXState.floatValue,
            cameraOrbitY = s.cameraOrbitYState.floatValue,
            activeViewName = s.activeViewNameState.value
        )
    }
    // The audio extraction saves through the state's reference once it has added its layer.
    s.saveProjectStateRef.element = saveProjectState

    // An audio file picked from the add menu becomes an audio layer at the playhead.
    val audioPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // MediaMetadataRetriever opens the media, so the read runs on IO. A medium whose
            // duration can't be read becomes a 10000 ms layer.
            val durationMs = withContext(Dispatchers.IO) { readDurationMs(context, uri) ?: 10000L }
            // The undo step is taken before the add, so undoing it removes the new layer.
            s.saveToHistory()
            // The name counts the layers whose ids start with aud_. With two present, the new
            // layer is "Audio 3". The uri is stored URL-encoded, the form the caption panel later
            // decodes with URLDecoder.
            s.addActiveLayer(
                TimelineLayer(
                    id = "aud_${System.currentTimeMillis()}",
                    name = "Audio ${s.layers.count { it.id.startsWith("aud_") } + 1}",
                    color = Color(0xFF00C853),
                    durationMs = durationMs,
                    startTimeMs = s.currentTimeMs,
                    sourceDurationMs = durationMs,
                    uri = java.net.URLEncoder.encode(uri.toString(), "UTF-8")
                )
            )
        }
    }

    // The media a new project was created with: one layer each, end to end.
    LaunchedEffect(projectId) {
        // Keyed on projectId, so it runs once per opened project. It does nothing when the route
        // brings no media or the state already has layers, so a reopened project is not given its
        // media twice.
        if (videoUri != null && s.layers.isEmpty()) withContext(Dispatchers.IO) {
            loadTotalDuration(videoUri, context, s.totalDurationMsState)
            addVideoLayers(videoUri, context, s.layers)
        }
    }

    syncTextToolForSelection(
        s.layers, s.activeTabIdState, s.selectedLayerIdState, s.activeToolState, s.showTextPanelState,
        s.showTransformPanelState, s.showSpeedPanelState, s.showTransitionPanelState, s.showEffectsLibraryState,
        s.showEffectControlsPanelState
    )
    syncTextPanelVisibility(
        s.activeToolState, s.layers, s.activeTabIdState, s.selectedLayerIdState, s.showTextPanelState,
        s.showTransformPanelState, s.showSpeedPanelState, s.showTransitionPanelState, s.showEffectsLibraryState,
        s.showEffectControlsPanelState
    )

    // Export progress broadcast by ExportService fills the export states of the editor's dialog.
    DisposableEffect(context) {
        val receiver = ExportProgressReceiver(
            s.exportStatusState, s.exportProgressState, s.exportOutputPathState, s.exportErrorState, s.isExportActiveState
        )
        // Only broadcasts with exactly this action reach the receiver.
        val filter = IntentFilter("com.galbelia.app.EXPORT_PROGRESS")
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it. Older versions lack that flag and use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // Returned as the effect's DisposableEffectResult. Its dispose runs when context changes
        // or when the screen leaves composition.
        ExportReceiverDisposable(context, receiver)
    }

    // Playback stops when the app leaves the foreground, and the project is written to disk
    // at once when it stops.
    DisposableEffect(lifecycleOwner) {
        // Setting isPlaying to false on ON_PAUSE also ends the playback loop below, because that
        // effect is keyed on isPlaying.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) s.isPlaying = false
            if (event == Lifecycle.Event.ON_STOP) {
                // Order matters here. The state goes into ProjectStore first, and only then is the
                // store written to disk, so the write holds the latest edits.
                saveProjectState()
                ProjectStore.saveProjectsToDiskImmediate()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its dispose runs when lifecycleOwner changes or when the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // While playing, the playhead follows the engine's clock once a frame and stops at the end.
    LaunchedEffect(s.isPlaying) {
        // The effect restarts whenever isPlaying changes. When playback is stopped from elsewhere,
        // the running loop is cancelled at its next suspension, and the restarted effect finds
        // isPlaying false and exits at once.
        while (s.isPlaying) {
            // Suspends until the next frame, so the playhead moves once per frame instead of in a
            // busy loop.
            withFrameMillis { }
            // The engine reports microseconds. For example, 2,500,000 µs becomes 2500 ms.
            val timeMs = NativeEngine.getGlobalTimeUs() / 1000
            // The playhead never goes below 0 or past the end. With a 10000 ms project, an engine
            // time of 10040 ms shows as 10000.
            s.currentTimeMs = timeMs.coerceIn(0L, s.projectDurationMs)
            // The check uses the unclamped time, so overshooting the end still stops playback.
            if (timeMs >= s.projectDurationMs) s.isPlaying = false
        }
    }
    // The panels' values follow the selected layer's keyframes at the playhead.
    LaunchedEffect(s.currentTimeMs, s.selectedLayerId) {
        // Reruns on every playhead move and on every change of selection.
        s.updateStateForCurrentTime()
    }

    Scaffold(
        containerColor = Color(0xFF0F0F14),
        topBar = {
            EditorTopBar(
                s = s,
                currentCompositionDisplayName = s.activeComposition?.name ?: s.compositionName,
                onBack = onNavigateBack,
                saveProjectState = saveProjectState,
                onExportClick = {
                    saveProjectState()
                    fillExportData(s)
                    onNavigateToExport()
                }
            )
        }
    ) { paddingValues ->
        EditorScreenContent(
            paddingValues = paddingValues,
            screenState = s,
            layers = s.layers,
            activeTabId = s.activeTabIdState,
            openTabs = s.openTabs,
            tabViewModes = s.tabViewModes,
            currentTimeMs = s.currentTimeMsState,
            isPlaying = s.isPlayingState,
            selectedLayerId = s.selectedLayerIdState,
            selectedLayerIds = s.selectedLayerIds,
            isMultiSelectMode = s.isMultiSelectModeState,
            isPlayheadLocked = s.isPlayheadLockedState,
            isTimelineCollapsed = s.isTimelineCollapsedState,
            showTextPanel = s.showTextPanelState,
            showTransformPanel = s.showTransformPanelState,
            showNullPanel = s.showNullPanelState,
            showThreeDPanel = s.showThreeDPanelState,
            showClipSubBar = s.showClipSubBarState,
            showSpeedPanel = s.showSpeedPanelState,
            editingLayerId = s.editingLayerIdState,
            showFilterPanel = s.showFilterPanelState,
            filterPanelTab = s.filterPanelTabState,
            filterActiveProperty = s.filterActivePropertyState,
            threeDActiveProperty = s.threeDActivePropertyState,
            showEffectControlsPanel = s.showEffectControlsPanelState,
            showAudioPanel = s.showAudioPanelState,
            audioActiveProperty = s.audioActivePropertyState,
            audioPickerLauncher = audioPickerLauncher,
            showTransitionPanel = s.showTransitionPanelState,
            selectedTransitionOutgoingLayerId = s.selectedTransitionOutgoingLayerIdState,
            showCaptionPanel = s.showCaptionPanelState,
            showPluginPanel = s.showPluginPanelState,
            showProxyPanel = s.showProxyPanelState,
            showFootageImportPicker = s.showFootageImportPickerState,
            showEffectsLibrary = s.showEffectsLibraryState,
            showColorPicker = s.showColorPickerState,
            pendingLayerType = s.pendingLayerTypeState,
            isExiting = s.isExitingState,
            previewQuality = s.previewQualityState,
            activeTool = s.activeToolState,
            customWidth = s.customWidthState,
            customHeight = s.customHeightState,
            compositionBgColor = s.compositionBgColorState,
            compositionName = s.compositionNameState,
            projectDurationMs = projectDurationMs,
            activeProperty = s.activePropertyState,
            activeDragItemId = s.activeDragItemIdState,
            activeDragNonSnappedStartMs = s.activeDragNonSnappedStartMsState,
            zoomLevelDp = s.zoomLevelDpState,
            safeZoomLevelDp = s.zoomLevelDpState.value.coerceIn(MIN_ZOOM_LEVEL_DP, MAX_ZOOM_LEVEL_DP),
            minZoomLevelDp = MIN_ZOOM_LEVEL_DP,
            maxZoomLevelDp = MAX_ZOOM_LEVEL_DP,
            trackHeightDp = s.trackHeightDpState,
            timelineScrollState = s.timelineScrollState,
            saveToHistory = { s.saveToHistory() },
            addActiveLayer = { s.addActiveLayer(it) },
            updateActiveLayer = { s.updateActiveLayer(it) },
            updateLayerInTree = ::updateLayerInTree,
            nestSelectedLayers = { s.nestSelectedLayers(it) },
            unnestLayer = { s.unnestLayer(it) }
        )
    }

    // Drawn after the Scaffold, so the dialogs lie above it. Layers they create go through the
    // same addActiveLayer as the other adds.
    EditorDialogsHost(s) { s.addActiveLayer(it) }
}

// The timeline's zoom (dp per second of the project) stays between these.
private val MIN_ZOOM_LEVEL_DP = 5.dp
/**
 * The Scaffold's content is handed the zoom clamped to these bounds. A stored 800 dp is passed on
 * as 500 dp, and 2 dp as 5 dp.
 */
private val MAX_ZOOM_LEVEL_DP = 500.dp

// The duration of a medium in ms, or null when it can't be read.
private fun readDurationMs(context: android.content.Context, uri: Uri): Long? = try {
    val retriever = MediaMetadataRetriever()
    try {
        // setDataSource throws when the uri can't be opened. The outer catch turns that into null.
        retriever.setDataSource(context, uri)
        // Null when the key is missing or its text is not a whole number.
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    } finally {
        // Runs whether or not reading succeeded, so the retriever is released on every path.
        retriever.release()
    }
} catch (e: Exception) {
    null
}

// Hands the project to the export screen through ExportDataHolder.
private fun fillExportData(s: EditorScreenState) {
    ExportDataHolder.projectDurationMs = s.projectDurationMs
    // Each layer is serialised with ProjectStore.toJson, the same form the store uses for saved
    // layers.
    ExportDataHolder.layersJson = JSONArray(s.layers.map { ProjectStore.toJson(it) }).toString()
    // The Float parameters are widened to Double before being put into the JSON object.
    ExportDataHolder.effectParamsJson = JSONObject(s.layerEffectParams.mapValues { it.value.toDouble() }).toString()
    ExportDataHolder.disabledEffectsJson = JSONObject(s.layerDisabledEffects.toMap()).toString()
    // An empty or non-numeric width falls back to 1920. The height below falls back to 1080.
    ExportDataHolder.compWidth = s.customWidthState.value.toIntOrNull() ?: 1920
    ExportDataHolder.compHeight = s.customHeightState.value.toIntOrNull() ?: 1080
    // toArgb returns a signed Int. Widening to Long and masking keeps only its 32 bits, unsigned.
    // For example, opaque white, -1 as an Int, becomes 4294967295 (0xFFFFFFFF).
    ExportDataHolder.compBgColor = s.compositionBgColorState.value.toArgb().toLong() and 0xFFFFFFFFL
}
