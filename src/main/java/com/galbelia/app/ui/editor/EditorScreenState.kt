/*
 * Keeps the editor screen's state in Compose snapshot holders and performs the edits on the layer
 * tree: selection, duplicate and paste, nesting, null parenting, keyframe recording and
 * navigation, and undo and redo. Layers sit in one list whose items can hold nested compositions,
 * and activeTabId chooses the level that the active-list helpers read and write. Edits build a new
 * tree with updateLayerInTree or replaceLayerInTree and swap it into the same list. Structural
 * edits call saveToHistory first. updateStateForCurrentTime works the other way, from keyframes at
 * the playhead into panel holders and NativeEngine camera calls.
 */
package com.galbelia.app.ui.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.ClipboardStore
import com.galbelia.app.data.ProjectItem
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineViewMode
import com.galbelia.app.ui.editor.utils.CubicBezierInterpolator
import com.galbelia.app.ui.editor.utils.findNestedComposition
import com.galbelia.app.ui.editor.utils.replaceLayerInTree
import com.galbelia.app.ui.editor.utils.updateLayerInTree
import kotlin.math.abs

/**
 * Holds the editor screen's UI state as Compose snapshot state, so a composable that reads a
 * property recomposes when it is written. It is a plain class, so the state lasts only as long as
 * the instance that holds it. When a saved project is given, its name, ratio, layers, camera
 * position, orbit and view name win over the initial* arguments.
 */
class EditorScreenState(
    savedProject: ProjectItem?,
    projectId: String,
    initialRatio: String?,
    initialFps: Int?,
    initialResolution: String?,
    initialBgColorName: String?,
) {
    /**
     * Each setting here comes as a public holder plus a property that reads and writes that same
     * holder, so code given the holder and code using the property see one value. currentTimeMs is
     * the playhead in milliseconds. The keyframe methods compare keyframe times with it using a 50
     * ms window, the navigate methods move it, and pasted layers start from it.
     */
    val currentTimeMsState: MutableLongState = mutableLongStateOf(0L)
    var currentTimeMs: Long
        get() = currentTimeMsState.longValue
        set(value) { currentTimeMsState.longValue = value }

    /**
     * No method in this class reads isPlaying or moves the playhead because of it; it is kept here
     * only as shared state.
     */
    val isPlayingState: MutableState<Boolean> = mutableStateOf(false)
    var isPlaying: Boolean
        get() = isPlayingState.value
        set(value) { isPlayingState.value = value }

    // End of the furthest saved layer, or 0 when nothing is saved
    val totalDurationMsState: MutableLongState = mutableLongStateOf(
        savedProject?.layers?.maxOfOrNull { it.startTimeMs + it.durationMs } ?: 0L
    )
    /**
     * No method here updates totalDurationMs after construction, so it keeps the saved end time;
     * for example, layers spanning 0 to 5000 and 2000 to 9000 give 9000. projectDurationMs further
     * down is worked out again from the active composition on each read.
     */
    var totalDurationMs: Long
        get() = totalDurationMsState.longValue
        set(value) { totalDurationMsState.longValue = value }

    /**
     * Holds one layer id from anywhere in the tree, nested layers included, because selectedLayer
     * looks it up over all of layers. The keyframe, transform and audio methods return early while
     * it is null, and it is the fallback selection when selectedLayerIds is empty.
     */
    val selectedLayerIdState: MutableState<String?> = mutableStateOf(null)
    var selectedLayerId: String?
        get() = selectedLayerIdState.value
        set(value) { selectedLayerIdState.value = value }

    /**
     * closeAllPanels resets this to null along with the panel flags.
     */
    val editingLayerIdState: MutableState<String?> = mutableStateOf(null)
    var editingLayerId: String?
        get() = editingLayerIdState.value
        set(value) { editingLayerIdState.value = value }

    // ── Project Management State ──────────────────────────────────────────────────
    val showExportPlayerDialogState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Only stored here: no method in this class reads the export-player dialog flag or
     * playerVideoPath.
     */
    var showExportPlayerDialog: Boolean
        get() = showExportPlayerDialogState.value
        set(value) { showExportPlayerDialogState.value = value }

    val playerVideoPathState: MutableState<String?> = mutableStateOf(null)
    var playerVideoPath: String?
        get() = playerVideoPathState.value
        set(value) { playerVideoPathState.value = value }

    /**
     * A saved project keeps its own name. A "New Project" or blank id gets the store's next free
     * numbered name, so with 3 stored projects it becomes "Untitled Project 4". Any other id is
     * used as the name.
     */
    val compositionNameState: MutableState<String> = mutableStateOf(
        if (savedProject != null) {
            savedProject.name
        } else if (projectId == "New Project" || projectId.isBlank()) {
            // untitledName is read once, when the instance is built, so projects created in the
            // store later do not rename this one.
            ProjectStore.untitledName()
        } else {
            projectId
        }
    )
    var compositionName: String
        get() = compositionNameState.value
        set(value) { compositionNameState.value = value }

    val ratios: List<String> = listOf("16:9", "9:16", "1:1", "4:3", "21:9", "Custom")
    /**
     * The ratio is chosen in this order: the saved project's, then initialRatio, then 16:9. A
     * saved ratio that is not in ratios is kept as it is. The value read at construction also
     * picks the default pixel size further down.
     */
    val selectedRatioState: MutableState<String> =
        mutableStateOf(savedProject?.ratio ?: initialRatio ?: "16:9")
    /**
     * Read-only view; writes go through selectedRatioState. nestSelectedLayers copies the current
     * value into a new composition's compositionRatio.
     */
    val selectedRatio: String get() = selectedRatioState.value

    val showRatioMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val showRatioMenu: Boolean get() = showRatioMenuState.value

    /**
     * previewFps and exportFps are separate states, so changing one leaves the others as they
     * are.
     */
    val fpsOptions: List<Int> = listOf(24, 30, 60)
    /**
     * Starts at initialFps or 30 and is copied into compositionFps when layers are nested.
     */
    val selectedFpsState: MutableIntState = mutableIntStateOf(initialFps ?: 30)
    private val selectedFps: Int get() = selectedFpsState.intValue

    val showFpsMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val showFpsMenu: Boolean get() = showFpsMenuState.value

    // ── Composition Panel State ───────────────────────────────────────────────────
    private val initialBgColor: Color = when (initialBgColorName) {
        "Black" -> Color.Black
        "Dark Grey" -> Color(0xFF333333)
        "Green Screen" -> Color(0xFF00FF00)
        "Light Grey" -> Color(0xFFD3D3D3)
        else -> Color.Transparent
    }
    /**
     * A saved project always starts with a transparent background here, whatever
     * initialBgColorName says. For a new project the name is mapped by initialBgColor: for example
     * "Black" gives Color.Black, while null or an unlisted name gives Color.Transparent.
     * nestSelectedLayers gives each new composition this colour.
     */
    val compositionBgColorState: MutableState<Color> =
        mutableStateOf(if (savedProject != null) Color.Transparent else initialBgColor)
    private val compositionBgColor: Color get() = compositionBgColorState.value

    val showBgPickerState: MutableState<Boolean> = mutableStateOf(false)
    private val showBgPicker: Boolean get() = showBgPickerState.value

    val showCompositionPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showCompositionPanel: Boolean get() = showCompositionPanelState.value

    // Temporary states for editing inside panel before applying
    val tempNameState: MutableState<String> = mutableStateOf("")
    private val tempName: String get() = tempNameState.value

    val tempRatioState: MutableState<String> = mutableStateOf("")
    private val tempRatio: String get() = tempRatioState.value

    val tempWidthState: MutableState<String> = mutableStateOf("")
    private val tempWidth: String get() = tempWidthState.value

    val tempHeightState: MutableState<String> = mutableStateOf("")
    private val tempHeight: String get() = tempHeightState.value

    /**
     * "Footage" makes projectDurationMs follow the end of the last layer. Any other value makes it
     * use the largest of customCompositionLengthMs, that end, and 1000 ms. When a nested
     * composition has its own mode, that mode wins over this root setting.
     */
    val compositionLengthModeState: MutableState<String> = mutableStateOf("Footage")
    /**
     * Used only when the mode is not "Footage"; 30000 ms is the starting custom length.
     */
    val customCompositionLengthMsState: MutableLongState = mutableLongStateOf(30000L)

    val isLockAspectState: MutableState<Boolean> = mutableStateOf(true)
    private val isLockAspect: Boolean get() = isLockAspectState.value

    // ── Preview Settings Dialog State ─────────────────────────────────────────────
    val previewQualityState: MutableState<Float> = mutableStateOf(1.0f)
    private val previewQuality: Float get() = previewQualityState.value

    val previewFpsState: MutableIntState = mutableIntStateOf(30)
    private val previewFps: Int get() = previewFpsState.intValue

    val showMoreMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val showMoreMenu: Boolean get() = showMoreMenuState.value

    val showPreviewSettingsState: MutableState<Boolean> = mutableStateOf(false)
    private val showPreviewSettings: Boolean get() = showPreviewSettingsState.value

    // ── Effects & Transform Panel State ───────────────────────────────────────────
    val showEffectsLibraryState: MutableState<Boolean> = mutableStateOf(false)
    private val showEffectsLibrary: Boolean get() = showEffectsLibraryState.value

    val showTransformPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showTransformPanel: Boolean get() = showTransformPanelState.value

    val showNullPanelState: MutableState<Boolean> = mutableStateOf(false)

    val showThreeDPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showThreeDPanel: Boolean get() = showThreeDPanelState.value

    val showThreeDEnvironmentState: MutableState<Boolean> = mutableStateOf(false)
    private val showThreeDEnvironment: Boolean get() = showThreeDEnvironmentState.value

    /**
     * The 3D rotation and depth values that the panel shows. updateStateForCurrentTime overwrites
     * each one from its keyframe track when the selected layer has such a track.
     * updateSelectedLayerTransform uses them as the defaults for rotX, rotY, rotZ and depth.
     */
    val rotationXState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val rotationX: Float get() = rotationXState.floatValue

    val rotationYState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val rotationY: Float get() = rotationYState.floatValue

    val rotationZState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val rotationZ: Float get() = rotationZState.floatValue

    val depthValState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val depthVal: Float get() = depthValState.floatValue

    /**
     * Camera position comes from the saved project, or else starts at 0, 0 and the Z value below.
     * updateStateForCurrentTime interpolates these from the cameraPos keyframes and sends all
     * three together to NativeEngine.nativeSetSceneCameraPosition.
     */
    val cameraPosXState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraPosX else 0.0f)
    val cameraPosYState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraPosY else 0.0f)
    /**
     * The starting Z equals the starting value of cameraFocusDistanceState.
     */
    val cameraPosZState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraPosZ else 1303.676f)

    /**
     * Camera rotation, field of view, focus distance and aperture blur are not parameters of
     * updateSelectedLayerTransform. That method reads these holders directly when it records their
     * keyframes, so set them before calling it.
     */
    val cameraRotXState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraRotX: Float get() = cameraRotXState.floatValue

    val cameraRotYState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraRotY: Float get() = cameraRotYState.floatValue

    val cameraRotZState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraRotZ: Float get() = cameraRotZState.floatValue

    val cameraFovState: MutableFloatState = mutableFloatStateOf(45.0f)
    private val cameraFov: Float get() = cameraFovState.floatValue

    val cameraFocusDistanceState: MutableFloatState = mutableFloatStateOf(1303.676f)
    private val cameraFocusDistance: Float get() = cameraFocusDistanceState.floatValue

    val cameraApertureBlurState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraApertureBlur: Float get() = cameraApertureBlurState.floatValue

    /**
     * Orbit angles and the view name are restored from a saved project; for a new project they
     * start at 0 and "Active Camera".
     */
    val cameraOrbitXState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraOrbitX else 0.0f)
    private val cameraOrbitX: Float get() = cameraOrbitXState.floatValue

    val cameraOrbitYState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraOrbitY else 0.0f)
    private val cameraOrbitY: Float get() = cameraOrbitYState.floatValue

    val activeViewNameState: MutableState<String> =
        mutableStateOf(savedProject?.activeViewName ?: "Active Camera")
    private val activeViewName: String get() = activeViewNameState.value

    val showThreeDGridState: MutableState<Boolean> = mutableStateOf(false)

    // Whether the selected layer is 3D
    val is3DLayerState: MutableState<Boolean> = mutableStateOf(false)
    private val is3DLayer: Boolean get() = is3DLayerState.value

    // ── Effect Controls & Library Modeless Panels ─────────────────────────────
    val showEffectControlsPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showEffectControlsPanel: Boolean get() = showEffectControlsPanelState.value

    val effectClipboardState: MutableState<EffectClipboardData?> = mutableStateOf(null)
    private val effectClipboard: EffectClipboardData? get() = effectClipboardState.value

    // ── Effect Panels state ────────────────────────────────────────────────────
    val showPluginPanelState: MutableState<Boolean> = mutableStateOf(false)

    val showSpeedPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showSpeedPanel: Boolean get() = showSpeedPanelState.value

    val showProxyPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showProxyPanel: Boolean get() = showProxyPanelState.value

    // ── Curve & Transition Panel state ─────────────────────────────────────────
    val showSpeedGraphCurveState: MutableState<Boolean> = mutableStateOf(false)
    val showFlowCurvePanelState: MutableState<Boolean> = mutableStateOf(false)
    val showTransitionPanelState: MutableState<Boolean> = mutableStateOf(false)
    // The clip sub-bar of the bottom action bar
    val showClipSubBarState: MutableState<Boolean> = mutableStateOf(false)

    val showAudioPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showAudioPanel: Boolean get() = showAudioPanelState.value

    /**
     * jumpToPreviousKeyframe and jumpToNextKeyframe use this as the keyframe key while the audio
     * panel is open and no panel ahead of it in their order is open.
     */
    val audioActivePropertyState: MutableState<String> = mutableStateOf("volume")
    private val audioActiveProperty: String get() = audioActivePropertyState.value

    val showFilterPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showFilterPanel: Boolean get() = showFilterPanelState.value

    /**
     * Used the same way while the filter panel is open. "temperature" is not one of the labels the
     * jump methods map, so it is looked up directly as a keyframe key.
     */
    val filterActivePropertyState: MutableState<String> = mutableStateOf("temperature")
    private val filterActiveProperty: String get() = filterActivePropertyState.value

    val isPickerActiveState: MutableState<Boolean> = mutableStateOf(false)
    private val isPickerActive: Boolean get() = isPickerActiveState.value

    val filterPanelTabState: MutableState<String> = mutableStateOf("Filters")
    private val filterPanelTab: String get() = filterPanelTabState.value

    val showCaptionPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showCaptionPanel: Boolean get() = showCaptionPanelState.value

    val showTextPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showTextPanel: Boolean get() = showTextPanelState.value

    /**
     * Audio values for the selected layer. updateStateForCurrentTime sets them from keyframes or
     * from the layer's static fields, and updateSelectedLayerAudio takes them as defaults.
     */
    val volumeValState: MutableState<Float> = mutableStateOf(1.0f)
    val panValState: MutableState<Float> = mutableStateOf(0.0f)
    val fadeInMsValState: MutableLongState = mutableLongStateOf(0L)
    val fadeOutMsValState: MutableLongState = mutableLongStateOf(0L)
    /** The project's save, set by EditorScreen; the audio extraction calls it once its layer is in. */
    val saveProjectStateRef: kotlin.jvm.internal.Ref.ObjectRef<() -> Unit> = kotlin.jvm.internal.Ref.ObjectRef<() -> Unit>().apply { element = {} }

    // ── Position / active tool state ─────────────────────────────────────────────
    val activeToolState: MutableState<String> = mutableStateOf("Selection")
    private val activeTool: String get() = activeToolState.value

    val selectedTransitionOutgoingLayerIdState: MutableState<String?> = mutableStateOf(null)
    private val selectedTransitionOutgoingLayerId: String? get() = selectedTransitionOutgoingLayerIdState.value

    val activeDragItemIdState: MutableState<String?> = mutableStateOf(null)
    private val activeDragItemId: String? get() = activeDragItemIdState.value

    val activeDragNonSnappedStartMsState: MutableLongState = mutableLongStateOf(0L)
    private val activeDragNonSnappedStartMs: Long get() = activeDragNonSnappedStartMsState.longValue

    // ── Default resolution ────────────────────────────────────────────────────
    private val rat: String = selectedRatioState.value
    /**
     * rat and res are read only once, at construction, and nothing here derives the custom size
     * again, so changing the ratio later leaves customWidthState and customHeightState as they
     * are. A null initialResolution counts as "1080p".
     */
    private val res: String = initialResolution ?: "1080p"

    // Default pixel size for the initial resolution and aspect ratio
    private val initW: String = when (res) {
        "4K" -> if (rat == "9:16" || rat == "1:1") "2160" else "3840"
        "720p" -> if (rat == "9:16" || rat == "1:1") "720" else "1280"
        "360p" -> if (rat == "9:16" || rat == "1:1") "360" else "640"
        else -> if (rat == "9:16" || rat == "1:1") "1080" else "1920"
    }
    /**
     * Only 9:16 and 1:1 change the width, and only 9:16 changes the height; every other ratio,
     * Custom included, gets the landscape size. For example, 720p gives 720 by 1280 with 9:16, 720
     * by 720 with 1:1, and 1280 by 720 with 4:3. An unknown resolution falls to the last branch,
     * which gives 1920 by 1080 in landscape.
     */
    private val initH: String = when (res) {
        "4K" -> if (rat == "9:16") "3840" else "2160"
        "720p" -> if (rat == "9:16") "1280" else "720"
        "360p" -> if (rat == "9:16") "640" else "360"
        else -> if (rat == "9:16") "1920" else "1080"
    }

    /**
     * Width and height are kept as text. nestSelectedLayers parses them with toIntOrNull and uses
     * 1920 or 1080 when the text is not a number.
     */
    val customWidthState: MutableState<String> = mutableStateOf(initW)
    private val customWidth: String get() = customWidthState.value

    val customHeightState: MutableState<String> = mutableStateOf(initH)
    private val customHeight: String get() = customHeightState.value

    /**
     * Saved layers are added in their stored order. With no saved project the list starts empty.
     * Layer ids must stay unique. selectedLayerId, activeTabId, openTabs and the selected-id lists
     * all refer to layers only by id.
     */
    val layers: SnapshotStateList<TimelineLayer> = mutableStateListOf<TimelineLayer>().apply {
        if (savedProject != null) {
            addAll(savedProject.layers)
        }
    }

    /**
     * Each entry is a whole copy of the top-level layer list, taken by saveToHistory or by undo
     * and redo; the last element is the newest. Only the layer tree is stored, so undo does not
     * roll back layerEffectParams, layerDisabledEffects, the selection or the stopwatch flags.
     */
    val undoStack: SnapshotStateList<List<TimelineLayer>> = mutableStateListOf()
    val redoStack: SnapshotStateList<List<TimelineLayer>> = mutableStateListOf()

    /**
     * "root" means the top-level list. Any other value is the id of a composition layer, and
     * activeLayersList, activeComposition and the add and nest methods then work on that
     * composition's nestedLayers.
     */
    val activeTabIdState: MutableState<String> = mutableStateOf("root")
    var activeTabId: String
        get() = activeTabIdState.value
        set(value) { activeTabIdState.value = value }

    /**
     * Ids of the open tabs, starting with "root"; unnestLayer removes the id of the composition it
     * dissolves.
     */
    val openTabs: SnapshotStateList<String> = mutableStateListOf("root")
    /**
     * When this list is not empty it decides the selection for selectedLayersList. In multi-select
     * mode with more than one id, it also decides which layers updateSelectedLayerTransform
     * changes. Otherwise selectedLayerId alone is used.
     */
    val selectedLayerIds: SnapshotStateList<String> = mutableStateListOf()
    val selectedTransitionOutgoingLayerIds: SnapshotStateList<String> = mutableStateListOf()
    /**
     * updateSelectedLayerTransform changes every id in selectedLayerIds only while this is true
     * and more than one id is selected.
     */
    val isMultiSelectModeState: MutableState<Boolean> = mutableStateOf(false)
    private val isMultiSelectMode: Boolean get() = isMultiSelectModeState.value
    // ── Tab ViewModes state ──────────────────────────────────────────────────────
    // In-memory persistence of active view modes keyed by composition/tab ID
    val tabViewModes: SnapshotStateMap<String, TimelineViewMode> =
        mutableStateMapOf("root" to TimelineViewMode.TRACK_VIEW)

    val showExportDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val showExportDialog: Boolean get() = showExportDialogState.value

    /**
     * The export settings are holders separate from the resolution and fps given at construction,
     * so changing them leaves customWidthState, customHeightState and selectedFpsState alone.
     */
    val selectedResolutionState: MutableState<String> = mutableStateOf("1080p")
    private val selectedResolution: String get() = selectedResolutionState.value

    val exportFpsState: MutableIntState = mutableIntStateOf(30)
    private val exportFps: Int get() = exportFpsState.intValue

    val selectedQualityState: MutableState<String> = mutableStateOf("High")
    private val selectedQuality: String get() = selectedQualityState.value

    val isExportActiveState: MutableState<Boolean> = mutableStateOf(false)
    private val isExportActive: Boolean get() = isExportActiveState.value

    val exportProgressState: MutableIntState = mutableIntStateOf(0)
    private val exportProgress: Int get() = exportProgressState.intValue

    val exportStatusState: MutableState<String> = mutableStateOf("")
    private val exportStatus: String get() = exportStatusState.value

    val exportOutputPathState: MutableState<String> = mutableStateOf("")
    private val exportOutputPath: String get() = exportOutputPathState.value

    val exportErrorState: MutableState<String?> = mutableStateOf(null)
    private val exportError: String? get() = exportErrorState.value

    val selectedFormatState: MutableState<String> = mutableStateOf("MP4 (H.264 Video + Audio)")
    private val selectedFormat: String get() = selectedFormatState.value

    val formatDropdownExpandedState: MutableState<Boolean> = mutableStateOf(false)
    private val formatDropdownExpanded: Boolean get() = formatDropdownExpandedState.value

    val customBitrateMbpsState: MutableFloatState = mutableFloatStateOf(10.0f)
    private val customBitrateMbps: Float get() = customBitrateMbpsState.floatValue

    val isTimelineCollapsedState: MutableState<Boolean> = mutableStateOf(false)
    private val isTimelineCollapsed: Boolean get() = isTimelineCollapsedState.value

    val isPlayheadLockedState: MutableState<Boolean> = mutableStateOf(false)
    private var isPlayheadLocked: Boolean
        get() = isPlayheadLockedState.value
        set(value) { isPlayheadLockedState.value = value }

    val zoomLevelDpState: MutableState<Dp> = mutableStateOf(50.dp)
    private var zoomLevelDp: Dp
        get() = zoomLevelDpState.value
        set(value) { zoomLevelDpState.value = value }

    val trackHeightDpState: MutableState<Dp> = mutableStateOf(36.dp)
    private var trackHeightDp: Dp
        get() = trackHeightDpState.value
        set(value) { trackHeightDpState.value = value }

    val hasInitializedZoomState: MutableState<Boolean> = mutableStateOf(false)
    private var hasInitializedZoom: Boolean
        get() = hasInitializedZoomState.value
        set(value) { hasInitializedZoomState.value = value }

    /**
     * Created directly rather than with rememberScrollState, so it lives exactly as long as this
     * instance, which rememberEditorScreenState keeps for each project id.
     */
    val timelineScrollState = ScrollState(0) // Shared timeline scroll state

    val showColorPickerState: MutableState<Boolean> = mutableStateOf(false)
    private val showColorPicker: Boolean get() = showColorPickerState.value

    val showFootageImportPickerState: MutableState<Boolean> = mutableStateOf(false)
    private val showFootageImportPicker: Boolean get() = showFootageImportPickerState.value

    val pendingLayerTypeState: MutableState<String> = mutableStateOf("")
    private var pendingLayerType: String
        get() = pendingLayerTypeState.value
        set(value) { pendingLayerTypeState.value = value }

    // Effect Dragging State
    val draggedEffectNameState: MutableState<String?> = mutableStateOf(null)
    private val draggedEffectName: String? get() = draggedEffectNameState.value

    val dragPositionState: MutableState<Offset> = mutableStateOf(Offset.Zero)
    private val dragPosition: Offset get() = dragPositionState.value

    val isDraggingEffectState: MutableState<Boolean> = mutableStateOf(false)
    private val isDraggingEffect: Boolean get() = isDraggingEffectState.value

    val previewingEffectNameState: MutableState<String?> = mutableStateOf(null)
    private val previewingEffectName: String? get() = previewingEffectNameState.value

    /**
     * Rebuilt from the saved project's layers. Keys are effect names matched exactly, case
     * included, so a lookup with different casing finds no value. Parameters from all layers are
     * merged into one map by key. If two layers share a key, the later layer in the list
     * overwrites the earlier value.
     */
    val layerEffectParams: SnapshotStateMap<String, Float> = mutableStateMapOf<String, Float>().apply {
        // This class writes and copies keys as the layer id, an underscore and the property name,
        // for example "L1_contrast". Saved entries of different layers therefore share one key
        // only when their ids match.
        savedProject?.layers?.forEach { layer ->
            layer.effectParams.forEach { (k, v) ->
                this[k] = v
            }
        }
    }
    // Effects disabled per layer. The flags merge the same way as parameters, so the last layer
    // holding a key decides its value.
    val layerDisabledEffects: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>().apply {
        // Keys follow the same form of layer id plus underscore; duplicateSelectedLayers and
        // pasteCopiedLayers copy them under the new id.
        savedProject?.layers?.forEach { layer ->
            layer.disabledEffects.forEach { (k, v) ->
                this[k] = v
            }
        }
    }

    // Index of the expanded effect card. Starts at -1, which no list index can take.
    val expandedEffectIndexState: MutableIntState = mutableIntStateOf(-1)

    val effectContrastState: MutableState<Float> = mutableStateOf(1.2f)
    val effectSaturationState: MutableState<Float> = mutableStateOf(1.3f)
    val effectBlurState: MutableState<Float> = mutableStateOf(10.0f)
    val effectBrightnessState: MutableState<Float> = mutableStateOf(0.1f)
    /**
     * The jump methods use this as the keyframe key while the effect controls panel is open. A
     * value that is not among their labels, such as "Contrast", is looked up in the layer's
     * keyframes exactly as written.
     */
    val activeEffectPropertyState: MutableState<String> = mutableStateOf("Contrast")

    // ── Transform state ───────────────────────────────────────────────────────
    val anchorXState: MutableState<Float> = mutableStateOf(0.0f)
    val anchorYState: MutableState<Float> = mutableStateOf(0.0f)
    val posXState: MutableState<Float> = mutableStateOf(0.0f)
    val posYState: MutableState<Float> = mutableStateOf(0.0f)
    /**
     * Scale and opacity start at 100 and speed at 1. undo and redo copy these back from the
     * selected layer, and updateSelectedLayerTransform reads them as its defaults.
     */
    val scaleState: MutableState<Float> = mutableStateOf(100.0f)
    val rotationAngleState: MutableState<Float> = mutableStateOf(0.0f)
    val opacityValState: MutableState<Float> = mutableStateOf(100.0f)
    val speedValState: MutableState<Float> = mutableStateOf(1.0f)
    /**
     * These are the baseline for speed changes while the speed or transform panel is shown:
     * updateSelectedLayerTransform sets the duration to initialDurationVal times initialSpeedVal
     * divided by the new speed. With 4000 ms at speed 1, a speed of 2 gives 2000 ms. If either
     * value is 0 or below, that formula is skipped.
     */
    val initialSpeedValState: MutableState<Float> = mutableStateOf(1.0f)
    val initialDurationValState: MutableLongState = mutableLongStateOf(0L)

    // Keyframe stopwatches per animatable property
    val stopwatchAnchorXState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchAnchorYState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchPosXState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchPosYState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchScaleState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchRotState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchOpacityState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchSpeedState: MutableState<Boolean> = mutableStateOf(false)

    /**
     * For these 3D and camera properties, updateSelectedLayerTransform also records a keyframe
     * when the flag is false but the track already has keyframes.
     */
    val stopwatchRotXState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchRotYState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchRotZState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchDepthState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchCamPosXState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchCamPosYState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchCamPosZState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchCamRotXState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchCamRotYState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchCamRotZState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchFovState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchFocusDistanceState: MutableState<Boolean> = mutableStateOf(false)
    val stopwatchApertureBlurState: MutableState<Boolean> = mutableStateOf(false)

    /**
     * The label of the property that the jump methods and getActivePropertyName work on when no
     * panel in the jump methods' order is open.
     */
    val activePropertyState: MutableState<String> = mutableStateOf("Position X")
    /**
     * The label the jump methods use while the 3D panel is open; they treat the forms "Rotation
     * X", "Rot X" and "rotationX" the same.
     */
    val threeDActivePropertyState: MutableState<String> = mutableStateOf("Rotation X")
    val wheelOffsetState: MutableState<Float> = mutableStateOf(0.0f)
    val showKeyframeMoveAreaState: MutableState<Boolean> = mutableStateOf(false)
    val showSafeMarginsState: MutableState<Boolean> = mutableStateOf(false)
    val isExitingState: MutableState<Boolean> = mutableStateOf(false)

    // ==========================================
    // DELEGATED PROPERTIES (Автоматически перехватывают запись и чтение состояний UI)
    // ==========================================
    var compositionLengthMode: String by compositionLengthModeState

    var customCompositionLengthMs: Long by customCompositionLengthMsState

    var showNullPanel: Boolean by showNullPanelState
    var showPluginPanel: Boolean by showPluginPanelState

    var anchorX: Float by anchorXState
    var anchorY: Float by anchorYState
    var posX: Float by posXState
    var posY: Float by posYState
    var scale: Float by scaleState
    var rotationAngle: Float by rotationAngleState
    var opacityVal: Float by opacityValState
    var speedVal: Float by speedValState
    var initialSpeedVal: Float by initialSpeedValState
    var initialDurationVal: Long by initialDurationValState

    var stopwatchAnchorX: Boolean by stopwatchAnchorXState
    var stopwatchAnchorY: Boolean by stopwatchAnchorYState
    var stopwatchPosX: Boolean by stopwatchPosXState
    var stopwatchPosY: Boolean by stopwatchPosYState
    var stopwatchScale: Boolean by stopwatchScaleState
    var stopwatchRot: Boolean by stopwatchRotState
    var stopwatchOpacity: Boolean by stopwatchOpacityState
    var stopwatchSpeed: Boolean by stopwatchSpeedState

    var stopwatchRotX: Boolean by stopwatchRotXState
    var stopwatchRotY: Boolean by stopwatchRotYState
    var stopwatchRotZ: Boolean by stopwatchRotZState
    var stopwatchDepth: Boolean by stopwatchDepthState

    var stopwatchCamPosX: Boolean by stopwatchCamPosXState
    var stopwatchCamPosY: Boolean by stopwatchCamPosYState
    var stopwatchCamPosZ: Boolean by stopwatchCamPosZState
    var stopwatchCamRotX: Boolean by stopwatchCamRotXState
    var stopwatchCamRotY: Boolean by stopwatchCamRotYState
    var stopwatchCamRotZ: Boolean by stopwatchCamRotZState
    var stopwatchFov: Boolean by stopwatchFovState
    var stopwatchFocusDistance: Boolean by stopwatchFocusDistanceState
    var stopwatchApertureBlur: Boolean by stopwatchApertureBlurState

    var cameraPosX: Float by cameraPosXState
    var cameraPosY: Float by cameraPosYState
    var cameraPosZ: Float by cameraPosZState

    var showThreeDGrid: Boolean by showThreeDGridState

    var showKeyframeMoveArea: Boolean by showKeyframeMoveAreaState
    var showSafeMargins: Boolean by showSafeMarginsState
    var activeProperty: String by activePropertyState

    var volumeVal: Float by volumeValState
    var panVal: Float by panValState
    var fadeInMsVal: Long by fadeInMsValState
    var fadeOutMsVal: Long by fadeOutMsValState

    // Делегированные свойства эффектов
    var effectBlur: Float by effectBlurState
    var effectContrast: Float by effectContrastState
    var effectSaturation: Float by effectSaturationState
    var effectBrightness: Float by effectBrightnessState

    // ==========================================
    // СИСТЕМА UNDO / REDO HISTORY (Машина Времени)
    // ==========================================
    fun saveToHistory() {
        // Pushes a copy of the current top-level layers, each with new keyframe lists, so later
        // changes to the live list do not reach the saved entry. Call it before the change.
        // Duplicate, paste, null connect and disconnect, nest and unnest all do so. Keyframe,
        // transform and audio updates replace layers without calling it, so those updates get no
        // undo step of their own.
        val clonedSnapshot = layers.map { layer ->
            layer.copy(
                keyframes = layer.keyframes.mapValues { (_, value) ->
                    value.toList()
                }
            )
        }
        undoStack.add(clonedSnapshot)
        // A new edit ends the redo branch; without this clear, redo could restore a state that
        // never followed the current one.
        redoStack.clear()
    }

    // ==========================================
    // TREE HELPERS (Поиск в дереве слоев)
    // ==========================================
    val selectedLayer: TimelineLayer? get() {
        // The lookup is used here for any layer id, not only for compositions, so the selected
        // layer may sit at any depth. The result is null when nothing is selected or the id is no
        // longer in the tree.
        return selectedLayerId?.let { findNestedComposition(layers, it) }
    }

    val selectedLayersList: List<TimelineLayer> get() {
        // An explicit list of selected ids wins. When that list is empty, the single
        // selectedLayerId is used, or nothing at all.
        val selectedIds = if (selectedLayerIds.isNotEmpty()) {
            selectedLayerIds.toList()
        } else {
            listOfNotNull(selectedLayerId)
        }
        // Only layers in activeLayersList are returned, in that list's order rather than
        // selection order. Selected ids missing from it are dropped without notice, and a repeated
        // id does not repeat a layer.
        return activeLayersList.filter { it.id in selectedIds }
    }

    /**
     * Each copy starts where its source layer ends and keeps the same duration. A layer at 2000 ms
     * lasting 3000 ms gets a copy at 5000 ms, and its keyframes move by the same 3000 ms, so one
     * at 2500 goes to 5500. Copies are added after the existing layers of the active composition
     * and become the new selection, with the last one as selectedLayerId.
     */
    fun duplicateSelectedLayers() {
        val selected = selectedLayersList
        if (selected.isEmpty()) return
        saveToHistory()

        val newLayers = mutableListOf<TimelineLayer>()
        val newIds = mutableListOf<String>()

        for (layer in selected) {
            // The new id is the source id, "_copy_", the current time in ms and a random number
            // from 100 to 999. Copying the same layer twice in one millisecond still gives two ids
            // unless the random parts match. Ids grow longer with each generation of copies.
            val newId = "${layer.id}_copy_${System.currentTimeMillis()}_${(100..999).random()}"
            
            val originalEnd = layer.startTimeMs + layer.durationMs
            val newStart = originalEnd
            val offset = newStart - layer.startTimeMs

            // Copy effect parameters and disabled flags under the new layer id
            val oldPrefix = "${layer.id}_"
            // Effect entries are copied, not moved: with source id L1 and new id N, "L1_contrast"
            // is also stored as "N_contrast". These maps are outside the undo snapshot, so undoing
            // the duplicate leaves the copied entries in place.
            val paramsToCopy = layerEffectParams.filterKeys { it.startsWith(oldPrefix) }
            paramsToCopy.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerEffectParams[newKey] = value
            }
            val disabledToCopy = layerDisabledEffects.filterKeys { it.startsWith(oldPrefix) }
            disabledToCopy.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerDisabledEffects[newKey] = value
            }

            newLayers.add(
                layer.copy(
                    id = newId,
                    name = "${layer.name} Copy",
                    startTimeMs = newStart,
                    keyframes = layer.keyframes.mapValues { entry ->
                        entry.value.map { kf ->
                            kf.copy(timeMs = kf.timeMs + offset)
                        }
                    }
                )
            )
            newIds.add(newId)
        }

        val currentActiveTab = activeTabId
        if (currentActiveTab == "root") {
            layers.addAll(newLayers)
        } else {
            val updated = updateLayerInTree(layers, currentActiveTab) { comp ->
                comp.copy(nestedLayers = comp.nestedLayers + newLayers)
            }
            // Clearing and refilling keeps the same SnapshotStateList instance, so everything that
            // holds layers sees the new tree instead of an old list.
            layers.clear()
            layers.addAll(updated)
        }
        
        selectedLayerIds.clear()
        selectedLayerIds.addAll(newIds)
        selectedLayerId = newIds.lastOrNull()
    }

    fun copySelectedLayers() {
        val selected = selectedLayersList
        if (selected.isEmpty()) return
        // The whole effect maps go to ClipboardStore together with the layers; pasteCopiedLayers
        // later reads effectParams and disabledEffects from each entry. Copying changes no layers,
        // so it makes no history entry.
        ClipboardStore.copyLayers(selected, layerEffectParams, layerDisabledEffects)
    }

    fun pasteCopiedLayers() {
        val clipboard = ClipboardStore.copiedData
        if (clipboard.isEmpty()) return
        saveToHistory()

        // Pasted layers keep their spacing, with the earliest one placed at the playhead. With
        // clipboard layers at 4000 and 6000 ms and the playhead at 10000, they land at 10000 and
        // 12000, and a keyframe at 6500 on the second layer moves to 12500.
        val minStartTime = clipboard.minOfOrNull { it.layer.startTimeMs } ?: 0L
        val newLayers = mutableListOf<TimelineLayer>()
        val newIds = mutableListOf<String>()
        
        for (data in clipboard) {
            val layer = data.layer
            val relativeStart = layer.startTimeMs - minStartTime
            val newStart = currentTimeMs + relativeStart
            val offset = newStart - layer.startTimeMs
            
            val newId = "${layer.id}_paste_${System.currentTimeMillis()}_${(100..999).random()}"
            
            val oldPrefix = "${layer.id}_"
            // A key is renamed by replacing the first occurrence of the old id plus underscore
            // with the new id plus underscore; a key that lacks it is stored unchanged.
            data.effectParams.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerEffectParams[newKey] = value
            }
            data.disabledEffects.forEach { (oldKey, value) ->
                val newKey = oldKey.replaceFirst(oldPrefix, "${newId}_")
                layerDisabledEffects[newKey] = value
            }
            
            newLayers.add(
                layer.copy(
                    id = newId,
                    name = "${layer.name} Copy",
                    startTimeMs = newStart,
                    keyframes = layer.keyframes.mapValues { entry ->
                        entry.value.map { kf ->
                            kf.copy(timeMs = kf.timeMs + offset)
                        }
                    }
                )
            )
            newIds.add(newId)
        }
        
        val currentTab = activeTabId
        if (currentTab == "root") {
            layers.addAll(newLayers)
        } else {
            val updated = updateLayerInTree(layers, currentTab) { comp ->
                comp.copy(nestedLayers = comp.nestedLayers + newLayers)
            }
            layers.clear()
            layers.addAll(updated)
        }
        
        selectedLayerIds.clear()
        selectedLayerIds.addAll(newIds)
        selectedLayerId = newIds.lastOrNull()
    }

    // -------------------------------------------------------------------------
    // Nested Composition Lookup
    // -------------------------------------------------------------------------
    
    val activeComposition: TimelineLayer?
        get() = if (activeTabId == "root") null else findNestedComposition(layers, activeTabId)

    // -------------------------------------------------------------------------
    // Undo/Redo Lifecycle
    // -------------------------------------------------------------------------
    fun undo() {
        if (undoStack.isEmpty()) return
        // The newest snapshot is taken off first, and then the current layers are copied onto
        // redoStack, so redo can return to exactly what was on screen.
        val snapshot = undoStack.removeAt(undoStack.lastIndex)
        
        redoStack.add(layers.map { layer ->
            layer.copy(
                keyframes = layer.keyframes.mapValues { it.value.toList() }
            )
        })

        layers.clear()
        layers.addAll(snapshot)
        // Only the eight basic transform holders are refreshed from the restored selected layer,
        // so the panel matches that layer. The 3D, camera and audio holders keep their values, and
        // nothing is refreshed if the selected id is absent from the snapshot.
        selectedLayer?.let {
            anchorX = it.anchorX
            anchorY = it.anchorY
            posX = it.posX
            posY = it.posY
            scale = it.scale
            rotationAngle = it.rotationAngle
            opacityVal = it.opacityVal
            speedVal = it.speed
        }
    }

    fun redo() {
        // Mirror of undo: the current layers go to undoStack before the newest redo entry is
        // restored, and the same transform holders are refreshed.
        if (redoStack.isEmpty()) return
        val snapshot = redoStack.removeAt(redoStack.lastIndex)
        
        undoStack.add(layers.map { layer ->
            layer.copy(
                keyframes = layer.keyframes.mapValues { it.value.toList() }
            )
        })

        layers.clear()
        layers.addAll(snapshot)
        selectedLayer?.let {
            anchorX = it.anchorX
            anchorY = it.anchorY
            posX = it.posX
            posY = it.posY
            scale = it.scale
            rotationAngle = it.rotationAngle
            opacityVal = it.opacityVal
            speedVal = it.speed
        }
    }

    // -------------------------------------------------------------------------
    // Keyframe Animation Timeline Utilities
    // -------------------------------------------------------------------------
    fun interpolateValue(timeMs: Long, keyframes: List<Keyframe>, defaultValue: Float): Float {
        // Before the first keyframe's time it returns the first value, and after the last
        // keyframe's time the last value. In between, it blends the two keyframes around timeMs
        // through the curve stored on the earlier one. With A at 1000 ms and value 0 and B at 2000
        // ms and value 100, time 1500 gives ratio 0.5, and the result is 100 times what the curve
        // returns for 0.5. Keyframes are sorted on each call.
        if (keyframes.isEmpty()) return defaultValue
        val sorted = keyframes.sortedWith(EditorScreenStateInterpolateValueSortedBy1())
        if (timeMs <= sorted.first().timeMs) return sorted.first().value
        if (timeMs >= sorted.last().timeMs) return sorted.last().value
        
        for (i in 0 until sorted.size - 1) {
            val kfA = sorted[i]
            val kfB = sorted[i + 1]
            // Both ends are inclusive, so a time equal to an inner keyframe is handled by the
            // segment that ends there, with ratio 1.
            if (timeMs in kfA.timeMs..kfB.timeMs) {
                val ratio = (timeMs - kfA.timeMs).toFloat() / (kfB.timeMs - kfA.timeMs).toFloat()
                
                // Utilize saved control points for Bezier interpolation
                val interpolator = CubicBezierInterpolator(kfA.cp1x, kfA.cp1y, kfA.cp2x, kfA.cp2y)
                // The control points come from kfA, the keyframe that opens the segment, so each
                // keyframe shapes the curve leading out of it.
                val curveRatio = interpolator.getInterpolation(ratio)
                
                return kfA.value + (kfB.value - kfA.value) * curveRatio
            }
        }
        return defaultValue
    }

    /**
     * Turning keyframing on replaces the whole track with one keyframe at the playhead; turning it
     * off drops the track. Stopwatch flags and history are not touched.
     */
    fun toggleKeyframing(propertyName: String, isEnabled: Boolean, currentValue: Float) {
        val layerId = selectedLayerId ?: return
        val layer = selectedLayer ?: return
        val currentKFs = layer.keyframes.toMutableMap()
        if (isEnabled) {
            currentKFs[propertyName] = listOf(Keyframe(currentTimeMs, currentValue))
        } else {
            currentKFs.remove(propertyName)
        }
        val updated = updateLayerInTree(layers, layerId) { it.copy(keyframes = currentKFs) }
        layers.clear()
        layers.addAll(updated)
    }

    // A keyframe counts as being at the playhead when it lies within 50 ms of it
    fun hasKeyframeAtPlayhead(propertyName: String): Boolean {
        // With the playhead at 1000, a keyframe at 1040 counts and one at 1051 does not. The
        // result is false when nothing is selected or the property has no track.
        return selectedLayer?.keyframes?.get(propertyName)?.any { abs(it.timeMs - currentTimeMs) <= 50L } == true
    }

    // Core logic to inject/update a keyframe at the current playhead time
    fun updateOrAddKeyframeAtPlayhead(propertyName: String, currentValue: Float) {
        val layerId = selectedLayerId ?: return
        val layer = selectedLayer ?: return

        // Derive a new Map of keyframes for the selected layer
        val newKeyframes = layer.keyframes.toMutableMap()
        val propList = newKeyframes[propertyName]?.toMutableList() ?: mutableListOf()

        // Find if a keyframe already exists within a 50ms threshold
        val existingIndex = propList.indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }

        if (existingIndex != -1) {
            // 1. MODIFY / UPDATE existing keyframe, keeping its time
            propList[existingIndex] = Keyframe(timeMs = propList[existingIndex].timeMs, value = currentValue)
        } else {
            // 2. ADD new keyframe and lock the UI Stopwatch
            propList.add(Keyframe(timeMs = currentTimeMs, value = currentValue))

            // Lock stopwatches dynamically
            when(propertyName) {
                "posX" -> stopwatchPosX = true
                "posY" -> stopwatchPosY = true
                "rotationAngle" -> stopwatchRot = true
                "anchorX" -> stopwatchAnchorX = true
                "anchorY" -> stopwatchAnchorY = true
                "scale" -> stopwatchScale = true
                "opacityVal" -> stopwatchOpacity = true
                "speed" -> stopwatchSpeed = true
                "rotationX" -> stopwatchRotX = true
                "rotationY" -> stopwatchRotY = true
                "rotationZ" -> stopwatchRotZ = true
                "depthVal" -> stopwatchDepth = true
                "cameraPosX" -> stopwatchCamPosX = true
                "cameraPosY" -> stopwatchCamPosY = true
                "cameraPosZ" -> stopwatchCamPosZ = true
                "cameraRotX" -> stopwatchCamRotX = true
                "cameraRotY" -> stopwatchCamRotY = true
                "cameraRotZ" -> stopwatchCamRotZ = true
                "fovVal" -> stopwatchFov = true
                "focusDistance" -> stopwatchFocusDistance = true
                "apertureBlur" -> stopwatchApertureBlur = true
            }
        }

        // Sort list to maintain logical temporal order
        if (propList.size > 1) {
            propList.sortWith(EditorScreenStateUpdateOrAddKeyframeAtPlayheadSortBy1())
        }

        // Store the list and replace the layer in the tree
        newKeyframes[propertyName] = propList
        val updatedLayers = updateLayerInTree(layers, layerId) { l -> l.copy(keyframes = newKeyframes) }
        layers.clear()
        layers.addAll(updatedLayers)
    }

    // Toggles a keyframe at the playhead: removes an existing one or adds a new one
    fun toggleKeyframeAtPlayhead(propertyName: String, currentValue: Float) {
        // Unlike updateOrAddKeyframeAtPlayhead, this removes a keyframe within 50 ms of the
        // playhead instead of updating it, so calling it twice at the same time adds and then
        // removes. With keyframes at 0 and 2000 and the playhead at 1980, the keyframe at 2000 is
        // removed.
        val layerId = selectedLayerId ?: return
        val layer = selectedLayer ?: return

        val newKeyframes = layer.keyframes.toMutableMap()
        val propList = newKeyframes[propertyName]?.toMutableList() ?: mutableListOf()

        // Search for an existing keyframe within a 50ms threshold
        val existingIndex = propList.indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }

        if (existingIndex != -1) {
            // 1. REMOVE existing keyframe
            propList.removeAt(existingIndex)
        } else {
            // 2. ADD new keyframe and lock the UI Stopwatch
            propList.add(Keyframe(timeMs = currentTimeMs, value = currentValue))
            when(propertyName) {
                "posX" -> stopwatchPosX = true
                "posY" -> stopwatchPosY = true
                "rotationAngle" -> stopwatchRot = true
                "anchorX" -> stopwatchAnchorX = true
                "anchorY" -> stopwatchAnchorY = true
                "scale" -> stopwatchScale = true
                "opacityVal" -> stopwatchOpacity = true
                "speed" -> stopwatchSpeed = true
                "rotationX" -> stopwatchRotX = true
                "rotationY" -> stopwatchRotY = true
                "rotationZ" -> stopwatchRotZ = true
                "depthVal" -> stopwatchDepth = true
                "cameraPosX" -> stopwatchCamPosX = true
                "cameraPosY" -> stopwatchCamPosY = true
                "cameraPosZ" -> stopwatchCamPosZ = true
                "cameraRotX" -> stopwatchCamRotX = true
                "cameraRotY" -> stopwatchCamRotY = true
                "cameraRotZ" -> stopwatchCamRotZ = true
                "fovVal" -> stopwatchFov = true
                "focusDistance" -> stopwatchFocusDistance = true
                "apertureBlur" -> stopwatchApertureBlur = true
            }
        }

        // Sort list to maintain logical temporal order
        if (propList.size > 1) {
            propList.sortWith(EditorScreenStateToggleKeyframeAtPlayheadSortBy1())
        }

        // Sync States: an empty list drops the property and unlocks its stopwatch
        if (propList.isEmpty()) {
            newKeyframes.remove(propertyName)
            when(propertyName) {
                "posX" -> stopwatchPosX = false
                "posY" -> stopwatchPosY = false
                "rotationAngle" -> stopwatchRot = false
                "anchorX" -> stopwatchAnchorX = false
                "anchorY" -> stopwatchAnchorY = false
                "scale" -> stopwatchScale = false
                "opacityVal" -> stopwatchOpacity = false
                "speed" -> stopwatchSpeed = false
                "rotationX" -> stopwatchRotX = false
                "rotationY" -> stopwatchRotY = false
                "rotationZ" -> stopwatchRotZ = false
                "depthVal" -> stopwatchDepth = false
                "cameraPosX" -> stopwatchCamPosX = false
                "cameraPosY" -> stopwatchCamPosY = false
                "cameraPosZ" -> stopwatchCamPosZ = false
                "cameraRotX" -> stopwatchCamRotX = false
                "cameraRotY" -> stopwatchCamRotY = false
                "cameraRotZ" -> stopwatchCamRotZ = false
                "fovVal" -> stopwatchFov = false
                "focusDistance" -> stopwatchFocusDistance = false
                "apertureBlur" -> stopwatchApertureBlur = false
            }
        } else {
            newKeyframes[propertyName] = propList
        }

        val updatedLayers = updateLayerInTree(layers, layerId) { l -> l.copy(keyframes = newKeyframes) }
        layers.clear()
        layers.addAll(updatedLayers)
    }

    fun moveKeyframe(layerId: String, oldTimeMs: Long, newTimeMs: Long) {
        // The layer is looked up by its own id anywhere in the tree. Every keyframe within 50 ms
        // of oldTimeMs moves, across all properties, so the keyframes of one moment travel
        // together. For a layer at 1000 ms lasting 4000 ms, a drag to 6000 lands at 5000.
        val layer = findNestedComposition(layers, layerId) ?: return
        // This clamps the target time to the layer's span, startTimeMs..startTimeMs + durationMs.
        // A negative durationMs makes coerceIn throw.
        val safeNewTime = newTimeMs.coerceIn(layer.startTimeMs, layer.startTimeMs + layer.durationMs)

        // Nothing changes when the clamped target equals the old time, for example when dragging
        // past the end a keyframe that already sits at the layer's end.
        if (oldTimeMs == safeNewTime) return

        val updatedKeyframes = layer.keyframes.mapValues { (_, frames) ->
            frames.map { frame ->
                // Find the dragged keyframe with a 50ms margin of error instead of exact match
                if (kotlin.math.abs(frame.timeMs - oldTimeMs) <= 50L) {
                    frame.copy(timeMs = safeNewTime)
                } else frame
            }.sortedWith(EditorScreenStateMoveKeyframeLambda45SortedBy1())
        }

        val updatedLayers = updateLayerInTree(layers, layerId) { l -> l.copy(keyframes = updatedKeyframes) }
        layers.clear()
        layers.addAll(updatedLayers)
    }

    fun navigateToPreviousKeyframe(propertyName: String) {
        val layer = selectedLayer ?: return
        val frames = layer.keyframes[propertyName] ?: return
        // Find frames strictly behind the current playhead (with a 50ms buffer)
        val target = frames.filter { it.timeMs < currentTimeMs - 50L }.maxByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToNextKeyframe(propertyName: String) {
        val layer = selectedLayer ?: return
        val frames = layer.keyframes[propertyName] ?: return
        // Find frames strictly ahead of the current playhead (with a 50ms buffer)
        val target = frames.filter { it.timeMs > currentTimeMs + 50L }.minByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToPreviousKeyframeAnchor() {
        val layer = selectedLayer ?: return
        val fX = layer.keyframes["anchorX"] ?: emptyList()
        val fY = layer.keyframes["anchorY"] ?: emptyList()
        // X and Y keyframes count as one track. With anchorX at 1000 and anchorY at 1000 and 3000,
        // the stops are 1000 and 3000.
        val allFrames = (fX + fY).distinctBy { it.timeMs }
        val target = allFrames.filter { it.timeMs < currentTimeMs - 50L }.maxByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToNextKeyframeAnchor() {
        val layer = selectedLayer ?: return
        val fX = layer.keyframes["anchorX"] ?: emptyList()
        val fY = layer.keyframes["anchorY"] ?: emptyList()
        val allFrames = (fX + fY).distinctBy { it.timeMs }
        val target = allFrames.filter { it.timeMs > currentTimeMs + 50L }.minByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToPreviousKeyframePos() {
        val layer = selectedLayer ?: return
        val fX = layer.keyframes["posX"] ?: emptyList()
        val fY = layer.keyframes["posY"] ?: emptyList()
        val allFrames = (fX + fY).distinctBy { it.timeMs }
        val target = allFrames.filter { it.timeMs < currentTimeMs - 50L }.maxByOrNull { it.timeMs }
        target?.let { currentTimeMs = it.timeMs }
    }

    fun navigateToNextKeyframePos() {
        val layer = selectedLayer ?: return
        val posXKfs = layer.keyframes["posX"] ?: emptyList()
        val posYKfs = layer.keyframes["posY"] ?: emptyList()
        val allPos = (posXKfs + posYKfs).distinctBy { it.timeMs }
        // Keyframes within 50 ms of the playhead are skipped
        val next = allPos.filter { it.timeMs > currentTimeMs + 50 }.minByOrNull { it.timeMs }
        if (next != null) currentTimeMs = next.timeMs
    }

    fun jumpToPreviousKeyframe() {
        // The active property comes from the first open panel in this order: effect controls, 3D,
        // speed, filter, audio. If none is open, activeProperty is used. The labels below map to
        // keyframe keys, and the position and anchor labels step over both axes.
        val activeKeyframeProp = when {
            showEffectControlsPanelState.value -> activeEffectPropertyState.value
            showThreeDPanelState.value -> threeDActivePropertyState.value
            showSpeedPanelState.value -> "speed"
            showFilterPanelState.value -> filterActivePropertyState.value
            showAudioPanelState.value -> audioActivePropertyState.value
            else -> activeProperty
        }
        when (activeKeyframeProp) {
            "Opacity" -> navigateToPreviousKeyframe("opacityVal")
            "Rotation" -> navigateToPreviousKeyframe("rotationAngle")
            "Scale" -> navigateToPreviousKeyframe("scale")
            "Speed" -> navigateToPreviousKeyframe("speed")
            "Position X" -> navigateToPreviousKeyframePos()
            "Position Y" -> navigateToPreviousKeyframePos()
            "Position" -> navigateToPreviousKeyframePos()
            "Aperture Blur", "apertureBlur" -> navigateToPreviousKeyframe("apertureBlur")
            "Focus Distance", "focusDistance" -> navigateToPreviousKeyframe("focusDistance")
            "Field of View", "fovVal" -> navigateToPreviousKeyframe("fovVal")
            "Anchor X" -> navigateToPreviousKeyframeAnchor()
            "Anchor Y" -> navigateToPreviousKeyframeAnchor()
            "Anchor" -> navigateToPreviousKeyframeAnchor()
            "rotationX", "Rot X", "Rotation X" -> navigateToPreviousKeyframe("rotationX")
            "rotationY", "Rot Y", "Rotation Y" -> navigateToPreviousKeyframe("rotationY")
            "rotationZ", "Rot Z", "Rotation Z" -> navigateToPreviousKeyframe("rotationZ")
            "depthVal", "Depth Z" -> navigateToPreviousKeyframe("depthVal")
            "cameraPosX", "Cam Pos X", "Camera Pos X" -> navigateToPreviousKeyframe("cameraPosX")
            "cameraPosY", "Cam Pos Y", "Camera Pos Y" -> navigateToPreviousKeyframe("cameraPosY")
            "cameraPosZ", "Cam Pos Z", "Camera Pos Z" -> navigateToPreviousKeyframe("cameraPosZ")
            "cameraRotX", "Cam Rot X", "Camera Rot X" -> navigateToPreviousKeyframe("cameraRotX")
            "cameraRotY", "Cam Rot Y", "Camera Rot Y" -> navigateToPreviousKeyframe("cameraRotY")
            "cameraRotZ", "Cam Rot Z", "Camera Rot Z" -> navigateToPreviousKeyframe("cameraRotZ")
            else -> {
                // A missing selection ends the whole method. A value not in the list, such as
                // "speed" from the speed panel, is tried as a keyframe key. If that track is empty
                // or absent, the jump uses the keyframes of every property.
                val layer = selectedLayer ?: return
                val trackKf = layer.keyframes[activeKeyframeProp]
                if (!trackKf.isNullOrEmpty()) {
                    navigateToPreviousKeyframe(activeKeyframeProp)
                } else {
                    val allKf = layer.keyframes.values.flatten().distinctBy { it.timeMs }
                    val prev = allKf.filter { it.timeMs < currentTimeMs - 50 }.maxByOrNull { it.timeMs }
                    if (prev != null) currentTimeMs = prev.timeMs
                }
            }
        }
    }

    /**
     * Uses the same panel order and label mapping as jumpToPreviousKeyframe, but moves forward.
     */
    fun jumpToNextKeyframe() {
        val activeKeyframeProp = when {
            showEffectControlsPanelState.value -> activeEffectPropertyState.value
            showThreeDPanelState.value -> threeDActivePropertyState.value
            showSpeedPanelState.value -> "speed"
            showFilterPanelState.value -> filterActivePropertyState.value
            showAudioPanelState.value -> audioActivePropertyState.value
            else -> activeProperty
        }
        when (activeKeyframeProp) {
            "Opacity" -> navigateToNextKeyframe("opacityVal")
            "Rotation" -> navigateToNextKeyframe("rotationAngle")
            "Scale" -> navigateToNextKeyframe("scale")
            "Speed" -> navigateToNextKeyframe("speed")
            "Position X" -> navigateToNextKeyframePos()
            "Position Y" -> navigateToNextKeyframePos()
            "Position" -> navigateToNextKeyframePos()
            "Aperture Blur", "apertureBlur" -> navigateToNextKeyframe("apertureBlur")
            "Focus Distance", "focusDistance" -> navigateToNextKeyframe("focusDistance")
            "Field of View", "fovVal" -> navigateToNextKeyframe("fovVal")
            "Anchor X" -> navigateToNextKeyframeAnchor()
            "Anchor Y" -> navigateToNextKeyframeAnchor()
            "Anchor" -> navigateToNextKeyframeAnchor()
            "rotationX", "Rot X", "Rotation X" -> navigateToNextKeyframe("rotationX")
            "rotationY", "Rot Y", "Rotation Y" -> navigateToNextKeyframe("rotationY")
            "rotationZ", "Rot Z", "Rotation Z" -> navigateToNextKeyframe("rotationZ")
            "depthVal", "Depth Z" -> navigateToNextKeyframe("depthVal")
            "cameraPosX", "Cam Pos X", "Camera Pos X" -> navigateToNextKeyframe("cameraPosX")
            "cameraPosY", "Cam Pos Y", "Camera Pos Y" -> navigateToNextKeyframe("cameraPosY")
            "cameraPosZ", "Cam Pos Z", "Camera Pos Z" -> navigateToNextKeyframe("cameraPosZ")
            "cameraRotX", "Cam Rot X", "Camera Rot X" -> navigateToNextKeyframe("cameraRotX")
            "cameraRotY", "Cam Rot Y", "Camera Rot Y" -> navigateToNextKeyframe("cameraRotY")
            "cameraRotZ", "Cam Rot Z", "Camera Rot Z" -> navigateToNextKeyframe("cameraRotZ")
            else -> {
                val layer = selectedLayer ?: return
                val trackKf = layer.keyframes[activeKeyframeProp]
                if (!trackKf.isNullOrEmpty()) {
                    navigateToNextKeyframe(activeKeyframeProp)
                } else {
                    val allKf = layer.keyframes.values.flatten().distinctBy { it.timeMs }
                    val next = allKf.filter { it.timeMs > currentTimeMs + 50 }.minByOrNull { it.timeMs }
                    if (next != null) currentTimeMs = next.timeMs
                }
            }
        }
    }

    /**
     * Hides the panels and menus listed here and ends layer editing. Among others, the export,
     * preview-settings, plugin, background-picker, 3D-environment and clip sub-bar flags are left
     * as they are.
     */
    fun closeAllPanels() {
        showTransformPanelState.value = false
        showNullPanelState.value = false
        showThreeDPanelState.value = false
        showEffectControlsPanelState.value = false
        showSpeedPanelState.value = false
        showProxyPanelState.value = false
        showEffectsLibraryState.value = false
        showTransitionPanelState.value = false
        showAudioPanelState.value = false
        showFilterPanelState.value = false
        showCaptionPanelState.value = false
        showTextPanelState.value = false
        showSpeedGraphCurveState.value = false
        showFlowCurvePanelState.value = false
        showCompositionPanelState.value = false
        showMoreMenuState.value = false
        editingLayerIdState.value = null
    }

    fun connectLayersToNull(targetLayerIds: Set<String>, nullLayerId: String) {
        // Nothing happens, and no history entry is made, for an empty set, an empty null id, a
        // null layer outside the active composition, or a set that holds only the null layer.
        if (targetLayerIds.isEmpty() || nullLayerId.isEmpty()) return
        // The null layer must exist in the active composition
        activeLayersList.find { it.id == nullLayerId } ?: return
        // The null layer cannot become its own child, so its id is dropped from the targets.
        val targetList = targetLayerIds.filter { it != nullLayerId }
        if (targetList.isEmpty()) return
        saveToHistory()

        // Only layers directly in the active composition get the new parent; matching ids at other
        // depths are left alone.
        if (activeTabId == "root") {
            val updated = layers.map { lyr ->
                if (targetList.contains(lyr.id)) {
                    lyr.copy(parentLayerId = nullLayerId)
                } else lyr
            }
            layers.clear()
            layers.addAll(updated)
        } else {
            val updatedTree = updateLayerInTree(layers, activeTabId) { comp ->
                val nested = comp.nestedLayers.map { lyr ->
                    if (targetList.contains(lyr.id)) {
                        lyr.copy(parentLayerId = nullLayerId)
                    } else lyr
                }
                comp.copy(nestedLayers = nested)
            }
            layers.clear()
            layers.addAll(updatedTree)
        }
    }

    fun disconnectLayersFromNull(targetLayerIds: Set<String>) {
        // History is recorded as soon as the set is non-empty, even when none of its ids is in the
        // active composition.
        if (targetLayerIds.isEmpty()) return
        saveToHistory()
        if (activeTabId == "root") {
            val updated = layers.map { lyr ->
                if (targetLayerIds.contains(lyr.id)) {
                    lyr.copy(parentLayerId = null)
                } else lyr
            }
            layers.clear()
            layers.addAll(updated)
        } else {
            val updatedTree = updateLayerInTree(layers, activeTabId) { comp ->
                val nested = comp.nestedLayers.map { lyr ->
                    if (targetLayerIds.contains(lyr.id)) {
                        lyr.copy(parentLayerId = null)
                    } else lyr
                }
                comp.copy(nestedLayers = nested)
            }
            layers.clear()
            layers.addAll(updatedTree)
        }
    }

    // Maps the displayed property label to its layer field key
    fun getActivePropertyName(): String = when (activeProperty) {
        "Position X" -> "posX"
        "Position Y" -> "posY"
        "Scale" -> "scale"
        "Rotation" -> "rotationAngle"
        "Opacity" -> "opacityVal"
        "Speed" -> "speed"
        "Anchor X" -> "anchorX"
        "Anchor Y" -> "anchorY"
        else -> "posX"
    }

    /**
     * Updates the currently selected layer with new transform, camera and speed values.
     *
     * 1. For each property whose stopwatch is ON (and, for the 3D and camera properties, also whenever
     *    the property already has keyframes) a [Keyframe] with the new value is set at [currentTimeMs],
     *    replacing an existing keyframe within 50 ms.
     * 2. The static values and the keyframes are applied to the selected layer, or to every selected
     *    layer in multi-select mode, inside its parent composition.
     * 3. The duration is recalculated from the speed: from the initial duration and speed while the speed
     *    or transform panel is shown, otherwise from the layer's own duration and speed.
     *
     * Each value defaults to the one the panels show, so a caller can pass only the one it changes.
     *
     * @param aX Anchor X value.
     * @param aY Anchor Y value.
     * @param pX Position X value.
     * @param pY Position Y value.
     * @param s Scale value.
     * @param rot Rotation value.
     * @param rotX Rotation X value.
     * @param rotY Rotation Y value.
     * @param rotZ Rotation Z value.
     * @param depth Depth value.
     * @param camX Camera X value.
     * @param camY Camera Y value.
     * @param camZ Camera Z value.
     * @param is3D 3D mode toggle.
     * @param op Opacity value.
     * @param sp Speed value.
     * @param showSpeedPanel Whether speed-duration sync is active.
     * @param showTransformPanel Whether transform-duration sync is active.
     */
    fun updateSelectedLayerTransform(
        aX: Float = anchorX, aY: Float = anchorY, pX: Float = posX, pY: Float = posY, s: Float = scale, rot: Float = rotationAngle,
        rotX: Float = rotationX, rotY: Float = rotationY, rotZ: Float = rotationZ, depth: Float = depthVal, camX: Float = cameraPosX,
        camY: Float = cameraPosY, camZ: Float = cameraPosZ, is3D: Boolean = is3DLayer, op: Float = opacityVal,
        sp: Float = speedVal, showSpeedPanel: Boolean = this.showSpeedPanel, showTransformPanel: Boolean = this.showTransformPanel
    ) {
        // The id decides which layers are updated when multi-select does not apply, and the layer
        // supplies the starting keyframes.
        val layerId = selectedLayerId ?: return
        val layerToUpdate = selectedLayer ?: return
        
        // Starts from the keyframes of the layer named by selectedLayerId; the resulting map is
        // written to every layer updated below.
        val nextKeyframes = layerToUpdate.keyframes.toMutableMap()

        // 1. RECORDING HANDLERS
        // Sequential handlers update the local keyframe map based on Stopwatch states.

        if (stopwatchAnchorX) {
            // Every block below follows one pattern. A keyframe within 50 ms of the playhead keeps
            // its time and takes the new value; otherwise a keyframe is added at the playhead and
            // the track is sorted again. With keyframes at 0 and 2000, a playhead at 2030 updates
            // the one at 2000, and a playhead at 1000 inserts one between them. Other Keyframe
            // fields take constructor defaults.
            nextKeyframes["anchorX"] = (nextKeyframes["anchorX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, aX) else add(Keyframe(currentTimeMs, aX))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy1())
            }
        }
        if (stopwatchAnchorY) {
            nextKeyframes["anchorY"] = (nextKeyframes["anchorY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, aY) else add(Keyframe(currentTimeMs, aY))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy2())
            }
        }
        if (stopwatchPosX) {
            nextKeyframes["posX"] = (nextKeyframes["posX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, pX) else add(Keyframe(currentTimeMs, pX))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy3())
            }
        }
        if (stopwatchPosY) {
            nextKeyframes["posY"] = (nextKeyframes["posY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, pY) else add(Keyframe(currentTimeMs, pY))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy4())
            }
        }
        if (stopwatchScale) {
            nextKeyframes["scale"] = (nextKeyframes["scale"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, s) else add(Keyframe(currentTimeMs, s))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy5())
            }
        }
        if (stopwatchRot) {
            nextKeyframes["rotationAngle"] = (nextKeyframes["rotationAngle"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rot) else add(Keyframe(currentTimeMs, rot))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy6())
            }
        }
        if (stopwatchOpacity) {
            nextKeyframes["opacityVal"] = (nextKeyframes["opacityVal"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, op) else add(Keyframe(currentTimeMs, op))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy7())
            }
        }
        if (stopwatchSpeed) {
            nextKeyframes["speed"] = (nextKeyframes["speed"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, sp) else add(Keyframe(currentTimeMs, sp))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy8())
            }
        }
        // Once a 3D or camera track has any keyframe, every call writes one at the playhead even
        // with its stopwatch off; removing the whole track is what stops it.
        if (stopwatchRotX || (nextKeyframes["rotationX"]?.isNotEmpty() == true)) {
            nextKeyframes["rotationX"] = (nextKeyframes["rotationX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rotX) else add(Keyframe(currentTimeMs, rotX))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy9())
            }
        }
        if (stopwatchRotY || (nextKeyframes["rotationY"]?.isNotEmpty() == true)) {
            nextKeyframes["rotationY"] = (nextKeyframes["rotationY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rotY) else add(Keyframe(currentTimeMs, rotY))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy10())
            }
        }
        if (stopwatchRotZ || (nextKeyframes["rotationZ"]?.isNotEmpty() == true)) {
            nextKeyframes["rotationZ"] = (nextKeyframes["rotationZ"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, rotZ) else add(Keyframe(currentTimeMs, rotZ))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy11())
            }
        }
        if (stopwatchDepth || (nextKeyframes["depthVal"]?.isNotEmpty() == true)) {
            nextKeyframes["depthVal"] = (nextKeyframes["depthVal"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, depth) else add(Keyframe(currentTimeMs, depth))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy12())
            }
        }
        if (stopwatchCamPosX || (nextKeyframes["cameraPosX"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraPosX"] = (nextKeyframes["cameraPosX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, camX) else add(Keyframe(currentTimeMs, camX))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy13())
            }
        }
        if (stopwatchCamPosY || (nextKeyframes["cameraPosY"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraPosY"] = (nextKeyframes["cameraPosY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, camY) else add(Keyframe(currentTimeMs, camY))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy14())
            }
        }
        if (stopwatchCamPosZ || (nextKeyframes["cameraPosZ"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraPosZ"] = (nextKeyframes["cameraPosZ"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, camZ) else add(Keyframe(currentTimeMs, camZ))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy15())
            }
        }
        if (stopwatchCamRotX || (nextKeyframes["cameraRotX"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraRotX"] = (nextKeyframes["cameraRotX"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                // Camera rotation, field of view, focus distance and aperture blur take their
                // values from the state holders, not from parameters.
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraRotXState.floatValue) else add(Keyframe(currentTimeMs, cameraRotXState.floatValue))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy16())
            }
        }
        if (stopwatchCamRotY || (nextKeyframes["cameraRotY"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraRotY"] = (nextKeyframes["cameraRotY"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraRotYState.floatValue) else add(Keyframe(currentTimeMs, cameraRotYState.floatValue))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy17())
            }
        }
        if (stopwatchCamRotZ || (nextKeyframes["cameraRotZ"]?.isNotEmpty() == true)) {
            nextKeyframes["cameraRotZ"] = (nextKeyframes["cameraRotZ"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraRotZState.floatValue) else add(Keyframe(currentTimeMs, cameraRotZState.floatValue))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy18())
            }
        }
        if (stopwatchFov || (nextKeyframes["fovVal"]?.isNotEmpty() == true)) {
            nextKeyframes["fovVal"] = (nextKeyframes["fovVal"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraFovState.floatValue) else add(Keyframe(currentTimeMs, cameraFovState.floatValue))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy19())
            }
        }
        if (stopwatchFocusDistance || (nextKeyframes["focusDistance"]?.isNotEmpty() == true)) {
            nextKeyframes["focusDistance"] = (nextKeyframes["focusDistance"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraFocusDistanceState.floatValue) else add(Keyframe(currentTimeMs, cameraFocusDistanceState.floatValue))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy20())
            }
        }
        if (stopwatchApertureBlur || (nextKeyframes["apertureBlur"]?.isNotEmpty() == true)) {
            nextKeyframes["apertureBlur"] = (nextKeyframes["apertureBlur"] ?: emptyList()).toMutableList().apply {
                val i = indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50L }
                if (i != -1) this[i] = Keyframe(this[i].timeMs, cameraApertureBlurState.floatValue) else add(Keyframe(currentTimeMs, cameraApertureBlurState.floatValue))
                if (size > 1) sortWith(EditorScreenStateUpdateSelectedLayerTransformSortBy21())
            }
        }

        // 2. APPLY TO SELECTED LAYER(S)
        // Propagate the new static values and animation data back into the tree.
        val idsToUpdate = if (isMultiSelectModeState.value && selectedLayerIds.size > 1) {
            selectedLayerIds.toList()
        } else {
            listOf(layerId)
        }

        // Changes go into a local copy and reach layers once at the end, so each id sees the
        // earlier updates and observers see a single replacement.
        var nextLayers = layers.toList()
        idsToUpdate.forEach { id ->
            val layerToUpdate = findNestedComposition(nextLayers, id) ?: return@forEach

            // Duration follows speed. With a panel open and a baseline recorded, 4000 ms recorded
            // at speed 1 becomes 2000 ms at speed 2. Otherwise the layer's own numbers are used,
            // so 3000 ms at speed 1.5 becomes 1500 ms at speed 3, and an unchanged speed keeps the
            // duration. Any result below 100 ms becomes 100.
            var newDurationMs = layerToUpdate.durationMs
            val originalSpeed = layerToUpdate.speed
            
            if ((showSpeedPanel || showTransformPanel) && initialDurationVal > 0L && initialSpeedVal > 0f && sp > 0f) {
                newDurationMs = (initialDurationVal * initialSpeedVal / sp).toLong().coerceAtLeast(100L)
            } else if (sp > 0f && originalSpeed > 0f) {
                newDurationMs = (layerToUpdate.durationMs * originalSpeed / sp).toLong().coerceAtLeast(100L)
            }

            // Every updated layer receives the same static values and the same keyframe map. A
            // layer is marked 3D when is3D is set, when depth or any of the three rotations is
            // non-zero, or when any of those four has a track.
            val updated = layerToUpdate.copy(
                anchorX = aX,
                anchorY = aY,
                posX = pX,
                posY = pY,
                scale = s,
                rotationAngle = rot,
                rotationX = rotX,
                rotationY = rotY,
                rotationZ = rotZ,
                depthVal = depth,
                is3DLayer = is3D || depth != 0f || rotX != 0f || rotY != 0f || rotZ != 0f ||
                          nextKeyframes.containsKey("rotationX") || 
                          nextKeyframes.containsKey("rotationY") ||
                          nextKeyframes.containsKey("rotationZ") ||
                          nextKeyframes.containsKey("depthVal"),
                opacityVal = op,
                speed = sp,
                keyframes = nextKeyframes,
                durationMs = newDurationMs
            )
            // Each id is replaced wherever it sits in the tree; an id that is not found is
            // skipped.
            nextLayers = updateLayerInTree(nextLayers, id) { updated }
        }
        
        layers.clear()
        layers.addAll(nextLayers)
    }

    /**
     * Brings the panel state in line with the selected layer at the playhead. The 3D and camera
     * holders change only when their track has keyframes. Camera updates also go to NativeEngine
     * at once, and each call carries all current values of its group, so after the three position
     * tracks the engine holds the final position. Effect keys with keyframes are written into
     * layerEffectParams under the layer id and key, for example "L1_contrast".
     */
    fun updateStateForCurrentTime() {
        val layer = selectedLayer ?: return
        val kfMap = layer.keyframes

        // Rotation X
        kfMap["rotationX"]?.let { list ->
            if (list.isNotEmpty()) {
                rotationXState.floatValue = interpolateValue(currentTimeMs, list, layer.rotationX)
            }
        }
        // Rotation Y
        kfMap["rotationY"]?.let { list ->
            if (list.isNotEmpty()) {
                rotationYState.floatValue = interpolateValue(currentTimeMs, list, layer.rotationY)
            }
        }
        // Rotation Z
        kfMap["rotationZ"]?.let { list ->
            if (list.isNotEmpty()) {
                rotationZState.floatValue = interpolateValue(currentTimeMs, list, layer.rotationZ)
            }
        }
        // Depth Val
        kfMap["depthVal"]?.let { list ->
            if (list.isNotEmpty()) {
                depthValState.floatValue = interpolateValue(currentTimeMs, list, layer.depthVal)
            }
        }
        // Camera Pos X
        kfMap["cameraPosX"]?.let { list ->
            if (list.isNotEmpty()) {
                // Camera tracks fall back to the holder's current value, not to a layer field.
                cameraPosXState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraPosXState.floatValue)
                NativeEngine.nativeSetSceneCameraPosition(
                        cameraPosXState.floatValue,
                        cameraPosYState.floatValue,
                        cameraPosZState.floatValue
                )
            }
        }
        // Camera Pos Y
        kfMap["cameraPosY"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraPosYState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraPosYState.floatValue)
                NativeEngine.nativeSetSceneCameraPosition(
                        cameraPosXState.floatValue,
                        cameraPosYState.floatValue,
                        cameraPosZState.floatValue
                )
            }
        }
        // Camera Pos Z
        kfMap["cameraPosZ"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraPosZState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraPosZState.floatValue)
                NativeEngine.nativeSetSceneCameraPosition(
                        cameraPosXState.floatValue,
                        cameraPosYState.floatValue,
                        cameraPosZState.floatValue
                )
            }
        }
        // Camera Rot X
        kfMap["cameraRotX"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraRotXState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraRotXState.floatValue)
                NativeEngine.nativeSetSceneCameraRotation(
                        cameraRotXState.floatValue,
                        cameraRotYState.floatValue,
                        cameraRotZState.floatValue
                )
            }
        }
        // Camera Rot Y
        kfMap["cameraRotY"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraRotYState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraRotYState.floatValue)
                NativeEngine.nativeSetSceneCameraRotation(
                        cameraRotXState.floatValue,
                        cameraRotYState.floatValue,
                        cameraRotZState.floatValue
                )
            }
        }
        // Camera Rot Z
        kfMap["cameraRotZ"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraRotZState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraRotZState.floatValue)
                NativeEngine.nativeSetSceneCameraRotation(
                        cameraRotXState.floatValue,
                        cameraRotYState.floatValue,
                        cameraRotZState.floatValue
                )
            }
        }
        // Fov
        kfMap["fovVal"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraFovState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraFovState.floatValue)
                // Field of view goes to nativeSetCamera3DFov, while focus distance and aperture
                // blur always travel together to nativeSetCamera3DDoF.
                NativeEngine.nativeSetCamera3DFov(cameraFovState.floatValue)
            }
        }
        // Focus Distance
        kfMap["focusDistance"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraFocusDistanceState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraFocusDistanceState.floatValue)
                NativeEngine.nativeSetCamera3DDoF(
                        cameraFocusDistanceState.floatValue,
                        cameraApertureBlurState.floatValue
                )
            }
        }
        // Aperture Blur
        kfMap["apertureBlur"]?.let { list ->
            if (list.isNotEmpty()) {
                cameraApertureBlurState.floatValue =
                        interpolateValue(currentTimeMs, list, cameraApertureBlurState.floatValue)
                NativeEngine.nativeSetCamera3DDoF(
                        cameraFocusDistanceState.floatValue,
                        cameraApertureBlurState.floatValue
                )
            }
        }

        // Audio properties
        kfMap["volume"]?.let { list ->
            if (list.isNotEmpty()) volumeVal = interpolateValue(currentTimeMs, list, layer.volume)
            else volumeVal = layer.volume
        }
                ?: run { volumeVal = layer.volume }
        // Unlike the 3D holders, volume and pan return to the layer's static value when the track
        // is absent or empty.
        kfMap["pan"]?.let { list ->
            if (list.isNotEmpty()) panVal = interpolateValue(currentTimeMs, list, layer.pan)
            else panVal = layer.pan
        }
                ?: run { panVal = layer.pan }
        kfMap["fadeInMs"]?.let { list ->
            if (list.isNotEmpty())
                    // Fades are interpolated as floats and truncated with toLong, so 250.7 ms
                    // becomes 250.
                    fadeInMsVal =
                            interpolateValue(currentTimeMs, list, layer.fadeInMs.toFloat()).toLong()
            else fadeInMsVal = layer.fadeInMs
        }
                ?: run { fadeInMsVal = layer.fadeInMs }
        kfMap["fadeOutMs"]?.let { list ->
            if (list.isNotEmpty())
                    fadeOutMsVal =
                            interpolateValue(currentTimeMs, list, layer.fadeOutMs.toFloat())
                                    .toLong()
            else fadeOutMsVal = layer.fadeOutMs
        }
                ?: run { fadeOutMsVal = layer.fadeOutMs }

        // Video Effect properties animation
        val effectsKeys =
                listOf(
                        "filterIntensity",
                        "temperature",
                        "brightness",
                        "contrast",
                        "saturation",
                        "exposure",
                        "highlights",
                        "shadows",
                        "whites",
                        "blacks",
                        "sharpen",
                        "tint"
                )
        // Each listed effect key that has keyframes is written into layerEffectParams; a key
        // without a track leaves its stored parameter as it is.
        for (key in effectsKeys) {
            kfMap[key]?.let { list ->
                if (list.isNotEmpty()) {
                    val defaultVal =
                            when (key) {
                                "contrast", "saturation", "filterIntensity" -> 1f
                                else -> 0f
                            }
                    val v = interpolateValue(currentTimeMs, list, defaultVal)
                    layerEffectParams["${layer.id}_$key"] = v
                }
            }
        }
    }

    /**
     * Sets the selected layer's volume, pan and fades to the given values. For each of those four
     * whose track already has keyframes, it also records the value at the playhead using the 50 ms
     * window; a property without keyframes never gets one here. With volume keyframes at 0 and
     * 2000, a playhead at 2040 and vol 0.8, the keyframe at 2000 becomes 0.8. No history entry is
     * made.
     */
    fun updateSelectedLayerAudio(
            vol: Float = volumeVal,
            p: Float = panVal,
            fadeI: Long = fadeInMsVal,
            fadeO: Long = fadeOutMsVal
    ) {
        val id = selectedLayerId ?: return
        val layer = selectedLayer ?: return

        val copyKF = layer.keyframes.toMutableMap()
        // Only properties that already have keyframes get a keyframe at the current time
        fun updatePropKf(key: String, value: Float) {
            val kfs = copyKF[key]?.toMutableList() ?: mutableListOf()
            if (kfs.isNotEmpty()) {
                val existingIdx = kfs.indexOfFirst { kotlin.math.abs(it.timeMs - currentTimeMs) <= 50 }
                if (existingIdx != -1) {
                    kfs[existingIdx] = Keyframe(kfs[existingIdx].timeMs, value)
                } else {
                    kfs.add(Keyframe(currentTimeMs, value))
                }
                if (kfs.size > 1) kfs.sortBy { it.timeMs }
                copyKF[key] = kfs
            }
        }
        updatePropKf("volume", vol)
        updatePropKf("pan", p)
        updatePropKf("fadeInMs", fadeI.toFloat())
        updatePropKf("fadeOutMs", fadeO.toFloat())

        val updatedList =
                updateLayerInTree(layers, id) {
                    it.copy(
                            keyframes = copyKF,
                            volume = vol,
                            pan = p,
                            fadeInMs = fadeI,
                            fadeOutMs = fadeO
                    )
                }
        layers.clear()
        layers.addAll(updatedList)
    }

    /**
     * Worked out again on each read, and it reads activeTabIdState, so composables that read it
     * follow tab changes. At root it is the live layers list itself.
     */
    val activeLayersList: List<TimelineLayer>
        get() = getActiveLayersList(layers, activeTabIdState)

    /**
     * At root, only a top-level layer with the same id is replaced in place, and an unknown id is
     * ignored. Inside a composition, the id is matched anywhere in the tree.
     */
    fun updateActiveLayer(updated: TimelineLayer) {
        if (activeTabId == "root") {
            val idx = layers.indexOfFirst { it.id == updated.id }
            if (idx != -1) layers[idx] = updated
        } else {
            val updatedList = updateLayerInTree(layers, updated.id) { updated }
            layers.clear()
            layers.addAll(updatedList)
        }
    }

    fun addActiveLayersBatch(newLayers: List<TimelineLayer>) {
        // Appends to the end of the active composition's layers without making a history entry or
        // changing the selection; an empty list changes nothing.
        if (newLayers.isEmpty()) return
        if (activeTabId == "root") {
            layers.addAll(newLayers)
        } else {
            val updatedList =
                    updateLayerInTree(layers, activeTabId) { comp ->
                        comp.copy(nestedLayers = comp.nestedLayers + newLayers)
                    }
            layers.clear()
            layers.addAll(updatedList)
        }
    }

    fun addActiveLayer(newLayer: TimelineLayer) {
        // A negative trackIndex means the next free track: with tracks 0, 1 and 3 the layer gets
        // 4, and with no layers it gets 0. An index of zero or above is kept.
        val maxTrackIndex = activeLayersList.maxOfOrNull { it.trackIndex } ?: -1
        val finalLayer =
                if (newLayer.trackIndex < 0) newLayer.copy(trackIndex = maxTrackIndex + 1)
                else newLayer
        addActiveLayersBatch(listOf(finalLayer))
    }

    val projectDurationMs: Long
        get() {
            val currentComp = activeComposition
            val currentLayers = activeLayersList

            // An active composition's own mode and custom length win over the root settings. In
            // Footage mode, layers ending at 7500 give 7500 and no layers give 1000. In the other
            // mode, a custom 30000 with layers ending at 45000 gives 45000, and a custom 500 with
            // no layers gives 1000.
            var effectiveMode = currentComp?.compositionLengthMode ?: compositionLengthMode
            var effectiveCustom = currentComp?.compositionCustomDurationMs ?: customCompositionLengthMs

            val lastLayerEnd = currentLayers.maxOfOrNull { it.startTimeMs + it.durationMs } ?: 0L

            return if (effectiveMode == "Footage") {
                lastLayerEnd.takeIf { it > 0 } ?: 1000L
            } else {
                maxOf(effectiveCustom, lastLayerEnd, 1000L)
            }
        }

    /**
     * Puts the given layers of the active composition into a new composition layer that takes the
     * place of the first of them. The new layer starts where the earliest of them starts and ends
     * where the latest ends; inside it their start times and keyframes are relative to its start.
     * Ids not in the active composition are ignored.
     */
    fun nestSelectedLayers(ids: List<String>) {
        // toNest follows the order of the active list, not the order of ids, so the first layer in
        // that list decides the slot and the trackIndex. Layers at 2000 to 5000 and 4000 to 9000
        // give a composition starting at 2000 and lasting 7000 ms, with the inner layers at 0 and
        // 2000.
        val toNest = activeLayersList.filter { it.id in ids }
        if (toNest.isEmpty()) return
        saveToHistory()

        val compStart = toNest.minOf { it.startTimeMs }
        val compEnd = toNest.maxOf { it.startTimeMs + it.durationMs }
        // Only top-level compositions are counted, so the number in the name can repeat across
        // levels; the id is built from the current time alone.
        val compCount = layers.count { it.isComposition } + 1
        val comp = TimelineLayer(
            id = "comp_${System.currentTimeMillis()}",
            name = "Nested Comp $compCount",
            color = Color(0xFFB388FF),
            durationMs = compEnd - compStart,
            startTimeMs = compStart,
            sourceDurationMs = compEnd - compStart,
            isComposition = true,
            nestedLayers = toNest.map { shiftLayerTime(it, -compStart) },
            compositionRatio = selectedRatio,
            compositionWidth = customWidthState.value.toIntOrNull() ?: 1920,
            compositionHeight = customHeightState.value.toIntOrNull() ?: 1080,
            compositionFps = selectedFps,
            compositionBgColor = compositionBgColor,
            trackIndex = toNest.first().trackIndex
        )
        // Ids are unique in the tree, so wherever the active composition sits the others are
        // removed and then the first layer is replaced by the composition (in that order, since
        // the composition holds the same ids).
        var updated = layers.toList()
        toNest.drop(1).forEach { updated = replaceLayerInTree(updated, it.id, emptyList()) }
        updated = replaceLayerInTree(updated, toNest.first().id, listOf(comp))
        layers.clear()
        layers.addAll(updated)

        selectedLayerIds.clear()
        selectedLayerIds.add(comp.id)
        selectedLayerId = comp.id
    }

    /**
     * Puts the layers of a composition of the active composition back in its place, with their
     * times made absolute again. A layer that is not a composition is left as it is.
     */
    fun unnestLayer(id: String) {
        // Only a composition that sits directly in the active composition qualifies. The inner
        // layers get the composition's start added back, so layers at 0 and 2000 inside a
        // composition at 2000 return to 2000 and 4000 and take its place. The composition's own
        // duration is not applied to them.
        val comp = activeLayersList.find { it.id == id && it.isComposition } ?: return
        saveToHistory()

        val restored = comp.nestedLayers.map { shiftLayerTime(it, comp.startTimeMs) }
        val updated = replaceLayerInTree(layers, id, restored)
        layers.clear()
        layers.addAll(updated)
        // The composition's tab is closed, and the restored layers become the selection.
        openTabs.remove(id)

        selectedLayerIds.clear()
        selectedLayerIds.addAll(restored.map { it.id })
        selectedLayerId = restored.lastOrNull()?.id
    }

    // Moves a layer and its keyframes in time by offsetMs.
    private fun shiftLayerTime(layer: TimelineLayer, offsetMs: Long): TimelineLayer = layer.copy(
        startTimeMs = layer.startTimeMs + offsetMs,
        keyframes = layer.keyframes.mapValues { (_, kfs) -> kfs.map { it.copy(timeMs = it.timeMs + offsetMs) } }
    )
}

/**
 * The layers of the active tab: "root" selects the top-level list. Any other tab id names a nested
 * composition, and if none is found the result is empty.
 */
fun getActiveLayersList(layers: List<TimelineLayer>, activeTabId: MutableState<String>): List<TimelineLayer> {
    // The tab is read from the holder on each call. An unknown tab id gives an empty list rather
    // than the root list.
    if (activeTabId.value == "root") return layers
    val comp = findNestedComposition(layers, activeTabId.value)
    return comp?.nestedLayers ?: emptyList()
}

/**
 * Keyed only on projectId: a new id builds a fresh instance, while changing savedProject or the
 * initial arguments under the same id keeps the existing instance. remember does not keep it
 * across configuration changes or process death.
 */
@Composable
fun rememberEditorScreenState(
    savedProject: ProjectItem?,
    projectId: String,
    initialRatio: String?,
    initialFps: Int?,
    initialResolution: String?,
    initialBgColorName: String?,
): EditorScreenState = remember(projectId) {
    EditorScreenState(
        savedProject = savedProject,
        projectId = projectId,
        initialRatio = initialRatio,
        initialFps = initialFps,
        initialResolution = initialResolution,
        initialBgColorName = initialBgColorName,
    )
}
