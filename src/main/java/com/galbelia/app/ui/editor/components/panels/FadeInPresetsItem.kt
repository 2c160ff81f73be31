/*
 * Shows a row of four fade-in preset chips at 0, 500, 1000 and 2000 ms; a chip is highlighted only
 * when fadeInMs equals its value exactly, so a value such as 750 ms leaves none selected.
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

@Composable
internal fun LazyItemScope.FadeInPresetsItem(
    fadeInMs: Long,
    onSaveToHistory: () -> Unit,
    onFadeInMsChange: (Long) -> Unit,
) {
    // Each click calls onSaveToHistory before onFadeInMsChange, so the history entry records the
    // fade-in as it was before the preset is applied.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 88.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) { listOf("0ms" to 0L, "500ms" to 500L, "1000ms" to 1000L, "2000ms" to 2000L).forEach {
            (label, valMs) ->
        AudioPresetChip(
            label = label,
            selected = fadeInMs == valMs,
            onClick = {
                onSaveToHistory()
                onFadeInMsChange(valMs)
            },
        )
    }

    }
}
