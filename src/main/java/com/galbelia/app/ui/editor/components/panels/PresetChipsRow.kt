/*
 * Draws three volume preset chips, Mute, 100% and 200%, which map to volume fractions 0, 1 and 2.
 * A chip is highlighted when the current volume is near its value, and clicking it calls
 * onSaveToHistory before setting that value.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class PresetChipsRow(
    private val volume: Float,
    private val onSaveToHistory: () -> Unit,
    private val onVolumeChange: (Float) -> Unit,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().padding(start = 88.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection uses a 0.01 tolerance: a volume of 0.995 highlights 100%, while 0.98
            // highlights no chip.
            listOf("Mute" to 0f, "100%" to 1f, "200%" to 2f).forEach { (label, value) ->
                val selected = abs(volume - value) < 0.01f
                // Keyed on both callbacks and the preset value, so the click handler is rebuilt
                // only when one of them changes.
                val onClick = remember(onSaveToHistory, onVolumeChange, value) {
                    { onSaveToHistory(); onVolumeChange(value) }
                }
                AudioPresetChip(label, selected, onClick)
            }
        }
    }
}
