package com.galbelia.app.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.components.timeline.TimelineViewMode

/**
 * Holds no state of its own. Every field is a holder the caller creates and passes in, so a holder
 * shared with other code sees every write made here. The accessors below only forward to those
 * holders, so reads inside a composition or snapshot observer are tracked and trigger updates.
 */
class EditorScreenState(

    // Media
    val currentTimeMsState: MutableLongState,
    val isPlayingState: MutableState<Boolean>,
    val totalDurationMsState: MutableLongState,

    // Player/selection
    val selectedLayerIdState: MutableState<String?>,
    val editingLayerIdState: MutableState<String?>,
    val showExportPlayerDialogState: MutableState<Boolean>,
    val playerVideoPathState: MutableState<String>,

    // Composition
    val compositionNameState: MutableState<String>,
    val ratios: List<String>,
    val selectedRatioState: MutableState<String>,
    val showRatioMenuState: MutableState<Boolean>,
    val fpsOptions: List<Int>,
    val selectedFpsState: MutableIntState,
    val showFpsMenuState: MutableState<Boolean>,
    val compositionBgColorState: MutableState<Color>,
    val showBgPickerState: MutableState<Boolean>,

    // Composition dialog fields
    val showCompositionPanelState: MutableState<Boolean>,
    val tempNameState: MutableState<String>,
    val tempRatioState: MutableState<String>,
    val tempWidthState: MutableState<String>,
    val tempHeightState: MutableState<String>,
    val compositionLengthModeState: MutableState<String>,
    val customCompositionLengthMsState: MutableLongState,
    val isLockAspectState: MutableState<Boolean>,

    // Preview quality
    val previewQualityState: MutableState<Float>,
    val previewFpsState: MutableIntState,

    // Panel flags
    val showMoreMenuState: MutableState<Boolean>,
    val showPreviewSettingsState: MutableState<Boolean>,
    val showEffectsLibraryState: MutableState<Boolean>,
    val showTransformPanelState: MutableState<Boolean>,
    val showNullPanelState: MutableState<Boolean>,
    val showThreeDPanelState: MutableState<Boolean>,
    val showThreeDEnvironmentState: MutableState<Boolean>,

    // 3D properties
    val rotationXState: MutableFloatState,
    val rotationYState: MutableFloatState,
    val rotationZState: MutableFloatState,
    val depthValState: MutableFloatState,
    val cameraPosXState: MutableFloatState,
    val cameraPosYState: MutableFloatState,
    val cameraPosZState: MutableFloatState,
    val cameraRotXState: MutableFloatState,
    val cameraRotYState: MutableFloatState,
    val cameraRotZState: MutableFloatState,
    val cameraFovState: MutableFloatState,
    val cameraFocusDistanceState: MutableFloatState,
    val cameraApertureBlurState: MutableFloatState,
    val cameraOrbitXState: MutableFloatState,
    val cameraOrbitYState: MutableFloatState,
    val activeViewNameState: MutableState<String>,
    val showThreeDGridState: MutableState<Boolean>,
    val is3DLayerState: MutableState<Boolean>,

    // Effect controls
    val showEffectControlsPanelState: MutableState<Boolean>,
    val effectClipboardState: MutableState<EffectClipboardData?>,

    // Plugin panel
    val showPluginPanelState: MutableState<Boolean>,

    // Speed panel
    val showSpeedPanelState: MutableState<Boolean>,

    // Proxy panel
    val showProxyPanelState: MutableState<Boolean>,

    // Speed graph curve
    val showSpeedGraphCurveState: MutableState<Boolean>,

    // Flow curve panel
    val showFlowCurvePanelState: MutableState<Boolean>,

    // Transition panel
    val showTransitionPanelState: MutableState<Boolean>,

    // Audio
    val showAudioPanelState: MutableState<Boolean>,
    val audioActivePropertyState: MutableState<String>,

    // Filter panel
    val showFilterPanelState: MutableState<Boolean>,
    val filterActivePropertyState: MutableState<String>,
    val isPickerActiveState: MutableState<Boolean>,
    val filterPanelTabState: MutableState<String>,

    // Caption
    val showCaptionPanelState: MutableState<Boolean>,

    // Text panel, audio values
    val showTextPanelState: MutableState<Boolean>,
    val volumeValState: MutableState<Float>,
    val panValState: MutableState<Float>,
    val fadeInMsValState: MutableLongState,
    val fadeOutMsValState: MutableLongState,

    // UI state
    val activeToolState: MutableState<String>,
    val selectedTransitionOutgoingLayerIdState: MutableState<String?>,
    val activeDragItemIdState: MutableState<String?>,
    val activeDragNonSnappedStartMsState: MutableLongState,
    val customWidthState: MutableState<String>,
    val customHeightState: MutableState<String>,

    // Timeline/data
    val layers: SnapshotStateList<TimelineLayer>,
    val undoStack: SnapshotStateList<List<TimelineLayer>>,
    val redoStack: SnapshotStateList<List<TimelineLayer>>,
    val activeTabIdState: MutableState<String>,
    val openTabs: SnapshotStateList<String>,
    val selectedLayerIds: SnapshotStateList<String>,
    val selectedTransitionOutgoingLayerIds: SnapshotStateList<String>,
    val isMultiSelectModeState: MutableState<Boolean>,
    val tabViewModes: SnapshotStateMap<String, TimelineViewMode>,

    // Export
    val showExportDialogState: MutableState<Boolean>,
    val selectedResolutionState: MutableState<String>,
    val exportFpsState: MutableIntState,
    val selectedQualityState: MutableState<String>,
    val isExportActiveState: MutableState<Boolean>,
    val exportProgressState: MutableIntState,
    val exportStatusState: MutableState<String>
) {

    // Goes through longValue so the time is read and written as a primitive Long, without boxing.
    var currentTimeMs: Long
        get() = currentTimeMsState.longValue
        set(value) { currentTimeMsState.longValue = value }

    var isPlaying: Boolean
        get() = isPlayingState.value
        set(value) { isPlayingState.value = value }

    // This single id and the selectedLayerIds list are separate holders, and nothing here keeps
    // them in step, so code that changes one must update the other itself.
    var selectedLayerId: String?
        get() = selectedLayerIdState.value
        set(value) { selectedLayerIdState.value = value }

    var editingLayerId: String?
        get() = editingLayerIdState.value
        set(value) { editingLayerIdState.value = value }

    var compositionName: String
        get() = compositionNameState.value
        set(value) { compositionNameState.value = value }

    // Nothing here checks that the id is present in openTabs or has an entry in tabViewModes, so
    // callers must keep those in agreement.
    var activeTabId: String
        get() = activeTabIdState.value
        set(value) { activeTabIdState.value = value }

    // Read-only on purpose here: the mode can still change through compositionLengthModeState, so
    // two reads may differ and no value should be cached.
    val compositionLengthMode: String
        get() = compositionLengthModeState.value

}
