package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * One scrubber row of the 3D panel: TransformControlItem's row (TransformControlRow) with a 96 dp
 * label column, its keyframe marks (a dot when the property has keyframes, a filled diamond when
 * one is at the playhead), a drag wheel that reports deltas, drawn selected with the row and named
 * "Scrub <name>", the value with its unit and a reset button. Tapping the row makes it the active
 * property.
 *
 * The first eleven parameters take the positional calls; the callers name the same things in
 * several ways, so each later parameter is another name for one of them and defaults to it.
 * History is saved when a drag starts (saveToHistory is called before the change).
 */
@Composable
fun TransformStyleScrubberRow(
    label: String = "",
    value: Float = 0f,
    range: ClosedFloatingPointRange<Float> = 0f..1f,
    unit: String = "",
    isActive: Boolean = false,
    hasKeyframe: Boolean = false,
    hasKeyframeAtPlayhead: Boolean = false,
    onActivate: () -> Unit = {},
    onValueChange: (Float) -> Unit = {},
    onReset: () -> Unit = {},
    onSaveToHistory: () -> Unit = {},
    name: String = label,
    valueRange: ClosedFloatingPointRange<Float> = range,
    valueSuffix: String = unit,
    suffix: String = valueSuffix,
    isKeyed: Boolean = hasKeyframe,
    hasKeyframes: Boolean = isKeyed,
    hasAnyKeyframe: Boolean = hasKeyframes,
    showStopwatch: Boolean = hasAnyKeyframe,
    isKeyedAtPlayhead: Boolean = hasKeyframeAtPlayhead,
    isKeyframeAtPlayhead: Boolean = isKeyedAtPlayhead,
    keyframeAtPlayhead: Boolean = isKeyframeAtPlayhead,
    isStopwatchActive: Boolean = keyframeAtPlayhead,
    onActiveClick: () -> Unit = onActivate,
    onActivePropertyChange: () -> Unit = onActiveClick,
    onIncrement: (Float) -> Unit = onValueChange,
    onDrag: (Float) -> Unit = onIncrement,
    onUndoClick: () -> Unit = onReset,
    onDoubleTap: () -> Unit = onUndoClick,
    onValueChangeFinished: () -> Unit = onSaveToHistory,
    onGestureStart: () -> Unit = onValueChangeFinished,
) = TransformControlRow(
    name, value, isActive, showStopwatch, name, valueRange, onDrag, onGestureStart, "${value.toInt()}$suffix", onDoubleTap, onActivePropertyChange,
    labelWidth = 96.dp, atPlayhead = isStopwatchActive, wheelSelected = isActive, wheelDescription = "Scrub $name", resetDescription = "Reset $name"
)
