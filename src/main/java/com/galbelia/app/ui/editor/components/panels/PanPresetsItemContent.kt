/*
 * Renders a row of three pan preset chips for hard left, centre and hard right, and highlights
 * whichever preset the current pan lies near.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class PanPresetsItemContent(
    private val pan: Float,
    private val onSaveToHistory: () -> Unit,
    private val onPanChange: (Float) -> Unit
) {
    @Composable
    fun invoke(`$this$item`: LazyItemScope) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 88.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected when pan lies within 0.05 of its value. So 0.97 highlights R,
                // while 0.06 highlights none. The presets are a full unit apart, so at most one
                // chip is ever selected.
                listOf("L" to -1f, "Center" to 0f, "R" to 1f).forEach { (label, value) ->
                    val isActive = abs(pan - value) < 0.05f
                    // The click saves history before applying the preset, so the jump can be
                    // undone as one step.
                    AudioPresetChip(
                        label = label,
                        selected = isActive,
                        onClick = { 
                            onSaveToHistory()
                            onPanChange(value) 
                        }
                    )
                }
            }
    }
}
