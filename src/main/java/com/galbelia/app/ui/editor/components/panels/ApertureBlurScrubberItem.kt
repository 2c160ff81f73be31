/*
 * Renders the camera aperture blur as one scrubber row inside a lazy list. It reads the shared
 * aperture and focus distance states and forwards every edit through caller-supplied callbacks. On
 * each composition it takes the current value, the active flag and two keyframe flags for the
 * "apertureBlur" key. It then hands the row three handlers: a delta scrubber, a reset to zero, and
 * onSaveToHistory as the finish callback. Both edit handlers write through updateDoF first and
 * then through updateProperty, which receives the stopwatch flag as shouldKeyframe.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/** Scrubber row for the camera aperture blur, shown as a lazy list item of the 3D panel. */
internal class ApertureBlurScrubberItem(
    private val activeProperty: String,
    private val onActivePropertyChange: (String) -> Unit,
    private val apertureBlur: MutableState<Float>,
    private val focusDistance: MutableState<Float>,
    private val onPropertyChange: (String, Float) -> Unit,
    private val layers: List<TimelineLayer>,
    private val selectedLayerId: String,
    private val onUpdateOrAddKeyframe: (String, Float) -> Unit,
    private val stopwatchApertureBlur: Boolean,
    private val onSaveToHistory: () -> Unit,
    private val currentTimeMs: Long
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This value is used only for display; the scrubber handler rereads apertureBlur.value, so
        // consecutive deltas build on the latest state rather than on this value.
        val currentApertureBlur: Float = apertureBlur.value
        val range: ClosedFloatingPointRange<Float> = 0f..100f
        val unit: String = "%"
        // Must match the label that onActivate passes, or the row would never show as active after
        // a click.
        val isActive: Boolean = activeProperty == "Aperture Blur"
        // The key "apertureBlur" must match the one given to updateProperty, so the keyframe flags
        // describe the same property that edits write.
        val isKeyed: Boolean = hasAnyKeyframe(
            selectedLayerId, layers, "apertureBlur"
        )
        val isKeyedAtPlayhead: Boolean = hasKeyframeAtPlayhead(
            selectedLayerId, layers, currentTimeMs, "apertureBlur"
        )
        val onActivate = {
            onActivePropertyChange("Aperture Blur")
        }
        // Receives a change, not an absolute value. With the blur at 95, a delta of +10 gives 105,
        // which is clamped to 100. From 20, a delta of -120 is clamped to 0, matching range.
        val onValueChange: (Float) -> Unit = { valueDelta ->
            val newVal = (apertureBlur.value + valueDelta).coerceIn(0f, 100f)
            updateDoF(
                focusDistance,
                apertureBlur,
                apertureBlur = newVal
            )
            updateProperty(
                onPropertyChange, onUpdateOrAddKeyframe,
                selectedLayerId, layers, "apertureBlur", newVal,
                shouldKeyframe = stopwatchApertureBlur
            )
        }
        // Resets the aperture blur to zero
        val onReset = {
            updateDoF(
                focusDistance,
                apertureBlur,
                apertureBlur = 0f
            )
            updateProperty(
                onPropertyChange, onUpdateOrAddKeyframe,
                selectedLayerId, layers, "apertureBlur", 0f,
                shouldKeyframe = stopwatchApertureBlur
            )
        }
        // History is saved once per drag, when it starts, rather than per delta.
        TransformStyleScrubberRow(
            name = "Aperture Blur",
            value = currentApertureBlur,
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
