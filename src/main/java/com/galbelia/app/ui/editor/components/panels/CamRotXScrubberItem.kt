/*
 * Builds the lazy-list row for camera X rotation. It reads the rotation from camRotXVal and checks
 * the selected layer for "cameraRotX" keyframes, both at any time and at currentTimeMs, for the
 * row's markers. A drag delta is added to the live state value and clamped to -90..90. The result
 * goes first to updateSceneCamRot and then to updateProperty with the stopwatch flag. Reset sends
 * 0 along the same path, and onSaveToHistory is passed straight through to the row.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Item body for the camera X rotation row; the 3D panel calls it with the lazy item's scope.
 */
internal class CamRotXScrubberItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val camRotXVal: MutableState<Float>,
    private val camRotYVal: MutableState<Float>,
    private val camRotZVal: MutableState<Float>,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchCamRotX: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This snapshot only feeds the displayed value; the increment handler re-reads camRotXVal
        // when it runs, so rapid deltas stack on the latest value rather than on this copy.
        val camRotX = camRotXVal.value
        val camRotXRange = -90f..90f
        // This text must match the string sent by onActivateCamRotX, or the row never shows as
        // active.
        val isActiveCamRotX = activeProperty == "Cam Rot X"
        val camRotXHasKeyframe = hasAnyKeyframe(selectedLayerId, layers, "cameraRotX")
        val camRotXAtPlayhead = hasKeyframeAtPlayhead(
            selectedLayerId,
            layers,
            currentTimeMs,
            "cameraRotX"
        )
        val onActivateCamRotX = { onActivePropertyChange("Cam Rot X") }
        // The handler is rebuilt only when a key changes, and it clamps to the same -90..90 bounds
        // as the row range: 85 plus a delta of 10 gives 95, which is stored as 90.
        val onIncrementCamRotX = remember(
            camRotXVal,
            camRotYVal,
            camRotZVal,
            onPropertyChange,
            layers,
            selectedLayerId,
            onUpdateOrAddKeyframe,
            stopwatchCamRotX,
        ) {
            { delta: Float ->
                val newValue = (camRotXVal.value + delta).coerceIn(-90f, 90f)
                // Scene state gets the clamped value first, then updateProperty receives the same
                // number under the "cameraRotX" key that the keyframe checks above use.
                updateSceneCamRot(camRotXVal, camRotYVal, camRotZVal, rotX = newValue)
                updateProperty(
                    onPropertyChange,
                    onUpdateOrAddKeyframe,
                    selectedLayerId,
                    layers,
                    "cameraRotX",
                    newValue,
                    stopwatchCamRotX
                )
            }
        }
        val onResetCamRotX = remember(
            camRotXVal,
            camRotYVal,
            camRotZVal,
            onPropertyChange,
            layers,
            selectedLayerId,
            onUpdateOrAddKeyframe,
            stopwatchCamRotX,
        ) {
            {
                // Reset uses the same two calls as an increment, writing 0, which needs no clamp.
                updateSceneCamRot(camRotXVal, camRotYVal, camRotZVal, rotX = 0f)
                updateProperty(
                    onPropertyChange,
                    onUpdateOrAddKeyframe,
                    selectedLayerId,
                    layers,
                    "cameraRotX",
                    0f,
                    stopwatchCamRotX
                )
            }
        }
        TransformStyleScrubberRow(
            label = "Cam Rot X",
            value = camRotX,
            valueRange = camRotXRange,
            unit = "°",
            isActive = isActiveCamRotX,
            hasKeyframe = camRotXHasKeyframe,
            isKeyframeAtPlayhead = camRotXAtPlayhead,
            onActivate = onActivateCamRotX,
            onIncrement = onIncrementCamRotX,
            onReset = onResetCamRotX,
            onSaveToHistory = onSaveToHistory,
        )
    }
}
