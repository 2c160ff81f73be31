/*
 * A (Color) -> Unit callback that sends a gradientStartColor change through updateActiveLayer.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.ui.graphics.Color

import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

private class LayerColorUpdater32(
    private val state: EditorScreenState,
    private val layer: TimelineLayer,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // Only the start colour changes; every other field comes from the layer captured at
        // construction.
        state.updateActiveLayer(layer.copy(gradientStartColor = color))
    }
}
