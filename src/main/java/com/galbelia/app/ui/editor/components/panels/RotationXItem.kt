/*
 * Shows the selected layer's X rotation as a degree scrubber from -180 to 180, with keyframe
 * markers worked out from the layer list and the playhead time. Drags add a delta to the value
 * passed in, and double taps send 0. Both go through updateProperty with the "rotationX" key, the
 * stopwatch flag and the keyframe and change callbacks, and onSaveToHistory is passed as the
 * gesture-start callback.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

internal class RotationXItem(
    private val rotXVal: Float,
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchRotX: Boolean,
    private val onRotXChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val rotXVal = rotXVal
        val rotXRange = -180f..180f
        val isRotXActive = activeProperty == "Rotation X"
        
        // Both keyframe checks look up "rotationX" on selectedLayerId; the second also takes
        // currentTimeMs so it can test the playhead position.
        val hasKeyframe = hasAnyKeyframe(selectedLayerId, layers, "rotationX")
        val hasKeyframeAtPlayhead = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "rotationX")
        
        val onActivateRotX = remember(onActivePropertyChange) {
            { onActivePropertyChange("Rotation X") }
        }
        // rotXVal is a key because the lambda adds the delta to a captured plain value rather than
        // reading a state. Without that key, drags would keep adding to the value from when the
        // lambda was first created.
        val onRotXChangeRelative = remember(
            onPropertyChange,
            layers,
            selectedLayerId,
            onUpdateOrAddKeyframe,
            rotXVal,
            stopwatchRotX,
            onRotXChange,
        ) {
            { delta: Float ->
                val raw = rotXVal + delta
                // For example, a value of 170 with a delta of 25 gives 195, which is clamped to
                // 180; these bounds match rotXRange.
                val clamped = raw.coerceIn(-180.0f, 180.0f)
                updateProperty(
                    onPropertyChange,
                    onUpdateOrAddKeyframe,
                    selectedLayerId,
                    layers,
                    "rotationX",
                    clamped,
                    stopwatchRotX,
                    onRotXChange,
                )
            }
        }
        // Double tap resets the rotation to 0
        val onRotXDoubleTap = remember(
            onPropertyChange,
            layers,
            selectedLayerId,
            onUpdateOrAddKeyframe,
            stopwatchRotX,
            onRotXChange,
        ) {
            {
                updateProperty(
                    onPropertyChange,
                    onUpdateOrAddKeyframe,
                    selectedLayerId,
                    layers,
                    "rotationX",
                    0.0f,
                    stopwatchRotX,
                    onRotXChange,
                )
            }
        }
        
        TransformStyleScrubberRow(
            label = "Rotation X",
            value = rotXVal,
            range = rotXRange,
            valueSuffix = "\u00b0",
            isActive = isRotXActive,
            hasKeyframe = hasKeyframe,
            hasKeyframeAtPlayhead = hasKeyframeAtPlayhead,
            onActivate = onActivateRotX,
            onValueChange = onRotXChangeRelative,
            onDoubleTap = onRotXDoubleTap,
            onGestureStart = onSaveToHistory,
        )
    }
}
