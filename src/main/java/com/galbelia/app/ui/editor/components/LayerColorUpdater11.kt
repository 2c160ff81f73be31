package com.galbelia.app.ui.editor.components

import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

private class LayerColorUpdater11(
    private val state: EditorScreenState,
    private val layer: TimelineLayer,
) : (Color) -> Unit {
    /**
     * Only textStrokeColor changes; every other field keeps the value captured at construction.
     */
    override fun invoke(color: Color) {
        state.updateActiveLayer(layer.copy(textStrokeColor = color))
    }
}
