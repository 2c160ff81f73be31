package com.galbelia.app.ui.editor.components.panels

/** Saves the current state to history, then applies the preset speed. */
internal class SpeedPresetAction(
    private val onSaveToHistory: () -> Unit,
    private val onSpeedChange: (Float) -> Unit,
    private val preset: Float,
) : () -> Unit {
  override fun invoke() {
    // Saving first records the state before the preset applies.
    onSaveToHistory()
    onSpeedChange(preset)
  }
}
