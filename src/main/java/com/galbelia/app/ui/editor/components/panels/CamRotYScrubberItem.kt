/*
 * Builds the lazy-list row for camera Y rotation, the same way as the X row but over -180..180 and
 * the "cameraRotY" key. The current value and the keyframe flags for the selected layer go to
 * TransformStyleScrubberRow. A drag delta is added to the live state value and clamped before it
 * is written through updateSceneCamRot and then updateProperty with the Y stopwatch flag. Reset
 * writes 0 along the same path.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

internal class CamRotYScrubberItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val camRotYVal: MutableState<Float>,
    private val camRotXVal: MutableState<Float>,
    private val camRotZVal: MutableState<Float>,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchCamRotY: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Display only; the increment handler reads camRotYVal afresh each time, so successive
        // deltas build on the newest value.
        val camRotY = camRotYVal.value
        val camRotYRange = -180f..180f
        // This must equal the string sent by onActivateCamRotY for the active highlight to appear.
        val isActiveCamRotY = activeProperty == "Cam Rot Y"
        val camRotYHasKeyframe = hasAnyKeyframe(selectedLayerId, layers, "cameraRotY")
        val camRotYAtPlayhead = hasKeyframeAtPlayhead(
            selectedLayerId,
            layers,
            currentTimeMs,
            "cameraRotY"
        )
        val onActivateCamRotY = { onActivePropertyChange("Cam Rot Y") }
        // Clamping matches the row's -180..180 range: 170 plus 20 gives 190, which is stored as
        // 180, and -175 minus 10 is stored as -180.
        val onIncrementCamRotY = remember(
            camRotYVal,
            camRotXVal,
            camRotZVal,
            onPropertyChange,
            layers,
            selectedLayerId,
            onUpdateOrAddKeyframe,
            stopwatchCamRotY,
        ) {
            { delta: Float ->
                val newValue = (camRotYVal.value + delta).coerceIn(-180f, 180f)
                // The constructor lists Y before X, but updateSceneCamRot still takes the states
                // in X, Y, Z order, so only the Y slot is overridden here.
                updateSceneCamRot(camRotXVal, camRotYVal, camRotZVal, rotY = newValue)
                updateProperty(
                    onPropertyChange,
                    onUpdateOrAddKeyframe,
                    selectedLayerId,
                    layers,
                    "cameraRotY",
                    newValue,
                    stopwatchCamRotY
                )
            }
        }
        val onResetCamRotY = remember(
            camRotYVal,
            camRotXVal,
            camRotZVal,
            onPropertyChange,
            layers,
            selectedLayerId,
            onUpdateOrAddKeyframe,
            stopwatchCamRotY,
        ) {
            {
                // Reset mirrors the increment path with 0 and the same "cameraRotY" key and
                // stopwatch flag.
                updateSceneCamRot(camRotXVal, camRotYVal, camRotZVal, rotY = 0f)
                updateProperty(
                    onPropertyChange,
                    onUpdateOrAddKeyframe,
                    selectedLayerId,
                    layers,
                    "cameraRotY",
                    0f,
                    stopwatchCamRotY
                )
            }
        }
        TransformStyleScrubberRow(
            label = "Cam Rot Y",
            value = camRotY,
            valueRange = camRotYRange,
            unit = "°",
            isActive = isActiveCamRotY,
            hasKeyframe = camRotYHasKeyframe,
            isKeyframeAtPlayhead = camRotYAtPlayhead,
            onActivate = onActivateCamRotY,
            onIncrement = onIncrementCamRotY,
            onReset = onResetCamRotY,
            onSaveToHistory = onSaveToHistory,
        )
    }
}
