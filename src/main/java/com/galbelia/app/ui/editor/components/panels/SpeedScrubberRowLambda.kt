package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import kotlin.ranges.ClosedFloatingPointRange

/** Re-runs SpeedScrubberRow with the captured arguments when its scope recomposes. */
class SpeedScrubberRowLambda(
    private val label: String,
    private val speed: Float,
    private val range: ClosedFloatingPointRange<Float>,
    private val unit: String,
    private val selected: Boolean,
    private val hasKeyframe: Boolean,
    private val hasKeyframeAtPlayhead: Boolean,
    private val onSelect: () -> Unit,
    private val onValueChange: (Float) -> Unit,
    private val onValueChangeFinished: () -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Replays the captured arguments; the incoming changed parameter is not consulted.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    // Bit 0 makes SpeedScrubberRow run rather than skip. The stored default flags keep omitted
    // arguments defaulted, and the captured speed is passed as value.
    SpeedScrubberRow(
        label = label,
        value = speed,
        range = range,
        unit = unit,
        selected = selected,
        hasKeyframe = hasKeyframe,
        hasKeyframeAtPlayhead = hasKeyframeAtPlayhead,
        onSelect = onSelect,
        onValueChange = onValueChange,
        onValueChangeFinished = onValueChangeFinished,
        onSaveToHistory = onSaveToHistory,
        `$composer` = composer,
        `$changed` = updateChangedFlags(changedFlags or 1),
        `$changed1` = changedFlags1,
        `$default` = defaultFlags,
    )
  }
}
