/*
 * Renders the fade-in scrubber row in an audio panel list: it shows the current fade-in in
 * milliseconds, asks the keyframe callbacks about the "fadeInMs" key, and turns scrub deltas into
 * clamped millisecond values passed to onFadeInMsChange.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FadeInItemContent(
    private val fadeInMs: Long,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val activeProperty: MutableState<String?>,
    private val onFadeInMsChange: (Long) -> Unit,
    private val onSaveToHistory: () -> Unit
) {
    @Composable
    fun invoke(`$this$item`: LazyItemScope) {
            // Each scrub delta is scaled by 20 ms (5000 / 250), then the sum is clamped to 0..5000
            // and truncated to Long. For example, 100 ms plus a delta of 2.5 gives 150. History is
            // saved on drag start and before reset, not on every delta.
            AudioScrubberRow(
                label = "Fade In",
                value = fadeInMs.toFloat(),
                range = 0f..5000f,
                suffix = "ms",
                selected = activeProperty.value == "Fade In",
                keyframed = hasKeyframe("fadeInMs"),
                keyframeAtPlayhead = hasKeyframeAtPlayhead("fadeInMs"),
                onSelect = { activeProperty.value = "Fade In" },
                onValueChange = {
                    val deltaFine = (5000f / 250f)
                    onFadeInMsChange((fadeInMs + it * deltaFine).coerceIn(0f, 5000f).toLong())
                },
                onReset = {
                    onSaveToHistory()
                    onFadeInMsChange(0)
                },
                onDragStart = { onSaveToHistory() }
            )
    }
}
