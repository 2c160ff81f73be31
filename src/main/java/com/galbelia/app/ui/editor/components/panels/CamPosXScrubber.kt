/*
 * Renders the camera X position row as a scrubber limited to plus or minus 2000 px. It flags
 * whether the selected layer has any "cameraPosX" keyframes, and whether one sits at the playhead.
 * Drags and resets update the local value first, then pass it to updateProperty with the stopwatch
 * flag.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

@Composable
fun LazyItemScope.CamPosXScrubber(camPosXVal: Float, activeProperty: String, onActivePropertyChange: (String) -> Unit, onCamPosXChange: (Float) -> Unit, onPropertyChange: (String, Float) -> Unit, layers: List<TimelineLayer>, selectedLayerId: String, onUpdateOrAddKeyframe: (String, Float) -> Unit, stopwatchCamPosX: Boolean, onSaveToHistory: () -> Unit, currentTimeMs: Long) {
    val range = -2000f..2000f
    val isActive = activeProperty == "Cam Pos X"
    val hasKeys = hasAnyKeyframe(selectedLayerId, layers, "cameraPosX")
    val exists = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "cameraPosX")
    // Each drag delta is added to the current value and clamped, so 1990 plus a delta of 25 gives
    // 2000. Reset sends 0 through the same two callbacks in the same order.
    TransformStyleScrubberRow("Cam Pos X", camPosXVal, range, "px", isActive, hasKeys, exists, { onActivePropertyChange("Cam Pos X") }, { d -> val nx = (camPosXVal + d).coerceIn(-2000f, 2000f); onCamPosXChange(nx); updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraPosX", nx, stopwatchCamPosX) }, { onCamPosXChange(0f); updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "cameraPosX", 0f, stopwatchCamPosX) }, onSaveToHistory)
}
