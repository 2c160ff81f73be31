/*
 * Shows the speed scrubber as a lazy-list item, using the speed value captured when the item was
 * built and the shared activeProperty state. The row reads as selected while activeProperty equals
 * "Speed", and selecting it writes that same string.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Speed scrubber row: drags adjust the speed in 0.1 steps within 0.1x..10x. */
internal class SpeedScrubberItem(
    private val speed: Float,
    private val hasKeyframe: Boolean,
    private val hasKeyframeAtPlayhead: Boolean,
    private val onSpeedChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>,
    ) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
      // Each drag value is an offset: it is scaled by 0.1 and added to the captured speed, then
      // clamped to 0.1..10. For example, speed 2.0 with 3 gives 2.3, and speed 9.9 with 5 clamps
      // to 10.
      SpeedScrubberRow(
          label = "Speed",
          value = speed,
          range = 0.1f..10.0f,
          unit = "x",
          selected = activeProperty.value == "Speed",
          hasKeyframe = hasKeyframe,
          hasKeyframeAtPlayhead = hasKeyframeAtPlayhead,
          onSelect = { activeProperty.value = "Speed" },
          onValueChange = { targetValue ->
            val delta = targetValue * 0.1f
            val newSpeed = (speed + delta).coerceIn(0.1f, 10.0f)
            onSpeedChange(newSpeed)
          },
          onValueChangeFinished = {
            onSaveToHistory()
            onSpeedChange(1.0f)
          },
          onSaveToHistory = onSaveToHistory,
      )
  }
}
