/*
 * Binds the fade-out length to a draggable AudioScrubberRow limited to 0–5000 ms; selecting the
 * row writes "Fade Out" into the shared activeProperty, keyframe checks use the key "fadeOutMs",
 * and every change goes back through the callbacks.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * History is saved when a drag starts and on reset, not on each delta.
 */
@Composable
internal fun LazyItemScope.FadeOutScrubberItem(
    fadeOutMs: Long,
    hasKeyframe: (String) -> Boolean,
    hasKeyframeAtPlayhead: (String) -> Boolean,
    activeProperty: MutableState<String?>,
    onFadeOutMsChange: (Long) -> Unit,
    onSaveToHistory: () -> Unit,
) {
    val fadeOutFloat = fadeOutMs.toFloat()
    val fadeOutRange = 0f..5000f
    val currentFOut = fadeOutMs
    // Deltas apply to currentFOut, the value at this composition: from 1000 ms, +30 px gives 1600
    // ms, while -60 px gives -200, which is clamped to 0.
    AudioScrubberRow(
        label = "Fade Out",
        value = fadeOutFloat,
        range = fadeOutRange,
        suffix = "ms",
        selected = activeProperty.value == "Fade Out",
        keyframed = hasKeyframe("fadeOutMs"),
        keyframeAtPlayhead = hasKeyframeAtPlayhead("fadeOutMs"),
        onSelect = { activeProperty.value = "Fade Out" },
        onValueChange = { deltaPixels: Float ->
            // Each dragged pixel moves the fade by 20 ms, clamped to the range.
            val newValue =
                (currentFOut + (deltaPixels * 20f)).coerceIn(
                    fadeOutRange.start,
                    fadeOutRange.endInclusive
                ).toLong()
            onFadeOutMsChange(newValue)
        },
        onReset = {
            onSaveToHistory()
            onFadeOutMsChange(0L)
        },
        onDragStart = onSaveToHistory,
    )
}
