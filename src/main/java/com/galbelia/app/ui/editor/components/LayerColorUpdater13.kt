package com.galbelia.app.ui.editor.components

import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

private class LayerColorUpdater13(
    private val state: EditorScreenState,
    private val layer: TimelineLayer,
) : (Color) -> Unit {
    /**
     * Only textShadowColor changes; other fields come from the layer captured at construction.
     */
    override fun invoke(color: Color) {
        state.updateActiveLayer(layer.copy(textShadowColor = color))
    }
}
