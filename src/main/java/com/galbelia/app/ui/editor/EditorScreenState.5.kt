package com.galbelia.app.ui.editor

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import com.galbelia.app.ui.editor.utils.findNestedComposition

/**
 * Holds no state of its own. Every property reads and writes a state object handed in by the
 * caller, so holders built over the same state objects see the same values.
 */
class EditorScreenState(

    // ==========================================
    // 2. Настройки Композиции (Project Settings)
    // ==========================================
    private val compositionLengthModeState: MutableState<String>,
    private val customCompositionLengthMsState: MutableLongState,
    private val showNullPanelState: MutableState<Boolean>,

    // ==========================================
    // Трехмерное пространство (3D Engine)
    // ==========================================
    private val cameraPosXState: MutableFloatState,
    private val cameraPosYState: MutableFloatState,
    private val cameraPosZState: MutableFloatState,
    private val showThreeDGridState: MutableState<Boolean>,
    private val showPluginPanelState: MutableState<Boolean>,

    private val volumeValState: MutableState<Float>,
    private val panValState: MutableState<Float>,
    private val fadeInMsValState: MutableLongState,
    private val fadeOutMsValState: MutableLongState,

    // 1. ТЯЖЕЛЫЕ АРХИТЕКТУРНЫЕ ХРАНИЛИЩА (Undo/Redo стеки)
    private val layers: SnapshotStateList<TimelineLayer>,
    private val undoStack: SnapshotStateList<List<TimelineLayer>>,
    private val redoStack: SnapshotStateList<List<TimelineLayer>>,
    private val selectedLayerIds: SnapshotStateList<String>,

    // ==========================================
    // ЭКРАННЫЕ ЭФФЕКТЫ (Color Grading)
    // ==========================================
    private val effectContrastState: MutableState<Float>,
    private val effectSaturationState: MutableState<Float>,
    private val effectBlurState: MutableState<Float>,
    private val effectBrightnessState: MutableState<Float>,

    // ==========================================
    // 4. Локальные Параметры Инспектора (Transform)
    // ==========================================
    private val anchorXState: MutableState<Float>,
    private val anchorYState: MutableState<Float>,
    private val posXState: MutableState<Float>,
    private val posYState: MutableState<Float>,
    private val scaleState: MutableState<Float>,
    private val rotationAngleState: MutableState<Float>,
    private val opacityValState: MutableState<Float>,
    private val speedValState: MutableState<Float>,
    private val initialSpeedValState: MutableState<Float>,
    private val initialDurationValState: MutableLongState,

    // ==========================================
    // 6. Stopwatches (Индикаторы анимации)
    // ==========================================
    private val stopwatchAnchorXState: MutableState<Boolean>,
    private val stopwatchAnchorYState: MutableState<Boolean>,
    private val stopwatchPosXState: MutableState<Boolean>,
    private val stopwatchPosYState: MutableState<Boolean>,
    private val stopwatchScaleState: MutableState<Boolean>,
    private val stopwatchRotState: MutableState<Boolean>,
    private val stopwatchOpacityState: MutableState<Boolean>,
    private val stopwatchSpeedState: MutableState<Boolean>,

    private val stopwatchRotXState: MutableState<Boolean>,
    private val stopwatchRotYState: MutableState<Boolean>,
    private val stopwatchRotZState: MutableState<Boolean>,
    private val stopwatchDepthState: MutableState<Boolean>,

    private val stopwatchCamPosXState: MutableState<Boolean>,
    private val stopwatchCamPosYState: MutableState<Boolean>,
    private val stopwatchCamPosZState: MutableState<Boolean>,
    private val stopwatchCamRotXState: MutableState<Boolean>,
    private val stopwatchCamRotYState: MutableState<Boolean>,
    private val stopwatchCamRotZState: MutableState<Boolean>,
    private val stopwatchFovState: MutableState<Boolean>,
    private val stopwatchFocusDistanceState: MutableState<Boolean>,
    private val stopwatchApertureBlurState: MutableState<Boolean>,

    private val activePropertyState: MutableState<String>,
    private val showKeyframeMoveAreaState: MutableState<Boolean>,
    private val showSafeMarginsState: MutableState<Boolean>
) {

    // ==========================================
    // DELEGATED PROPERTIES (Автоматически перехватывают запись и чтение состояний UI)
    // ==========================================
    var compositionLengthMode: String by compositionLengthModeState

    // Long and Float values sit in primitive states to avoid boxing. Reading any of these
    // properties during composition subscribes the reader to the underlying state, so a write
    // triggers recomposition.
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
        // Snapshot of every top-level layer. Each keyframe map and its value lists are rebuilt, so
        // later edits to the live layers' keyframes leave this history entry unchanged.
        val clonedSnapshot = layers.map { layer ->
            layer.copy(
                keyframes = layer.keyframes.mapValues { (_, value) ->
                    value.toList()
                }
            )
        }
        // Call this before changing layers, so the pushed entry is the state an undo returns to.
        undoStack.add(clonedSnapshot)
        // A new edit starts a fresh branch, so states undone earlier can no longer be redone.
        redoStack.clear()
    }

    // ==========================================
    // TREE HELPERS (Поиск в дереве слоев)
    // ==========================================
    fun getSelectedLayer(): TimelineLayer? {
        // Null when no id is selected or when findNestedComposition finds no layer with that id in
        // layers.
        return getSelectedLayerId()?.let { findNestedComposition(layers, it) }
    }

    fun getSelectedLayersList(): List<TimelineLayer> {
        // A multi-selection takes priority. When it is empty, the single selected id is used, and
        // with neither the result is an empty list.
        val selectedIds = if (selectedLayerIds.isNotEmpty()) {
            // Copied once, so the membership checks below read a plain list instead of the
            // snapshot list.
            selectedLayerIds.toList()
        } else {
            listOfNotNull(getSelectedLayerId())
        }
        // Only layers in getActiveLayersList() are returned, in that list's order rather than
        // selection order. Selected ids missing from it are dropped without notice, and a repeated
        // id does not repeat a layer.
        return getActiveLayersList().filter { it.id in selectedIds }
    }

}
