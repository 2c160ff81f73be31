/*
 * Renders the Rotation Y row as a scrubber limited to -180 to 180 degrees with a degree suffix. It
 * marks whether the selected layer has rotationY keyframes at all and at the current playhead
 * time. Drags and resets both go through updateProperty along with the rotationY stopwatch flag.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * The drag lambda captures rotYVal, so it is keyed on it and rebuilt for each new value. The delta
 * is added and then clamped: 170 plus 20 gives 190, which is stored as 180. Reset always writes 0,
 * so it has no rotYVal key. A tap sets "Rotation Y" as the active property, which isActive
 * compares against.
 */
@Composable
internal fun RotationYScrubberItem(rotYVal: Float, activeProperty: String, onActivePropertyChange: (String) -> Unit, onPropertyChange: (String, Float) -> Unit, layers: List<TimelineLayer>, selectedLayerId: String, onUpdateOrAddKeyframe: (String, Float) -> Unit, stopwatchRotY: Boolean, onRotYChange: (Float) -> Unit, onSaveToHistory: () -> Unit, currentTimeMs: Long) = TransformStyleScrubberRow(
    label = "Rotation Y",
    value = rotYVal,
    range = -180f..180f,
    suffix = "\u00b0",
    isActive = activeProperty == "Rotation Y",
    hasAnyKeyframe = hasAnyKeyframe(selectedLayerId, layers, "rotationY"),
    hasKeyframeAtPlayhead = hasKeyframeAtPlayhead(selectedLayerId, layers, currentTimeMs, "rotationY"),
    onActivePropertyChange = remember(onActivePropertyChange) { { onActivePropertyChange("Rotation Y") } },
    onDrag = remember(onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, rotYVal, stopwatchRotY, onRotYChange) { { d -> updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "rotationY", (rotYVal + d).coerceIn(-180f, 180f), stopwatchRotY, onRotYChange) } },
    onReset = remember(onPropertyChange, layers, selectedLayerId, onUpdateOrAddKeyframe, stopwatchRotY, onRotYChange) { { updateProperty(onPropertyChange, onUpdateOrAddKeyframe, selectedLayerId, layers, "rotationY", 0f, stopwatchRotY, onRotYChange) } },
    onSaveToHistory = onSaveToHistory
)
