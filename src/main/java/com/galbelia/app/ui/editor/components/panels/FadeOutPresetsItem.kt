/*
 * Renders four fade-out preset chips at 0, 500, 1000 and 2000 ms, and an exact match against
 * fadeOutMs decides which chip, if any, appears selected.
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
internal fun LazyItemScope.FadeOutPresetsItem(
    fadeOutMs: Long,
    onSaveToHistory: () -> Unit,
    onFadeOutMsChange: (Long) -> Unit,
) {
    // History is saved first and the new value is applied second, so undoing returns to the
    // fade-out that was active before this chip was tapped.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 88.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) { listOf("0ms" to 0L, "500ms" to 500L, "1000ms" to 1000L, "2000ms" to 2000L).forEach {
            (label, valMs) ->
        AudioPresetChip(
            label = label,
            selected = fadeOutMs == valMs,
            onClick = {
                onSaveToHistory()
                onFadeOutMsChange(valMs)
            },
        )
    }

    }

}
