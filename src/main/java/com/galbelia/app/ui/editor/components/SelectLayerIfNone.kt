package com.galbelia.app.ui.editor.components

import com.galbelia.app.ui.editor.EditorScreenState
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

// Selects the given layer only when nothing is selected yet.
internal fun selectLayerIfNone(selectedLayer: TimelineLayer?, state: EditorScreenState) {
    // A null layer changes nothing, and an existing selection is never replaced.
    if (selectedLayer != null && state.selectedLayerId == null) {
        state.selectedLayerId = selectedLayer.id
    }
}
