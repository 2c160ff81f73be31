/*
 * Renders the camera focus distance as one scrubber row in a lazy list, following the same pattern
 * as the aperture blur row. It uses the key "focusDistance", keeps values within 10..5000 px, and
 * resets to the caller's defaultFocusDist rather than to zero. On each composition it reads the
 * shared focus and aperture states and checks for keyframes of that key, both anywhere and at
 * currentTimeMs. Edits go through updateDoF first and then through updateProperty with the
 * stopwatch flag. onSaveToHistory is passed through as the finish callback.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/** Scrubber row for the camera focus distance, shown as a lazy list item of the 3D panel. */
internal class FocusDistanceScrubberItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val focusDistance: MutableState<Float>,
    private val apertureBlur: MutableState<Float>,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchFocusDistance: Boolean,
    private val defaultFocusDist: Float,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val currentFocusDistance: Float = focusDistance.value
        // The lower bound of 10 keeps the distance above zero. The same bounds are repeated in the
        // clamp inside onValueChange, so change both together.
        val range: ClosedFloatingPointRange<Float> = 10f..5000f
        val unit: String = "px"
        // Must match the label that onActivate passes, or the row would never show as active.
        val isActive: Boolean = activeProperty == "Focus Distance"
        val isKeyed: Boolean = hasAnyKeyframe(
            selectedLayerId, layers, "focusDistance"
        )
        val isKeyedAtPlayhead: Boolean = hasKeyframeAtPlayhead(
            selectedLayerId, layers, currentTimeMs, "focusDistance"
        )
        val onActivate = {
            onActivePropertyChange("Focus Distance")
        }
        // From 20 px, a delta of -15 gives 5, which is clamped to 10. From 4990, a delta of +50
        // gives 5040, which is clamped to 5000. The new value goes to updateDoF as its third
        // positional argument, whereas the aperture row names its argument.
        val onValueChange: (Float) -> Unit = { valueDelta ->
            val newVal =
                (focusDistance.value + valueDelta).coerceIn(10f, 5000f)
            updateDoF(focusDistance, apertureBlur, newVal)
            updateProperty(
                onPropertyChange, onUpdateOrAddKeyframe,
                selectedLayerId, layers, "focusDistance", newVal,
                shouldKeyframe = stopwatchFocusDistance
            )
        }
        // Resets the focus distance to the panel's default value
        val onReset = {
            updateDoF(focusDistance, apertureBlur, defaultFocusDist)
            updateProperty(
                onPropertyChange, onUpdateOrAddKeyframe,
                selectedLayerId, layers, "focusDistance", defaultFocusDist,
                shouldKeyframe = stopwatchFocusDistance
            )
        }
        // History is saved once when a drag starts, not on every delta.
        TransformStyleScrubberRow(
            name = "Focus Distance",
            value = currentFocusDistance,
            valueRange = range,
            unit = unit,
            isActive = isActive,
            isKeyed = isKeyed,
            isKeyedAtPlayhead = isKeyedAtPlayhead,
            onActiveClick = onActivate,
            onValueChange = onValueChange,
            onUndoClick = onReset,
            onValueChangeFinished = onSaveToHistory
        )
    }
}
