/*
 * Backs the camera Z position row of an editor panel and mirrors the Y row. It has its own label,
 * its own "cameraPosZ" keyframe key and a clamp range that starts above zero. A drag or a
 * double-tap first reports the new value through onCamPosZChange, then passes it to updateProperty
 * together with stopwatchCamPosZ.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

internal class CamPosZItem(
    private val camPosZVal: Float,
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val onCamPosZChange: (Float) -> Unit,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchCamPosZ: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long
) {

    /**
     * "Cam Pos Z" decides whether this row is active, and "cameraPosZ" is the key for the keyframe
     * checks and for the updateProperty calls.
     */
    private fun isActive(): Boolean = activeProperty == "Cam Pos Z"
    private fun hasKeyframe(): Boolean = hasAnyKeyframe(selectedLayerId, layers, "cameraPosZ")
    private fun hasKeyframeAtCurrentTime(): Boolean = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "cameraPosZ")
    private fun getValue(): Float = camPosZVal

    private fun onActivate() {
        onActivePropertyChange("Cam Pos Z")
    }

    // The scrubber reports a delta that is added to the current value.
    private fun onDrag(totalAmount: Float) {
        // A delta can never push the value outside 100 to 5000: 120 plus a drag of -50 gives 70,
        // which is stored as 100.
        val newVal = (camPosZVal + totalAmount).coerceIn(100f, 5000f)
        onCamPosZChange(newVal)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraPosZ", newVal, stopwatchCamPosZ)
    }

    private fun onDoubleTap() {
        // The reset writes this fixed value, which lies inside the clamp range, whatever the
        // current position is.
        val defaultZ = 1303.676f
        onCamPosZChange(defaultZ)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraPosZ", defaultZ, stopwatchCamPosZ)
    }

    @Composable
    fun LazyItemScope.Content() {
        // Each handler is keyed on the values it reads, so camPosZVal is a key only for the drag
        // handler.
        TransformStyleScrubberRow(
            "Cam Pos Z",
            getValue(),
            100f..5000f,
            "px",
            isActive(),
            hasKeyframe(),
            hasKeyframeAtCurrentTime(),
            remember(onActivePropertyChange) { { onActivate() } },
            remember(
                camPosZVal, onCamPosZChange, onPropertyChange, layers,
                selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosZ
            ) { { amount: Float -> onDrag(amount) } },
            remember(
                onCamPosZChange, onPropertyChange, layers,
                selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosZ
            ) { { onDoubleTap() } },
            onSaveToHistory
        )
    }
}
