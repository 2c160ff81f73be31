/*
 * Backs the camera Y position row of an editor panel. It holds one snapshot of the value, the
 * selection and the keyframe state, and hands TransformStyleScrubberRow the current value, its
 * flags and its handlers. A drag or a double-tap first reports the new value through
 * onCamPosYChange, then passes it to updateProperty with the "cameraPosY" key and the stopwatch
 * flag.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

internal class CamPosYItem(
    private val camPosYVal: Float,
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val onCamPosYChange: (Float) -> Unit,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchCamPosY: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long
) {

    /**
     * The label "Cam Pos Y" marks the active row, while keyframe lookups use the "cameraPosY" key,
     * so each string must match where it is used below.
     */
    private fun isActive(): Boolean = activeProperty == "Cam Pos Y"
    private fun hasKeyframe(): Boolean = hasAnyKeyframe(selectedLayerId, layers, "cameraPosY")
    private fun hasKeyframeAtCurrentTime(): Boolean = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "cameraPosY")
    private fun getValue(): Float = camPosYVal

    private fun onActivate() {
        onActivePropertyChange("Cam Pos Y")
    }

    // The scrubber reports a delta that is added to the current value.
    private fun onDrag(totalAmount: Float) {
        // Clamped to the same range the row displays: 1990 plus a drag of 25 gives 2015, which is
        // stored as 2000.
        val newVal = (camPosYVal + totalAmount).coerceIn(-2000f, 2000f)
        onCamPosYChange(newVal)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraPosY", newVal, stopwatchCamPosY)
    }

    private fun onDoubleTap() {
        // The reset never reads camPosYVal, so the remembered double-tap handler does not list it
        // as a key.
        val defaultVal = 0f
        onCamPosYChange(defaultVal)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraPosY", defaultVal, stopwatchCamPosY)
    }

    @Composable
    fun LazyItemScope.Content() {
        // Each handler is remembered against the values it reads and is rebuilt when one of them
        // changes; the drag handler needs camPosYVal as a key because the delta is added to it.
        TransformStyleScrubberRow(
            "Cam Pos Y",
            getValue(),
            -2000f..2000f,
            "px",
            isActive(),
            hasKeyframe(),
            hasKeyframeAtCurrentTime(),
            remember(onActivePropertyChange) { { onActivate() } },
            remember(
                camPosYVal, onCamPosYChange, onPropertyChange, layers,
                selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosY
            ) { { amount: Float -> onDrag(amount) } },
            remember(
                onCamPosYChange, onPropertyChange, layers,
                selectedLayerId, onUpdateOrAddKeyframe, stopwatchCamPosY
            ) { { onDoubleTap() } },
            onSaveToHistory
        )
    }
}
