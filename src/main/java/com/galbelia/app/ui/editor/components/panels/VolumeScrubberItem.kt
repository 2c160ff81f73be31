/*
 * Builds the volume scrubber row, which shows the stored volume fraction as a 0–200 percent value
 * and turns percent drags back into fractions.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VolumeScrubberItem(
    private val volume: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val activeProperty: MutableState<String?>,
    private val onVolumeChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        val range = 0f..200f
        val isActive = activeProperty.value == "Volume"
        // Keyframe lookups use the lowercase key, unlike the "Volume" string stored in
        // activeProperty.
        val hasVolumeKeyframe = hasKeyframe("volume")
        val hasVolumeKeyframeAtPlayhead = hasKeyframeAtPlayhead("volume")
        val onActivate = remember(activeProperty) { { activeProperty.value = "Volume" } }
        // Each delta is in percent points, added to the captured volume and clamped: a volume of
        // 1.5 with a delta of +80 gives 230, which is clamped to 200, so 2.0 is sent.
        val onChange = remember(volume, onVolumeChange) {
            { delta: Float -> onVolumeChange(((volume * 100f) + delta).coerceIn(0f, 200f) / 100f) }
        }
        // Reset calls onSaveToHistory first, then restores 100% volume.
        val onReset = remember(onSaveToHistory, onVolumeChange) {
            { onSaveToHistory(); onVolumeChange(1f) }
        }
        AudioScrubberRow("Volume", volume * 100f, range, "%", isActive, hasVolumeKeyframe, hasVolumeKeyframeAtPlayhead, onActivate, onChange, onReset, onSaveToHistory)
    }
}
