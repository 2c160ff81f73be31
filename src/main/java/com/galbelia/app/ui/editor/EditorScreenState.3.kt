package com.galbelia.app.ui.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.ProjectItem
import com.galbelia.app.data.ProjectStore
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineViewMode

/**
 * Editor UI state held as Compose snapshot state. When a saved project is given, its name, ratio,
 * layers, camera position, orbit and view name win over the initial* arguments.
 */
class EditorScreenState(
    savedProject: ProjectItem?,
    projectId: String,
    initialRatio: String?,
    initialFps: Int?,
    initialResolution: String?,
    initialBgColorName: String?,
) {
    private val currentTimeMsState: MutableLongState = mutableLongStateOf(0L)
    private val isPlayingState: MutableState<Boolean> = mutableStateOf(false)

    // End of the furthest saved layer, or 0 when nothing is saved
    private val totalDurationMsState: MutableLongState = mutableLongStateOf(
        savedProject?.layers?.maxOfOrNull { it.startTimeMs + it.durationMs } ?: 0L
    )
    private val selectedLayerIdState: MutableState<String?> = mutableStateOf(null)
    private val editingLayerIdState: MutableState<String?> = mutableStateOf(null)
    private val showExportPlayerDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val playerVideoPathState: MutableState<String?> = mutableStateOf(null)

    /**
     * A saved project keeps its own name. A "New Project" or blank id gets a numbered name one
     * past the store's count, so with 3 stored projects it becomes "Untitled Project 4". Any other
     * id is used as the name.
     */
    private val compositionNameState: MutableState<String> = mutableStateOf(
        if (savedProject != null) {
            savedProject.name
        } else if (projectId == "New Project" || projectId.isBlank()) {
            "Untitled Project ${ProjectStore.projects.size + 1}"
        } else {
            projectId
        }
    )

    private val ratios: List<String> = listOf("16:9", "9:16", "1:1", "4:3", "21:9", "Custom")
    /**
     * Precedence is the saved ratio, then initialRatio, then "16:9".
     */
    private val selectedRatioState: MutableState<String> =
        mutableStateOf(savedProject?.ratio ?: initialRatio ?: "16:9")
    private val showRatioMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val fpsOptions: List<Int> = listOf(24, 30, 60)
    /**
     * Frame rate comes only from initialFps, never from the saved project, with 30 as the
     * fallback.
     */
    private val selectedFpsState: MutableIntState = mutableIntStateOf(initialFps ?: 30)
    private val showFpsMenuState: MutableState<Boolean> = mutableStateOf(false)

    /**
     * A null or unrecognised colour name falls back to Transparent.
     */
    private val initialBgColor: Color = when (initialBgColorName) {
        "Black" -> Color.Black
        "Dark Grey" -> Color(0xFF333333)
        "Green Screen" -> Color(0xFF00FF00)
        "Light Grey" -> Color(0xFFD3D3D3)
        else -> Color.Transparent
    }
    /**
     * A reopened saved project always starts with a transparent background. The initial colour
     * applies only to new compositions.
     */
    private val compositionBgColorState: MutableState<Color> =
        mutableStateOf(if (savedProject != null) Color.Transparent else initialBgColor)
    private val showBgPickerState: MutableState<Boolean> = mutableStateOf(false)

    private val showCompositionPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val tempNameState: MutableState<String> = mutableStateOf("")
    private val tempRatioState: MutableState<String> = mutableStateOf("")
    private val tempWidthState: MutableState<String> = mutableStateOf("")
    private val tempHeightState: MutableState<String> = mutableStateOf("")
    private val compositionLengthModeState: MutableState<String> = mutableStateOf("Footage")
    private val customCompositionLengthMsState: MutableLongState = mutableLongStateOf(30000L)
    private val isLockAspectState: MutableState<Boolean> = mutableStateOf(true)
    private val previewQualityState: MutableState<Float> = mutableStateOf(1.0f)
    private val previewFpsState: MutableIntState = mutableIntStateOf(30)
    private val showMoreMenuState: MutableState<Boolean> = mutableStateOf(false)
    private val showPreviewSettingsState: MutableState<Boolean> = mutableStateOf(false)

    private val showEffectsLibraryState: MutableState<Boolean> = mutableStateOf(false)

    private val showTransformPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showNullPanelState: MutableState<Boolean> = mutableStateOf(false)

    private val showThreeDPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showThreeDEnvironmentState: MutableState<Boolean> = mutableStateOf(false)

    private val rotationXState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val rotationYState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val rotationZState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val depthValState: MutableFloatState = mutableFloatStateOf(0.0f)

    /**
     * Camera position and orbit are restored from the saved project. Rotation, field of view,
     * focus distance and aperture blur below always start at their defaults.
     */
    private val cameraPosXState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraPosX else 0.0f)
    private val cameraPosYState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraPosY else 0.0f)
    /**
     * The default Z equals the default focus distance set further down, so the two must change
     * together.
     */
    private val cameraPosZState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraPosZ else 1303.676f)
    private val cameraRotXState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraRotYState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraRotZState: MutableFloatState = mutableFloatStateOf(0.0f)
    private val cameraFovState: MutableFloatState = mutableFloatStateOf(45.0f)
    private val cameraFocusDistanceState: MutableFloatState = mutableFloatStateOf(1303.676f)
    private val cameraApertureBlurState: MutableFloatState = mutableFloatStateOf(0.0f)

    private val cameraOrbitXState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraOrbitX else 0.0f)
    private val cameraOrbitYState: MutableFloatState =
        mutableFloatStateOf(if (savedProject != null) savedProject.cameraOrbitY else 0.0f)
    /**
     * The saved view name is kept, otherwise "Active Camera".
     */
    private val activeViewNameState: MutableState<String> =
        mutableStateOf(savedProject?.activeViewName ?: "Active Camera")

    private val showThreeDGridState: MutableState<Boolean> = mutableStateOf(false)

    private val is3DLayerState: MutableState<Boolean> = mutableStateOf(false)

    private val showEffectControlsPanelState: MutableState<Boolean> = mutableStateOf(false)

    private val effectClipboardState: MutableState<EffectClipboardData?> = mutableStateOf(null)

    private val showPluginPanelState: MutableState<Boolean> = mutableStateOf(false)

    private val showSpeedPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showProxyPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val showSpeedGraphCurveState: MutableState<Boolean> = mutableStateOf(false)
    private val showFlowCurvePanelState: MutableState<Boolean> = mutableStateOf(false)

    private val showTransitionPanelState: MutableState<Boolean> = mutableStateOf(false)

    private val showAudioPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val audioActivePropertyState: MutableState<String> = mutableStateOf("volume")

    private val showFilterPanelState: MutableState<Boolean> = mutableStateOf(false)
    private val filterActivePropertyState: MutableState<String> = mutableStateOf("temperature")
    private val isPickerActiveState: MutableState<Boolean> = mutableStateOf(false)
    private val filterPanelTabState: MutableState<String> = mutableStateOf("Filters")

    private val showCaptionPanelState: MutableState<Boolean> = mutableStateOf(false)

    private val showTextPanelState: MutableState<Boolean> = mutableStateOf(false)

    private val volumeValState: MutableState<Float> = mutableStateOf(1.0f)
    private val panValState: MutableState<Float> = mutableStateOf(0.0f)
    private val fadeInMsValState: MutableLongState = mutableLongStateOf(0L)
    private val fadeOutMsValState: MutableLongState = mutableLongStateOf(0L)

    private val activeToolState: MutableState<String> = mutableStateOf("Selection")
    private val selectedTransitionOutgoingLayerIdState: MutableState<String?> = mutableStateOf(null)
    private val activeDragItemIdState: MutableState<String?> = mutableStateOf(null)
    private val activeDragNonSnappedStartMsState: MutableLongState = mutableLongStateOf(0L)

    /**
     * The ratio is read once here. Later ratio changes do not recompute initW or initH.
     */
    private val rat: String = selectedRatioState.value
    private val res: String = initialResolution ?: "1080p"

    // Default pixel size for the initial resolution and aspect ratio
    private val initW: String = when (res) {
        "4K" -> if (rat == "9:16" || rat == "1:1") "2160" else "3840"
        "720p" -> if (rat == "9:16" || rat == "1:1") "720" else "1280"
        "360p" -> if (rat == "9:16" || rat == "1:1") "360" else "640"
        else -> if (rat == "9:16" || rat == "1:1") "1080" else "1920"
    }
    /**
     * Only "9:16" swaps to a portrait height, while "1:1" reuses the short side for both. For 720p
     * that gives 720x1280 for 9:16, 720x720 for 1:1 and 1280x720 for 16:9, 4:3, 21:9 or Custom.
     * Any resolution other than 4K, 720p and 360p gets the 1080p sizes.
     */
    private val initH: String = when (res) {
        "4K" -> if (rat == "9:16") "3840" else "2160"
        "720p" -> if (rat == "9:16") "1280" else "720"
        "360p" -> if (rat == "9:16") "640" else "360"
        else -> if (rat == "9:16") "1920" else "1080"
    }

    /**
     * Custom dimensions are held as strings and seeded from the computed defaults.
     */
    private val customWidthState: MutableState<String> = mutableStateOf(initW)
    private val customHeightState: MutableState<String> = mutableStateOf(initH)
    /**
     * Saved layers are added in their stored order. With no saved project the list starts empty.
     */
    private val layers: SnapshotStateList<TimelineLayer> = mutableStateListOf<TimelineLayer>().apply {
        if (savedProject != null) {
            addAll(savedProject.layers)
        }
    }
    /**
     * Each undo or redo entry is a whole list of layers rather than a single change.
     */
    private val undoStack: SnapshotStateList<List<TimelineLayer>> = mutableStateListOf()
    private val redoStack: SnapshotStateList<List<TimelineLayer>> = mutableStateListOf()
    private val activeTabIdState: MutableState<String> = mutableStateOf("root")
    /**
     * "root" is open from the start and has TRACK_VIEW as its mode in tabViewModes. The same id is
     * used in activeTabIdState, openTabs and tabViewModes, so those three must stay in step.
     */
    private val openTabs: SnapshotStateList<String> = mutableStateListOf("root")
    private val selectedLayerIds: SnapshotStateList<String> = mutableStateListOf()
    private val selectedTransitionOutgoingLayerIds: SnapshotStateList<String> = mutableStateListOf()
    private val isMultiSelectModeState: MutableState<Boolean> = mutableStateOf(false)
    private val tabViewModes: SnapshotStateMap<String, TimelineViewMode> =
        mutableStateMapOf("root" to TimelineViewMode.TRACK_VIEW)

    private val showExportDialogState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Export resolution and frame rate start at fixed defaults and do not follow initialResolution
     * or initialFps.
     */
    private val selectedResolutionState: MutableState<String> = mutableStateOf("1080p")
    private val exportFpsState: MutableIntState = mutableIntStateOf(30)
    private val selectedQualityState: MutableState<String> = mutableStateOf("High")
    private val isExportActiveState: MutableState<Boolean> = mutableStateOf(false)

    init {
        exportProgressState = mutableIntStateOf(0)
        exportStatusState = mutableStateOf("")
        exportOutputPathState = mutableStateOf("")
        exportErrorState = mutableStateOf(null)
        selectedFormatState = mutableStateOf("MP4 (H.264 Video + Audio)")
        formatDropdownExpandedState = mutableStateOf(false)
        customBitrateMbpsState = mutableFloatStateOf(10.0f)

        isTimelineCollapsedState = mutableStateOf(false)
        isPlayheadLockedState = mutableStateOf(false)
        zoomLevelDpState = mutableStateOf(50.dp)
        trackHeightDpState = mutableStateOf(36.dp)
        hasInitializedZoomState = mutableStateOf(false)
        // Starts scrolled to position 0.
        timelineScrollState = ScrollState(0)

        showColorPickerState = mutableStateOf(false)
        showFootageImportPickerState = mutableStateOf(false)
        pendingLayerTypeState = mutableStateOf("")
        draggedEffectNameState = mutableStateOf(null)
        dragPositionState = mutableStateOf(Offset.Zero)
        isDraggingEffectState = mutableStateOf(false)
        previewingEffectNameState = mutableStateOf(null)

        // Rebuild effect parameters and disabled flags from the saved project's layers
        layerEffectParams = androidx.compose.runtime.mutableStateMapOf<String, Float>().apply {
            // Parameters from all layers are merged into one map by key. If two layers share a
            // key, the later layer in the list overwrites the earlier value.
            savedProject?.layers?.forEach { layer ->
                layer.effectParams.forEach { (k, v) ->
                    this[k] = v
                }
            }
        }
        // Disabled flags merge the same way as parameters, so the last layer holding a key decides
        // its value.
        layerDisabledEffects = androidx.compose.runtime.mutableStateMapOf<String, Boolean>().apply {
            savedProject?.layers?.forEach { layer ->
                layer.disabledEffects.forEach { (k, v) ->
                    this[k] = v
                }
            }
        }
        // Starts at -1, which no list index can take.
        expandedEffectIndexState = mutableIntStateOf(-1)

        effectContrastState = mutableStateOf(1.2f)
        effectSaturationState = mutableStateOf(1.3f)
        effectBlurState = mutableStateOf(10.0f)
        effectBrightnessState = mutableStateOf(0.1f)
        activeEffectPropertyState = mutableStateOf("Contrast")

        anchorXState = mutableStateOf(0.0f)
        anchorYState = mutableStateOf(0.0f)
        posXState = mutableStateOf(0.0f)
        posYState = mutableStateOf(0.0f)
        scaleState = mutableStateOf(100.0f)
        rotationAngleState = mutableStateOf(0.0f)
        opacityValState = mutableStateOf(100.0f)
        speedValState = mutableStateOf(1.0f)
        initialSpeedValState = mutableStateOf(1.0f)
        initialDurationValState = mutableLongStateOf(0L)

        stopwatchAnchorXState = mutableStateOf(false)
        stopwatchAnchorYState = mutableStateOf(false)
        stopwatchPosXState = mutableStateOf(false)
        stopwatchPosYState = mutableStateOf(false)
        stopwatchScaleState = mutableStateOf(false)
        stopwatchRotState = mutableStateOf(false)
        stopwatchOpacityState = mutableStateOf(false)
        stopwatchSpeedState = mutableStateOf(false)

        stopwatchRotXState = mutableStateOf(false)
        stopwatchRotYState = mutableStateOf(false)
        stopwatchRotZState = mutableStateOf(false)
        stopwatchDepthState = mutableStateOf(false)
        stopwatchCamPosXState = mutableStateOf(false)
        stopwatchCamPosYState = mutableStateOf(false)
        stopwatchCamPosZState = mutableStateOf(false)
        stopwatchCamRotXState = mutableStateOf(false)
        stopwatchCamRotYState = mutableStateOf(false)
        stopwatchCamRotZState = mutableStateOf(false)
        stopwatchFovState = mutableStateOf(false)
        stopwatchFocusDistanceState = mutableStateOf(false)
        stopwatchApertureBlurState = mutableStateOf(false)

        activePropertyState = mutableStateOf("Position X")
        threeDActivePropertyState = mutableStateOf("Rotation X")

        wheelOffsetState = mutableStateOf(0.0f)
        showKeyframeMoveAreaState = mutableStateOf(false)
        showSafeMarginsState = mutableStateOf(false)

        isExitingState = mutableStateOf(false)
    }
}
