/*
 * Builds the Depth Z row of a transform panel: a scrubber limited to -2000..2000 px whose drags
 * and resets both go through updateProperty under the "depthVal" key. Every input (value, active
 * property, layers, selection, playhead time, stopwatch flag) is a constructor value, so invoke
 * always shows what the instance was built with. The stopwatch icon's visibility and state come
 * from hasAnyKeyframe and hasKeyframeAtPlayhead for the selected layer.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * activeProperty is compared with the label "Depth Z", while keyframe lookups and writes use
 * "depthVal"; these are separate keys and each must match its callers.
 */
internal class DepthZScrubberItem(
    private val depthZVal: Float,
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchDepth: Boolean,
    private val onDepthZChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each drag delta is added to this captured depth, so the result depends on the value the
        // row was built with rather than on earlier deltas.
        val depthZValue = depthZVal
        val range = -2000f..2000f
        TransformStyleScrubberRow(
            label = "Depth Z",
            value = depthZValue,
            range = range,
            unit = "px",
            isActive = activeProperty == "Depth Z",
            showStopwatch = hasAnyKeyframe(selectedLayerId, layers, "depthVal"),
            isStopwatchActive = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "depthVal"),
            onActiveClick = { onActivePropertyChange("Depth Z") },
            onValueChange = { delta -> applyDepthZDelta(depthZValue, stopwatchDepth, onDepthZChange, onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, delta) },
            onReset = { applyDepthZReset(stopwatchDepth, onDepthZChange, onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers) },
            onSaveToHistory = onSaveToHistory
        )
    }

    private fun applyDepthZDelta(
        currentDepthZ: Float,
        stopwatchDepth: Boolean,
        onDepthZChange: (Float) -> Unit,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String,
        layers: List<TimelineLayer>,
        delta: Float
    ) {
        // Clamping keeps the result inside the scrubber's range: a depth of 1950 with a delta of
        // 80 gives 2030, which is stored as 2000.
        val finalDepthZ = (currentDepthZ + delta).coerceIn(-2000f, 2000f)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "depthVal", finalDepthZ, stopwatchDepth, onDepthZChange)
    }

    private fun applyDepthZReset(
        stopwatchDepth: Boolean,
        onDepthZChange: (Float) -> Unit,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String,
        layers: List<TimelineLayer>
    ) {
        // Reset writes 0 through the same updateProperty path as a drag, so the stopwatch flag and
        // keyframe callbacks are handled the same way.
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "depthVal", 0f, stopwatchDepth, onDepthZChange)
    }
}
