/*
 * Bundles one copied layer with the effect settings keyed to its id.
 */
package com.galbelia.app.data

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

data class CopiedLayerData(
    val layer: TimelineLayer,
    val effectParams: Map<String, Float> = emptyMap(),
    val disabledEffects: Map<String, Boolean> = emptyMap()
)
