/*
 * Renders the camera Z-rotation row as a scrubber bound to a constructor-supplied state and
 * limited to -180..180 degrees. invoke reads the current Z value and the selected layer's keyframe
 * status under the key "cameraRotZ". It then routes the row's drag and reset callbacks to two
 * private handlers. Both handlers follow one path: compute the new Z, hand it with all three
 * rotation states to updateSceneCamRot, then pass it under the same key to updateProperty along
 * with the stopwatch flag.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * Every input is a constructor value fixed for this instance; only the three MutableState fields
 * are read afresh when invoke or a handler runs.
 */
internal class CamRotZScrubberItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val camRotZVal: MutableState<Float>,
    private val camRotXVal: MutableState<Float>,
    private val camRotYVal: MutableState<Float>,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String?,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchCamRotZ: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val camRotZ = camRotZVal.value
        // This string must equal the one sent by onActivate below, or the row never shows as
        // active.
        val isActive = activeProperty == "Cam Rot Z"
        // Keyframe queries use the key "cameraRotZ", the same key the handlers write, not the
        // display label "Cam Rot Z".
        val hasKf = hasAnyKeyframe(selectedLayerId, layers, "cameraRotZ")
        val hasKfHere = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "cameraRotZ")
        TransformStyleScrubberRow(
            label = "Cam Rot Z",
            value = camRotZ,
            range = -180f..180f,
            unit = "°",
            isActive = isActive,
            hasKeyframes = hasKf,
            keyframeAtPlayhead = hasKfHere,
            onActivate = { onActivePropertyChange("Cam Rot Z") },
            onValueChange = { delta ->
                onCamRotZDelta(
                    stopwatchCamRotZ, camRotZVal, camRotXVal, camRotYVal, onPropertyChange,
                    onUpdateOrAddKeyframe, selectedLayerId, layers, delta,
                )
            },
            onReset = {
                onCamRotZReset(
                    stopwatchCamRotZ, camRotZVal, camRotXVal, camRotYVal, onPropertyChange,
                    onUpdateOrAddKeyframe, selectedLayerId, layers,
                )
            },
            onSaveToHistory = onSaveToHistory,
        )
    }

    private fun onCamRotZDelta(
        stopwatch: Boolean,
        camRotZVal: MutableState<Float>,
        camRotXVal: MutableState<Float>,
        camRotYVal: MutableState<Float>,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String?,
        layers: List<TimelineLayer>,
        delta: Float,
    ) {
        // Drag deltas add onto the current state value and are then clamped, so a value of 170
        // with a delta of +20 gives 190, which is stored as 180.
        val rotZ = (camRotZVal.value + delta).coerceIn(-180f, 180f)
        // camRotZVal is not assigned anywhere in this class; the clamped value reaches the scene
        // only through updateSceneCamRot, which also receives the X and Y states.
        updateSceneCamRot(camRotXVal, camRotYVal, camRotZVal, rotZ = rotZ)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraRotZ", rotZ, stopwatch)
    }

    private fun onCamRotZReset(
        stopwatch: Boolean,
        camRotZVal: MutableState<Float>,
        camRotXVal: MutableState<Float>,
        camRotYVal: MutableState<Float>,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String?,
        layers: List<TimelineLayer>,
    ) {
        // Reset needs no clamping because 0 lies inside -180..180, and it then makes the same two
        // calls as a drag.
        val rotZ = 0f
        updateSceneCamRot(camRotXVal, camRotYVal, camRotZVal, rotZ = rotZ)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraRotZ", rotZ, stopwatch)
    }
}
