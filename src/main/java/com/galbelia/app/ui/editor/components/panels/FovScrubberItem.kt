/*
 * Renders the field-of-view row as a scrubber over 10..120 degrees, pushing every edit into the
 * Compose state and to the native camera. invoke reads the value and the keyframe status under the
 * key "fovVal", then routes drags and resets to two handlers. Each handler writes fovVal and calls
 * NativeEngine.nativeSetCamera3DFov with the same number. It then hands that number to
 * updateProperty with the stopwatch flag.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galbelia.app.native_.NativeEngine
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

internal class FovScrubberItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val fovVal: MutableState<Float>,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String?,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchFov: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val fov = fovVal.value
        // This must equal the string passed by onActivate, or the row never appears active.
        val isActive = activeProperty == "Field of View"
        // "fovVal" is the keyframe key shared with both handlers; the queries and the writes must
        // keep using the same string.
        val hasKf = hasAnyKeyframe(selectedLayerId, layers, "fovVal")
        val hasKfHere = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "fovVal")
        TransformStyleScrubberRow(
            label = "Field of View",
            value = fov,
            range = 10f..120f,
            unit = "°",
            isActive = isActive,
            hasKeyframes = hasKf,
            keyframeAtPlayhead = hasKfHere,
            onActivate = { onActivePropertyChange("Field of View") },
            onValueChange = { delta ->
                onFovDelta(stopwatchFov, fovVal, onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, delta)
            },
            onReset = {
                onFovReset(stopwatchFov, fovVal, onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers)
            },
            onSaveToHistory = onSaveToHistory,
        )
    }

    private fun onFovDelta(
        stopwatch: Boolean,
        fovVal: MutableState<Float>,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String?,
        layers: List<TimelineLayer>,
        delta: Float,
    ) {
        // The value is clamped before it is stored, so the native call and updateProperty both see
        // the in-range number: 115 plus a delta of 10 gives 125, which is stored as 120.
        fovVal.value = (fovVal.value + delta).coerceIn(10f, 120f)
        NativeEngine.nativeSetCamera3DFov(fovVal.value)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "fovVal", fovVal.value, stopwatch)
    }

    private fun onFovReset(
        stopwatch: Boolean,
        fovVal: MutableState<Float>,
        onPropertyChange: (String, Float) -> Unit,
        onUpdateOrAddKeyframe: (String, Float) -> Unit,
        selectedLayerId: String?,
        layers: List<TimelineLayer>,
    ) {
        // Reset targets 45 degrees, which needs no clamp. The literal appears in all three calls,
        // so changing the default means editing each one.
        fovVal.value = 45f
        NativeEngine.nativeSetCamera3DFov(45f)
        updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "fovVal", 45f, stopwatch)
    }
}
