/*
 * Renders the stereo pan scrubber row: the stored pan is scaled to percent for display, and scrub
 * deltas arrive in percent and are converted back before being passed to onPanChange.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PanItemContent(
    private val pan: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val activeProperty: MutableState<String?>,
    private val onPanChange: (Float) -> Unit,
    private val onSaveToHistory: () -> Unit
) {
    /**
     * The label "Stereo Pan" is the key written to activeProperty for selection, while keyframe
     * lookups use "pan". For example, a stored pan of 0.3 with a delta of 80 gives 110, which is
     * clamped to 100 and sent as 1.0. Reset saves history first, then centres the pan at 0.
     */
    @Composable
    fun invoke(`$this$item`: LazyItemScope) {
            // Pan is stored as -1..1 and shown as a percentage
            AudioScrubberRow(
                label = "Stereo Pan",
                value = pan * 100f,
                range = -100f..100f,
                suffix = "%",
                selected = activeProperty.value == "Stereo Pan",
                keyframed = hasKeyframe("pan"),
                keyframeAtPlayhead = hasKeyframeAtPlayhead("pan"),
                onSelect = { activeProperty.value = "Stereo Pan" },
                onValueChange = {
                    val newPan = (pan * 100f + it).coerceIn(-100f, 100f) / 100f
                    onPanChange(newPan)
                },
                onReset = {
                    onSaveToHistory()
                    onPanChange(0f)
                },
                onDragStart = { onSaveToHistory() }
            )
    }
}
