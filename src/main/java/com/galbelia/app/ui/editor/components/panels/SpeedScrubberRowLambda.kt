package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
    // Bit 0 makes SpeedScrubberRow run rather than skip. Every argument is passed (the captured
    // speed as value), so the stored default flags are not needed.
    val restart: @Composable () -> Unit = {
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
    )
    }
    // The restart runs the composable lambda with the composer it is handed.
    @Suppress("UNCHECKED_CAST")
    (restart as (Composer?, Int) -> Unit)(composer, changedFlags or 1)
  }
}
