package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lazy-list item that shows one scrubber row for the selected layer's sharpen value, kept within 0
 * to 100.
 */
internal class SharpenScrubberItem(
    private val sharpen: Float,
    private val hasKeyframe: (String) -> Boolean,
    private val hasKeyframeAtPlayhead: (String) -> Boolean,
    private val onParamChanged: (String, Float) -> Unit,
    private val selectedLayerId: String,
    private val onSaveToHistory: () -> Unit,
    private val activeProperty: MutableState<String>

) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A drag delta is added to the current value and then clamped, so 95 plus a drag of 10
        // stores 100. Reset stores 0.
        FilterScrubberRow(
            label = "Sharpen",
            value = sharpen,
            range = 0f..100f,
            unit = "",
            isActive = activeProperty.value == "Sharpen",
            isKeyActive = hasKeyframe("sharpen"),
            isObjectActiveAtPlayhead = hasKeyframeAtPlayhead("sharpen"),
            onActivate = { activeProperty.value = "Sharpen" },
            onDelta = { delta -> onParamChanged("${selectedLayerId}_sharpen", (sharpen + delta).coerceIn(0f, 100f)) },
            onReset = { onParamChanged("${selectedLayerId}_sharpen", 0f) },
            onSaveToHistory = onSaveToHistory
        )
    }
}
