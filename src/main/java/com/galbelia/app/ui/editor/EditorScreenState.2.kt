package com.galbelia.app.ui.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineViewMode

/**
 * Holds the editor screen's UI state as Compose snapshot state, so a composable that reads a
 * property recomposes when it is written. It is a plain class, so the state lasts only as long as
 * the instance that holds it.
 */
class EditorScreenState {
    /**
     * The playhead starts at 4500 ms. That falls inside every seeded layer: L1 runs 1500–9500, L2
     * runs 3000–15000 and L3 runs 0–15000.
     */
    private val currentTimeMsState = mutableLongStateOf(4500L)
    var currentTimeMs: Long
        get() = currentTimeMsState.longValue
        set(value) { currentTimeMsState.longValue = value }

    private val isPlayingState = mutableStateOf(false)
    var isPlaying: Boolean
        get() = isPlayingState.value
        set(value) { isPlayingState.value = value }

    /**
     * The primitive Long state avoids boxing on every write. The same applies to the other
     * mutable*StateOf(primitive) fields.
     */
    private val totalDurationMsState = mutableLongStateOf(104000L) // Default 1m 44s
    var totalDurationMs: Long
        get() = totalDurationMsState.longValue
        set(value) { totalDurationMsState.longValue = value }

    /**
     * "L1" matches the id of the first seeded layer. If that layer is removed, this id and
     * activeTabId point at nothing until they are reassigned.
     */
    private val selectedLayerIdState = mutableStateOf<String?>("L1")
    /**
     * Readers never see null: no selection reads as "". Assigning "" stores null, so "" and "no
     * selection" are the same state.
     */
    var selectedLayerId: String
        get() = selectedLayerIdState.value ?: ""
        set(value) { selectedLayerIdState.value = value.ifEmpty { null } }

    private val editingLayerIdState = mutableStateOf<String?>(null)
    /**
     * This uses the same "" ↔ null mapping as selectedLayerId.
     */
    var editingLayerId: String
        get() = editingLayerIdState.value ?: ""
        set(value) { editingLayerIdState.value = value.ifEmpty { null } }

    // ── Project Management State ──────────────────────────────────────────────────
    private val showExportPlayerDialogState = mutableStateOf(false)
    var showExportPlayerDialog: Boolean
        get() = showExportPlayerDialogState.value
        set(value) { showExportPlayerDialogState.value = value }

    private val playerVideoPathState = mutableStateOf<String?>(null)
    var playerVideoPath: String?
        get() = playerVideoPathState.value
        set(value) { playerVideoPathState.value = value }

    private val compositionNameState = mutableStateOf("Composition")
    private val compositionName: String get() = compositionNameState.value

    /**
     * "Custom" is the only entry that is not a W:H pair, so code that splits on ':' must handle it
     * separately.
     */
    private val ratios = listOf("16:9", "9:16", "1:1", "4:5", "2:3", "21:9", "32:9", "Custom")
    /**
     * This starts at the same value as tempRatio and rat ("16:9"), so the panel opens matching the
     * applied ratio.
     */
    private val selectedRatioState = mutableStateOf("16:9")
    val selectedRatio: String get() = selectedRatioState.value

    private val showRatioMenuState = mutableStateOf(false)
    private val showRatioMenu: Boolean get() = showRatioMenuState.value

    /**
     * selectedFps starts at 30, which is in this list. previewFps and exportFps are separate
     * states, so changing one leaves the others as they are.
     */
    private val fpsOptions = listOf(24, 25, 30, 50, 60)
    private val selectedFpsState = mutableIntStateOf(30)
    private val selectedFps: Int get() = selectedFpsState.intValue

    private val showFpsMenuState = mutableStateOf(false)
    private val showFpsMenu: Boolean get() = showFpsMenuState.value

    // ── Composition Panel State ───────────────────────────────────────────────────
    private val initialBgColor = 0xFF02020A // Dark default background
    private val compositionBgColorState = mutableStateOf(Color(initialBgColor))
    private val compositionBgColor: Color get() = compositionBgColorState.value

    private val showBgPickerState = mutableStateOf(false)
    private val showBgPicker: Boolean get() = showBgPickerState.value

    private val showCompositionPanelState = mutableStateOf(false)
    private val showCompositionPanel: Boolean get() = showCompositionPanelState.value

    // Temporary states for editing inside panel before applying
    private val tempNameState = mutableStateOf("Composition")
    private val tempName: String get() = tempNameState.value

    private val tempRatioState = mutableStateOf("16:9")
    private val tempRatio: String get() = tempRatioState.value

    /**
     * 1920 × 1080 reduces to 16:9, which matches tempRatio. If this default or the ratio changes,
     * the other must change with it.
     */
    private val tempWidthState = mutableStateOf("1920")
    private val tempWidth: String get() = tempWidthState.value

    private val tempHeightState = mutableStateOf("1080")
    private val tempHeight: String get() = tempHeightState.value

    private val compositionLengthModeState = mutableStateOf("Default")
    private val compositionLengthMode: String get() = compositionLengthModeState.value

    private val customCompositionLengthMsState = mutableLongStateOf(10000L)
    private val customCompositionLengthMs: Long get() = customCompositionLengthMsState.longValue

    private val isLockAspectState = mutableStateOf(true)
    private val isLockAspect: Boolean get() = isLockAspectState.value

    // ── Preview Settings Dialog State ─────────────────────────────────────────────
    private val previewQualityState = mutableStateOf(1.0f)
    private val previewQuality: Float get() = previewQualityState.value

    private val previewFpsState = mutableIntStateOf(30)
    private val previewFps: Int get() = previewFpsState.intValue

    private val showMoreMenuState = mutableStateOf(false)
    private val showMoreMenu: Boolean get() = showMoreMenuState.value

    private val showPreviewSettingsState = mutableStateOf(false)
    private val showPreviewSettings: Boolean get() = showPreviewSettingsState.value

    // ── Effects & Transform Panel State ───────────────────────────────────────────
    private val showEffectsLibraryState = mutableStateOf(false)
    private val showEffectsLibrary: Boolean get() = showEffectsLibraryState.value

    private val showTransformPanelState = mutableStateOf(false)
    private val showTransformPanel: Boolean get() = showTransformPanelState.value

    private val showNullPanelState = mutableStateOf(false)
    private val showNullPanel: Boolean get() = showNullPanelState.value

    private val showThreeDPanelState = mutableStateOf(false)
    private val showThreeDPanel: Boolean get() = showThreeDPanelState.value

    private val showThreeDEnvironmentState = mutableStateOf(false)
    private val showThreeDEnvironment: Boolean get() = showThreeDEnvironmentState.value

    private val rotationXState = mutableFloatStateOf(0f)
    private val rotationX: Float get() = rotationXState.floatValue

    private val rotationYState = mutableFloatStateOf(0f)
    private val rotationY: Float get() = rotationYState.floatValue

    private val rotationZState = mutableFloatStateOf(0f)
    private val rotationZ: Float get() = rotationZState.floatValue

    private val depthValState = mutableFloatStateOf(0f)
    private val depthVal: Float get() = depthValState.floatValue

    private val cameraPosXState = mutableFloatStateOf(0f)
    private val cameraPosX: Float get() = cameraPosXState.floatValue

    private val cameraPosYState = mutableFloatStateOf(0f)
    private val cameraPosY: Float get() = cameraPosYState.floatValue

    /**
     * The camera starts 540 units along negative Z. cameraFocusDistance starts at the same
     * magnitude, 540.
     */
    private val cameraPosZState = mutableFloatStateOf(-540f) // Default starting point offset from screen center
    private val cameraPosZ: Float get() = cameraPosZState.floatValue

    private val cameraRotXState = mutableFloatStateOf(0f)
    private val cameraRotX: Float get() = cameraRotXState.floatValue

    private val cameraRotYState = mutableFloatStateOf(0f)
    private val cameraRotY: Float get() = cameraRotYState.floatValue

    private val cameraRotZState = mutableFloatStateOf(0f)
    private val cameraRotZ: Float get() = cameraRotZState.floatValue

    private val cameraFovState = mutableFloatStateOf(50f)
    private val cameraFov: Float get() = cameraFovState.floatValue

    private val cameraFocusDistanceState = mutableFloatStateOf(540f)
    private val cameraFocusDistance: Float get() = cameraFocusDistanceState.floatValue

    private val cameraApertureBlurState = mutableFloatStateOf(0f)
    private val cameraApertureBlur: Float get() = cameraApertureBlurState.floatValue

    private val cameraOrbitXState = mutableFloatStateOf(0f)
    private val cameraOrbitX: Float get() = cameraOrbitXState.floatValue

    private val cameraOrbitYState = mutableFloatStateOf(0f)
    private val cameraOrbitY: Float get() = cameraOrbitYState.floatValue

    private val activeViewNameState = mutableStateOf("Top")
    private val activeViewName: String get() = activeViewNameState.value

    private val showThreeDGridState = mutableStateOf(true)
    private val showThreeDGrid: Boolean get() = showThreeDGridState.value

    // Whether the selected layer is 3D
    private val is3DLayerState = mutableStateOf(false)
    private val is3DLayer: Boolean get() = is3DLayerState.value

    // ── Effect Controls & Library Modeless Panels ─────────────────────────────
    private val showEffectControlsPanelState = mutableStateOf(false)
    private val showEffectControlsPanel: Boolean get() = showEffectControlsPanelState.value

    /**
     * A null value means nothing has been copied.
     */
    private val effectClipboardState = mutableStateOf<EffectClipboardData?>(null)
    private val effectClipboard: EffectClipboardData? get() = effectClipboardState.value

    // ── Effect Panels state ────────────────────────────────────────────────────
    private val showPluginPanelState = mutableStateOf(false)
    private val showPluginPanel: Boolean get() = showPluginPanelState.value

    private val showSpeedPanelState = mutableStateOf(false)
    private val showSpeedPanel: Boolean get() = showSpeedPanelState.value

    private val showProxyPanelState = mutableStateOf(false)
    private val showProxyPanel: Boolean get() = showProxyPanelState.value

    // ── Curve & Transition Panel state ─────────────────────────────────────────
    private val showSpeedGraphCurveState = mutableStateOf(false)
    private val showFlowCurvePanelState = mutableStateOf(false)
    private val showTransitionPanelState = mutableStateOf(false)

    private val showAudioPanelState = mutableStateOf(false)
    private val showAudioPanel: Boolean get() = showAudioPanelState.value

    private val audioActivePropertyState = mutableStateOf("LEVELS")
    private val audioActiveProperty: String get() = audioActivePropertyState.value

    private val showFilterPanelState = mutableStateOf(false)
    private val showFilterPanel: Boolean get() = showFilterPanelState.value

    private val filterActivePropertyState = mutableStateOf("FILTERS")
    private val filterActiveProperty: String get() = filterActivePropertyState.value

    private val isPickerActiveState = mutableStateOf(false)
    private val isPickerActive: Boolean get() = isPickerActiveState.value

    private val filterPanelTabState = mutableStateOf("FILTERS")
    private val filterPanelTab: String get() = filterPanelTabState.value

    private val showCaptionPanelState = mutableStateOf(false)
    private val showCaptionPanel: Boolean get() = showCaptionPanelState.value

    private val showTextPanelState = mutableStateOf(false)
    private val showTextPanel: Boolean get() = showTextPanelState.value

    private val volumeValState = mutableStateOf(0f)
    private val volumeVal: Float get() = volumeValState.value

    private val panValState = mutableStateOf(0f)
    private val panVal: Float get() = panValState.value

    private val fadeInMsValState = mutableLongStateOf(0L)
    private val fadeInMsVal: Long get() = fadeInMsValState.longValue

    private val fadeOutMsValState = mutableLongStateOf(0L)
    private val fadeOutMsVal: Long get() = fadeOutMsValState.longValue

    // ── Position / active tool state ─────────────────────────────────────────────
    private val activeToolState = mutableStateOf("Select")
    private val activeTool: String get() = activeToolState.value

    private val selectedTransitionOutgoingLayerIdState = mutableStateOf<String?>(null)
    private val selectedTransitionOutgoingLayerId: String? get() = selectedTransitionOutgoingLayerIdState.value

    private val activeDragItemIdState = mutableStateOf<String?>(null)
    private val activeDragItemId: String? get() = activeDragItemIdState.value

    private val activeDragNonSnappedStartMsState = mutableLongStateOf(0L)
    private val activeDragNonSnappedStartMs: Long get() = activeDragNonSnappedStartMsState.longValue

    // ── Default resolution ────────────────────────────────────────────────────
    private val rat = "16:9"
    /**
     * The separator is the multiplication sign '×' (U+00D7), not the letter 'x'. Splitting on "x"
     * finds no separator.
     */
    private val res = "1920×1080"
    private val initW = "1920"
    private val initH = "1080"

    /**
     * This seeds from initW/initH so a custom size starts at the 1920 × 1080 default.
     */
    private val customWidthState = mutableStateOf(initW)
    private val customWidth: String get() = customWidthState.value

    private val customHeightState = mutableStateOf(initH)
    private val customHeight: String get() = customHeightState.value

    /**
     * Layer ids must stay unique. selectedLayerId, activeTabId, openTabs and the selected-id lists
     * all refer to layers only by id.
     */
    private val layers = mutableStateListOf(
        TimelineLayer(
            id = "L1",
            name = "Studio FPV",
            color = Neon,
            iconChar = "v",
            emoji = "🚁",
            startMs = 1500L,
            durationMs = 8000L,
            videoPath = "drone_fly_demo",
            isAdjustment = false
        ),
        TimelineLayer(
            id = "L2",
            name = "Trailer Reel",
            color = Electric,
            iconChar = "a",
            emoji = "🎞️",
            startMs = 3000L,
            durationMs = 12000L,
            videoPath = "cinematic_reel_slowmo",
            isAdjustment = false
        ),
        TimelineLayer(
            id = "L3",
            name = "Neon Glow Ambient",
            color = Warn,
            iconChar = "a",
            emoji = "🎧",
            startMs = 0L,
            durationMs = 15000L,
            videoPath = "neon_ambient_loop",
            isAdjustment = false
        ),
    )

    /**
     * Each entry is a whole-timeline snapshot. Push a copy such as layers.toList(), because
     * pushing the live layers list would make the entry change along with later edits.
     */
    private val undoStack = mutableStateListOf<List<TimelineLayer>>()
    private val redoStack = mutableStateListOf<List<TimelineLayer>>()

    /**
     * This starts as the only entry in openTabs, so the active tab is one of the open tabs.
     */
    private val activeTabIdState = mutableStateOf("L1")
    private val activeTabId: String get() = activeTabIdState.value

    private val openTabs = mutableStateListOf("L1")
    /**
     * A state list allows duplicates, so check contains() before adding an id.
     */
    private val selectedLayerIds = mutableStateListOf<String>()
    private val selectedTransitionOutgoingLayerIds = mutableStateListOf<String>()
    private val isMultiSelectModeState = mutableStateOf(false)
    private val isMultiSelectMode: Boolean get() = isMultiSelectModeState.value
    // ── Tab ViewModes state ──────────────────────────────────────────────────────
    // In-memory persistence of active view modes keyed by composition/tab ID
    private val tabViewModes = mutableStateMapOf<String, TimelineViewMode>()

    private val showExportDialogState = mutableStateOf(false)
    private val showExportDialog: Boolean get() = showExportDialogState.value

    private val selectedResolutionState = mutableStateOf("1080P")
    private val selectedResolution: String get() = selectedResolutionState.value

    private val exportFpsState = mutableIntStateOf(30)
    private val exportFps: Int get() = exportFpsState.intValue

    private val selectedQualityState = mutableStateOf("High")
    private val selectedQuality: String get() = selectedQualityState.value

    private val isExportActiveState = mutableStateOf(false)
    private val isExportActive: Boolean get() = isExportActiveState.value

    private val exportProgressState = mutableIntStateOf(0)
    private val exportProgress: Int get() = exportProgressState.intValue

    /**
     * An error is held separately in exportError, where null means no error.
     */
    private val exportStatusState = mutableStateOf("")
    private val exportStatus: String get() = exportStatusState.value

    private val exportOutputPathState = mutableStateOf("")
    private val exportOutputPath: String get() = exportOutputPathState.value

    private val exportErrorState = mutableStateOf<String?>(null)
    private val exportError: String? get() = exportErrorState.value

    private val selectedFormatState = mutableStateOf("MP4 - H.264")
    private val selectedFormat: String get() = selectedFormatState.value

    private val formatDropdownExpandedState = mutableStateOf(false)
    private val formatDropdownExpanded: Boolean get() = formatDropdownExpandedState.value

    private val customBitrateMbpsState = mutableFloatStateOf(4.5f)
    private val customBitrateMbps: Float get() = customBitrateMbpsState.floatValue

    private val isTimelineCollapsedState = mutableStateOf(false)
    private val isTimelineCollapsed: Boolean get() = isTimelineCollapsedState.value

    private val isPlayheadLockedState = mutableStateOf(false)
    private var isPlayheadLocked: Boolean
        get() = isPlayheadLockedState.value
        set(value) { isPlayheadLockedState.value = value }

    private val zoomLevelDpState = mutableStateOf(2.dp)
    private var zoomLevelDp: Dp
        get() = zoomLevelDpState.value
        set(value) { zoomLevelDpState.value = value }

    private val trackHeightDpState = mutableStateOf(72.dp)
    private var trackHeightDp: Dp
        get() = trackHeightDpState.value
        set(value) { trackHeightDpState.value = value }

    private val hasInitializedZoomState = mutableStateOf(false)
    private var hasInitializedZoom: Boolean
        get() = hasInitializedZoomState.value
        set(value) { hasInitializedZoomState.value = value }

    /**
     * This is created directly rather than through rememberScrollState, so its position lasts
     * exactly as long as this instance. It starts at 0 px.
     */
    private val timelineScrollState = ScrollState(0) // Shared timeline scroll state

    private val showColorPickerState = mutableStateOf(false)
    private val showColorPicker: Boolean get() = showColorPickerState.value

    private val showFootageImportPickerState = mutableStateOf(false)
    private val showFootageImportPicker: Boolean get() = showFootageImportPickerState.value

    private val pendingLayerTypeState = mutableStateOf<String?>(null)
    private var pendingLayerType: String?
        get() = pendingLayerTypeState.value
        set(value) { pendingLayerTypeState.value = value }

    // Effect Dragging State
    private val draggedEffectNameState = mutableStateOf<String?>(null)
    private val draggedEffectName: String? get() = draggedEffectNameState.value

    private val dragPositionState = mutableStateOf(Offset.Zero)
    private val dragPosition: Offset get() = dragPositionState.value

    private val isDraggingEffectState = mutableStateOf(false)
    private val isDraggingEffect: Boolean get() = isDraggingEffectState.value

    private val previewingEffectNameState = mutableStateOf<String?>(null)
    private val previewingEffectName: String? get() = previewingEffectNameState.value

    /**
     * Keys are effect names matched exactly, case included. A lookup with different casing finds
     * no value.
     */
    private val layerEffectParams = mutableStateMapOf<String, Float>().apply {
        // Initial values
        put("Blur", 45f)
        put("Brightness", 65f)
        put("Saturation", 28f)
    }
    // Effects disabled per layer
    private val layerDisabledEffects = mutableStateMapOf<String, Boolean>()

    // Index of the expanded effect card, -1 when none is expanded
    private val expandedEffectIndexState = mutableIntStateOf(-1)

    private val effectContrastState = mutableStateOf(0f)
    private val effectSaturationState = mutableStateOf(0f)
    private val effectBlurState = mutableStateOf(0f)
    private val effectBrightnessState = mutableStateOf(0f)
    private val activeEffectPropertyState = mutableStateOf<String?>(null)

    // ── Transform state ───────────────────────────────────────────────────────
    private val anchorXState = mutableStateOf(0f)
    private val anchorYState = mutableStateOf(0f)
    private val posXState = mutableStateOf(0f)
    private val posYState = mutableStateOf(0f)
    /**
     * Scale and opacity start at 100 while speed starts at 1. The transform values do not share
     * one neutral value, so resetting them all to 0 or 1 would be wrong for some.
     */
    private val scaleState = mutableStateOf(100f)
    private val rotationAngleState = mutableStateOf(0f)
    private val opacityValState = mutableStateOf(100f)
    private val speedValState = mutableStateOf(1f)
    private val initialSpeedValState = mutableStateOf(1f)
    private val initialDurationValState = mutableLongStateOf(0L)

    // Keyframe stopwatches per animatable property
    private val stopwatchAnchorXState = mutableStateOf(false)
    private val stopwatchAnchorYState = mutableStateOf(false)
    private val stopwatchPosXState = mutableStateOf(false)
    private val stopwatchPosYState = mutableStateOf(false)
    private val stopwatchScaleState = mutableStateOf(false)
    private val stopwatchRotState = mutableStateOf(false)
    private val stopwatchOpacityState = mutableStateOf(false)
    private val stopwatchSpeedState = mutableStateOf(false)
    private val stopwatchRotXState = mutableStateOf(false)
    private val stopwatchRotYState = mutableStateOf(false)
    private val stopwatchRotZState = mutableStateOf(false)
    private val stopwatchDepthState = mutableStateOf(false)
    private val stopwatchCamPosXState = mutableStateOf(false)
    private val stopwatchCamPosYState = mutableStateOf(false)
    private val stopwatchCamPosZState = mutableStateOf(false)
    private val stopwatchCamRotXState = mutableStateOf(false)
    private val stopwatchCamRotYState = mutableStateOf(false)
    private val stopwatchCamRotZState = mutableStateOf(false)
    private val stopwatchFovState = mutableStateOf(false)
    private val stopwatchFocusDistanceState = mutableStateOf(false)
    private val stopwatchApertureBlurState = mutableStateOf(false)

    private val activePropertyState = mutableStateOf<String?>(null)
    private val threeDActivePropertyState = mutableStateOf<String?>(null)
    private val wheelOffsetState = mutableStateOf(0f)
    private val showKeyframeMoveAreaState = mutableStateOf(false)
    private val showSafeMarginsState = mutableStateOf(false)
    private val isExitingState = mutableStateOf(false)
}
