/*
 * Builds the Rotation Z row of a transform panel: a degree scrubber limited to -180..180 whose
 * drags and resets both go through updateProperty under the "rotationZ" key. All inputs are
 * constructor values, so a changed rotation or playhead shows only in a new instance.
 * hasAnyKeyframe decides whether the stopwatch appears, and hasKeyframeAtPlayhead decides whether
 * it is active at currentTimeMs.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * The active-property label "Rotation Z" and the keyframe key "rotationZ" are separate strings;
 * changing one does not change the other.
 */
internal class RotationZScrubberItem(
    private val rotZVal: Float,
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchRotZ: Boolean,
    private val onRotZChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Deltas are added to this captured rotation, not to the results of earlier deltas.
        val rotZValue = rotZVal
        val range = -180f..180f
        TransformStyleScrubberRow(
            label = "Rotation Z",
            value = rotZValue,
            range = range,
            unit = "°",
            isActive = activeProperty == "Rotation Z",
            showStopwatch = hasAnyKeyframe(selectedLayerId, layers, "rotationZ"),
            isStopwatchActive = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "rotationZ"),
            onActiveClick = { onActivePropertyChange("Rotation Z") },
            onValueChange = { delta -> applyRotZDelta(rotZValue, stopwatchRotZ, onRotZChange, onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, delta) },
            onReset = { applyRotZReset(stopwatchRotZ, onRotZChange, onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers) },
            onSaveToHistory = onSaveToHistory
        )
    }

    private fun applyRotZDelta(
        currentRotZ: Float,
        stopwatchRotZ: Boolean,
        onRotZChange: (Float) -> Unit,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String,
        layers: List<TimelineLayer>,
        delta: Float
    ) {
        // Rotation is clamped, not wrapped: 170 plus 25 gives 195 and is stored as 180, and -170
        // minus 30 is stored as -180.
        val finalRotZ = (currentRotZ + delta).coerceIn(-180f, 180f)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "rotationZ", finalRotZ, stopwatchRotZ, onRotZChange)
    }

    private fun applyRotZReset(
        stopwatchRotZ: Boolean,
        onRotZChange: (Float) -> Unit,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String,
        layers: List<TimelineLayer>
    ) {
        // Reset writes 0 degrees through the same updateProperty path as a drag, so keyframe
        // handling matches.
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "rotationZ", 0f, stopwatchRotZ, onRotZChange)
    }
}
